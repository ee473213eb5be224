/*
 * Carries one crossword word entry, which Gson fills from JSON keys that match each field name.
 */
package com.calrito.crossworx.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The count key is read as a String, while row, col, len and dir are Ints.
 */
data class WordDto(
        @SerializedName("row") val row: Int,
        @SerializedName("col") val col: Int,
        @SerializedName("len") val len: Int,
        @SerializedName("dir") val dir: Int,
        @SerializedName("ans") val ans: String,
        @SerializedName("clue") val clue: String,
        @SerializedName("count") val count: String
) : Serializable
