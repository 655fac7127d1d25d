/*
 * Binds a staggered feed of posts: author, title, a cover image sized to its aspect ratio, a video
 * badge, and a like count with state. It also fires an optional preload callback as the list nears
 * its end. onAttachedToRecyclerView installs a scroll listener that records the scroll state.
 * onBindViewHolder then calls checkPreload, which invokes onPreload only when the preload position
 * is bound while the list is moving. The isShowDelBtn flag swaps the like button for a delete
 * button on every row. The caller must refresh the rows after changing it.
 */
package com.valtavia.meihe.adapter.tie

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGARecyclerViewHolder
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.http.resp.TieResp

import kotlin.math.max

class TabMeiHeAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<TieResp>(recyclerView, R.layout.fragment_home_tab_meihe_item) {
    /**
     * Updated by the scroll listener. It stays IDLE until the first scroll event, so binds during
     * the initial layout never trigger a preload.
     */
    private var scrollState = RecyclerView.SCROLL_STATE_IDLE
    /**
     * Kept so the same listener instance can be removed on detach.
     */
    private var scrollListener: RecyclerView.OnScrollListener? = null
    // 预加载阈值（距离底部还有多少个item时触发）
    var preloadItemCount = 0

    // 预加载回调
    var onPreload: (() -> Unit)? = null

    override fun onBindViewHolder(viewHolder: BGARecyclerViewHolder, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        // Runs after normal binding, so preloading piggybacks on RecyclerView binding rows near
        // the end.
        checkPreload(position)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The listener object is stored through also() before it is registered.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // 记录列表滑动状态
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
        // With no callback set, the position math is skipped entirely.
        if (onPreload == null) return
        val totalCount = itemCount
        // Counts back from the last index. For 20 items and a threshold of 5, the trigger is
        // position 14. With the default threshold of 0, it is the last row.
        val preloadPos = totalCount - 1 - preloadItemCount
        // Clamped so a threshold larger than the list maps to position 0 instead of a negative
        // index.
        val effectivePreloadPos = max(preloadPos, 0)

        // 滑动中绑定到预加载位置的Item时触发预加载
        if (position == effectivePreloadPos) {
            // Requiring a non-idle scroll state keeps plain data refreshes, which rebind rows
            // while idle, from firing a load. Only one position triggers, so a fling that skips it
            // binds nothing and fires nothing.
            if(scrollState!=RecyclerView.SCROLL_STATE_IDLE){
                onPreload?.invoke()
            }
        }
    }
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.img_video_play)
        helper.setItemChildClickListener(R.id.ll_thum_up)
        helper.setItemChildClickListener(R.id.img_delete)
        helper.setItemChildClickListener(R.id.ivHead)
        // The row gets both a click and a long-click, the long-click typically reached through the
        // base adapter's long-click callback.
        helper.setItemChildLongClickListener(R.id.itemLayout)
    }

    public var isShowDelBtn:Boolean = false

    /**
     * This only sets the flag. Rows change when they are next bound.
     */
    public fun isShowDeleteButton( isShow:Boolean){
        isShowDelBtn = isShow
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: TieResp) {
        helper.setText(R.id.tvTitle,model.title)
        helper.setText(R.id.tvName,model.username)
        val headIcon: ImageView = helper.getImageView(R.id.ivHead)
        ImageUtil.getInstance().loadImage(mContext,headIcon,model.head_icon_url)

        val img_dynamic: ImageView = helper.getImageView(R.id.img_dynamic)
        val itemLayout: LinearLayout =helper.getView(R.id.itemLayout) as LinearLayout
        // Half the screen width after removing 15dp of total spacing, for a two-column layout.
        var width:Int  = (Apps.getPhoneWidth()-Apps.dp2px(15f))/2
        var params = img_dynamic.layoutParams
        params.width = width
        // Keeps the cover's aspect ratio. For a width of 500 and an 800x1200 icon, the height is
        // 500 * 1200 / 800 = 750.
        params.height = (width*model.icon_height/model.icon_width).toInt()
        img_dynamic.layoutParams= params
        ImageUtil.getInstance().loadImage(mContext,img_dynamic,model.icon_url)

        val img_video_play: ImageView = helper.getImageView(R.id.img_video_play)
        // Type 2 posts show the play overlay. All other types hide it with GONE, so it takes no
        // space.
        if(model.invitation_type==2){
            img_video_play.visibility = View.VISIBLE
        }else{
            img_video_play.visibility = View.GONE
        }

        val btn_thum_up :LinearLayout = helper.getView(R.id.btn_thum_up) as LinearLayout
        val img_thum_up: ImageView = helper.getImageView(R.id.img_thum_up)
        helper.setText(R.id.text_thumb, model.invitation_fabulous_num.toString())
        // A status of 1 shows the selected icon. Any other value shows the normal icon.
        if(model.invitation_fabulous_status==1){
            img_thum_up.setImageResource(R.mipmap.pic_collection_select)
        }else{
            img_thum_up.setImageResource(R.mipmap.pic_collection_normal)
        }

        val img_delete:ImageView =helper.getImageView(R.id.img_delete)
        // Exactly one of the delete icon and the like button is visible on each row.
        if(isShowDelBtn){
            //显示删除按钮
            img_delete.visibility = View.VISIBLE
            btn_thum_up.visibility = View.GONE
        }else{
            //显示点赞按钮
            img_delete.visibility = View.GONE
            btn_thum_up.visibility = View.VISIBLE
        }

    }
}
