/*
 * Bottom control component for the player. It inflates its layout into this FrameLayout and joins
 * the controller through InterControlView. attach stores the ControlWrapper, which
 * onPlayStateChanged and toggleFullScreen then use with !!, so both throw if attach has not run.
 * Only the playing state gets a response, which starts progress updates; the other callbacks do
 * nothing.
 */
package com.valtavia.meihe.ui.act.video.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout
import com.valtavia.meihe.R
import com.yc.video.bridge.ControlWrapper
import com.yc.video.tool.PlayerUtils
import com.yc.video.ui.view.InterControlView

/**
 * 底部视频 视频尺寸控制
 */
class TieCustomBottomView : FrameLayout, InterControlView {
    /**
     * Null until attach is called.
     */
    protected var mControlWrapper: ControlWrapper? = null
    private var mContext: Context? = null

    /**
     * Each constructor calls init, so the layout is inflated however the view is created.
     */
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    private fun init(context: Context) {
        mContext = context
        // attachToRoot is true, so the views in the layout become children of this view.
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true)
    }

    protected fun getLayoutId(): Int {
        return R.layout.fragment_tie_details_video_progress
    }

    override fun attach(controlWrapper: ControlWrapper) {
        mControlWrapper = controlWrapper
    }

    override fun getView(): View {
        // Returns this view itself, so the controller uses it directly as the component.
        return this
    }

    override fun onVisibilityChanged(isVisible: Boolean, anim: Animation) {}
    override fun onPlayStateChanged(playState: Int) {
        // 3 = playing
        if (playState == 3) {
            mControlWrapper!!.startProgress()
        }
    }

    override fun onPlayerStateChanged(playerState: Int) {}

    /**
     * Duration and position values are not used here.
     */
    override fun setProgress(duration: Int, position: Int) {}
    override fun onLockStateChanged(isLocked: Boolean) {}

    /**
     * 横竖屏切换
     */
    fun toggleFullScreen() {
        // Finds the Activity behind this view's context and passes it to the wrapper's fullscreen
        // toggle.
        val activity: Activity? = PlayerUtils.scanForActivity(context)
        mControlWrapper!!.toggleFullScreen(activity)
    }
}
