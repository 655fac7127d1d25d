package com.valtavia.meihe.adapter.shop.order

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.LogisticsResp

class OrderLogisticsAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<LogisticsResp>(recyclerView, R.layout.act_order_logistics_item) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: LogisticsResp) {
        // Spaces become line breaks, so the date part and the time part of AcceptTime show on
        // separate lines.
        val time = model.AcceptTime.replace(" ", "\n")
        helper.setText(R.id.text_date, time)
        helper.setText(R.id.text_name, model.AcceptStation)
        val topLine = helper.getView<View>(R.id.top_line)
        val point = helper.getView<View>(R.id.point)
        val bottomLine = helper.getView<View>(R.id.bottom_line)
        // The first row has no line above and uses the theme point, and the last row has no line
        // below. A one-item list takes the first branch and also has no line below.
        if (position == 0) {
            topLine.visibility = View.INVISIBLE
            point.setBackgroundResource(R.drawable.base_point_theme)
            bottomLine.visibility = if (mData.size == 1) View.INVISIBLE else View.VISIBLE
        } else if (position == mData.size - 1) {
            topLine.visibility = View.VISIBLE
            point.setBackgroundResource(R.drawable.base_point_gray)
            bottomLine.visibility = View.INVISIBLE
        } else {
            topLine.visibility = View.VISIBLE
            point.setBackgroundResource(R.drawable.base_point_gray)
            bottomLine.visibility = View.VISIBLE
        }
    }
}
