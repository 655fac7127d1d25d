/*
 * Shows article HTML in a RecyclerView, one WebView row per JSONObject. onCreateViewHolder
 * inflates each row and sets up its WebView once, with JavaScript on, zoom off and wide-viewport
 * overview mode so the page fits the row width. MyViewHolder.bindData then loads each item's HTML
 * on bind. setData replaces the whole list and redraws every row, so each call must pass the full
 * list.
 */
package com.valtavia.meihe.adapter.shop.article

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.recyclerview.widget.RecyclerView
import com.valtavia.meihe.R
import org.json.JSONObject

class ArticleDetailAdapter : RecyclerView.Adapter<MyViewHolder>() {
    /**
     * The adapter's own copy of the items. setData clears it before adding, so a second call
     * replaces the list rather than appending to it.
     */
    private val dataList = mutableListOf<JSONObject>()

    fun setData(data: List<JSONObject>) {
        dataList.clear()
        dataList.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_article_detatil, parent, false)
        val webView = view.findViewById<WebView>(R.id.webView)
        webView.visibility = View.VISIBLE
        val webSettings: WebSettings = webView.getSettings()
        webSettings.javaScriptEnabled = true
        webSettings.setSupportZoom(false) // 不支持缩放
        webSettings.builtInZoomControls = false // 不使用内置的缩放控件
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true // 缩放至屏幕的大小
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        webSettings.textZoom = 100
        // After each page load the WebView is measured with UNSPECIFIED width and height, so it
        // takes the size of the loaded content rather than the size measured before the HTML
        // arrived.
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // 重新测量
                val w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                val h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                webView.measure(w, h)
            }
        })
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bindData(dataList[position])
    }

    override fun getItemCount(): Int = dataList.size
}
