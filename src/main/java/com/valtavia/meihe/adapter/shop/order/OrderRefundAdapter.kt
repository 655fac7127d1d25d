/*
 * Shows refund orders in a list where each order row holds a nested RecyclerView of its products.
 * OrderRefundAdapter fills the order-level texts from the model and then builds a fresh
 * ItemAdapter for each bind, loaded from the order's son_list array. When a nested product's
 * expand control is clicked, the outer adapter flips isOpen on that product's JSONObject and
 * refreshes both the product row and the enclosing order row. The expanded state lives in the JSON
 * data rather than in the views, so it survives recycling and rebinding. ItemAdapter renders each
 * product with its spec rows, ship tag, gift count and subtotal.
 */
package com.valtavia.meihe.adapter.shop.order

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct

import java.text.DecimalFormat

import org.json.JSONObject

/**
 * 退款申请
 */
class OrderRefundAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_order) {

    /**
     * These ids are the action buttons of the shared item_order layout; registering them forwards
     * their clicks to the outer adapter's item-child listener.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.text_cancel)
        helper.setItemChildClickListener(R.id.text_copy)
        helper.setItemChildClickListener(R.id.text_wl)
        helper.setItemChildClickListener(R.id.text_pay)
        helper.setItemChildClickListener(R.id.text_receive)
        helper.setItemChildClickListener(R.id.text_comment)
    }

    /**
     * Uses the order's create_date and the msg field of order_status for the two header texts.
     */
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val mOrderStatus = model.optJSONObject("order_status")
        helper.setText(R.id.text_order_no, model.optString("create_date"))
        helper.setText(R.id.text_status, mOrderStatus.optString("msg"))

        val mTextTakeOff = helper.getTextView(R.id.text_cancel)
        val mTextCopy = helper.getTextView(R.id.text_copy)
        val mTextWL = helper.getTextView(R.id.text_wl)
        val mTextPay = helper.getTextView(R.id.text_pay)
        val mTextReceive = helper.getTextView(R.id.text_receive)
        val mTextComment = helper.getTextView(R.id.text_comment)

        // The shared order layout is reused for refunds: the pay button is relabelled "退款详情" and
        // kept visible, the comment area is hidden, and the total label is changed to read as a
        // refund amount.
        mTextPay.visibility = View.VISIBLE
        mTextPay.text = "退款详情"
        helper.setVisibility(R.id.comment_layout, View.GONE)
        helper.setText(R.id.textTotalPriceTitle, "退款金额：")
        val mRefundPriceStr = model.optString("refund_price")
        // The refund amount, coupon and freight values each go through stringToFormat, so a
        // missing or non-numeric field shows as "0" and does not break the text.
        helper.setText(R.id.text_total_price, "¥" + stringToFormat(mRefundPriceStr))

        val couponPriceStr = model.optString("coupon_price")
        val couponPrice = stringToFormat(couponPriceStr)
        val sendPriceStr = model.optString("send_price")
        val sendPrice = stringToFormat(sendPriceStr)
        helper.setText(R.id.text_discount, "(优惠券：-￥" + couponPrice + "   运费：￥" + sendPrice + ")")

