/*
 * Base video controller with a setter that passes a title to its title view.
 */
package com.valtavia.meihe.ui.act.video.shop

import android.content.Context

import com.yc.video.ui.view.BasisVideoController

/**
 * 商品详情视频的播放控制器（横屏视频，全屏时转为横屏）。
 */
class BasisHorizontalVideoController(context: Context) : BasisVideoController(context) {

    fun setTitle(title: String) {
        titleView.setTitle(title)
    }
}
