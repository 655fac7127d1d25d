/*
 * Binds PersonalResp rows to the customer item layout, loading head_icon_url into img_head through
 * ImageUtil and showing username beside it. itemLayout is the only child click target, so the host
 * can react to a tap on a customer.
 */
package com.valtavia.meihe.adapter.user

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.PersonalResp

class UserCustomerAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<PersonalResp>(recyclerView, R.layout.act_user_customer_item) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: PersonalResp) {
        val icon = helper.getImageView(R.id.img_head)
        ImageUtil.getInstance().loadImage(mContext, icon, model.head_icon_url)
        helper.setText(R.id.text_name,model.username)
    }

}
