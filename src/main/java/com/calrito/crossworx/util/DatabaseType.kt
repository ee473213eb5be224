/*
 * Lists the four databases whose file names LanguageMediator derives per language.
 */
package com.calrito.crossworx.util

enum class DatabaseType {
    CROSSWORDS,
    PROGRESS,
    UPDATED_CROSSWORD_IDS,
    STATS
}
