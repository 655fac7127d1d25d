/*
 * Shows the user's coupons in groups. Each CouponMineResp row gets a date line and a nested
 * RecyclerView that lists its son_list through a new CouponListAdapter. mType from setBrandType
 * picks the date label and is passed on to the child adapter, so it must be set before data is
 * bound.
 */
package com.valtavia.meihe.adapter.user

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.CouponMineResp

class CouponMineAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<CouponMineResp>(recyclerView, R.layout.act_coupon_mine_item) {

    var mType: Int = 1

    fun setBrandType(type: Int) {
        mType = type
    }

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: CouponMineResp?) {
        // Type 1 labels the date as the receipt date, 2 as the use date, and any other value as
        // the expiry date.
        var title = ""
        if (mType == 1) {
            title = "领取日期"
        } else if (mType == 2) {
            title = "使用日期"
        } else {
            title = "过期日期"
        }
        helper!!.setText(R.id.text_date, title + "：" + model!!.get_time)
        val recycler = helper.getView(R.id.rv_coupon) as RecyclerView
        recycler.setHasFixedSize(true)
        // Nested scrolling is off, so the inner list lays out fully inside the outer row instead
        // of scrolling by itself.
        recycler.isNestedScrollingEnabled = false
        recycler.isFocusableInTouchMode = false
        recycler.layoutManager = LinearLayoutManager(mContext)
        val adapter = CouponListAdapter(recycler)
        adapter.setBrandType(mType)
        recycler.adapter = adapter
        recycler.itemAnimator = DefaultItemAnimator()
        adapter.data = model.son_list

    }
}
