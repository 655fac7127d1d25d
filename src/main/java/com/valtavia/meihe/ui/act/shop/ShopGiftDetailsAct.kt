/*
 * Shows a product's buy-more-get-free offers passed in the intent. Each GiveInfoResp in the
 * serialized "giftList" extra becomes an inflated row in a flexbox, and the "giftBrief" string
 * fills the detail text. An empty list hides the offers section. Without extras, the list and the
 * text are both empty.
 */
package com.valtavia.meihe.ui.act.shop

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.http.resp.ProductDetailsResp

class ShopGiftDetailsAct : ProAct() {

    override fun init() {
        setTitle("满赠说明")
    }

    override fun initData() {
        val mList = getGiftList()
        if (mList.size == 0) {
            findViewById<LinearLayout>(R.id.gift_brief_layout).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.gift_brief_layout).visibility = View.VISIBLE
            // Cleared first so that running initData again does not duplicate the rows.
            findViewById<FlexboxLayout>(R.id.gift_flexbox).removeAllViews()
            for (i in mList.indices) {
                val mGiftView = LayoutInflater.from(context).inflate(R.layout.act_shop_details_gift_item, null)
                val mGiftInfo = mList[i]
                // For example, man_num 6, give_num 1 and new_price 88 read "满6瓶送1瓶  ￥88/瓶",
                // meaning buy 6 bottles, get 1 free, at ￥88 per bottle.
                mGiftView.findViewById<TextView>(R.id.text_gift_name).text = "满${mGiftInfo.man_num}瓶送${mGiftInfo.give_num}瓶  ￥${mGiftInfo.new_price}/瓶"
                findViewById<FlexboxLayout>(R.id.gift_flexbox).addView(mGiftView)
            }
        }

        findViewById<MediumTextView>(R.id.text_details).text = getGiftDetails()

    }

    override fun initListener() {

    }

    private fun getGiftList(): ArrayList<ProductDetailsResp.GiveInfoResp> {
        val data = intent.extras ?: return ArrayList()
        // Requires "giftList" whenever extras are present, since a null result cannot be cast to
        // the non-null list type.
        return data.getSerializable("giftList") as ArrayList<ProductDetailsResp.GiveInfoResp>
    }

    private fun getGiftDetails(): String {
        val data = intent.extras ?: return ""
        return data.getString("giftBrief", "")
    }

    override fun getLayoutId(): Int = R.layout.act_shop_details_gift
}
