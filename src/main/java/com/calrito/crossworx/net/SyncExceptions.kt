package com.calrito.crossworx.net

/** The crossword endpoint gave no data. */
class GetCrosswordHttpException(message: String) : Exception(message)

/** The server answered a request with the HTTP status [code]. */
class PostToServerHttpException(val code: Int) : Exception("Server answered $code")
