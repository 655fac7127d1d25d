/*
 * Binds each ProductResp to a fragment_user_collection_item row showing image, title, price and
 * sales count. itemLayout and img_delete are registered as child click targets, so the host's
 * item-child click listener can tell which one was tapped.
 */
package com.valtavia.meihe.adapter.user

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.ProductResp

class CollectionAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<ProductResp>(recyclerView, R.layout.fragment_user_collection_item) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.img_delete)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ProductResp) {
        val img = helper.getImageView(R.id.img_icon)
        ImageUtil.getInstance().loadImage(mContext, img, model.imgurl)
        helper.setText(R.id.text_title, model.title)
        // new_price goes through the model's stringToFormat, then gets the currency sign in front
        // and a fixed suffix after it.
        helper.setText(R.id.text_price, "￥" + model.stringToFormat(model.new_price.toString()) + "起")
        helper.setText(R.id.text_sales, model.sale_num.toString() + "人付款")
        // Visibility is set on every bind, so a recycled row always shows the sales line.
        helper.setVisibility(R.id.text_sales, View.VISIBLE)
    }

}