        val mRecyclerView = helper.getView(R.id.item_recyclerView) as RecyclerView
        // Nested scrolling is turned off so the inner product list does not scroll by itself
        // inside the outer list. It is also kept from taking focus in touch mode.
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.isNestedScrollingEnabled = false
        mRecyclerView.isFocusableInTouchMode = false
        mRecyclerView.layoutManager = LinearLayoutManager(mContext)
        // A new ItemAdapter and listener are created on every bind, so no product state is kept in
        // the adapter itself. Any persistent state has to be written to the JSON models.
        val adapter = ItemAdapter(mRecyclerView)
        mRecyclerView.adapter = adapter
        mRecyclerView.itemAnimator = DefaultItemAnimator()
        // childPosition indexes the inner adapter's data, while position is the outer order row
        // captured when this bind ran.
        adapter.setOnItemChildClickListener { group, childView, childPosition ->
            val mItem = adapter.data[childPosition]
            // isOpen is written onto the JSONObject taken from son_list. The outer
            // notifyItemChanged rebinds the order row, which rebuilds the inner list from that
            // same array, so the toggle persists. Refreshing the outer row also lets it take the
            // new height of the expanded or collapsed product.
            if (childView.id == R.id.open_spec_layout || childView.id == R.id.close_spec_layout) {
                mItem.put("isOpen", !mItem.optBoolean("isOpen", false))
                adapter.notifyItemChanged(childPosition)
                notifyItemChanged(position)
            } else if (childView.id == R.id.item_layout) {
                val bundle = Bundle()
                bundle.putInt("pId", mItem.optInt("product_id"))
                val mIntent = Intent(mContext, ShopDetailsNewAct::class.java)
                mIntent.putExtras(bundle)
                mContext.startActivity(mIntent)
            }
        }
        // The son_list entries are copied into a new list before setData, so the inner adapter
        // gets a list of its own while still sharing the same JSONObject items.
        val array = model.optJSONArray("son_list")
        val mData = ArrayList<JSONObject>()
        for (j in 0 until array.length()) {
            mData.add(array.optJSONObject(j))
        }
        adapter.setData(mData)
    }

    /**
     * Same conversion as the nested one: "0.##" formatting, with "0" on parse failure.
     */
    fun stringToFormat(s: String): String {
        var str = s
        try {
            val value = str.toDouble()
            val f = DecimalFormat("0.##")
            str = f.format(value)
        } catch (e: Exception) {
            str = "0"
        }

        return str
    }

    /**
     * Renders one product of an order from item_order_product, filling in the image, title, unit
     * price, spec list, ship tag, gift count and subtotal.
     */
    class ItemAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_order_product) {

        /**
         * These fields control the refund-status label. OrderRefundAdapter never changes them, so
         * for the rows it binds they stay at -1 and false and the label stays hidden.
         */
        var mOrderStatus = -1
        var isShowRefund = false

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.item_layout)
            helper.setItemChildClickListener(R.id.open_spec_layout)
            helper.setItemChildClickListener(R.id.close_spec_layout)
            helper.setItemChildClickListener(R.id.textRefundStatus)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val itemInfo = model.optJSONObject("info_json")
            val mImgItem = helper.getImageView(R.id.img_item)
            ImageUtil.getInstance().loadImage(mContext, mImgItem, itemInfo.optString("imgurl"))
            helper.setText(R.id.text_title, itemInfo.optString("title"))
            val newPriceStr = itemInfo.optString("new_price")
            helper.setText(R.id.text_price, "单价￥" + stringToFormat(newPriceStr))

            helper.setText(R.id.text_spec, "该商品包含" + itemInfo.optJSONArray("spec_list").length() + "种规格，点击展开")

            // The shipped tag appears only when order_list_status is exactly 1; a missing field
            // reads as 0 and hides it.
            if (model.optInt("order_list_status") == 1) {
                helper.setVisibility(R.id.textShipped, View.VISIBLE)
            } else {
                helper.setVisibility(R.id.textShipped, View.GONE)
            }
            val refundStatusText = helper.getTextView(R.id.textRefundStatus)
            // The label is shown only when isShowRefund is true and mOrderStatus is 2, 3 or 9. It
            // then reads "退款中" when after_status is 1 and "申请售后" otherwise.
            if (isShowRefund) {
                if (mOrderStatus == 2 || mOrderStatus == 3 || mOrderStatus == 9) {
                    refundStatusText.visibility = View.VISIBLE
                    if (model.optInt("after_status") == 1) {
                        refundStatusText.text = "退款中"
                    } else {
                        refundStatusText.text = "申请售后"
                    }
                } else {
                    refundStatusText.visibility = View.GONE
                }
            } else {
                refundStatusText.visibility = View.GONE
            }

            val openLayout = helper.getView(R.id.open_spec_layout) as LinearLayout
            val specParentLayout = helper.getView(R.id.spec_parent_layout) as LinearLayout
            if (model.optBoolean("isOpen", false)) {
                openLayout.visibility = View.GONE
                specParentLayout.visibility = View.VISIBLE
            } else {
                openLayout.visibility = View.VISIBLE
                specParentLayout.visibility = View.GONE
            }
            val tvGive = helper.getTextView(R.id.tv_give_num)
            // A missing give_num reads as 0 and hides the gift line. Any other value is shown
            // using its string form.
            if (itemInfo.optInt("give_num") == 0) {
                tvGive.visibility = View.GONE
            } else {
                tvGive.visibility = View.VISIBLE
                tvGive.text = "赠送数量：" + itemInfo.optString("give_num")
            }
            // The summary joins the number of spec entries with total_num. For example, 3 specs
            // and total_num "5" give "共3种，5件  合计：".
            helper.setText(R.id.textTotal, "共" + itemInfo.optJSONArray("spec_list").length() + "种，" + itemInfo.optString("total_num") + "件  合计：")
            val totalPriceStr = itemInfo.optString("total_price")
            helper.setText(R.id.text_total_price, "¥" + stringToFormat(totalPriceStr))

            val specListLayout = helper.getView(R.id.spec_layout) as LinearLayout
            // Clearing is required because recycled holders still carry spec rows from an earlier
            // product.
            specListLayout.removeAllViews()
            val specList = itemInfo.optJSONArray("spec_list")
            for (j in 0 until specList.length()) {
                val spec = specList.optJSONObject(j)
                val specView = LayoutInflater.from(mContext).inflate(R.layout.item_order_product_spec, null)
                val imgSpec = specView.findViewById(R.id.img_spec) as ImageView
                ImageUtil.getInstance().loadImage(mContext, imgSpec, itemInfo.optString("imgurl"))
                specView.findViewById<TextView>(R.id.text_title).text = itemInfo.optString("title")
                specView.findViewById<TextView>(R.id.text_spec_title).text = spec.optString("spec_title")
                specView.findViewById<TextView>(R.id.text_spec_num).text = "x " + spec.optString("num")
                specListLayout.addView(specView)
            }
        }

        /**
         * Parses and formats with "0.##", so "9.90" becomes "9.9", and any input that fails to
         * parse becomes "0".
         */
        fun stringToFormat(s: String): String {
            var str = s
            try {
                val value = str.toDouble()
                val f = DecimalFormat("0.##")
                str = f.format(value)
            } catch (e: Exception) {
                str = "0"
            }

            return str
        }

    }
}
