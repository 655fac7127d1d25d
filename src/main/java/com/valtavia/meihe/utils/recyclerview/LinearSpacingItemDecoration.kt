/*
 * Gives every item the same offsets on all four sides. Neighbouring items are separated by both
 * facing offsets, so bottom 8 plus top 8 makes a 16px gap.
 */
package com.valtavia.meihe.utils.recyclerview

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 列表间距：每一项四周留出 left、right、top、bottom（px）
 */
class LinearSpacingItemDecoration(
    private val left: Int,
    private val right: Int,
    private val top: Int,
    private val bottom: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(left, top, right, bottom)
    }
}
