/*
 * Wraps a VideoPlayer with a horizontal controller whose title component is removed, and plays
 * without looping. onStartVideo releases the player, sets the new URL, schedules start one second
 * later and loads a thumbnail with Glide from the same URL. onStopVideo cancels any pending start
 * and then pauses and releases the player. The handler is shared by both calls, so a stop issued
 * during the delay keeps the player from starting.
 */
package com.valtavia.meihe.ui.act.video.shop

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.valtavia.library.utils.log.HHLog
import com.valtavia.meihe.R
import com.yc.video.player.VideoPlayer

class ShopVideoPlayerHelper {
    var mVideoController: BasisHorizontalVideoController? = null
    var mVideoPlayer: VideoPlayer? = null
    var mActivity: Context? = null
    /**
     * Bound to the main looper, so the delayed start always runs on the UI thread, whatever thread
     * calls onStartVideo.
     */
    private val mStartHandler = Handler(Looper.getMainLooper())

    constructor(activity: Context, videoPlayer: VideoPlayer) {
        mActivity = activity
        mVideoPlayer = videoPlayer
        initVideoPlayer()
    }

    private fun initVideoPlayer() {
        //创建控制器
        mVideoController = BasisHorizontalVideoController(mActivity!!).apply {
            removeControlComponent(titleView)
        }
        mVideoPlayer!!.setController(mVideoController) //设置控制器
        mVideoPlayer!!.setScreenScaleType(0) //设置渲染宽高比
        mVideoPlayer!!.setLooping(false)
    }

    fun onStartVideo(videoUrl: String) {
        HHLog.e("播放视频地址：$videoUrl")
        mVideoController!!.setTitle("视频播放")
        mVideoPlayer?.let {
            // Releasing before setUrl clears the previous video, so one player can be reused for
            // each new address.
            it.release()
            it.setUrl(videoUrl)
            // The start runs 1000 ms later on the main thread. onStopVideo cancels it if called
            // within that second.
            mStartHandler.removeCallbacksAndMessages(null)
            mStartHandler.postDelayed({
                it.start() //开始播放，不调用则不自动播放
            }, 1000)
        }
        val thumbnail = mVideoController!!.thumb
        // The thumbnail comes from the video URL itself. It is centre-cropped, shows a colour
        // placeholder until loaded, and is disk-cached with strategy ALL, which keeps both the
        // source data and the transformed result.
        val thumbnailView: ImageView = thumbnail
        Glide.with(mActivity!!).load(videoUrl).centerCrop().placeholder(R.color.edit_hint)
            .diskCacheStrategy(DiskCacheStrategy.ALL).into(thumbnailView)
    }

    fun onStopVideo() {
        // Clearing pending callbacks first means a start still waiting in the handler cannot run
        // after release.
        mStartHandler.removeCallbacksAndMessages(null)
        if (mVideoPlayer != null) {
            mVideoPlayer!!.pause()
            mVideoPlayer!!.release()
        }
    }

    fun setMute(mute: Boolean) {
        if (mVideoPlayer != null) {
            mVideoPlayer!!.setMute(mute)
        }
    }

    fun isMute(): Boolean {
        if (mVideoPlayer != null) {
            return mVideoPlayer!!.isMute
        }
        // With no player set, the result is false.
        return false
    }

    private fun parseName(url: String): String {
        var name = ""
        try {
            // Takes the text after the last slash, so "a/b/clip.mp4" gives "clip.mp4". With no
            // slash, lastIndexOf is -1 and the whole URL is kept. A trailing slash gives an empty
            // name, which is replaced below by the current time in milliseconds.
            name = url.substring(url.lastIndexOf("/") + 1)
        } finally {
            if (TextUtils.isEmpty(name)) {
                name = System.currentTimeMillis().toString()
            }
        }
        return name
    }
}
