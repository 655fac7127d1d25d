/*
 * Shows child brand tiles in a RecyclerView, each with a title and an image from a BrandResp, and
 * calls onPreload when binding nears the end of the list while it is moving. A scroll listener
 * added on attach and removed on detach keeps scrollState current. Every bind passes its position
 * to checkPreload. Taps on itemLayout go to the item-child click listener.
 */
package com.valtavia.meihe.adapter.shop

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGARecyclerViewHolder
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.BrandResp

class ShopChildAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<BrandResp>(recyclerView, R.layout.fragment_home_tab_child_item) {

    /** 剩余多少项时触发预加载 */
    var preloadItemCount = 0

    /** 预加载回调 */
    var onPreload: (() -> Unit)? = null

    /** 当前滑动状态 */
    private var scrollState = 0

    private var scrollListener: RecyclerView.OnScrollListener? = null

    override fun onBindViewHolder(viewHolder: BGARecyclerViewHolder, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        checkPreload(position)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Tracks scroll state so checkPreload can tell idle from scrolling. The listener is
        // removed again on detach.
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

    /**
     * 判断是否需要预加载
     */
    private fun checkPreload(position: Int) {
        /*
         * 条件一：当前索引 == 数据量 - 1 - 预加载数量
         * 条件二：scrollState != 0 判断是否为静止状态
         * 条件三：onPreload != null 预加载回调不为空
         */
        val shouldPreload = (position == Math.max(itemCount - 1 - preloadItemCount, 0)
                && scrollState != RecyclerView.SCROLL_STATE_IDLE && onPreload != null)
        // The trigger position is clamped to 0. With 20 items and preloadItemCount 5, the callback
        // fires when position 14 is bound. A 3-item list with the same count fires at position 0.
        // Binds made while idle never fire, including the first layout before any scroll, because
        // scrollState starts at 0.
        if (shouldPreload) {
            if (onPreload != null) {
                onPreload!!()
            }
        }
    }



    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)

    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: BrandResp) {
        helper.setText(2131297440,model.title)
        val img_child = helper.getImageView(R.id.img_child)
        ImageUtil.getInstance()
            .loadImage(mContext,img_child,model.imgurl)
    }
}
