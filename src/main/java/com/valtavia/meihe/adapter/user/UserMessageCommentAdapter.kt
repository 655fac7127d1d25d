/*
 * Binds comment and like notifications to list rows. Each row has the sender's avatar, name and
 * time, a main line, an optional quoted comment, and a block for the related post. The main line
 * depends on both the record's type and mType. mType is read on each bind, so a change through
 * setShowType only shows on rows bound after it.
 */
package com.valtavia.meihe.adapter.user

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.MessageCommentResp

class UserMessageCommentAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<MessageCommentResp>(recyclerView, R.layout.act_user_message_comment_item) {

    /**
     * Taps on the avatar and on the post block both go to the host's child-click listener, which
     * can tell them apart by view id.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.img_head)
        helper.setItemChildClickListener(R.id.tie_layout)
    }

    /**
     * 3 显示用户内容，其它值显示点赞提示
     */
    private var mType: Int = 3

    /**
     * 重置类型
     */
    fun setShowType(type: Int) {
        mType = type
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: MessageCommentResp) {
        var userInfo = model.user_info
        //头像
        var imgHead = helper.getImageView(R.id.img_head)
        ImageUtil.getInstance().loadImage(mContext, imgHead, userInfo.headimg)

        helper.setText(R.id.text_username, userInfo.username)
        helper.setText(R.id.text_time,  userInfo.create_date)

        var commentInfo = model.comment_info

        // This text is hidden in the type 2 branch and rewritten with the same value in the other
        // branch.
        helper.setText(R.id.text_comment_content, commentInfo.name + "：" + commentInfo.content)

        var userContent = helper.getTextView(R.id.text_content)
        var linearLayoutTie = helper.getView(R.id.tie_layout) as LinearLayout
        var textComment = helper.getTextView(R.id.text_comment_content)
        // Type 2 concerns the post itself: grey post block and no quoted comment. Any other type
        // is a reply to or like of a comment: white block with the quoted comment shown.
        if (model.type.equals(2)) {
            if (mType.equals(3)) {
                userContent.text = userInfo.content
            } else {
                userContent.text = "赞了你的动态"
            }

            linearLayoutTie.setBackgroundColor(Color.parseColor("#f2f2f2"))
            textComment.visibility = View.GONE
        } else {
            if (mType.equals(3)) {
                val msp = SpannableString("回复" + commentInfo.name + "：" + userInfo.content)
                // The span starts at 2, just after the two-character "回复" prefix, and ends at name
                // length + 2, so only the replied-to name is coloured. For the name "Li",
                // characters 2 to 4 are coloured.
                msp.setSpan(ForegroundColorSpan(Color.parseColor("#16CFD0")), 2, commentInfo.name.length + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                userContent.text = msp
            } else {
                userContent.text = "赞了你的评论"
            }

            linearLayoutTie.setBackgroundColor(Color.parseColor("#ffffff"))
            textComment.visibility = View.VISIBLE
            textComment.text = commentInfo.name + "：" + commentInfo.content

        }

        var tieInfo = model.tie_info
        var imgTie = helper.getImageView(R.id.tie_img)
        ImageUtil.getInstance().loadImage(mContext, imgTie, tieInfo.icon_url)

        helper.setText(R.id.text_tie_username, tieInfo.name)
        helper.setText(R.id.text_tie_content, tieInfo.title)
    }

}
