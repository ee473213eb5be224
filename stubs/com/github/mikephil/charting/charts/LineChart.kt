// Stand-in for MPAndroidChart's LineChart (not served here): a plain view that draws each data set
// as a line over the axes, with the axis and value labels taken through the given formatters.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.utils.ViewPortHandler

class LineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val description = Description()
    val legend = Legend()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    private val viewPortHandler = ViewPortHandler()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textSize = 10 * resources.displayMetrics.scaledDensity

    var data: LineData? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Ignored here; MPAndroidChart stops drawing value labels once the visible entries exceed this
     * count.
     */
    fun setMaxVisibleValueCount(count: Int) {}

    fun setPinchZoom(enabled: Boolean) {}

    fun setTouchEnabled(enabled: Boolean) {
        isClickable = enabled
    }

    fun setDrawGridBackground(enabled: Boolean) {}

    /**
     * Only redraws here; MPAndroidChart animates the Y values in over the given milliseconds.
     */
    fun animateY(durationMillis: Int) {
        invalidate()
    }

    /**
     * Draws only lines and left and bottom labels here; MPAndroidChart also draws the enabled
     * legend, description, right axis and grid lines.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val data = data ?: return
        val entries = data.dataSets.flatMap { it.entries }
        if (entries.isEmpty()) return
        val maxX = entries.maxOf { it.x }.coerceAtLeast(1f)
        val minY = if (axisLeft.axisMinimum.isNaN()) entries.minOf { it.y } else axisLeft.axisMinimum
        val maxY = entries.maxOf { it.y }.coerceAtLeast(minY + axisLeft.granularity)
        val content = viewPortHandler.contentRect
        content.set(textSize * 3, textSize, width - textSize, height - textSize * 2)
        fun xAt(x: Float) = content.left + x / maxX * content.width()
        fun yAt(y: Float) = content.bottom - (y - minY) / (maxY - minY) * content.height()
        paint.textSize = textSize
        paint.strokeWidth = 1f
        if (xAxis.drawLabels) {
            paint.color = xAxis.textColor
            paint.textAlign = Paint.Align.CENTER
            var x = 0f
            while (x <= maxX) {
                // X labels always sit along the bottom here, whatever xAxis.position says;
                // MPAndroidChart places them by that position.
                canvas.drawText(xAxis.valueFormatter.getFormattedValue(x), xAt(x), height - textSize / 2, paint)
                x += xAxis.granularity
            }
        }
        if (axisLeft.isEnabled && axisLeft.drawLabels) {
            paint.color = axisLeft.textColor
            paint.textAlign = Paint.Align.RIGHT
            for (step in 0..4) {
                val y = minY + (maxY - minY) * step / 4
                canvas.drawText(axisLeft.valueFormatter.getFormattedValue(y), content.left - 4, yAt(y), paint)
            }
        }
        data.dataSets.forEachIndexed { index, set ->
            if (set.entries.isEmpty()) return@forEachIndexed
            val line = Path()
            set.entries.forEachIndexed { i, e ->
                if (i == 0) line.moveTo(xAt(e.x), yAt(e.y)) else line.lineTo(xAt(e.x), yAt(e.y))
            }
            paint.color = set.color
            if (set.drawFilled) {
                val fill = Path(line)
                fill.lineTo(xAt(set.entries.last().x), content.bottom)
                fill.lineTo(xAt(set.entries.first().x), content.bottom)
                fill.close()
                paint.style = Paint.Style.FILL
                paint.alpha = 60
                canvas.drawPath(fill, paint)
                paint.alpha = 255
            }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = set.lineWidth * resources.displayMetrics.density
            canvas.drawPath(line, paint)
            paint.style = Paint.Style.FILL
            val formatter = data.valueFormatter
            if (data.drawValues && formatter != null) {
                paint.textSize = data.valueTextSize * resources.displayMetrics.scaledDensity
                paint.textAlign = Paint.Align.CENTER
                set.entries.forEach { e ->
                    canvas.drawText(formatter.getFormattedValue(e.y, e, index, viewPortHandler), xAt(e.x), yAt(e.y) - 4, paint)
                }
            }
        }
    }
}
