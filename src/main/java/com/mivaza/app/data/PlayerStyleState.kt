package com.mivaza.app.data

import android.content.Context

object PlayerStyleState {
    fun load(context: Context) {}
}
