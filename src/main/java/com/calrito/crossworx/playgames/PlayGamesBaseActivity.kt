package com.calrito.crossworx.playgames

import android.content.Intent
import com.calrito.crossworx.R
import com.calrito.crossworx.ui.main.BillingBaseActivity
import com.calrito.crossworx.util.SharedPrefUtil
import com.calrito.crossworx.util.sendAnalyticsOnConnectToGoogle
import com.calrito.crossworx.util.sendAnalyticsOnNotConnectToGoogle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

/** Signs in with Google Play Games and hands on the server auth code that logs in to the game server. */
open class PlayGamesBaseActivity : BillingBaseActivity() {

    /**
     * A new client on each call, asking Google for a server auth code for the server client id.
     */
    private fun signInClient(): GoogleSignInClient = GoogleSignIn.getClient(
        this,
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
            .requestServerAuthCode(getString(R.string.server_client_id))
            .build()
    )

    /** Signs in silently and hands the server auth code to [callback], or calls its onFailure. */
    fun getGoogleServerAuthToken(callback: GamesCallback) {
        // Tied to this activity, so the listener is removed when it stops and then no callback
        // comes.
        signInClient().silentSignIn().addOnCompleteListener(this) { task ->
            val serverAuthCode = if (task.isSuccessful) task.result?.serverAuthCode else null
            if (serverAuthCode != null) callback.onSuccess(serverAuthCode) else callback.onFailure()
        }
    }

    /** Starts Google's sign-in screen; the result arrives in onActivityResult. */
    fun manualSignIn() {
        startActivityForResult(signInClient().signInIntent, RC_SIGN_IN)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != RC_SIGN_IN) return
        if (GoogleSignIn.getSignedInAccountFromIntent(data).isSuccessful) {
            sendAnalyticsOnConnectToGoogle()
            SharedPrefUtil.askForPlayGames(this, true)
            recreate()
        } else {
            sendAnalyticsOnNotConnectToGoogle()
            SharedPrefUtil.askForPlayGames(this, false)
        }
    }

    companion object {
        /**
         * Must differ from every other request code this activity uses.
         */
        private const val RC_SIGN_IN = 9001
    }
}
