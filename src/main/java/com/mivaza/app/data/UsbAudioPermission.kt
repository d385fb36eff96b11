package com.mivaza.app.data

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager

object UsbAudioPermission {
    private const val ACTION = "com.mivaza.app.USB_AUDIO_PERMISSION"

    /**
     * Asks USB permission for the first attached device with an audio interface. [onResult] is
     * called once: true when permission is held, false when there is no such device, the request
     * is refused or it cannot be made.
     */
    fun ensure(activity: Activity, onResult: (Boolean) -> Unit) {
        val usb = activity.getSystemService(UsbManager::class.java)
        val device = usb?.deviceList?.values?.firstOrNull { d ->
            (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_AUDIO }
        }
        if (device == null) return onResult(false)
        if (usb.hasPermission(device)) return onResult(true)
        // The system answers through this broadcast once the user has chosen in its dialog.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                runCatching { activity.unregisterReceiver(this) }
                onResult(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            }
        }
        activity.registerReceiver(receiver, IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED)
        // Mutable, so the system can add the device and the grant to it.
        val answer = PendingIntent.getBroadcast(
            activity, 0, Intent(ACTION).setPackage(activity.packageName), PendingIntent.FLAG_MUTABLE,
        )
        runCatching { usb.requestPermission(device, answer) }.onFailure {
            runCatching { activity.unregisterReceiver(receiver) }
            onResult(false)
        }
    }
}
