/*
 * Wraps the base controller for a vertical video feed. After the base full-screen toggle it forces
 * portrait when the current video is vertical. It reports full-screen on and off to one listener,
 * and only when the state actually changes.
 */
package com.valtavia.meihe.ui.act.video.controller

import android.content.Context
import android.content.pm.ActivityInfo

import com.yc.video.player.VideoPlayer
import com.yc.video.tool.PlayerUtils
import com.yc.video.ui.view.BasisVideoController

/**
 * 上下滑视频流的播放控制器：竖屏视频全屏时保持竖屏，横屏视频全屏时转为横屏；全屏状态变化通知 FullScreenListener。
 */
class VerticalScrollController(context: Context) : BasisVideoController(context) {

    interface FullScreenListener {
        fun onFullScreenChanged(isFullScreen: Boolean)
    }

    private var fullScreenListener: FullScreenListener? = null
    /**
     * Set by the caller per video; false leaves the orientation to the base class.
     */
    private var isVerticalVideo = false
    private var isFullScreen = false

    fun setFullScreenListener(listener: FullScreenListener?) {
        fullScreenListener = listener
    }

    fun setIsVerticalVideo(isVerticalVideo: Boolean) {
        this.isVerticalVideo = isVerticalVideo
    }

    override fun toggleFullScreen() {
        super.toggleFullScreen()
        if (isVerticalVideo) {
            // Runs after the base toggle, so this portrait request replaces the base class's
            // orientation choice; if no activity is found, nothing changes.
            PlayerUtils.scanForActivity(context)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun setPlayerState(playerState: Int) {
        super.setPlayerState(playerState)
        // Any state other than full screen counts as not full screen.
        val fullScreen = playerState == VideoPlayer.MODE_FULL_SCREEN
        // The player reports its state on every attach too; only a real change is passed on.
        if (fullScreen != isFullScreen) {
            isFullScreen = fullScreen
            fullScreenListener?.onFullScreenChanged(fullScreen)
        }
    }
}
