/*
 * Login reply that Gson parses from four JSON string fields.
 */
package com.calrito.crossworx.data.server

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * points arrives as a String, so convert it before doing arithmetic.
 */
data class LoginResponse (
		@SerializedName("sessionId") val sessionId: String,
		@SerializedName("displayName") val displayName: String,
		@SerializedName("avatarImageUrl") val avatarImageUrl: String,
		@SerializedName("points") val points: String
): Serializable
