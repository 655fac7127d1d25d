/*
 * Binds flash-sale product cards. Each card shows its prices, an optional tag, a square image, and
 * a per-item timer block. For items with `is_start` == 1, the timer shows the remaining seconds in
 * `start_time_tamp` as days:hours:minutes:seconds. For other items, it shows the month, day, hour
 * and minute of `open_time`. `onStartTimeThread` registers this adapter as the listener of a new
 * `TimingThread` with a 1000 ms delay. Its `onLoading` callback counts each started item down by
 * one second and then refreshes the list. `onDestroyTimeThread` should be called to stop the
 * thread. The preload and scroll-state tracking work the same way as in the plain product list
 * adapter.
 */
package com.valtavia.meihe.adapter.shop

import android.graphics.Paint
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGARecyclerViewHolder
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.meihe.R
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.http.resp.ProductResp

import java.text.SimpleDateFormat
import java.util.Date

class ShopSeckillAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<ProductResp>(recyclerView, R.layout.item_seckill_product), TimingThread.ITimingThreadListener {
    /**
     * Only one thread is held at a time; `onStartTimeThread` always stops and drops the previous
     * one first.
     */
    private var mTimingThread: TimingThread? = null
    var onPreload: (() -> Unit)? = null
    var preloadItemCount = 0
    private var scrollState = 0;
    private var scrollListener: RecyclerView.OnScrollListener? = null
    // 获取和监听RecyclerView的滑动状态
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // `checkPreload` compares against this recorded state, so preload only fires while the
        // list is dragging or settling.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                scrollState = newState
                super.onScrollStateChanged(recyclerView, newState)
            }
        }.also { scrollListener = it })
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        scrollListener?.let { recyclerView.removeOnScrollListener(it) }
        scrollListener = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    private fun checkPreload(position: Int) {
        // The target position is `itemCount` − 1 − `preloadItemCount`, clamped at 0, and binding
        // it while idle does nothing.
        if (onPreload != null && position == Math.max(itemCount - 1 - preloadItemCount, 0) && scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            if (onPreload != null) {
                onPreload?.invoke()
            }
        }
    }

    /**
     * Left empty because both `onBindViewHolder` overrides here fill the views directly from
     * `mData`.
     */
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ProductResp) {}
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.ad_layout)
    }

    /**
     * Safe to call repeatedly, because any running thread is stopped before a fresh one is
     * created, wired to this adapter, and started.
     */
    fun onStartTimeThread() {
        onDestroyTimeThread()
        if (mTimingThread == null) {
            mTimingThread = TimingThread()
            mTimingThread?.setLoadListener(this)
            mTimingThread?.setThreadDelayMillis(1000)
        }
        mTimingThread?.startThread()
    }

    fun onDestroyTimeThread() {
        if (mTimingThread != null) {
            mTimingThread?.stopThread()
            mTimingThread = null
        }
    }

    /**
     * With no payloads this runs the full bind first. In every case it then rewrites only the
     * timer views, which is enough for a partial refresh.
     */
    override fun onBindViewHolder(holder: BGARecyclerViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        }
        val model = mData[position]
        val helper = holder.viewHolderHelper
        // For started items, `start_time_tamp` is treated as seconds left. For other items,
        // `open_time` is treated as epoch seconds and shown as month 月, day 日, hour:minute.
        if (model.is_start == 1) {
            val strings = getTimeFormat(model.start_time_tamp)
            helper.setText(R.id.text_day, strings[0])
            helper.setText(R.id.text_day_month, "天")
            helper.setText(R.id.text_h, strings[1])
            helper.setText(R.id.text_h_month, ":")
            helper.setText(R.id.text_m, strings[2])
            helper.setText(R.id.text_m_month, ":")
            helper.setText(R.id.text_s, strings[3])
            helper.setVisibility(R.id.text_open, View.GONE)
        } else {
            helper.setText(R.id.text_day, getStartDateFormat(model.open_time, "MM"))
            helper.setText(R.id.text_day_month, "月")
            helper.setText(R.id.text_h, getStartDateFormat(model.open_time, "dd"))
            helper.setText(R.id.text_h_month, "日")
            helper.setText(R.id.text_m, getStartDateFormat(model.open_time, "HH"))
            helper.setText(R.id.text_m_month, ":")
            helper.setText(R.id.text_s, getStartDateFormat(model.open_time, "mm"))
            helper.setVisibility(R.id.text_open, View.VISIBLE)
        }
    }

    /**
     * The full bind: it checks preload, sets layout margins and image size, fills text and tag,
     * then draws the timer the same way as the payload bind.
     */
    override fun onBindViewHolder(viewHolder: BGARecyclerViewHolder, position: Int) {
        checkPreload(position)
        val model = mData[position]
        val helper = viewHolder.viewHolderHelper
        val linearLayout = helper.getView(R.id.itemLayout) as LinearLayout
        val marginLr = Apps.dp2px(0f)
        val marginTop = Apps.dp2px(0f)
        Apps.dp2px(1f)
        val marginBottom = Apps.dp2px(1f)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // Positions 1, 3, 5, and so on get a 0 right margin, while positions 0, 2, 4 get 1dp,
        // which leaves a gap between the two columns.
        params.setMargins(marginLr, marginTop, if (((position + 1) % 2 == 0)) Apps.dp2px(0f) else Apps.dp2px(1f), marginBottom)
        linearLayout.layoutParams = params
        linearLayout.visibility = View.VISIBLE
        helper.setText(R.id.product_text, model.title)
        val topTilte = model.price_description
        // When a price description exists, it replaces the title, prefixed with a space.
        if (topTilte.length > 0) {
            helper.setText(R.id.product_text, " " + model.price_description)
        }
        helper.setText(R.id.product_price, model.stringToFormat(model.seckill_price.toString()))
        val mTextViewPrice = helper.getTextView(R.id.showLabelContent)
        val labelContent = model.product_tag
        // The tag view is hidden when `product_tag` is null or empty, so recycled rows do not keep
        // an old tag.
        if (labelContent != null && labelContent.length > 0) {
            helper.setText(R.id.showLabelContent, labelContent)
            mTextViewPrice.visibility = View.VISIBLE
        } else {
            mTextViewPrice.visibility = View.GONE
        }
        val text_Old_price = helper.getTextView(R.id.text_old_price)
        text_Old_price.text = "￥" + model.stringToFormat(model.new_price.toString())
        // Strike-through is added to the existing paint flags, keeping the others.
        text_Old_price.paint.flags = text_Old_price.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
        val blueJs = helper.getImageView(R.id.product_shop_Img)
        ImageUtil.getInstance().loadImage(mContext, blueJs, model.imgurl)
        //重置一下图片大小
        val layoutParams = blueJs.layoutParams
        // The image is forced square at half the screen width minus 12dp. For example, a
        // 1080px-wide screen at density 3 gives 540 − 36 = 504px.
        val imgWidth = Apps.getPhoneWidth() / 2 - Apps.dp2px(12f)
        layoutParams.height = imgWidth
        layoutParams.width = imgWidth
        blueJs.layoutParams = layoutParams
        linearLayout.setPadding(Apps.dp2px(0f), Apps.dp2px(0f), Apps.dp2px(0f), Apps.dp2px(0f))
        if (model.is_start == 1) {
            val strings = getTimeFormat(model.start_time_tamp)
            helper.setText(R.id.text_day, strings[0])
            helper.setText(R.id.text_day_month, "天")
            helper.setText(R.id.text_h, strings[1])
            helper.setText(R.id.text_h_month, ":")
            helper.setText(R.id.text_m, strings[2])
            helper.setText(R.id.text_m_month, ":")
            helper.setText(R.id.text_s, strings[3])
            helper.setVisibility(R.id.text_open, View.GONE)
        } else {
            helper.setText(R.id.text_day, getStartDateFormat(model.open_time, "MM"))
            helper.setText(R.id.text_day_month, "月")
            helper.setText(R.id.text_h, getStartDateFormat(model.open_time, "dd"))
            helper.setText(R.id.text_h_month, "日")
            helper.setText(R.id.text_m, getStartDateFormat(model.open_time, "HH"))
            helper.setText(R.id.text_m_month, ":")
            helper.setText(R.id.text_s, getStartDateFormat(model.open_time, "mm"))
            helper.setVisibility(R.id.text_open, View.VISIBLE)
        }
    }

    /**
     * Items with `is_start` == 1 lose one second each tick, clamped so the count stays at 0 once
     * reached; the whole list is then rebound.
     */
    override fun onLoading() {
        val counts = mData.size
        for (index in 0 until counts) {
            val item = mData[index]
            if (item.is_start == 1) {
                var time = item.start_time_tamp - 1
                if (time <= 0) {
                    time = 0
                }
                item.start_time_tamp = time
            }
        }
        notifyDataSetChangedWrapper()
    }

    /**
     * Splits seconds into zero-padded day, hour, minute and second strings. For example, 90061
     * gives 1 day, 3661 left, then 1 hour, 61 left, then 1 minute and 1 second, so the result is
     * "01","01","01","01". Days of 100 or more keep all their digits.
     */
    fun getTimeFormat(time: Long): ArrayList<String> {
        val day = time / 86400
        val m = time % 86400
        val h = m / 3600
        val mm = m % 3600
        val mi = mm / 60
        val s = mm % 60
        val list = ArrayList<String>()
        list.add(if (day < 10) "0$day" else day.toString())
        list.add(if (h < 10) "0$h" else h.toString())
        list.add(if (mi < 10) "0$mi" else mi.toString())
        list.add(if (s < 10) "0$s" else s.toString())
        return list
    }

    /**
     * `startTime` is in seconds and is scaled to milliseconds for `Date`. `key` is a
     * `SimpleDateFormat` pattern, applied with the default locale and time zone.
     */
    fun getStartDateFormat(startTime: Long, key: String): String {
        val sdf = SimpleDateFormat(key)
        val dates = Date(startTime * 1000)
        return sdf.format(dates)
    }
}
