/*
 * Binds products into a two-column grid in which each row is either a product card or an ad image,
 * chosen by is_ad, and asks the host for more data as scrolling nears the end.
 * onAttachedToRecyclerView registers a scroll listener that stores the scroll state in
 * scrollState. onBindViewHolder then calls checkPreload, which fires onPreload when the bound
 * position hits the threshold while the list is not idle. onDetachedFromRecyclerView removes that
 * listener. fillData sizes both card views from the screen width and sets margins that depend on
 * the column before it fills in the content.
 */
package com.valtavia.meihe.adapter.shop

import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGARecyclerViewHolder
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.http.resp.ProductResp
import com.valtavia.meihe.utils.PriceUtils

class ShopGrideAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<ProductResp>(recyclerView, R.layout.item_gride_product) {

    /**
     * Sets how many items before the last one the preload fires; 0 means it fires at the last
     * item.
     */
    var preloadItemCount = 0
    /**
     * Invoked by checkPreload; while it is null, preloading is off.
     */
    var onPreload: (() -> Unit)? = null
    /**
     * Holds the last state the scroll listener reported; it starts at 0, which is
     * SCROLL_STATE_IDLE, so binds before any scroll never preload.
     */
    private var scrollState = 0
    private var scrollListener: RecyclerView.OnScrollListener? = null

