/*
 * Request body that Gson writes under the serverAuthToken key.
 */
package com.calrito.crossworx.data.server

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class LoginRequest (
		@SerializedName("serverAuthToken") var serverAuthToken : String

): Serializable
