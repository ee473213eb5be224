/*
 * Sends a leaderboard switch change to the server and keeps the switch and the stored flag in step
 * with the reply. The change is accepted at once, so the switch flips right away; the Retrofit
 * callback then either stores the new flag on success, or shows a toast and sets the switch back
 * on an error response or a failed call.
 */
package com.calrito.crossworx.ui.main.settings

import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import com.calrito.crossworx.R
import com.calrito.crossworx.data.server.ToggleLeaderboard
import com.calrito.crossworx.net.RestCall
import com.calrito.crossworx.util.SharedPrefUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class LeaderboardChangeListener(
    private val pref: SwitchPreference,
    private val fragment: SettingsFragment,
) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(pref: Preference, newValue: Any): Boolean {
        val sessionId = SharedPrefUtil.getSessionId(fragment.context)
        // The reply can come after the screen is left, when the fragment has no context any more.
        val context = fragment.requireContext().applicationContext
        // Anything other than Boolean true counts as off.
        val leaderBoardValue = newValue == true
        // The request carries the negated value: turning the switch on sends false.
        RestCall.get().toggleLeaderboard(ToggleLeaderboard(sessionId, !leaderBoardValue))
            .enqueue(object : Callback<Void?> {
                override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                    if (response.isSuccessful) {
                        // Only a successful reply updates the stored flag.
                        SharedPrefUtil.setLeaderboardActive(context,  leaderBoardValue)
                    } else {
                        Toast.makeText(
                            context,
                            R.string.failed_setting_leaderboard,
                            Toast.LENGTH_SHORT
                        )
                            .show()
                        // setChecked does not call the change listener, so setting the switch back
                        // does not send another request.
                        this@LeaderboardChangeListener.pref.setChecked(!leaderBoardValue)
                    }
                }

                override fun onFailure(call: Call<Void?>, t: Throwable) {
                    this@LeaderboardChangeListener.pref.setChecked(!leaderBoardValue)
                    Toast.makeText(
                        context,
                        R.string.failed_setting_leaderboard,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })

        return true
    }
}
