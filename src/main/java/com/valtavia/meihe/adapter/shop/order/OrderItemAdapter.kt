/*
 * Renders the product rows of one order: an image, a price, a shipped badge, an optional
 * after-sale status label and a list of specs that can be expanded or collapsed. Before binding,
 * the owner sets mOrderStatus and isShowRefund, which decide whether the status label appears. The
 * owner expands or collapses a row by flipping its isOpen and rebinding it. Taps on the row, the
 * expand and collapse areas and the status label go to the owner's item-child listener.
 */
package com.valtavia.meihe.adapter.shop.order

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.OrderResp
import com.valtavia.meihe.http.resp.SpecInfoResp
import com.valtavia.meihe.utils.PriceUtils
import java.text.DecimalFormat

class OrderItemAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<OrderResp.SonListResp>(recyclerView, R.layout.item_order_product) {
    /**
     * The refund label appears only for statuses 2, 3 and 9, so the default of -1 never shows it.
     */
    var mOrderStatus: Int = -1
    /**
     * While this is false, the after-sale label is hidden whatever mOrderStatus holds.
     */
    var isShowRefund: Boolean = false

    /**
     * Registers the four clickable ids so that taps on them reach the listener set through
     * setOnItemChildClickListener.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.open_spec_layout)
        helper.setItemChildClickListener(R.id.close_spec_layout)
        helper.setItemChildClickListener(R.id.textRefundStatus)

    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: OrderResp.SonListResp) {
        val json = model.info_json
        ImageUtil.getInstance().loadImage(mContext, helper.getImageView(R.id.image), json.imgurl)
        helper.setText(R.id.text_title, json.title)
        helper.setText(R.id.text_price, PriceUtils.formatPrice(stringToFormat(json.new_price.toString() + "")))
        helper.setText(R.id.text_spec, "该商品包含" + json.spec_list.size + "种规格，点击展开")
        //已发货显示
        if (model.order_list_status == 1) {
            helper.setVisibility(R.id.textShipped, View.VISIBLE)
        } else {
            helper.setVisibility(R.id.textShipped, View.GONE)
        }
        //是否显示退款进度
        val refundStatusText = helper.getTextView(R.id.textRefundStatus)

        // The label is visible only when the switch is on and the status is 2, 3 or 9, so
        // isShowRefund true with status 5 hides it. after_status picks the text, and value 2 is
        // split by apply_type. Values outside 0–6 leave the text as it was.
        if (isShowRefund) {
            if (mOrderStatus == 2 || mOrderStatus == 3 || mOrderStatus == 9) {
                refundStatusText.visibility = View.VISIBLE
                when (model.after_status) {
                    0 -> refundStatusText.text = "申请售后"
                    1 ->
                        refundStatusText.text = "售后中"
                    2 ->
                        if (model.apply_type == 1) {
                            refundStatusText.text = "同意退款"
                        } else {
                            refundStatusText.text = "同意退货"
                        }
                    3 -> refundStatusText.text = "拒绝退款"
                    4 -> refundStatusText.text = "快递已寄出"
                    5 -> refundStatusText.text = "退款成功"
                    6 -> refundStatusText.text = "平台已收货"
                }
            } else {
                refundStatusText.visibility = View.GONE
            }
        } else {
            refundStatusText.visibility = View.GONE
        }


        val openSpecLayout = helper.getView(R.id.open_spec_layout) as LinearLayout
        val specParentLayout = helper.getView(R.id.spec_parent_layout) as LinearLayout
        // isOpen lives on the model, so expansion survives rebinding and recycling. Only one of
        // the summary bar and the spec list is shown at a time.
        if (model.isOpen) {
            openSpecLayout.visibility = View.GONE
            specParentLayout.visibility = View.VISIBLE
        } else {
            openSpecLayout.visibility = View.VISIBLE
            specParentLayout.visibility = View.GONE
        }

        val giveNumText = helper.getTextView(R.id.text_give_num)
        // A gift count of zero hides the line instead of showing zero.
        if (json.give_num == 0) {
            giveNumText.visibility = View.GONE
        } else {
            giveNumText.visibility = View.VISIBLE
            giveNumText.text = "赠送数量：" + json.give_num

        }


        helper.setText(R.id.text_order_spec_num, "共" + json.spec_list.size + "种，" + json.total_num + "件  合计：")
        helper.setText(R.id.text_all_price, PriceUtils.formatPrice(stringToFormat(json.total_price.toString() + "")))
        val specLayout = helper.getView(R.id.spec_layout) as LinearLayout
        // Holders are recycled, so spec views left from the previous row are cleared before this
        // row's specs are added. Every spec row reuses the product's image and title and varies
        // only the spec title and quantity.
        specLayout.removeAllViews()
        for (resp: SpecInfoResp in json.spec_list) {
            val specView = LayoutInflater.from(mContext).inflate(R.layout.item_order_product_spec, null)
            ImageUtil.getInstance().loadImage(mContext, specView.findViewById<ImageView>(R.id.img_spec), json.imgurl)
            specView.findViewById<TextView>(R.id.text_title).text = json.title
            specView.findViewById<TextView>(R.id.text_spec_title).text = resp.spec_title
            specView.findViewById<TextView>(R.id.text_spec_num).text = "x " + resp.num
            specLayout.addView(specView)
        }

    }

    /**
     * Parses s as a double and prints at most two decimals with trailing zeros dropped, e.g.
     * "12.50" -> "12.5", "3.456" -> "3.46", "10.0" -> "10". Any text that fails to parse gives
     * "0".
     */
    fun stringToFormat(s: String): String {
        return try {
            val price = java.lang.Double.valueOf(s)
            val df = DecimalFormat("0.##")
            df.format(price)
        } catch (e: Exception) {
            "0"
        }

    }


}
