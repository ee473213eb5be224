/*
 * Crossword categories; each name serves as a Paper book name and a query value.
 */
package com.calrito.crossworx.data

import java.io.Serializable

enum class CrosswordType : Serializable {
    CLASSIC,
    QUICK,
    THEMED,
    CRYPTIC
}
