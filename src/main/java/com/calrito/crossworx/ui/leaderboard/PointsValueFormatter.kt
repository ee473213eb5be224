/*
 * Turns chart values into thousands labels with a k suffix, rounded up to a whole number.
 */
package com.calrito.crossworx.ui.leaderboard

import com.github.mikephil.charting.formatter.ValueFormatter
import java.math.RoundingMode
import java.text.DecimalFormat

class PointsValueFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        val convertedValue = value / 1000.0
        var formattedValue = ""
        try {
            val decimalFormat = DecimalFormat("#")
            // CEILING rounds toward positive infinity: 1200 becomes 1.2 and then "2k", while -1200
            // becomes -1.2 and then "-1k".
            decimalFormat.roundingMode = RoundingMode.CEILING
            formattedValue = decimalFormat.format(convertedValue) + "k"
        } catch (exception: Exception) {
            // a failed format leaves the label empty
        }
        return formattedValue
    }
}
