/*
 * Builds a square crossword from a DTO's word list. It sets the size and title, numbers each
 * distinct start cell in row-major order, then adds one word per entry with its clue, letter count
 * and answer cells.
 */
package com.calrito.crossworx.data

import org.gallalia.ararat.core.Crossword
import org.gallalia.ararat.core.buildWord

class V3Formatter {


    fun format(builder: Crossword.Builder, crosswordDto: CrosswordDto) {
        builder.width(crosswordDto.size)
        builder.height(crosswordDto.size)
        builder.title(crosswordDto.title)

        // The grid is size by size, so a word whose row or col lies outside it throws
        // ArrayIndexOutOfBoundsException.
        val numGrid = Array(crosswordDto.size) { row -> Array(size = crosswordDto.size) { 0 } }

        crosswordDto.words.forEach {
            // A start cell shared by two words is marked once and gets one number. Starts at
            // (0,2), (0,0) and (1,0) are numbered 2, 1 and 3.
            numGrid[it.row][it.col] = 1
        }

        // Number the word start cells in reading order
        var number = 1
        var row = 0
        while (row < numGrid.size) {
            val currentRow = numGrid[row]
            var col = 0
            while (col < currentRow.size) {
                if (numGrid[row][col] > 0) {
                    numGrid[row][col] = number
                    number++
                }
                col++
            }
            row++
        }

        crosswordDto.words.forEach {
            val word = buildWord {
                direction(it.dir)
                // Clue "Cat" with count 3 gives the hint "Cat (3)".
                hint("${it.clue} (${it.count})")
                number(numGrid[it.row][it.col])
                startColumn(it.col)
                startRow(it.row)
                for (cellNumber in 0 until it.len) {
                    // Only the first len characters of ans are added, so an ans shorter than len
                    // throws.
                    addCell(it.ans[cellNumber], 0)
                }
            }

            builder.addWord(word)
        }
    }
}
