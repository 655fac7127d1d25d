/*
 * Renders a help-chat conversation held as JSON objects, one row per message. getItemViewType
 * picks a layout resource from each message's "role" field, and the base adapter builds that
 * layout for the row. fillData then writes the text and time, plus the avatar for non-assistant
 * rows. The adapter also carries a question-click listener slot and a helper that watches the
 * window's visible frame to report whether the soft keyboard is open and how tall it is.
 */
package com.valtavia.meihe.adapter.tie

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R

import org.json.JSONObject

class MessageHelpAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView) {

    /**
     * Clicks on the row container go through the base adapter's item-child click callback.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    /**
     * 返回指定position的布局文件id，由父类调用
     */
    override fun getItemViewType(position: Int): Int {
        // The layout id doubles as the view type, so only "user" rows use the right-hand layout
        // and every other role falls back to the other side. getString throws if "role" is absent.
        if (getItem(position).getString("role") == "user") {
            return R.layout.item_help_chat_me
        } else {
            return R.layout.item_help_chat_other
        }
    }

    var mQuestionListener:IQuestionItemClickListener? = null

    fun setQuestionItemClickListener(listener: IQuestionItemClickListener) {
        mQuestionListener = listener
    }

    interface IQuestionItemClickListener {
        fun onQuestionItemClick(item:JSONObject)
    }

    @SuppressLint("SetTextI18n")
    override fun fillData(
        helper: BGAViewHolderHelper,
        position: Int,
        model: JSONObject
    ) {
        helper.setText(R.id.text_chat_msg, model.getString("content"))
        // Assistant rows only get their time set. Other rows also get an avatar.
        if (model.getString("role") == "assistant") {
            helper.setText(R.id.sendTime, model.getString("create_time"))
        } else {
            val head_icon_url = model.getString("head_icon")
            // An empty URL skips the load, leaving whatever image the recycled view already shows.
            if (head_icon_url.length > 0) {
                val userIcon: ImageView = helper.getImageView(R.id.img_user_photo)
                ImageUtil.getInstance().loadImage(mContext, userIcon, head_icon_url)
            }
            helper.setText(R.id.sendTime, model.getString("create_time"))
        }
    }


    // 键盘监听工具
    fun setupKeyboardListener(view: View, callback: (Boolean, Int) -> Unit) {
        val decorView = view.rootView
        var previousHeight = 0

        // Runs on every global layout pass of the root view. Nothing in this method removes the
        // listener.
        decorView.viewTreeObserver.addOnGlobalLayoutListener {
            val rect = Rect().apply {
                decorView.getWindowVisibleDisplayFrame(this)
            }

            val screenHeight = decorView.height
            // Hidden height is the root height minus the visible frame bottom. For example, 2000 -
            // 1200 = 800, which is above 2000 * 0.15 = 300, so the keyboard counts as visible.
            val keyboardHeight = screenHeight - rect.bottom
            val isVisible = keyboardHeight > screenHeight * 0.15

            // While the keyboard is visible, every layout pass reports. When it is hidden, the
            // callback fires only when the height changes.
            if (isVisible || keyboardHeight != previousHeight) {
                callback(isVisible, keyboardHeight)
                previousHeight = keyboardHeight
            }
        }
    }

}
