/*
 * Binds RechargeResp options as framed cards showing a title and a formatted price, with the whole
 * card as the click target. Each model's isSelect flag picks the text colour and frame drawable.
 * Margins are rebuilt on every bind from the position, so the first and last cards get outer edge
 * spacing.
 */
package com.valtavia.meihe.adapter.user

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.meihe.R
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.http.resp.RechargeResp

class RechargeAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<RechargeResp>(recyclerView, R.layout.act_recharge_item) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: RechargeResp?) {
        val layout = helper!!.getView(R.id.itemLayout) as LinearLayout
        val textPrice = helper.getView(R.id.text_total_price) as TextView
        val textUnit = helper.getView(R.id.text_unit) as TextView
        helper.setText(R.id.text_recharge_title, model!!.title)
        // Both branches set all three properties, so a recycled card never keeps an old highlight.
        if (model.isSelect) {
            textPrice.setTextColor(Color.parseColor("#01c3c5"))
            textUnit.setTextColor(Color.parseColor("#01c3c5"))
            layout.setBackgroundResource(R.drawable.base_frame_theme)
        } else {
            textPrice.setTextColor(Color.parseColor("#000000"))
            textUnit.setTextColor(Color.parseColor("#000000"))
            layout.setBackgroundResource(R.drawable.base_frame_gray)
        }
        textPrice.setText(model.stringToFormat(model.price.toString()))

        // New LayoutParams on each bind replace whatever margins the recycled view carried.
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        // Margins in dp, left/top/right/bottom: first card 15/20/0/20, last 20/20/15/20, others
        // 20/20/0/20. With a single item, position 0 matches first, so that card gets no right
        // margin.
        if (position == 0) {
            params.setMargins(Apps.dp2px(15F), Apps.dp2px(20F), 0, Apps.dp2px(20F))
        } else if (position == mData.size - 1) {
            params.setMargins(Apps.dp2px(20F), Apps.dp2px(20F), Apps.dp2px(15F), Apps.dp2px(20F))
        } else {
            params.setMargins(Apps.dp2px(20F), Apps.dp2px(20F), 0, Apps.dp2px(20F))
        }
        layout.layoutParams = params
    }

}
