/*
 * Binds brand entries to navigation tiles, each showing a label and an image loaded from `imgurl`,
 * with a click listener registered on the tile layout.
 */
package com.valtavia.meihe.adapter.shop

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.BrandResp

class TabShopNavigationAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<BrandResp>(recyclerView, R.layout.fragment_home_tab_shop_navigation_item) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: BrandResp) {
        // The subtitle wins whenever it is not the empty string; otherwise the tile falls back to
        // the title.
        if (model.sub_title != ""){
            helper.setText(R.id.product_text, model.sub_title)
        }else{
            helper.setText(R.id.product_text, model.title)
        }
        val blueJs = helper.getImageView(R.id.blue_Img)
        ImageUtil.getInstance().loadImage(mContext, blueJs, model.imgurl)
    }
}
