/*
 * Carries three per-type counts, quick, classic and cryptic, that Gson reads from matching JSON
 * keys.
 */
package com.calrito.crossworx.data.server

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RollingCount (
    @SerializedName("quick") var quick: Int,
    @SerializedName("classic") var classic: Int,
    @SerializedName("cryptic") var cryptic: Int
) : Serializable
