package com.calrito.crossworx.ui

import android.app.Application
import com.calrito.crossworx.net.RestCall
import io.paperdb.Paper

const val LOG_TAG = "Serious Crosswords"

class MainApplication: Application() {
    override fun onCreate() {
        super.onCreate()
        // Paper storage must be initialised before any screen reads or writes through it, so it
        // runs first in application startup.
        Paper.init(this)
        RestCall.init(this)
    }
}
