/*
 * Shows brand titles in a RecyclerView list and highlights the title of any BrandResp whose
 * isSelect is true. Taps on a row's itemLayout go to the adapter's item-child click listener.
 */
package com.valtavia.meihe.adapter.shop

import android.graphics.Color

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.BrandResp

class ShopBrandAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<BrandResp>(recyclerView, R.layout.fragment_home_tab_brand_item) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: BrandResp) {
        val txt_title = helper.getTextView(2131297429)
        txt_title.text = model.title
        // Both branches set a colour because row views are recycled. Without the else branch, a
        // reused row would keep an earlier highlight.
        if (model.isSelect){
            txt_title.setTextColor(Color.parseColor("#01c3c5"))
        }else{
            txt_title.setTextColor(Color.parseColor("#000000"))
        }
    }
}
