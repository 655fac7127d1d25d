/*
 * Confirmation screen shown after a comment is made. Tapping the details text opens
 * OrderCommentListAct with the "orderId" this screen was given (0 if none), then finishes this
 * screen so it is removed from the back stack.
 */
package com.valtavia.meihe.ui.act.shop.order

import android.os.Bundle

import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct

import kotlinx.android.synthetic.main.act_order_comment_success.*

/**
 * 评价 成功
 */
class OrderCommentSuccssAct : ProAct() {
    override fun getLayoutId(): Int {
        return R.layout.act_order_comment_success
    }

    override fun init() {
        setTitle("")
    }

    override fun initData() {

    }

    override fun initListener() {
        text_comment_details.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("orderId", getOrderId())
            onIntent(OrderCommentListAct::class.java, bundle)
            finish()
        }
    }

    fun getOrderId(): Int {
        val bundle = intent.extras ?: return 0
        return bundle.getInt("orderId", 0)
    }
}
