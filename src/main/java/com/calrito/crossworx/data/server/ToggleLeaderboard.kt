/*
 * Bundles a nullable session id with a privacy flag, written as the JSON keys sessionId and
 * isPrivate.
 */
package com.calrito.crossworx.data.server

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ToggleLeaderboard(
    @SerializedName("sessionId") var sessionId: String?,
    @SerializedName("isPrivate") var isPrivate: Boolean) : Serializable
