/*
 * Binds withdrawal records to list rows: the date, an amount prefixed with ￥ and formatted by the
 * model's stringToFormat, and a coloured status. No child-click targets are registered.
 */
package com.valtavia.meihe.adapter.user

import android.graphics.Color
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.WithdrawalRecordResp

class WalletWithdrawalRecordAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<WithdrawalRecordResp>(recyclerView, R.layout.act_user_wallet_withdrawal_record_item) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
    }

    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: WithdrawalRecordResp?) {
        // helper and model are declared nullable but force-unwrapped, so a null argument throws
        // NullPointerException here.
        helper!!.setText(2131297417, model!!.create_date)
        helper.setText(R.id.text_apply_total, "￥" + model.stringToFormat(model.tx_num.toString()))
        var textType = helper.getView(R.id.text_status) as TextView
        // dk_status 1 shows red "待入账"; any other value shows grey "提现成功". Both branches set colour
        // and text, so recycled rows never mix states.
        if (model.dk_status == 1) {
            textType.setTextColor(Color.parseColor("#F1616C"))
            textType.text = "待入账"
        } else {
            textType.setTextColor(Color.parseColor("#969696"))
            textType.text = "提现成功"
        }

    }
}
