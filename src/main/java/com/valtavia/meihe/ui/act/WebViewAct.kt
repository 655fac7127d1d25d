package com.valtavia.meihe.ui.act

import android.webkit.WebSettings
import android.webkit.WebViewClient

import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.utils.StringUtils

import kotlinx.android.synthetic.main.act_web_view.*

/**
 * 网页/富文本展示：extras "title"（可选）与 "content"（http 开头为网址，否则为 HTML）
 */
class WebViewAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_web_view
    }

    override fun init() {
        // Without a title the toolbar still shows, so the back arrow is there.
        setTitle(intent.getStringExtra("title") ?: "")
        webView.run {
            settings.run {
                javaScriptEnabled = true
                setSupportZoom(false)
                builtInZoomControls = false
                useWideViewPort = true
                loadWithOverviewMode = true
                layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
                textZoom = 100
            }
            // Links open inside this screen instead of leaving for a browser.
            webViewClient = WebViewClient()
        }
    }

    override fun initListener() {
    }

    override fun initData() {
        val content = intent.getStringExtra("content") ?: ""
        if (content.startsWith("http://") || content.startsWith("https://")) {
            webView.loadUrl(content)
        } else {
            val html = StringUtils.getHtmlDataSetFontSizeAndColor(content, 14, "#333333")
            // Relative image paths in the text resolve against the file host.
            webView.loadDataWithBaseURL(HttpUrls.FILE_IP, html, "text/html", "UTF-8", null)
        }
    }
}
