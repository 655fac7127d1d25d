/*
 * Lists search results as plain titles, each read from its JSON object with optString, so a
 * missing title shows as empty. Taps on a row's item layout are reported as child clicks by the
 * BGA base adapter.
 */
package com.valtavia.meihe.adapter.shop.article

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.meihe.R
import org.json.JSONObject

class ShopSearchAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.fragment_home_search_item) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: JSONObject?) {
        val textView = helper!!.getTextView(R.id.textView)
        textView.text = model!!.optString("title")
    }

}
