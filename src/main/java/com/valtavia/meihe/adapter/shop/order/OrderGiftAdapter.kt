/*
 * Binds gift rows whose JSONObject models carry info_json and spec_info as JSON text. fillData
 * parses both for each row to fill the icon, title, quantity and spec title, and no child views
 * are clickable.
 */
package com.valtavia.meihe.adapter.shop.order

import android.annotation.SuppressLint
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import org.json.JSONObject

class OrderGiftAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_order_gift) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {

    }

    @SuppressLint("SetTextI18n")
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        // getString and the JSONObject constructor throw JSONException when a key is missing or
        // the text is not valid JSON.
        val info_json = JSONObject(model.getString("info_json"))
        val spec_info = JSONObject(model.getString("spec_info"))
        ImageUtil.getInstance().loadImage(mContext, helper.getImageView(R.id.img_gift_spec), info_json.getString("icon"))
        helper.setText(R.id.text_gift_spec_title, info_json.getString("title"))
        helper.setText(R.id.text_gift_spec_num, "x " + model.getInt("num"))
        helper.setText(R.id.text_gift_spec_man, "规格："+spec_info.getString("gg_title"))

    }


}
