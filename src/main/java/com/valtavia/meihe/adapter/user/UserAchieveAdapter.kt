/*
 * Binds AchieveResp rows with a head icon loaded through ImageUtil, username, create_date,
 * total_price and income. The whole item is the single click target.
 */
package com.valtavia.meihe.adapter.user

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.AchieveResp

class UserAchieveAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<AchieveResp>(recyclerView, R.layout.act_user_achieve_item) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: AchieveResp) {
        val icon = helper.getImageView(R.id.img_head)
        ImageUtil.getInstance().loadImage(mContext, icon, model.head_icon_url)
        helper.setText(R.id.text_name,model.username)
        helper.setText(R.id.text_date,model.create_date)
        // total_price is concatenated as is after the currency sign, without the stringToFormat
        // step used for prices elsewhere.
        helper.setText(R.id.text_total_price,"￥" + model.total_price)
        helper.setText(R.id.text_achieve,model.income.toString())
    }
}
