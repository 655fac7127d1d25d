/*
 * Binds CouponResp items to coupon rows showing value, title, mj_title and end time, with
 * text_receive as the only child click target. mType, set through setBrandType before data is
 * bound, picks the background image every row uses. CouponMineAdapter sets mType from its own type
 * for its nested lists.
 */
package com.valtavia.meihe.adapter.user

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.CouponResp

class CouponListAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<CouponResp>(recyclerView, R.layout.act_coupon_list_item) {

    /**
     * Defaults to 1. Only the value 1 is tested, so any other value gives the normal background.
     */
    var mType: Int = 1

    fun setBrandType(type: Int) {
        mType = type
    }

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.text_receive)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: CouponResp) {
        helper.setText(R.id.text_price, model.`val`.toString())
        helper.setText(R.id.text_title, model.title)
        helper.setText(R.id.text_meet, model.mj_title)
        helper.setText(R.id.text_endtime, "有效期至：" +  model.end_time)
        val receive = helper.getView(R.id.text_receive) as TextView
        // The receive button is only shown for coupons not yet received
        if (model.get_time.isEmpty()) {
            receive.visibility = View.VISIBLE
        } else {
            receive.visibility = View.GONE
        }
        val bglayout = helper.getView(R.id.item_bg_layout) as RelativeLayout
        if (mType == 1) {
            bglayout.setBackgroundResource(R.mipmap.pic_coupon_item_select)
        } else {
            bglayout.setBackgroundResource(R.mipmap.pic_coupon_item_normal)
        }
    }
}
