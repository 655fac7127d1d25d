/*
 * Binds one card per order: the date, the status message, action buttons chosen from after_status
 * and status_info.orderStatus, the price totals, and a nested list of the order's products driven
 * by a fresh OrderItemAdapter. Button taps reach the owner's item-child listener, but taps inside
 * the nested list are handled here. The expand and collapse areas flip the product's isOpen and
 * refresh both the product row and this order row, and a product tap opens ShopDetailsNewAct.
 * Expansion state is kept on the son_list models, so it survives the rebind that the refresh
 * triggers.
 */
package com.valtavia.meihe.adapter.shop.order

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.OrderResp
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct
import com.valtavia.meihe.utils.PriceUtils
import java.text.DecimalFormat

class OrderListAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<OrderResp>(recyclerView, R.layout.item_order) {
    /**
     * The card body and six buttons are registered, and their handling is left to the listener the
     * owner installs.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)

        helper.setItemChildClickListener(R.id.text_one_action)
        helper.setItemChildClickListener(R.id.text_two_action)
        helper.setItemChildClickListener(R.id.text_wl)
        helper.setItemChildClickListener(R.id.text_after)

        helper.setItemChildClickListener(R.id.text_q_r)
        helper.setItemChildClickListener(R.id.text_repay)

    }

    @SuppressLint("SetTextI18n")
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: OrderResp) {
        val statsInfo = model.status_info
        helper.setText(R.id.text_order_time, model.create_date)
        helper.setText(R.id.text_status, statsInfo.msg)
        val tv1 = helper.getTextView(R.id.text_one_action)
        val tv2 = helper.getTextView(R.id.text_two_action)
        val tvWl = helper.getTextView(R.id.text_wl)
        val tvAfter = helper.getTextView(R.id.text_after)
        val tvDeliver = helper.getTextView(R.id.text_q_r)
        val tvRepay = helper.getTextView(R.id.text_repay)

        // When after_status > 0, only tvAfter is shown. The other buttons are hidden.
        if (model.after_status > 0) {
            tv1.visibility = View.GONE
            tv2.visibility = View.GONE
            tvWl.visibility = View.GONE
            tvDeliver.visibility = View.GONE
            tvRepay.visibility = View.GONE
            tvAfter.visibility = View.VISIBLE
        } else {
            // Every branch sets all six buttons because a recycled holder keeps whatever
            // visibility the previous order left, and tvAfter is visible in every branch. For
            // example, orderStatus 1 shows tv2, tvDeliver and tvAfter, and 3 shows tvWl, tvAfter
            // and tvRepay. Status 8, or any unlisted value, falls to the last branch and shows tv1
            // and tvAfter.
            if (statsInfo.orderStatus == 1) {
                tv1.visibility = View.GONE
                tv2.visibility = View.VISIBLE
                tvWl.visibility = View.GONE

                tvAfter.visibility = View.VISIBLE
                tvDeliver.visibility = View.VISIBLE
                tvRepay.visibility = View.GONE

            } else if (statsInfo.orderStatus == 2) {
                tv1.visibility = View.GONE
                tv2.visibility = View.GONE
                tvWl.visibility = View.GONE

                tvAfter.visibility = View.VISIBLE
                tvDeliver.visibility = View.GONE
                tvRepay.visibility = View.GONE
            } else if (statsInfo.orderStatus == 3) {
                tv1.visibility = View.GONE
                tv2.visibility = View.GONE
                tvWl.visibility = View.VISIBLE

                tvAfter.visibility = View.VISIBLE
                tvDeliver.visibility = View.GONE
                tvRepay.visibility = View.VISIBLE
            } else if (statsInfo.orderStatus == 4) {
                tv1.visibility = View.GONE
                tv2.visibility = View.GONE
                tvWl.visibility = View.VISIBLE

                tvAfter.visibility = View.VISIBLE
                tvDeliver.visibility = View.GONE
                tvRepay.visibility = View.GONE
            } else if (statsInfo.orderStatus == 5) {
                tv1.visibility = View.VISIBLE
                tv2.visibility = View.GONE
                tvWl.visibility = View.GONE

                tvAfter.visibility = View.VISIBLE
                tvDeliver.visibility = View.GONE
                tvRepay.visibility = View.GONE
            } else if (statsInfo.orderStatus == 6) {
                tv1.visibility = View.GONE
                tv2.visibility = View.GONE
                tvWl.visibility = View.GONE

                tvAfter.visibility = View.VISIBLE
                tvDeliver.visibility = View.GONE
                tvRepay.visibility = View.GONE
            } else if (statsInfo.orderStatus == 7) {
                tv1.visibility = View.VISIBLE
                tv2.visibility = View.GONE
                tvWl.visibility = View.GONE

                tvAfter.visibility = View.VISIBLE
                tvDeliver.visibility = View.GONE
                tvRepay.visibility = View.GONE
            } else if (statsInfo.orderStatus == 9) {
                tv1.visibility = View.GONE
                tv2.visibility = View.GONE
                tvWl.visibility = View.VISIBLE

                tvAfter.visibility = View.VISIBLE
                tvDeliver.visibility = View.GONE
                tvRepay.visibility = View.GONE
            } else {
                tv1.visibility = View.VISIBLE
                tv2.visibility = View.GONE
                tvWl.visibility = View.GONE

                tvAfter.visibility = View.VISIBLE
                tvDeliver.visibility = View.GONE

                tvRepay.visibility = View.GONE
            }
        }



        // The response-time block is hidden for every order. The three amounts go through
        // stringToFormat and then PriceUtils.formatPrice.
        helper.setVisibility(R.id.layout_restime, View.GONE)
        helper.setText(R.id.text_all_price, PriceUtils.formatPrice(stringToFormat(model.pay_price.toString() + "")))
        helper.setText(R.id.text_discount, PriceUtils.formatPrice(stringToFormat(model.coupon_price.toString() + "")))
        helper.setText(R.id.send_price, PriceUtils.formatPrice(stringToFormat(model.send_price.toString() + "")))

        // This value is saved because the click lambda's own position parameter shadows it and
        // refers to the product row, while notifyItemChanged below needs the order row.
        val parentPosition = position


        val recyclerView = helper.getView(R.id.item_recyclerView) as RecyclerView
        // The nested list sits inside the outer one, and nested scrolling is off so that drags
        // scroll the outer list.
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        // A new adapter is created on every bind and keeps mOrderStatus -1 and isShowRefund false,
        // so its after-sale status labels stay hidden.
        val adapter = OrderItemAdapter(recyclerView)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        adapter.setOnItemChildClickListener { parent, itemView, position ->
            val model = adapter.data[position] as OrderResp.SonListResp

            if (itemView.id == R.id.open_spec_layout || itemView.id == R.id.close_spec_layout) {

                // After the flag flips, both lists are notified. The child refresh redraws the
                // product row, and the parent refresh rebinds this order card, which builds a new
                // adapter from the same son_list with the flag kept.
                model.isOpen = !model.isOpen
                adapter.notifyItemChanged(position)
                notifyItemChanged(parentPosition)

            } else if (itemView.id == R.id.itemLayout) {
                // The product id goes to the details screen under the key pId.
                val bundle = Bundle()
                bundle.putInt("pId", model.product_id)
                val intent = Intent(mContext, ShopDetailsNewAct::class.java)
                intent.putExtras(bundle)
                mContext.startActivity(intent)
            }
        }

        // Sets the product rows from this order's son_list, where each entry's isOpen decides
        // whether its specs are expanded.
        adapter.data = model.son_list

    }

    /**
     * Does the same conversion as in OrderItemAdapter: at most two decimals with trailing zeros
     * dropped, e.g. "8.00" -> "8". Input that cannot be parsed gives "0".
     */
    fun stringToFormat(s: String): String {
        return try {
            val price = java.lang.Double.valueOf(s)
            val df = DecimalFormat("0.##")
            return df.format(price)
        } catch (e: Exception) {
            "0"
        }

    }

}
