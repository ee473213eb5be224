package com.calrito.crossworx.playgames

/** Hears whether a Google server auth code could be had. */
interface GamesCallback {
    /**
     * Gets a non-null code.
     */
    fun onSuccess(serverAuthCode: String)

    /**
     * Sign-in failed or gave no code.
     */
    fun onFailure()
}
