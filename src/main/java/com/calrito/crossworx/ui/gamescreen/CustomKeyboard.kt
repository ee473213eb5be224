/*
 * Inflates a keyboard layout and turns each leaf TextView or ImageView in it into a key that
 * reports to a KeyboardCallback. A text key sends the first character of its label. An image key
 * dispatches on its tag, "next", "prev" or "del". removeOtherChars can dim every letter key
 * outside a given set. Until setKeyboardCallback is called, taps only give haptic feedback.
 */
package com.calrito.crossworx.ui.gamescreen

import android.content.Context
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.calrito.crossworx.R

class CustomKeyboard(context: Context, attrs: AttributeSet, defStyle: Int)
    : FrameLayout(context, attrs, defStyle) {

    private var keyboardCallback: KeyboardCallback? = null

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)
    init {
        inflate(context, R.layout.view_keyboard, this)
        // We need to manually get the children
        postDelayed({
            recurseChildren(this)
        }, 100)
    }

    fun setKeyboardCallback(keyboardCallback: KeyboardCallback) {
        this.keyboardCallback = keyboardCallback
    }

    /**
     * A null list leaves the keys as they are. An empty list restores every letter key to full
     * size and opacity.
     */
    fun removeOtherChars(except: List<Char>?) {
        except?.let {
            recurseChars(this, it)
        }
    }

    private fun onKeyClicked(view: View) {
        var char: Char? = null
        if (view is TextView) {
            char = view.text.toString().first()
        } else if (view is ImageView) {
            // An image key with any other tag sends nothing but still vibrates below.
            when(view.tag) {
                "next" -> {
                    keyboardCallback?.onNext()
                }
                "prev" -> {
                    keyboardCallback?.onPrev()
                }
                "del" -> {
                    keyboardCallback?.onBackspace()
                }
            }
        }
        char?.let {
            keyboardCallback?.onKey(it)
        }
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    private fun recurseChildren(parent: ViewGroup) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (child is ViewGroup) {
                recurseChildren(child)
            } else if (child is TextView || child is ImageView) {
                child.setOnClickListener {
                    onKeyClicked(it)
                }
            }
        }
    }

    private fun recurseChars(parent: ViewGroup, except: List<Char>) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (child is ViewGroup) {
                recurseChars(child, except)
            } else if (child is TextView) {
                // With except = ['A', 'B'], key "C" fades to 10% opacity and 75% size, while "A"
                // stays at full size. Image keys are never changed.
                if (except.isNotEmpty() && !except.contains(child.text.first())) {
                    child.alpha = 0.1f
                    child.scaleX = 0.75f
                    child.scaleY = 0.75f
                } else {
                    child.scaleX = 1f
                    child.scaleY = 1f
                    child.alpha = 1f
                }
            }
        }
    }
}
