/*
 * Immutable, Serializable bundle of a parsed Crossword with its id, price, points, type, publish
 * time and version.
 */
package com.calrito.crossworx.data

import java.io.Serializable
import org.gallalia.ararat.core.Crossword

data class CrosswordContainer(
    val id: String,
    val crossword: Crossword,
    val price: Int,
    val points: Int,
    val type: CrosswordType,
    val published: Long,
    val version: Int
) : Serializable
