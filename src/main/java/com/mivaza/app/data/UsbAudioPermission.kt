package com.mivaza.app.data

import android.app.Activity

object UsbAudioPermission {
    fun ensure(activity: Activity, onResult: (Boolean) -> Unit) {}
}
