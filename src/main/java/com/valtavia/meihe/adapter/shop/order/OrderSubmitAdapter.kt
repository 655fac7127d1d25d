/*
 * Binds the order-submit list, one row per product, with nested lists for the product's specs and
 * for an optional exchange product. fillData fills the row and builds a ChildSpecAdapter over
 * spec_list. When exchange is present it also builds an ExchangeSpecAdapter over son_list, whose
 * minus and plus taps change each item's num. After each bind and each tap, setExchangeTotalPrice
 * recomputes the exchange subtotal and the adapter reports a price to mAct: the product total
 * alone, or the product total plus the exchange subtotal when the exchange is selected. mAct is
 * assigned from outside, and every call on it is skipped while it is null.
 */
package com.valtavia.meihe.adapter.shop.order

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.ProductDetailsResp
import com.valtavia.meihe.http.resp.ProductResp
import com.valtavia.meihe.http.resp.SpecInfoResp
import com.valtavia.meihe.ui.act.shop.order.OrderSubmitAct
import com.valtavia.meihe.utils.LimitBuyHelper
import com.valtavia.meihe.utils.PriceUtils

class OrderSubmitAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<ProductResp>(recyclerView, R.layout.act_order_submit_item) {

    /**
     * Receives toasts and price updates; while it is null the list only displays data.
     */
    var mAct: OrderSubmitAct? = null

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        // Registering these lets taps on the receive text and the exchange checkbox reach the
        // outer item-child click listener, which is handled outside this class.
        helper.setItemChildClickListener(R.id.text_receive)
        helper.setItemChildClickListener(R.id.img_exchange)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ProductResp) {
        // Kept as the base price that the exchange subtotal is added to, both here and later
        // inside the tap listener.
        var pTotalPrice = model.total_price

        ImageUtil.getInstance().loadImage(mContext, helper.getImageView(R.id.img_order_submit_head), model.imgurl)
        helper.setText(R.id.text_order_submit_title, model.title)
        bindLimitBuyDesc(helper, model)
        var newPrice = model.stringToFormat(model.new_price.toString())
        helper.setText(R.id.text_price, PriceUtils.formatPrice(newPrice))
        if (model.give_num <= 0) {
            helper.setVisibility(R.id.text_give_num, View.GONE)
        } else {
            helper.setVisibility(R.id.text_give_num, View.VISIBLE)
            helper.setText(R.id.text_give_num, "赠送数量：" + model.give_num)
        }
        // Shows the number of distinct specs and the total quantity; for example, 2 specs with
        // total_num 5 reads 共2种，5件.
        helper.setText(R.id.text_num, "共" + model.spec_list.size + "种，" + model.total_num + "件")


        var totalMoney = model.stringToFormat(model.total_price.toString())
        helper.setText(R.id.text_order_submit_price_total, PriceUtils.formatPrice(totalMoney))
        var adapter: ChildSpecAdapter
        var recyclerView = helper.getView<RecyclerView>(R.id.child_recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.setNestedScrollingEnabled(false)
        recyclerView.setFocusableInTouchMode(false)
        recyclerView.setLayoutManager(LinearLayoutManager(mContext))
        // A new child adapter is created on every bind, so a recycled row never keeps the previous
        // product's specs.
        adapter = ChildSpecAdapter(recyclerView)
        recyclerView.setAdapter(adapter)
        recyclerView.setItemAnimator(DefaultItemAnimator())
        adapter.setData(model.spec_list)

        var exchange = model.exchange
        // Without an exchange product the block is hidden, only the product total is reported, and
        // all exchange setup is skipped.
        if (exchange == null) {
            helper.setVisibility(R.id.ll_exchange, View.GONE)
            mAct?.setProductTotalPrice(pTotalPrice)
            return
        }
        helper.setVisibility(R.id.ll_exchange, View.VISIBLE)
        var adapter2: ExchangeSpecAdapter
        ImageUtil.getInstance().loadImage(mContext, helper.getImageView(R.id.img_exchange_head), exchange.imgurl)
        helper.setText(R.id.text_exchange_title, exchange.title)
        helper.setText(R.id.text_exchange_price, exchange.stringToFormat(exchange.new_price.toString()))
        var recyclerView2 = helper.getView<RecyclerView>(R.id.exchange_recyclerView)
        recyclerView2.setHasFixedSize(true)
        recyclerView2.setNestedScrollingEnabled(false)
        recyclerView2.setFocusableInTouchMode(false)
        recyclerView2.setLayoutManager(LinearLayoutManager(mContext))
        adapter2 = ExchangeSpecAdapter(recyclerView2)
        recyclerView2.setAdapter(adapter2)
        recyclerView2.setItemAnimator(DefaultItemAnimator())
        adapter2.setData(exchange.son_list)

        var exchangeTotalPrice = 0.0


        // Minus stops at 0 and plus stops at the item's stock, with a toast when a bound is hit;
        // for example, num 3 with stock 3 stays 3 on plus. The new num is written back to the item
        // before its row redraws.
        adapter2.setOnItemChildClickListener { parent, view, position ->
            var data = adapter2.getData()
            var resp = data.get(position)
            var num = resp.num
            if (view.id == R.id.img_jian) {
                if (num <= 0) {
                    num = 0
                    mAct?.showToast("该商品数量不可再减少了哦")
                } else {
                    num -= 1
                }
            } else if (view.id == R.id.img_jia) {
                if (num >= resp.stock) {
                    mAct?.showToast("该商品数量不可再加了哦")
                    num = resp.stock
                } else {
                    num += 1
                }
            }
            resp.num = num
            adapter2.notifyItemChanged(position)
            // The listener captures this bind's helper and exchange, so the totals are written
            // into the row that this child adapter was created for.
            exchangeTotalPrice = setExchangeTotalPrice(helper, exchange, adapter2)
            if (exchange.isSelect) {
                mAct?.setProductTotalPrice((pTotalPrice + exchangeTotalPrice))
            } else {
                mAct?.setProductTotalPrice(pTotalPrice)
            }
        }

        // Computes the initial subtotal so the labels and the reported price are correct before
        // any tap.
        exchangeTotalPrice = setExchangeTotalPrice(helper, exchange, adapter2)
        var img_exchange = helper.getImageView(R.id.img_exchange)
        if (exchange.isSelect) {
            img_exchange.setImageResource(R.mipmap.pic_check_select)
            mAct?.setProductTotalPrice((pTotalPrice + exchangeTotalPrice))
        } else {
            img_exchange.setImageResource(R.mipmap.pic_check_normal)
            mAct?.setProductTotalPrice(pTotalPrice)
        }


    }

    /**
     * Sums quantities over items whose num is not zero, counts those items as kinds, and prices
     * the sum at the exchange product's single new_price. For example, nums 2, 0 and 3 at
     * new_price 10.0 give 2 kinds, 5 pieces and a total of 50.0. Writes both labels into helper's
     * row and returns the total for the caller to add.
     */
    fun setExchangeTotalPrice(helper: BGAViewHolderHelper, pInfo: ProductDetailsResp, adapter: BGARecyclerViewAdapter<ProductDetailsResp.SonResp>): Double {
        var list = adapter.data
        var totalNum = 0
        var totalType = 0
        list.forEach {
            if (it.num == 0) return@forEach
            totalType += 1
            totalNum += it.num
        }
        var total = totalNum * pInfo.new_price
        helper.setText(R.id.text_total_money, "¥" + pInfo.stringToFormat(total.toString()))
        helper.setText(R.id.text_total_type, "共" + totalType + "种，" + totalNum + "件")
        return total
    }

    private fun bindLimitBuyDesc(helper: BGAViewHolderHelper, model: ProductResp) {
        // A blank text hides the view and also clears it, so a recycled row shows no stale limit
        // text.
        val limitDesc = LimitBuyHelper.buildOrderText(model.limit_buy_info)
        val tv = helper.getView<TextView>(R.id.text_order_submit_limit)
        if (limitDesc.isBlank()) {
            tv.visibility = View.GONE
            tv.text = ""
        } else {
            tv.visibility = View.VISIBLE
            tv.text = limitDesc
        }
    }


    class ChildSpecAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<SpecInfoResp>(recyclerView, R.layout.act_order_submit_child_item) {

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: SpecInfoResp) {
            helper.setText(R.id.text_spec_title, model.spec_title)
            helper.setText(R.id.text_spec_num, "x" + model.num)
        }

    }

    /**
     * Rows show the spec title and the current num. Taps on minus and plus are registered here and
     * handled by the listener set in OrderSubmitAdapter.fillData.
     */
    class ExchangeSpecAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<ProductDetailsResp.SonResp>(recyclerView, R.layout.act_shop_exchange_child_item) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.img_jian)
            helper.setItemChildClickListener(R.id.img_jia)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ProductDetailsResp.SonResp) {
            helper.setText(R.id.text_spec_title, model.gg_title)
            helper.setText(R.id.text_num, model.num.toString())
        }

    }
}
