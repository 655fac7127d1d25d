/*
 * Holds the WebView of one article-detail row and loads an item's details HTML into it, after
 * StringUtils sets the font size to 14.
 */
package com.valtavia.meihe.adapter.shop.article

import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.valtavia.meihe.utils.StringUtils
import com.umeng.R
import org.json.JSONObject

class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val webView: WebView = itemView.findViewById(R.id.webView)

    fun bindData(model: JSONObject) {
        val htmlDataSetFontSize = StringUtils.getHtmlDataSetFontSize(model.optString("details") ?: "", 14)
        // The HTML is loaded with a base URL, so relative links and images in the details resolve
        // against it.
        webView.loadDataWithBaseURL("http://webhost.net", htmlDataSetFontSize, "text/html", "UTF-8", null)

    }
}
