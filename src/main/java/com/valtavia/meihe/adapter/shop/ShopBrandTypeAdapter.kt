/*
 * Lists brand categories in a RecyclerView, each with an icon and a title. The title is black when
 * the item's "checked" is true and grey otherwise. Taps on itemLayout go to the item-child click
 * listener.
 */
package com.valtavia.meihe.adapter.shop

import android.graphics.Color

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R

import org.json.JSONObject

class ShopBrandTypeAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_shop_brand_type) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: JSONObject?) {
        // Only items with an id above 0 load their "icon" URL through ImageUtil. An id of 0, a
        // negative id or a missing id (optInt gives 0) falls back to the bundled brand_all image.
        if (model!!.optInt("id")>0){
            val img_brand_type = helper!!.getImageView(R.id.img_brand_type)
            ImageUtil.getInstance()
                .loadImage(mContext,img_brand_type,model.optString("icon"))
        }else{
            helper!!.getImageView(R.id.img_brand_type).setImageResource(R.mipmap.brand_all)
        }
        val txt_title = helper.getTextView(2131297615)
        txt_title.text=model.optString("title")
        if (model.optBoolean("checked")){
            txt_title.setTextColor(Color.parseColor("#000000"))
        }else{
            txt_title.setTextColor(Color.parseColor("#999999"))
        }

    }
}
