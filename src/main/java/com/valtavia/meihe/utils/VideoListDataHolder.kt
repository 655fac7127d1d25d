/*
 * Singleton shared by all callers that holds a video list with its current position, category and
 * page, so every reader sees the last values set. clear restores "-2", 0 and 1.
 */
package com.valtavia.meihe.utils

import com.valtavia.meihe.http.resp.TieResp

/**
 * 视频列表数据持有者。
 */
object VideoListDataHolder {

    private var videoList: List<TieResp>? = null

    var currentPosition: Int = 0

    var categoryId: String = "-2"

    var page: Int = 1

    fun setData(list: List<TieResp>) {
        videoList = list
    }

    fun getData(): List<TieResp>? = videoList

    fun clear() {
        videoList = null
        currentPosition = 0
        categoryId = "-2"
        page = 1
    }
}
