/*
 * Binds a list of product items to a product card layout, showing each item's title, formatted
 * price, the count of people who paid, and an image. While the list is being scrolled, binding a
 * position near the end can fire the `onPreload` callback, typically to fetch more data. A scroll
 * listener added when the adapter attaches records the current scroll state, and the same listener
 * is removed again when the adapter detaches.
 */
package com.valtavia.meihe.adapter.shop

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGARecyclerViewHolder
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.ProductResp

class ShopListAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<ProductResp>(recyclerView, R.layout.item_list_product) {
    /**
     * Called from `checkPreload` at most once per bind of the trigger position; it is never called
     * while the list is idle.
     */
    var onPreload: (() -> Unit)? = null
    /**
     * How many items before the last one the preload fires; 0 means it fires on the last item.
     */
    var preloadItemCount = 0
    /**
     * Starts at 0, which is `SCROLL_STATE_IDLE`, so binds before the first scroll never trigger a
     * preload.
     */
    private var scrollState = 0;
    private var scrollListener: RecyclerView.OnScrollListener? = null
    override fun onBindViewHolder(viewHolder: BGARecyclerViewHolder, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        checkPreload(position)
    }
    // 获取和监听RecyclerView的滑动状态
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The listener is kept in `scrollListener` so that `onDetachedFromRecyclerView` can remove
        // this exact instance.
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
        // Example: 20 items with `preloadItemCount` 5 fires when position 14 is bound during a
        // scroll; with 3 items and 5, the target clamps to 0.
        if (onPreload != null && position == Math.max(itemCount - 1 - preloadItemCount, 0) && scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            if (onPreload != null) {
                onPreload?.invoke()
            }
        }
    }

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ProductResp) {
        helper.setText(R.id.product_text, model.title)
        helper.setText(R.id.product_price, model.stringToFormat(model.new_price.toString()))
        // The sale count gets the suffix 人付款, and this view is made visible again on every bind.
        helper.setText(R.id.produtc_nums, model.sale_num.toString()+"人付款")
        helper.setVisibility(R.id.produtc_nums, View.VISIBLE)
        val blueJs = helper.getImageView(R.id.product_shop_Img)
        ImageUtil.getInstance().loadImage(mContext, blueJs, model.imgurl)
    }
}
