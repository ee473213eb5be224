/*
 * Gives every list item the same inset on all four sides, taken from a dimension resource; because
 * each item gets its own offsets, two neighbouring items end up twice the offset apart.
 */
package com.calrito.crossworx.ui.main.list

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

/** An even offset around each item of a list. */
class ItemOffsetDecoration(context: Context, @DimenRes offsetRes: Int) : RecyclerView.ItemDecoration() {
    /**
     * Converted to whole pixels once, when the decoration is made.
     */
    private val offset = context.resources.getDimensionPixelSize(offsetRes)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(offset, offset, offset, offset)
    }
}
