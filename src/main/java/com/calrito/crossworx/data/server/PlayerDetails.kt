/*
 * Holds one player's leaderboard entry as Gson maps it to and from JSON.
 */
package com.calrito.crossworx.data.server

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson goes by the annotations, so the JSON key isPrivate fills the leaderboardPrivate property.
 */
data class PlayerDetails(
    @SerializedName("playerName") var playerName: String,
    @SerializedName("avatarUrl") var avatarUrl: String,
    @SerializedName("rank") var rank: Int,
    @SerializedName("rankDelta") var rankDelta: Int,
    @SerializedName("overallScore") var overallScore: Int,
    @SerializedName("rollingScore") var rollingScore: Int,
    @SerializedName("isPrivate") var leaderboardPrivate: Boolean
) : Serializable
