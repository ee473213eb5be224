/*
 * Bundles the nested stats objects that Gson reads from one JSON response.
 */
package com.calrito.crossworx.data.server

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field is var, so holders can replace parts in place after parsing.
 */
data class CrosswordStats (
		@SerializedName("playerDetails") var playerDetails : PlayerDetails,
		@SerializedName("overallCount") var overallCount : OverallCount,
		@SerializedName("rollingCount") var rollingCount : RollingCount,
		@SerializedName("scoreHistory") var scoreHistory : List<ScoreHistory>
) : Serializable
