// Stand-in for MPAndroidChart's view port (not served here): the area the chart draws its data in.
package com.github.mikephil.charting.utils

import android.graphics.RectF

class ViewPortHandler {
    val contentRect = RectF()
}
