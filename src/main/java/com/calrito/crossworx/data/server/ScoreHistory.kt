/*
 * Pairs a user's score for one week with a fractional average score, both mapped from JSON by
 * Gson.
 */
package com.calrito.crossworx.data.server

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ScoreHistory (
    @SerializedName("weekBeginning") var weekBeginning: String,
    @SerializedName("userScore") var userScore: Int,
    @SerializedName("averageScore") var averageScore: Double
) : Serializable
