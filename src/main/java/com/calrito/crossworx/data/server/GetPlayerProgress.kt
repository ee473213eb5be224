/*
 * Wraps the crosswordProgress JSON array, which Gson reads into a read-only List of
 * CrosswordProgress.
 */
package com.calrito.crossworx.data.server

import com.calrito.crossworx.data.CrosswordProgress
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GetPlayerProgress (
		@SerializedName("crosswordProgress") val crosswordProgress: List<CrosswordProgress>
) : Serializable
