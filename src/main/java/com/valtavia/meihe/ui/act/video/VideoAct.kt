/*
 * Activity that plays one looping video whose address comes from the videoUrl extra of the
 * launching intent, and passes its lifecycle on to the VideoPlayer with id videoView. init hides
 * the toolbar and sets up the player. onResume, onPause and onDestroy resume, pause and release
 * it. Back presses go to the player first. initData only shows a warning when the network is not
 * Wi-Fi.
 */
package com.valtavia.meihe.ui.act.video

import com.valtavia.library.utils.network.NetworkHelper
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.ui.act.video.controller.DefultVideoController
import com.yc.video.player.VideoPlayer

class VideoAct : ProAct() {
    private fun initVideoPlayer() {
        val videoPath = videoPath
        // An intent with no extras, or with no videoUrl, gives an empty path, so the player is
        // never set up and only a toast is shown.
        if (videoPath.length == 0) {
            showToast("视频地址有误")
            return
        }
        val controller = DefultVideoController(this)
        findViewById<VideoPlayer>(R.id.videoView).setController(controller)
        findViewById<VideoPlayer>(R.id.videoView).setScreenScaleType(0) //设置渲染宽高比
        // Looping is on, so playback starts again at the end instead of stopping.
        findViewById<VideoPlayer>(R.id.videoView).setLooping(true)
        findViewById<VideoPlayer>(R.id.videoView).setUrl(videoPath) //设置视频地址
        findViewById<VideoPlayer>(R.id.videoView).start() //开始播放，不调用则不自动播放
    }

    override fun getLayoutId(): Int {
        return R.layout.act_video
    }

    override fun initListener() {
    }

    override fun init() {
        hideToolbar()
        initVideoPlayer()
    }

    override fun initData() {
        // 1 = Wi-Fi
        if (NetworkHelper.getAPNType(context) != 1) {
            showToast("当前为非Wi-Fi环境，请注意流量消耗")
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<VideoPlayer>(R.id.videoView).resume()
    }

    /**
     * Read again from the intent on each access; the empty default covers both missing extras and
     * a missing key.
     */
    private val videoPath: String
        private get() {
            val bundle = intent.extras ?: return ""
            return bundle.getString("videoUrl", "")
        }

    override fun onPause() {
        super.onPause()
        if (findViewById<VideoPlayer>(R.id.videoView) != null) {
            findViewById<VideoPlayer>(R.id.videoView).pause()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (findViewById<VideoPlayer>(R.id.videoView) != null) {
            findViewById<VideoPlayer>(R.id.videoView).release()
        }
    }

    override fun onBackPressed() {
        if (findViewById<VideoPlayer>(R.id.videoView) != null) {
            // If the player handles the back press, the activity stays open; otherwise it goes
            // back as usual.
            if (findViewById<VideoPlayer>(R.id.videoView).onBackPressed()) {
                return
            }
        }
        super.onBackPressed()
    }
}
