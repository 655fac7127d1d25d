/*
 * Fills a vertical article list from JSON objects, showing a thumbnail, title and brief on each
 * row. Each value is read with optString, so a missing key shows an empty string. A tap on the
 * item layout is reported as a child click through the BGA base adapter.
 */
package com.valtavia.meihe.adapter.shop.article

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import org.json.JSONObject

class ArticleListAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_list_article) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: JSONObject?) {
        val imageView = helper!!.getImageView(R.id.img_article)
        ImageUtil.getInstance().loadImage(mContext, imageView, model!!.optString("thumbnail"))
        helper.getTextView(R.id.text_title).text = model.optString("title")
        helper.getTextView(R.id.text_desc).text = model.optString("brief")
    }

}
