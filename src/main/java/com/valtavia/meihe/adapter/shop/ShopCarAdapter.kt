/*
 * Renders shopping-cart rows, one per CarResp, and each row holds a nested RecyclerView of its
 * CarChildResp spec lines. fillData is left empty, and both onBindViewHolder overloads call
 * bindRow instead. bindRow draws the selection mark, image, title, limit-buy text, price, gift
 * count, item counts and a row total from computeRowTotalPrice. Taps on a spec's minus or add
 * button are passed through the row's child adapter to the IChildItemListener, together with the
 * outer row position and both models.
 */
package com.valtavia.meihe.adapter.shop

import android.text.SpannableStringBuilder
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGARecyclerViewHolder
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.CarResp
import com.valtavia.meihe.utils.LimitBuyHelper
import com.valtavia.meihe.utils.PriceUtils
import com.valtavia.meihe.utils.WxRpxPriceSpanUtil

import java.text.DecimalFormat

import kotlin.math.roundToInt

class ShopCarAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<CarResp>(recyclerView, R.layout.fragment_car_item) {

    /**
     * Callback for the quantity buttons inside a row's spec list. position is the outer cart row,
     * and childItem is the spec that was tapped.
     */
    interface IChildItemListener {
        fun onJianClick(position: Int, carItem: CarResp, childItem: CarResp.CarChildResp)
        fun onAddClick(position: Int, carItem: CarResp, childItem: CarResp.CarChildResp)
    }

    private var mChildItemListener: IChildItemListener?=null

    fun setOnChildItemClickListener(listener: IChildItemListener?) {
        mChildItemListener = listener
    }

    /**
     * These three row views report taps to this adapter's item-child listener. The spec buttons
     * are wired separately in bindRow.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.img_select)
        helper.setItemChildClickListener(R.id.editchecknum)
    }
    override fun onBindViewHolder(
        holder: BGARecyclerViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        super.onBindViewHolder(holder, position, payloads)
        // An empty payload list is a full bind and goes to the two-argument overload, which calls
        // bindRow itself. A payload update calls bindRow directly, so the whole row is redrawn in
        // both cases.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            bindRow(holder.viewHolderHelper, position)
        }
    }

    override fun onBindViewHolder(viewHolder: BGARecyclerViewHolder, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        bindRow(viewHolder.viewHolderHelper, position)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: CarResp) {
    }

    private fun bindRow(helper: BGAViewHolderHelper, position: Int) {
        val model = mData[position]
        val img_select = helper.getImageView(R.id.img_select)
        if (model.isSelect) {
            img_select.setImageResource(R.mipmap.pic_check_select)
        } else {
            img_select.setImageResource(R.mipmap.pic_check_normal)
        }
        val img = helper.getImageView(R.id.img)
        ImageUtil.getInstance().loadImage(mContext, img, model.imgurl)
        helper.setText(2131297615, model.title)
        bindLimitBuyDesc(helper, model)
        helper.setText(R.id.price, PriceUtils.formatPrice(stringToFormat(model.new_price.toString())))
        // A gift count of 0 hides the gift line. Any other value shows it after the gift-quantity
        // label.
        if (model.give_num == 0) {
            helper.setVisibility(R.id.txt_song, View.GONE)
        } else {
            helper.setVisibility(R.id.txt_song, View.VISIBLE)
            helper.setText(R.id.txt_song, "赠送数量：" + model.give_num)
        }
        // Adds up the quantities of all spec lines. The summary shows the number of specs and that
        // sum plus gifts: specs with 2 and 3 units and give_num 1 show 2 kinds and 6 items.
        var num = 0
        for (v in model.car_list) {
            num += v.num
        }
        helper.setText(2131297537, "共${model.car_list.size}种，${num + model.give_num}件")
        val rowTotal = computeRowTotalPrice(model)
        helper.setText(
            R.id.price_class,
            PriceUtils.formatPrice(stringToFormat(rowTotal.toString()))
        )
        // A new ChildSpecAdapter is built on every bind, so its click lambda captures this bind's
        // position and model. Nested scrolling is off so the inner list moves with the outer one.
        val child_recyclerView = helper.getView(R.id.child_recyclerView) as RecyclerView
        child_recyclerView.setHasFixedSize(true)
        child_recyclerView.isNestedScrollingEnabled = false
        child_recyclerView.isFocusableInTouchMode = false
        child_recyclerView.layoutManager = LinearLayoutManager(mContext)
        val childAdapter = ChildSpecAdapter(child_recyclerView)
        child_recyclerView.adapter = childAdapter
        child_recyclerView.itemAnimator = DefaultItemAnimator()
        childAdapter.setData(model.car_list)
        childAdapter.setOnItemChildClickListener { _, chidview, position_child ->
            val childItem = childAdapter.data[position_child]
            // Only the minus and add buttons are forwarded, and nothing happens when no listener
            // has been set.
            if (chidview.id == R.id.img_jian) {
                mChildItemListener?.onJianClick(position, model, childItem)
            } else if (chidview.id == R.id.btn_add) {
                mChildItemListener?.onAddClick(position, model, childItem)
            }
        }
    }

    /** 展示限购说明，内容为空时隐藏。 */
    private fun bindLimitBuyDesc(helper: BGAViewHolderHelper, model: CarResp) {
        // Blank text also clears the view, so a recycled row cannot keep another row's limit-buy
        // text.
        val text = LimitBuyHelper.buildCartText(model.limit_buy_info)
        val tv = helper.getView(R.id.limit_buy_desc) as TextView
        if (text.isBlank()) {
            tv.visibility = View.GONE
            tv.text = ""
        } else {
            tv.visibility = View.VISIBLE
            tv.text = text
        }
    }

