/*
 * Keeps a horizontal list inside a vertical one from losing its drags. On touch down it stops its
 * ancestors from intercepting the gesture. Once a move turns more vertical than horizontal, it
 * lets them intercept again, before normal dispatch runs.
 */
package com.valtavia.meihe.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * 嵌在竖向列表里的横向列表：横向拖动归自己，竖向拖动交给外层列表
 */
class InnerRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {
    private var downX = 0f
    private var downY = 0f

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Measured from the down point, so a drag of 10px sideways and 30px down hands the
                // gesture over.
                if (abs(ev.y - downY) > abs(ev.x - downX)) {
                    parent?.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
