/*
 * A bottom dialog that lists coupons in a `RecyclerView`. The caller fills it with
 * `setCouponList`, marks the current choice with `setSelectCouponId`, and receives the tapped
 * coupon through `OnClick`. `mAdapter` is created only in `initView`, so both setters need
 * `initView` to have run first; otherwise `!!` throws. The selection is kept on the `CouponResp`
 * items themselves through `isSelect`, and the adapter reads that flag when it binds each row.
 */
package com.valtavia.meihe.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.dialog.BaseDialog
import com.valtavia.meihe.R
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.http.resp.CouponResp
import java.text.DecimalFormat

class OrderSubmitCouponDialog(
    context: Context,
    private val onClick: OnClick
) : BaseDialog(context) {
    private var mAdapter: ItemAdapter? = null

    override fun initWindow() {
        val screenHeight = Apps.getPhoneHeight() / 2
        windowDeploy(-1f, -2f, Gravity.BOTTOM)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).setNestedScrollingEnabled(false)
        findViewById<RecyclerView>(R.id.recyclerView).setFocusableInTouchMode(false)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = ItemAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).setAdapter(mAdapter)
        findViewById<RecyclerView>(R.id.recyclerView).setItemAnimator(DefaultItemAnimator())
        // `position` indexes the adapter's current data, and only taps on `itemLayout` are passed
        // on to the caller.
        mAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val coupon = mAdapter!!.data[position]
            if (childView.id == R.id.itemLayout) {
                if (onClick != null) {
                    onClick.click(coupon)
                }
            }
        }
    }

    fun setCouponList(couponList: ArrayList<CouponResp>) {
        mAdapter!!.data = couponList
    }

    /**
     * Every flag is cleared and then set wherever `id` matches. An id that matches nothing leaves
     * no coupon selected, and duplicate ids would all be marked.
     */
    fun setSelectCouponId(couponId: Int) {
        for (coupon in mAdapter!!.data) {
            coupon.isSelect = false
            if (couponId == coupon.id) {
                coupon.isSelect = true
            }
        }
        // A full refresh rebinds every row, so the check icon follows the new flags.
        mAdapter!!.notifyDataSetChanged()
    }

    override fun initData() {
        // `img_close` is registered here and handled in `onViewClick`, which dismisses the dialog.
        setOnClickListener(R.id.img_close)
    }

    override fun onViewClick(v: View) {
        val id = v.id
        if (id == R.id.img_close) {
            dismiss()
        }
    }

    /**
     * Text that does not parse gives "0". "0.##" keeps at most two decimals and drops trailing
     * zeros: "12.50" becomes "12.5" and "3.00" becomes "3".
     */
    fun stringToFormat(s: String): String {
        var tempStr = "0"
        try {
            val amount = s.toDouble()
            tempStr = DecimalFormat("0.##").format(amount)
        } catch (ignored: Exception) {
        }
        return tempStr
    }

    /**
     * Each row uses `dialog_order_submit_coupon_item`, and its `itemLayout` is registered as a
     * child click target for the listener set in `initView`.
     */
    class ItemAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<CouponResp>(recyclerView, R.layout.dialog_order_submit_coupon_item) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: CouponResp) {
            helper.setText(R.id.text_price, model.`val`.toString())
            helper.setText(R.id.text_name, model.title)
            // The validity label is a fixed prefix followed by `end_date`.
            helper.setText(R.id.text_endtime, "有效期至：" + model.end_date)
            val img_select = helper.getImageView(R.id.img_select)
            // `GONE` rather than `INVISIBLE` means unselected rows reserve no space for the check
            // icon.
            if (model.isSelect) {
                img_select.visibility = View.VISIBLE
            } else {
                img_select.visibility = View.GONE
            }
        }
    }

    interface OnClick {
        fun click(coupon: CouponResp)
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_order_submit_coupon
    }
}
