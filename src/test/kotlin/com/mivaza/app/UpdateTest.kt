package com.mivaza.app

import androidx.test.core.app.ApplicationProvider
import com.mivaza.app.data.UpdateChecker
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateTest : HarnessTest() {
    /**
     * Bytes 0,1,2,… wrapping at 256, so the byte-for-byte compare catches a shifted or truncated
     * copy.
     */
    private fun apk(size: Int) = File.createTempFile("app", ".apk").apply { writeBytes(ByteArray(size) { it.toByte() }) }

    @Test fun newerReleaseDownloadsAndStartsTheInstaller() {
        // 3 MiB plus 5 bytes is shown as "about 3 MB".
        val apk = apk(3 * 1024 * 1024 + 5)
        val t = run("release v1.2.0 ${apk.path} Faster scanning", "start", "wait 300", "dump", "tap Install", "wait 1500", "intents")
        assertTrue(t, t.contains("text: New version v1.2.0"))
        assertTrue(t, t.contains("about 3 MB"))
        assertTrue(t, t.contains("text: Faster scanning"))
        assertTrue(t, t.contains("intent: android.intent.action.VIEW content://com.mivaza.app.fileprovider/cache/update/update-v1.2.0.apk application/vnd.android.package-archive"))
        val got = File(ApplicationProvider.getApplicationContext<HarnessApp>().cacheDir, "update/update-v1.2.0.apk")
        assertArrayEquals(apk.readBytes(), got.readBytes())
    }

    @Test fun brokenDownloadShowsTheErrorAndLaterHides() {
        val t = run("release 2.0 /nonexistent/app.apk x", "start", "wait 300", "tap Install", "wait 1000", "dump", "intents", "tap Later", "dump")
        val (before, after) = t.split("> tap Later")
        assertTrue(t, before.contains("text: Download failed, check the network"))
        assertFalse(t, before.contains("package-archive"))
        assertFalse(t, after.contains("New version"))
    }

    @Test fun sameVersionShowsNothing() {
        val t = run("release v1.0.0 ${apk(10).path} same", "start", "wait 300", "dump")
        assertTrue(t, t.contains("text: Library"))
        assertFalse(t, t.contains("New version"))
    }

    @Test fun versionsCompareByNumericParts() {
        // Parts compare as numbers: 10 beats 9 even though "10" sorts before "9" as text; "1.0" is
        // not newer than "1.0.0".
        assertTrue(UpdateChecker.isNewer("v1.0.10", "1.0.9"))
        assertTrue(UpdateChecker.isNewer("1.1", "1.0.9"))
        assertFalse(UpdateChecker.isNewer("1.0", "1.0.0"))
        assertFalse(UpdateChecker.isNewer("v0.9.12", "1.0.0"))
    }
}
