// Stand-in for MPAndroidChart's chart data (not served here): entries, line data sets and their data.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

open class Entry(val x: Float, val y: Float)

class LineDataSet(override val entries: List<Entry>, val label: String) : ILineDataSet {
    override var color = Color.BLACK
    override var lineWidth = 1f
    override var drawFilled = false
        private set

    fun setDrawFilled(filled: Boolean) {
        drawFilled = filled
    }
}

class LineData(val dataSets: List<ILineDataSet>) {
    var valueFormatter: ValueFormatter? = null
        private set
    var drawValues = true
        private set
    var valueTextSize = 10f
        private set

    /**
     * Kept on the LineData here; MPAndroidChart's LineData hands the formatter to each data set.
     */
    fun setValueFormatter(formatter: ValueFormatter) {
        valueFormatter = formatter
    }

    fun setDrawValues(enabled: Boolean) {
        drawValues = enabled
    }

    fun setValueTextSize(size: Float) {
        valueTextSize = size
    }
}
