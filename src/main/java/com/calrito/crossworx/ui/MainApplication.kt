package com.calrito.crossworx.ui

import android.app.Application
import com.calrito.crossworx.net.RestCall
import io.paperdb.Paper
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

const val LOG_TAG = "Serious Crosswords"

class MainApplication: Application() {
    override fun onCreate() {
        super.onCreate()
        // Paper storage must be initialised before any screen reads or writes through it, so it
        // runs first in application startup.
        Paper.init(this)
        RestCall.init(this)
        // A sync dropped while its request runs (its screen left) still ends in an error that no
        // observer is left to take; RxJava would crash the app with it. Any other error still does.
        RxJavaPlugins.setErrorHandler { if (it !is UndeliverableException) throw it }
    }
}
