/*
 * Shows brand labels like ShopBrandLabelAdapter, with an extra auth badge that appears only when
 * the JSONObject's "type" is 1. Taps on img go to the item-child click listener.
 */
package com.valtavia.meihe.adapter.shop

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.meihe.R

import org.json.JSONObject

class ShopBrandLabelBlackAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.act_shop_brand_label_black_item) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.img)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val showBrandLabel = helper.getTextView(R.id.showBrandLabel)
        showBrandLabel.setText(model.optString("tag"))
        val img = helper.getImageView(R.id.auth)
        // optInt returns 0 for a missing or non-numeric "type", so such labels hide the badge.
        // GONE also removes the badge's space from the layout.
        if (model.optInt("type")==1)
            img.visibility=View.VISIBLE
        else
            img.visibility=View.GONE

    }
}
