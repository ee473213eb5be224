/*
 * Runs a caller's lambda on a fresh Crossword or Word builder and returns what build() produces.
 */
package org.gallalia.ararat.core

fun buildCrossword(block: Crossword.Builder.() -> Unit): Crossword {
    return Crossword.Builder().apply(block).build()
}

fun buildWord(block: Crossword.Word.Builder.() -> Unit): Crossword.Word {
    return Crossword.Word.Builder().apply(block).build()
}
