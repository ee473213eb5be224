/*
 * Describes one leaderboard row that Gson parses from JSON.
 */
package com.calrito.crossworx.data.server

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only playerName, avatarUrl and rank are var; rankDelta and both scores stay fixed after parsing.
 */
data class LeaderboardEntry (
		@SerializedName("playerName") var playerName : String,
		@SerializedName("avatarUrl") var avatarUrl : String,
		@SerializedName("rank") var rank : Int,
		@SerializedName("rankDelta") val rankDelta : Int,
		@SerializedName("overallScore") val overallScore : Int,
		@SerializedName("rollingScore") val rollingScore : Int
) : Serializable
