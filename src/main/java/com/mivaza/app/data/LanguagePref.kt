package com.mivaza.app.data

import android.app.Activity

object LanguagePref {
    fun applyStored(activity: Activity) {}
}
