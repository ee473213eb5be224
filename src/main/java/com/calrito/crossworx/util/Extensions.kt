/*
 * Holds small helpers shared across screens: a common TapTarget style, an online check that
 * reports online when the lookup itself fails, and a best-effort Snackbar.
 */
package com.calrito.crossworx.util

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.view.View

import com.calrito.crossworx.R
import com.getkeepsafe.taptargetview.TapTarget
import com.google.android.material.snackbar.Snackbar

/**
 * Applies the standard colors, text sizes and shadow, and returns the same target so more calls
 * can be chained.
 */
fun TapTarget.setup() = this
    .outerCircleColor(R.color.md_blue_grey_800)
    .outerCircleAlpha(0.9f)
    .targetCircleColor(R.color.md_blue_grey_100)
    .titleTextSize(24)
    .titleTextColor(R.color.white)
    .descriptionTextSize(16)
    .descriptionTextColor(R.color.white)
    .descriptionTextAlpha(.75f)
    .dimColor(R.color.black)
    .drawShadow(true)


fun Context?.isDeviceOnline(): Boolean {
    return try {
        // With a null receiver this cast throws, so that case also ends in the catch and counts as
        // online.
        val connectivityManager = this?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // No active network gives false; only a connected or connecting network gives true.
        activeNetwork?.isConnectedOrConnecting == true
    } catch (e: Exception) {
        e.printStackTrace()
        true
    }
}

fun Context?.isDeviceOffline(): Boolean {
    return !this.isDeviceOnline()
}

fun Activity.showSnackbar(textResource: Int) {
    try {
        val decorView = window.decorView
        // Anchors the Snackbar to the window's content view.
        val viewRoot = decorView.findViewById<View>(android.R.id.content)
        Snackbar.make(viewRoot, textResource, Snackbar.LENGTH_LONG).show()
    } catch (e: Exception) {
        // Showing the snackbar is optional; failures are ignored
    }
}
