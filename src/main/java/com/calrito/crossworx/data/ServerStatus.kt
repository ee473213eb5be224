package com.calrito.crossworx.data

/**
 * Values the server sends in CrosswordDto.status.
 */
object ServerStatus {
    const val ACTIVE = "ACTIVE"
    const val DELETED = "DELETED"
}
