/*
 * Covers the settings screen: the version summary, the licences and contact entries, the
 * leaderboard visibility switch and the language picker. The switch is checked against the server.
 * After sign-in, toggling it must flip the stored flag and the server's leaderboardPrivate. With
 * an unknown session it must bring a toast and leave the switch on, even when the refusal arrives
 * after the screen is gone. Choosing a language must store it, rebuild RestCall and restart
 * MainActivity in a cleared task.
 */
package com.calrito.crossworx.ui.main.settings

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import com.calrito.crossworx.AppTest
import com.calrito.crossworx.R
import com.calrito.crossworx.TestServer
import com.calrito.crossworx.net.RestCall
import com.calrito.crossworx.signIn
import com.calrito.crossworx.ui.main.MainActivity
import com.calrito.crossworx.util.SharedPrefUtil
import com.calrito.crossworx.waitFor
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SettingsActivityTest : AppTest() {
    private val context = RuntimeEnvironment.getApplication()

    private fun start(): Pair<SettingsActivity, SettingsFragment> {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The settings fragment is hosted in the activity's content view.
        return activity to activity.supportFragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
    }

    @Test
    fun versionLicencesAndContact() {
        val (activity, fragment) = start()
        assertEquals("v1.76", fragment.findPreference<Preference>("pref_app_version")!!.summary)
        // Without a signed-in session, the leaderboard switch is hidden.
        assertFalse(fragment.findPreference<SwitchPreference>("show_me_on_leaderboard")!!.isVisible)

        fragment.findPreference<Preference>("pref_show_licenses")!!.performClick()
        // Each nextStartedActivity call takes the next recorded intent, so the two checks read the
        // licences start and then the contact start.
        assertEquals(OssLicensesMenuActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        fragment.findPreference<Preference>("pref_contact")!!.performClick()
        // Contact goes out as a mail intent with ACTION_SENDTO.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun contactWithoutAMailAppSaysSo() {
        val (activity, fragment) = start()
        // With activity checks on, starting an intent that nothing can resolve throws
        // ActivityNotFoundException, as on a phone without a mail app.
        shadowOf(activity.application).checkActivities(true)
        fragment.findPreference<Preference>("pref_contact")!!.performClick()
        // The screen answers that failure with a toast.
        assertEquals("No mail app is installed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leaderboardSwitchReachesTheServer() {
        // Signing in stores a session the server knows, which makes the switch visible and on.
        signIn()
        val sessionId = SharedPrefUtil.getSessionId(context)!!
        val switch = start().second.findPreference<SwitchPreference>("show_me_on_leaderboard")!!
        assertTrue(switch.isVisible && switch.isChecked)

        switch.performClick()
        // The server call runs in the background, so the test waits for the stored flag to turn
        // off.
        waitFor { !SharedPrefUtil.getLeaderboardActive(context) }
        // The server now lists the player as private on the leaderboard.
        assertTrue(RestCall.get().getStats(sessionId).execute().body()!!.playerDetails.leaderboardPrivate)
        assertFalse(switch.isChecked)
    }

    @Test
    fun leaderboardSwitchRevertsWhenTheServerRefuses() {
        // The server refuses "session-gone", so the change cannot go through.
        SharedPrefUtil.setSessionId(context, "session-gone")
        val switch = start().second.findPreference<SwitchPreference>("show_me_on_leaderboard")!!
        switch.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Could not change the leaderboard setting", ShadowToast.getTextOfLatestToast())
        // The switch and the stored flag both go back to on.
        assertTrue(switch.isChecked)
        assertTrue(SharedPrefUtil.getLeaderboardActive(context))
    }

    @Test
    fun aRefusalAfterLeavingTheScreenStillSaysSo() {
        SharedPrefUtil.setSessionId(context, "session-gone")
        // Holding the server's lock keeps the refusal back until the activity has been destroyed.
        synchronized(TestServer.server) {
            val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
            (controller.get().supportFragmentManager.findFragmentById(android.R.id.content) as SettingsFragment)
                .findPreference<SwitchPreference>("show_me_on_leaderboard")!!.performClick()
            controller.pause().stop().destroy()
        }
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The toast still appears after the screen is gone.
        assertEquals("Could not change the leaderboard setting", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun choosingALanguageReinitsRestCallAndRestarts() {
        val (activity, fragment) = start()
        // Keeps the RestCall instance from before the change, to compare after the restart.
        val before = RestCall.get()
        fragment.findPreference<Preference>("pref_language")!!.performClick()
        // The picker is a dialog with one radio button per language.
        val group = ShadowDialog.getLatestDialog().findViewById<RadioGroup>(R.id.dialog_language_radio_group)
        (0 until group.childCount).map { group.getChildAt(it) as RadioButton }.first { it.text == "Deutsch" }.performClick()

        // The choice is stored at once, before the restart is confirmed.
        assertEquals("de", SharedPrefUtil.getSelectedLanguage(context))
        val restart = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("The app restarts to change the language.", shadowOf(restart).message.toString())
        // Confirming runs the restart, and idling lets the posted work finish.
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // A different instance shows that RestCall was rebuilt for the new language.
        assertNotSame(before, RestCall.get())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK must be among the flags, so the restarted MainActivity replaces
        // the old task.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
