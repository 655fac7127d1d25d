/*
 * Makes RecyclerView smooth scrolls slower and stops with the target item at the top.
 */
package com.valtavia.meihe.ui.act.shop

import android.content.Context
import android.util.DisplayMetrics

import androidx.recyclerview.widget.LinearSmoothScroller

class MySmoothScroller(context: Context):LinearSmoothScroller(context) {
    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
        // At 440 dpi this is about 0.68 ms per pixel, so 1000 px takes roughly 680 ms.
        return 300f / displayMetrics.densityDpi  // 调整速度，数值越大速度越慢
    }

    override fun getVerticalSnapPreference(): Int {
        return -1  // 优先滚动到目标项的顶部
    }
}
