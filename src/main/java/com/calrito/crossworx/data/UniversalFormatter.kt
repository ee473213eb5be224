/*
 * Fills a Crossword.Builder from a DTO. If the DTO carries crossword text, a fresh WSJFormatter
 * reads its bytes; otherwise the shared V3Formatter builds the puzzle from the word list.
 */
package com.calrito.crossworx.data

import java.io.ByteArrayInputStream
import org.gallalia.ararat.core.Crossword
import org.gallalia.ararat.io.WSJFormatter

class UniversalFormatter {
    private val v3Formatter = V3Formatter()

    fun format(builder: Crossword.Builder, crosswordDto: CrosswordDto) {
        crosswordDto.crossword?.let {
            WSJFormatter().read(builder, ByteArrayInputStream(it.toByteArray()))
        } ?: run {
            v3Formatter.format(builder, crosswordDto)
        }
    }
}
