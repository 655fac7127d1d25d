/*
 * Binds each CommentResp in a RecyclerView to a comment row: avatar, name, time, text, like state
 * and a delete icon. Two adapter-level flags chosen through isShowFunction decide, for every row,
 * whether the reply-count link and the reply button appear. When the reply button is on, the text
 * is prefixed with the replied-to name in a coloured span. fillData reads the flags at bind time.
 */
package com.valtavia.meihe.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.CommentResp

/**
 * 功能：评论列表适配器
 */
class CommentAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<CommentResp>(recyclerView, R.layout.comment_item) {
    /**
     * 是否显示查看回复数量 默认为true
     * 是否显示回复按钮 默认为false
     */
    private var isShowReplyNum: Boolean? = true
    private var isShowReplyBtn: Boolean? = false
    /**
     * Registers the row and its like, reply-count, reply and delete views so their clicks go to
     * the adapter's item-child click listener.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.img_good)
        helper.setItemChildClickListener(R.id.text_reply_num)
        helper.setItemChildClickListener(R.id.text_reply)
        helper.setItemChildClickListener(R.id.img_del)
    }

    /**
     * Rows already on screen keep their old layout until they are bound again.
     */
    fun isShowFunction(isShowReplyNum: Boolean, isShowReplyBtn: Boolean) {
        this.isShowReplyNum = isShowReplyNum
        this.isShowReplyBtn = isShowReplyBtn
    }

    @SuppressLint("SetTextI18n")
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: CommentResp) {
        val img_head = helper.getImageView(R.id.img_head)
        ImageUtil.getInstance().loadImage(mContext, img_head, model.head_img)
        helper.setText(R.id.text_name, model.username)
        helper.setText(R.id.text_time, model.create_date_b)
        val text_content = helper.getTextView(R.id.text_content)
        val text_reply_num = helper.getTextView(R.id.text_reply_num)
        // Both branches set visibility because recycled rows keep the previous row's state; the ==
        // true test treats a null flag as hidden.
        if (isShowReplyNum==true) {
            text_reply_num.setText("查看" + model.recomment_count + "条回复")
            text_reply_num.visibility = View.VISIBLE
        } else {
            text_reply_num.visibility = View.GONE
        }
        val text_reply = helper.getTextView(R.id.text_reply)
        if (isShowReplyBtn==true) {
            val s = "回复 " + model.reply_name + "："
            val builder = SpannableString(s + model.content)
            // The span runs from index 2 to the prefix end, colouring the space, name and colon.
            // For reply_name "Li", s is "回复 Li：" (length 6), so " Li：" is coloured.
            builder.setSpan(ForegroundColorSpan(Color.parseColor("#16CFD0")), 2, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text_content.text = builder
            text_reply.visibility = View.VISIBLE
        } else {
            text_content.text = model.content
            text_reply.visibility = View.GONE
        }
        val img_good = helper.getImageView(R.id.img_good)
        val text_good = helper.getTextView(R.id.text_good)
        // A count of zero or less shows the text label instead of a number.
        if (model.click_count > 0) {
            text_good.text = model.click_count.toString()
        } else {
            text_good.text = "赞"
        }
        // Only status 1 shows the selected icon.
        if (model.click_status == 1) {
            img_good.setImageResource(R.mipmap.pic_fabulous_select)
        } else {
            img_good.setImageResource(R.mipmap.pic_fabulous_normal)
        }
        val img_del = helper.getImageView(R.id.img_del)
        // Only is_self 1 shows the delete icon.
        if (model.is_self == 1) {
            img_del.visibility = View.VISIBLE
        } else {
            img_del.visibility = View.GONE
        }
    }
}
