/*
 * Lists a user's fans or follows, binding the name and avatar of each person plus a follow-state
 * badge. fillData maps the numeric follow_status to an icon, a label and a colour. Taps on the
 * whole row and on the status area are reported separately through the base adapter's child-click
 * callback, so the caller can tell opening a profile apart from toggling a follow.
 */
package com.valtavia.meihe.adapter.tie

import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.PersonalResp

class TabFansAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<PersonalResp>(recyclerView, R.layout.act_tie_fans_item) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        // The status area gets its own click id so a follow toggle is distinguishable from a row
        // tap.
        helper.setItemChildClickListener(R.id.status_layout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: PersonalResp) {
        helper.setText(R.id.username,model.username)
        val headIcon: ImageView = helper.getImageView(R.id.img_user_photo)
        ImageUtil.getInstance().loadImage(mContext,headIcon,model.head_icon_url)

        val img_status: ImageView=helper.getImageView(R.id.img_status)
        val text_status: TextView =helper.getTextView(R.id.text_status)
        // Each branch sets all three of icon, text and colour, so a recycled row never keeps the
        // previous person's state.
        when(model.follow_status){
            1->{
                // 1 已关注
                img_status.setImageResource(R.mipmap.pic_ok_icon)
                text_status.text ="已关注"
                text_status.setTextColor(Color.parseColor("#999999"))
            }
            2->{
                // 2 未关注
                img_status.setImageResource(R.mipmap.pic_add_theme_icon)
                text_status.text ="关注"
                text_status.setTextColor(Color.parseColor("#16CFD0"))
            }
            3->{
                // 3 互相关注
                img_status.setImageResource(R.mipmap.pic_mutual_icon)
                text_status.text ="相互关注"
                text_status.setTextColor(Color.parseColor("#999999"))
            }
            else->{
                img_status.setImageResource(R.mipmap.pic_mutual_icon)
                text_status.text ="相互关注"
                text_status.setTextColor(Color.parseColor("#999999"))
            }

        }

    }
}
