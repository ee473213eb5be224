/*
 * Serializable, Gson-mapped saved state of one crossword by id. The crosswordState may be null,
 * while isPurchased records the purchase on its own.
 */
package com.calrito.crossworx.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.gallalia.ararat.core.CrosswordState

data class CrosswordProgress(
    @SerializedName("id")
    val id: String,
    @SerializedName("crosswordState")
    val crosswordState: CrosswordState?,
    @SerializedName("isPurchased")
    val isPurchased: Boolean
) : Serializable
