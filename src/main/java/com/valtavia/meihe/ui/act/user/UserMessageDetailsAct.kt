/*
 * Displays one system message handed over in the intent extras: title, time and HTML-rendered
 * content, each falling back to empty when missing. Nothing is fetched, so the screen shows
 * exactly what the caller passed.
 */
package com.valtavia.meihe.ui.act.user

import android.text.Html

import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct

import kotlinx.android.synthetic.main.act_user_message_details.*

/**
 * 系统消息详情：标题、时间与正文来自消息列表（extras title、create_date、content）
 */
class UserMessageDetailsAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_user_message_details
    }

    override fun init() {
        setTitle("消息详情")
    }

    override fun initListener() {
    }

    override fun initData() {
        text_title.text = intent.getStringExtra("title") ?: ""
        text_time.text = intent.getStringExtra("create_date") ?: ""
        // The notice text may carry simple HTML (paragraphs, line breaks).
        text_content.text = Html.fromHtml(intent.getStringExtra("content") ?: "")
    }
}
