/*
 * Binds AddressResp rows with username, mobile and pro_zone joined to address, and marks the
 * default address with a coloured label. The isChoose flag, set through isChooseAddress, turns the
 * edit icon into a check mark shown only on models whose isSelect is true. itemLayout, img_edit
 * and img_delete are the child click targets.
 */
package com.valtavia.meihe.adapter.user

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.AddressResp

class UserAddressAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<AddressResp>(recyclerView, R.layout.act_user_address_item) {

    var isChoose = false

    fun isChooseAddress(ischoose: Boolean) {
        isChoose = ischoose
    }

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.img_edit)
        helper.setItemChildClickListener(R.id.img_delete)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: AddressResp) {
        helper.setText(R.id.text_user, model.username)
        helper.setText(R.id.text_mobile, model.mobile)
        val address = helper.getView(R.id.text_address) as TextView
        val place = model.pro_zone + model.address
        if (model.is_default == 1) {
            // The prefix is a space, two characters and three spaces. The spans cover indices 0 to
            // 4, which is the label plus one padding space on each side, drawn white on a filled
            // background colour.
            val str = " 默认   " + place
            val spannable = SpannableString(str)
            spannable.setSpan(ForegroundColorSpan(Color.WHITE), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(BackgroundColorSpan(Color.parseColor("#16CFD0")), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            address.text = spannable
        } else {
            address.text = place
        }

        val editImg = helper.getImageView(R.id.img_edit)
        // Both modes set visibility and image, so a recycled row never keeps the icon state from
        // the other mode.
        if (isChoose == false) {
            editImg.visibility = View.VISIBLE
            editImg.setImageResource(R.mipmap.pic_address_edit)
        } else {
            editImg.setImageResource(R.mipmap.pic_true_theme)
            if (model.isSelect) {
                editImg.visibility = View.VISIBLE
            } else {
                editImg.visibility = View.GONE
            }
        }
    }
}
