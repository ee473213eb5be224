/*
 * Bundles a non-null session id with a list of crossword progress entries for Gson to serialize
 * together.
 */
package com.calrito.crossworx.data.server

import com.calrito.crossworx.data.CrosswordProgress
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UpdatePlayerProgress(
    @SerializedName("crosswordProgress") val crosswordProgress: List<CrosswordProgress>,
    @SerializedName("sessionId") val sessionId: String) : Serializable
