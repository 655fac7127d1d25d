/*
 * Shows each JSONObject's "tag" text as a label row in a RecyclerView, and taps on the row's img
 * view go to the item-child click listener.
 */
package com.valtavia.meihe.adapter.shop

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.meihe.R

import org.json.JSONObject

class ShopBrandLabelAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.act_shop_brand_label_item) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.img)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val showBrandLabel = helper.getTextView(R.id.showBrandLabel)
        // optString gives an empty string when "tag" is missing, so an untagged label shows blank
        // text instead of throwing.
        showBrandLabel.setText(model.optString("tag"))
    }
}
