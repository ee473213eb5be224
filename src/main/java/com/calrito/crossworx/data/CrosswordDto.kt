/*
 * Gson-mapped form of one crossword as the list endpoints return it. The crossword text is
 * nullable. When it is present, UniversalFormatter parses it as WSJ data. When it is absent,
 * V3Formatter builds the puzzle from size, title and words.
 */
package com.calrito.crossworx.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CrosswordDto(
    @SerializedName("id")
    val id: String, @SerializedName(
        "crossword"
    )
    val crossword: String?,
    @SerializedName("price")
    val price: Int, @SerializedName("points")
    val points: Int,
    @SerializedName("published")
    val published: Long,
    @SerializedName("status")
    val status: String,
    @SerializedName("version")
    val version: Int,
    @SerializedName("title")
    val title: String,
    @SerializedName("size")
    val size: Int,
    @SerializedName("words")
    val words: List<WordDto>
) : Serializable
