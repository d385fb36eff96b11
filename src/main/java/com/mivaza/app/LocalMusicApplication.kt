/*
 * Runs app-wide startup in order (pending backup restore, library scan, then scraper attachment)
 * and holds lazily built shared services.
 */
package com.mivaza.app

import android.app.Application
import com.mivaza.app.data.BackupManager
import com.mivaza.app.data.LibraryRepository
import com.mivaza.app.data.Scraper

open class LocalMusicApplication : Application() {

    /**
     * Built on first access, and the scan call in onCreate is that access.
     */
    val library: LibraryRepository by lazy { LibraryRepository(this) }
    val player: PlayerConnection by lazy { PlayerConnection(this) }

    override fun onCreate() {
        super.onCreate()
        BackupManager.applyPendingRestore(this) // apply a pending backup restore before the library is scanned
        library.scan()
        Scraper.attach(this)
    }
}
