/*
 * Shows product parameters as label and value text pairs, one row per ParamsResp; taps on
 * R.id.itemLayout are reported as item-child clicks.
 */
package com.valtavia.meihe.adapter.shop

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.ParamsResp

class ShopDetailsParamsAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<ParamsResp>(recyclerView, R.layout.item_shop_details_params) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }
    /**
     * Both arguments are dereferenced with !!, so a null helper or model throws
     * NullPointerException.
     */
    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: ParamsResp?) {
        val tv_label = helper!!.getTextView(R.id.title_label)
        tv_label.setText(model!!.label)
        val tv_value = helper!!.getTextView(R.id.title_value)
        tv_value.setText(model!!.value)
    }

}
