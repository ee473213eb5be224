// Stand-in for MPAndroidChart's chart components (not served here): the settings the chart reads.
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
    var textColor = Color.BLACK
}

class Description : ComponentBase()

class Legend : ComponentBase()

open class AxisBase : ComponentBase() {
    var valueFormatter: ValueFormatter = object : ValueFormatter() {}
    var granularity = 1f
    var isGranularityEnabled = false
    var gridColor = Color.GRAY
    var axisLineColor = Color.GRAY
    var axisMinimum = Float.NaN
    var drawGridLines = true
        private set
    var drawLabels = true
        private set

    fun setDrawGridLines(enabled: Boolean) {
        drawGridLines = enabled
    }

    fun setDrawLabels(enabled: Boolean) {
        drawLabels = enabled
    }
}

class XAxis : AxisBase() {
    /**
     * Only TOP and BOTTOM here; MPAndroidChart's XAxisPosition also has BOTH_SIDED, TOP_INSIDE and
     * BOTTOM_INSIDE.
     */
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
}

class YAxis : AxisBase() {
    enum class YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

    var position = YAxisLabelPosition.OUTSIDE_CHART
    var drawTopYLabelEntry = true
        private set

    fun setDrawTopYLabelEntry(enabled: Boolean) {
        drawTopYLabelEntry = enabled
    }
}