    /**
     * 这里定义一个价格转换的方法，否则遇到这样的数字 36.0 在 TextView 显示的会是 36.0
     * 此种方法是为了保证最后显示的数字样式是正确的
     * */
    fun stringToFormat(s: String): String {
        // Unparsable input falls back to "0". "0.##" keeps at most two decimals and drops trailing
        // zeros: 36.0 gives "36" and 3.456 gives "3.46".
        var result = "0"
        try {
            //将String转换成Double
            val data = s.toDouble()
            //使用格式  0.## 最多保留两位小数
            val decimalFormat = DecimalFormat("0.##")
            //format 这里便是返回 String 类型的数据了。
            result = decimalFormat.format(data)
        } catch (e: Exception) {
        }
        return result
    }


    //子 类
    class ChildSpecAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<CarResp.CarChildResp>(recyclerView, R.layout.fragment_car_child_item) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.img_jian)
            helper.setItemChildClickListener(R.id.btn_add)
        }

        override fun fillData(
            helper: BGAViewHolderHelper,
            position: Int,
            model: CarResp.CarChildResp
        ) {
            val text_spec_title = helper.getView(R.id.text_spec_title) as TextView
            // A null spec title becomes an empty string, so neither the builder nor the TextView
            // receives null.
            val title = model.gg_title ?: ""
            // 价格后缀字号：qb_px_26 换算为 dp，最小为 1
            val priceSize = (text_spec_title.resources.getDimension(R.dimen.qb_px_26)
                    / text_spec_title.resources.displayMetrics.density).roundToInt().coerceAtLeast(1)
            // A price is appended only when it is positive, after two spaces and in the same
            // "0.##" form as stringToFormat. Otherwise only the title is shown.
            if (model.price > 0.0) {
                var priceStr = "0"
                try {
                    priceStr = DecimalFormat("0.##").format(model.price)
                } catch (e: Exception) {
                }
                val builder = SpannableStringBuilder()
                builder.append(title)
                builder.append("  ")
                WxRpxPriceSpanUtil.appendCarSpecPriceSuffix(text_spec_title.context, builder, priceStr, priceSize)
                text_spec_title.text = builder
            } else {
                text_spec_title.text = title
            }
            helper.setText(2131297537, model.num.toString())
        }

    }

    companion object {
        /**
         * Each spec adds num times its own price, or times the row's new_price when the spec price
         * is 0 or less. Gifts add give_num times new_price. For example, specs (2 at 10.0) and (1
         * at 0) with new_price 8 and give_num 1 give 20 + 8 + 8 = 36.
         */
        fun computeRowTotalPrice(model: CarResp): Double {
            var rowTotal = 0.0
            for (v in model.car_list) {
                val unit = if (v.price > 0) v.price else model.new_price
                rowTotal += v.num * unit
            }
            return if (model.give_num > 0) rowTotal + model.give_num * model.new_price else rowTotal
        }
    }
}
