/*
 * Receives letter, backspace and next/previous presses from CustomKeyboard.
 */
package com.calrito.crossworx.ui.gamescreen

interface KeyboardCallback {
    fun onKey(char: Char)

    fun onBackspace()

    fun onNext()

    fun onPrev()
}
