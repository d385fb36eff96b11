package com.mivaza.app.data

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mivaza.app.R
import org.xmlpull.v1.XmlPullParser

/** The in-app language: "" follows the system, else one of the tags xml/locales_config lists. */
object LanguagePref {
    private const val KEY = "language"

    var current by mutableStateOf("")
        private set

    /** The language tags of xml/locales_config, in its order. */
    fun tags(context: Context): List<String> {
        val tags = mutableListOf<String>()
        context.resources.getXml(R.xml.locales_config).use { x ->
            while (x.next() != XmlPullParser.END_DOCUMENT) {
                if (x.eventType == XmlPullParser.START_TAG && x.name == "locale") {
                    x.getAttributeValue("http://schemas.android.com/apk/res/android", "name")?.let(tags::add)
                }
            }
        }
        return tags
    }

    /** Applies the saved language to the activity's and the app's resources; an unlisted tag follows the system. */
    fun applyStored(activity: Activity) {
        val saved = activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(KEY, "") ?: ""
        current = if (saved in tags(activity)) saved else ""
        val locales = if (current.isEmpty()) Resources.getSystem().configuration.locales else LocaleList.forLanguageTags(current)
        for (res in listOf(activity.resources, activity.applicationContext.resources)) {
            val config = Configuration(res.configuration).apply { setLocales(locales) }
            @Suppress("DEPRECATION")
            res.updateConfiguration(config, res.displayMetrics)
        }
    }

    /** Saves [tag] and starts the activity again, so every text is read in that language. */
    fun set(activity: Activity, tag: String) {
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(KEY, tag).commit()
        activity.recreate()
    }
}
