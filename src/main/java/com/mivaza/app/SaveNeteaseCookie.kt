/*
 * Saves the value as neteaseCookie after a pause; cancelling during the pause skips the write.
 */
package com.mivaza.app

import android.content.SharedPreferences
import kotlinx.coroutines.delay

internal suspend fun saveNeteaseCookie(prefs: SharedPreferences, value: String) {
    // 等待 600 毫秒后再写入
    delay(600)
    prefs.edit().putString("neteaseCookie", value).apply()
}
