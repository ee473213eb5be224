// Stand-in for MPAndroidChart's value formatter (not served here): turns axis and entry values into labels.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.utils.ViewPortHandler

abstract class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toString()

    open fun getFormattedValue(value: Float, entry: Entry, dataSetIndex: Int, viewPortHandler: ViewPortHandler): String =
        getFormattedValue(value)
}
