package com.calrito.crossworx.ui.leaderboard

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.utils.ViewPortHandler

// formatter that shows the entry's own value as a whole number, blank for zero
class SingleValueFormatter : ValueFormatter() {
    /**
     * Uses entry.y rather than value; the fraction is dropped, so 0.7 becomes 0 and shows blank.
     */
    override fun getFormattedValue(value: Float, entry: Entry, dataSetIndex: Int, viewPortHandler: ViewPortHandler): String {
        val actualValue = entry.y.toInt()
        return if (actualValue == 0) "" else actualValue.toString()
    }
}
