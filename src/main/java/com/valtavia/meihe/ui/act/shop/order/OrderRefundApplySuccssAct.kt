/*
 * Shows a fixed confirmation screen. Its one action forwards the incoming orderId to
 * OrderRefundDetailsAct and closes this screen, so going back skips it.
 */
package com.valtavia.meihe.ui.act.shop.order

import android.os.Bundle
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct

//售后申请成功页面
class OrderRefundApplySuccssAct : ProAct() {
    override fun getLayoutId(): Int {
        return R.layout.act_order_refund_apply_success
    }

    override fun init() {
        setTitle("")
    }

    override fun initData() {
    }

    override fun initListener() {

        findViewById<MediumTextView>(R.id.text_refund_details).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("orderId", getOrderId())
            onIntent(OrderRefundDetailsAct::class.java, bundle)
            finish()
        }

    }

    /**
     * Returns 0 when no extras or no orderId key were passed.
     */
    fun getOrderId(): Int {
        val bundle = intent.extras
        if (bundle == null) {
            return 0
        }
        return bundle.getInt("orderId", 0)
    }
}
