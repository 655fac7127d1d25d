/*
 * Shows one article in a WebView. initData reads the "articleId" extra, and loadArticleListAction
 * posts it as "id" to the article-detail endpoint. The success callback sets the screen title and
 * passes the returned HTML to setArticleContent. That method styles the HTML with a font size of
 * 14 and colour #333333 and loads it into the WebView that initWebView set up during init. Any
 * pending request is cancelled in onDestroy.
 */
package com.valtavia.meihe.ui.act.shop.article

import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.utils.StringUtils

import kotlinx.android.synthetic.main.act_article_detail.*

import org.json.JSONObject

/**
 * 内容详情
 */
class ArticleDetailAct : ProAct() {
    
    override fun init() {
        initWebView()
    }
    
    override fun initData() {
        // Without the extra no request is made, so the WebView stays empty.
        intent?.getStringExtra("articleId")?.run {
            loadArticleListAction(this)
        }
    }
    
    private fun initWebView() {
        webView.run {
            visibility = View.VISIBLE
            settings.run {
                javaScriptEnabled = true
                setSupportZoom(false)
                builtInZoomControls = false
                //解决图片不能自适应手机屏幕
                useWideViewPort = true
                loadWithOverviewMode = true
                // TEXT_AUTOSIZING lets the WebView enlarge text blocks for reading, and textZoom
                // 100 keeps the base text scale at 100 percent whatever the system font setting.
                layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
                textZoom = 100
            }
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    // Measuring with UNSPECIFIED in both directions after loading asks the WebView
                    // for its full content size rather than a size bounded by the parent.
                    val width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    val height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    this@ArticleDetailAct.webView.measure(width, height)
                }
            }
        }
    }
    
    private fun loadArticleListAction(articleId: String) {
        val body = HashMap<String, String>()
        body["id"] = articleId
        
        onRequestAction(HttpUrls.SHOP_ARTICLE_DETAIL, HttpUrls.getRequestBody(body), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // getJSONObject throws if "data" or "details" is missing. optString returns an
                // empty string when the HTML field is absent, so such an article shows a title
                // over a blank page.
                val respObj = JSONObject(response!!)
                val dataObj = respObj.getJSONObject("data")
                var articleObj = dataObj.getJSONObject("details")
                title = articleObj.getString("title")
                var content = articleObj.optString("details")
                setArticleContent(content)
            }
            
            override fun onRequestError(response: String) {
            
            }
            
            override fun onRequestFinish() {
                hideLoading()
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMore()
            }
        })
    }
    
    private fun setArticleContent(content: String) {
        val htmlDataStr = StringUtils.getHtmlDataSetFontSizeAndColor(content, 14, "#333333")
        // Relative links and image paths inside the article resolve against this base URL. The
        // null history URL means nothing extra is added for back navigation.
        webView.loadDataWithBaseURL("http://webhost.net", htmlDataStr, "text/html", "UTF-8", null)
    }
    
    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
    
    override fun getLayoutId(): Int {
        return R.layout.act_article_detail
    }
    
    override fun initListener() {
    
    }
    
}
