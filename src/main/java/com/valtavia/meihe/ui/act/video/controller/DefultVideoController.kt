/*
 * Adds an optional vertical-drag handoff to the base video controller. When it is on, a touch that
 * moves more vertically than horizontally is declined, so the parent can scroll. All other
 * touches, and every touch when it is off, go to the base class.
 */
package com.valtavia.meihe.ui.act.video.controller

import android.content.Context
import android.view.MotionEvent

import com.yc.video.ui.view.BasisVideoController

/**
 * 帖子/视频页的播放控制器：标题栏、底部栏、封面与进度回调来自 BasisVideoController。
 */
open class DefultVideoController(context: Context) : BasisVideoController(context) {

    /**
     * Off by default, so the base controller behaves as usual until a caller turns it on.
     */
    private var verticalScrollMode = false
    private var downX = 0f
    private var downY = 0f

    /**
     * In a vertically paged feed, vertical drags over the picture are left to the enclosing pager.
     */
    fun setVerticalScrollMode(verticalScrollMode: Boolean) {
        this.verticalScrollMode = verticalScrollMode
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (verticalScrollMode) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                }
                // Measured from the down point: a move of 30 px down and 10 px sideways is
                // vertical and returns false, while 10 down and 30 sideways stays with the
                // controller.
                MotionEvent.ACTION_MOVE -> if (Math.abs(event.y - downY) > Math.abs(event.x - downX)) {
                    // Lets the parent intercept again, in case a child had asked it not to.
                    parent?.requestDisallowInterceptTouchEvent(false)
                    return false
                }
            }
        }
        return super.onTouchEvent(event)
    }
}
