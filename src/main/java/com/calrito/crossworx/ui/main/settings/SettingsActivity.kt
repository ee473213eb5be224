/*
 * Shows the settings screen by placing SettingsFragment over the activity's whole content area.
 */
package com.calrito.crossworx.ui.main.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Hosts [SettingsFragment]. */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation; after a configuration change the fragment manager restores the
        // fragment itself, and replacing again would build a fresh copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
    }
}
