/*
 * Maps a chart axis value to the label at its index, with the fraction dropped; any index outside
 * the list gives an empty string.
 */
package com.calrito.crossworx.ui.leaderboard

import com.github.mikephil.charting.formatter.ValueFormatter

class LabelValueFormatter(private val labels: List<String>) : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        return try {
            labels.get(value.toInt())
        } catch (e: Exception) {
            ""
        }
    }
}
