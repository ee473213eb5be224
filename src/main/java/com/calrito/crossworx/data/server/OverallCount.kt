/*
 * Holds three Int counts keyed quick, classic and cryptic, which Gson reads; all three are var.
 */
package com.calrito.crossworx.data.server

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class OverallCount (
		@SerializedName("quick") var quick : Int,
		@SerializedName("classic") var classic : Int,
		@SerializedName("cryptic") var cryptic : Int
) : Serializable
