/*
 * Binds message records to list rows showing the time, a "new" marker and the message text. is_see
 * of 1 hides the marker and any other value shows it; both branches set visibility so recycled
 * rows stay correct. Rows with pt_type 3 show the title instead of the content.
 */
package com.valtavia.meihe.adapter.user

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.MessageResp

class UserMessageAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<MessageResp>(recyclerView, R.layout.act_user_message_item) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: MessageResp) {

        helper.setText(R.id.text_time, model.create_date)
        var textNew = helper.getTextView(R.id.text_new)
        if (model.is_see == 1) {
            textNew.visibility = View.GONE
        } else {
            textNew.visibility = View.VISIBLE
        }
        if (model.pt_type == 3) {
            helper.setText(R.id.text_content, model.title)
        } else {
            helper.setText(R.id.text_content, model.content)
        }
    }

}
