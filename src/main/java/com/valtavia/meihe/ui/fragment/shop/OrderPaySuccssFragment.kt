/*
 * Shows the payment result screen with the toolbar hidden, and its two buttons hand control back
 * to the host activity. The host must be a WXPayEntryActivity, since both listeners cast the
 * context to that type to view the order or return to the shop.
 */
package com.valtavia.meihe.ui.fragment.shop

import android.os.Bundle

import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.wxapi.WXPayEntryActivity

import kotlinx.android.synthetic.main.fragment_order_pay_success.view.*

/**
 *    desc   :     订单支付结果
 */
class OrderPaySuccssFragment : ProFragment() {

    override fun getRootLayoutResID() = R.layout.fragment_order_pay_success

    override fun initData() {}

    override fun processLogic(savedInstanceState: Bundle?) {}

    override fun initView() {
        hideToolbar()
    }

    override fun initListener() {
        requireView().text_order.setOnClickListener {
            (context as WXPayEntryActivity).onQueryOrderAction()
        }

        requireView().text_back.setOnClickListener {
            (context as WXPayEntryActivity).onBackShopAction()
        }
    }

}
