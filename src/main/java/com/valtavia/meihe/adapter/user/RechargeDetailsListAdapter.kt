/*
 * Lists RechargeResp records with title, create_date and a signed pay_price; it registers no child
 * click targets.
 */
package com.valtavia.meihe.adapter.user

import android.graphics.Color
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.RechargeResp

class RechargeDetailsListAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<RechargeResp>(recyclerView, R.layout.act_recharge_details_list_item) {

    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: RechargeResp?) {
        helper!!.setText(R.id.text_title,model!!.title)
        helper.setText(R.id.text_time, model.create_date)
        val price = helper.getView(R.id.text_total_price) as TextView
        // Type 1 shows a plus sign in one colour, and any other type shows a minus sign in
        // another. For example, pay_price 50 with type 2 renders as a minus followed by
        // stringToFormat's output for 50.
        if (model.type == 1) {
            price.setTextColor(Color.parseColor("#f1616c"))
            price.setText("+" + model.stringToFormat(model.pay_price.toString()))
        } else {
            price.setTextColor(Color.parseColor("#999999"))
            price.setText("-" + model.stringToFormat(model.pay_price.toString()))
        }
    }

}
