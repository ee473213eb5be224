// Stand-in for Google sign-in (play-services-auth needs Google Play services, which this host
// lacks). A sign-in service is not rebuilt: silent sign-in fails until the user has signed in once
// through SignInActivity, which signs in one local player. From then on the account is kept in this
// stand-in's own preferences, and its server auth code is the player's id, which the game-server
// stand-in's login turns into a session and a name.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

private const val PLAYER_ID = "playerId"

class GoogleSignInAccount internal constructor(val serverAuthCode: String)

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        /**
         * The client id is ignored, and build() keeps no requested options.
         */
        fun requestServerAuthCode(serverClientId: String) = this

        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_GAMES_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInClient internal constructor(private val context: Context) {
    val signInIntent: Intent
        get() = Intent(context, SignInActivity::class.java)

    fun silentSignIn(): Task<GoogleSignInAccount> = GoogleSignIn.getLastSignedInAccount(context)
        ?.let { Tasks.forResult(it) } ?: Tasks.forException(IllegalStateException("Sign-in required"))
}

object GoogleSignIn {
    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(activity)

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? =
        preferences(context).getString(PLAYER_ID, null)?.let { GoogleSignInAccount(it) }

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> =
        data?.getStringExtra(PLAYER_ID)?.let { Tasks.forResult(GoogleSignInAccount(it)) }
            ?: Tasks.forException(IllegalStateException("Sign-in cancelled"))

    internal fun preferences(context: Context) =
        context.getSharedPreferences("google_sign_in_stand_in", Context.MODE_PRIVATE)
}

/** Signs in the one local player, whose id is made on the first sign-in, and returns its account. */
class SignInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = GoogleSignIn.preferences(this)
        val playerId = preferences.getString(PLAYER_ID, null) ?: UUID.randomUUID().toString().take(8)
        preferences.edit().putString(PLAYER_ID, playerId).apply()
        setResult(RESULT_OK, Intent().putExtra(PLAYER_ID, playerId))
        finish()
    }
}