    override fun onBindViewHolder(viewHolder: BGARecyclerViewHolder, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        checkPreload(position)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                scrollState = newState
                super.onScrollStateChanged(recyclerView, newState)
            }
        }.also { scrollListener = it })
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Removing the stored listener stops a detached adapter from receiving that RecyclerView's
        // scroll states.
        scrollListener?.let { recyclerView.removeOnScrollListener(it) }
        scrollListener = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    private fun checkPreload(position: Int) {
        // Worked example: itemCount 20 with preloadItemCount 3 gives position 16, and itemCount 2
        // with preloadItemCount 5 clamps to 0. Only that exact position matches, and only while
        // the list is dragging or settling, so a bind during an idle layout does not fire.
        if (onPreload != null && position == Math.max(itemCount - 1 - preloadItemCount, 0) && scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            onPreload?.invoke()
        }
    }
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.ad_layout)
    }
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ProductResp) {

        val layoutAd = helper.getView(R.id.ad_layout) as LinearLayout
        val layoutItem = helper.getView(R.id.itemLayout) as LinearLayout

        val Marginleft =Apps.dp2px(0f)

        var Margintop =  Apps.dp2px(0f)
        // Positions 0 and 1 form the first grid row, and only they get a 1dp top margin.
        if(position==0||position==1){
            Margintop =  Apps.dp2px(1f)
        }else{
            Margintop =  Apps.dp2px(0f)
        }
        val MarginBottom =  Apps.dp2px(1f)
        val buttonLayoutParams = RelativeLayout.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
        // This is true for even positions, since (0+1)%2 = 1. That left column gets a 1dp right
        // margin as a gap; odd positions get none.
        val MarginR = (position + 1) % 2 != 0
        var cm_right = Apps.dp2px(1f)
        if (MarginR == false) {
            cm_right = Apps.dp2px(0f)
        }
        buttonLayoutParams.setMargins(Marginleft, Margintop, cm_right, MarginBottom)
        layoutItem.setLayoutParams(buttonLayoutParams)
        layoutAd.setLayoutParams(buttonLayoutParams)



        // This is the same RelativeLayout.LayoutParams object just set on both views, so changing
        // its size applies to both.
        var layoutParams=layoutAd.layoutParams
        var deviceWidth=Apps.getPhoneWidth()
        var w=(deviceWidth/2)
        layoutParams.width=w
        // The card is half the screen wide and a third taller, less 8dp; on a 1080px screen, w is
        // 540 and the height is 720 minus dp2px(8).
        layoutParams.height=w+w/3 - Apps.dp2px(8f)
        layoutItem.layoutParams=layoutParams
        layoutAd.layoutParams=layoutParams
        val list_show_content = helper.getTextView(R.id.list_show_content)
        val showLabelContent = helper.getTextView(R.id.showLabelContent)
        if (model.getIs_ad() == 0) {
            layoutAd.visibility = View.GONE
            layoutItem.visibility = View.VISIBLE
        helper.setText(R.id.info, model.title)

        if (model.list_show_content != null && model.list_show_content.length > 0) {
            helper.setText(R.id.list_show_content, model.list_show_content)
            list_show_content.visibility = View.VISIBLE
        } else {
            helper.setText(R.id.list_show_content, "")
            list_show_content.visibility = View.GONE
        }
        // When price_description is empty, the view's text is cleared.
        if (model.price_description.length > 0) {
            helper.setText(R.id.price_description, " " + model.getPrice_description())
        } else {
            helper.setText(R.id.price_description, "")
        }
        if (model.product_tag != null && model.product_tag.length > 0) {
            helper.setText(R.id.showLabelContent, model.product_tag)
            showLabelContent.visibility = View.VISIBLE
            if (model.list_show_content != null && model.list_show_content.length > 0) {
                // When a content line is also shown, the tag's top margin is set to the qb_px_310
                // dimension.
                var params = showLabelContent.layoutParams as ViewGroup.MarginLayoutParams
                var topMargin = mContext.resources.getDimensionPixelSize(R.dimen.qb_px_310)
                params.topMargin = topMargin
                showLabelContent.layoutParams = params
            }
        } else {
            helper.setText(R.id.showLabelContent, "")
            showLabelContent.visibility = View.GONE
        }


        var price = model.stringToFormat(model.new_price.toString())
        helper.setText(R.id.price, PriceUtils.formatPrice(price))
            var sales = model.sale_num
            // Counts above 10000 are shown in 万 with one truncated decimal: for 25300, 25300/10000
            // = 2 and (25300%10000)/1000 = 5, giving 2.5万. A count of exactly 10000 is printed as
            // is.
            helper.setText(R.id.has_buy, "已售" + if (sales > 10000) {
                var s = sales / 10000
                var s2 = (sales % 10000) / 1000
                "${s}.${s2}万"
            } else {
                model.sale_num.toString()
            })
            helper.setVisibility(R.id.has_buy, View.VISIBLE)

            val imageView: ImageView = helper.getImageView(R.id.img_pic)
           ImageUtil.getInstance().loadImage(mContext, imageView, model.imgurl)
            val lp = imageView.layoutParams
            // The product image is square, half the screen width less 12dp.
            var w = Apps.getPhoneWidth() / 2-Apps.dp2px(12f)
            lp.width = w
            lp.height = w
            imageView.layoutParams = lp

            layoutItem.setPadding(Apps.dp2px(0f),Apps.dp2px(0f),Apps.dp2px(0f),Apps.dp2px(0f))
        } else {
            // In ad rows the content and tag views are hidden along with the product card, and
            // only the ad layout and its image are shown.
            list_show_content.visibility = View.GONE
            showLabelContent.visibility = View.GONE
            layoutAd.visibility = View.VISIBLE
            layoutItem.visibility = View.GONE

            val imageView:ImageView = helper.getImageView(R.id.img_ad)
           ImageUtil.getInstance().loadImage(mContext, imageView, model.imgurl)

            var wr=Apps.dp2px(10f)
            var hr= Apps.dp2px(4.5f)
            var wl=Apps.dp2px(10f)
            var hl= Apps.dp2px(4.5f)

            if(MarginR!=true){
                wl=Apps.dp2px(3f)
                hl=Apps.dp2px(15f)
            }else{
                wl=Apps.dp2px(15f)
                hl=Apps.dp2px(3f)
            }

            layoutAd.setPadding(0,0,0,0)
        }

    }
}
