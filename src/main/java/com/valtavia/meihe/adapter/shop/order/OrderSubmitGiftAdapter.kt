/*
 * Shows gift items parsed from JSON objects and sizes the list to fit them. fillData reads
 * info.icon, info.title, gift_num and gift_spec, and hides the spec text when gift_spec is empty.
 * updateData swaps in the new data and then sets the RecyclerView's height to the sum of its
 * measured item heights.
 */
package com.valtavia.meihe.adapter.shop.order

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R

import org.json.JSONObject

class OrderSubmitGiftAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.act_order_gift_item) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.check_gift_spec)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {

        // The org.json getters throw JSONException when a key is missing or has the wrong type, so
        // every model needs info with icon and title, plus gift_num and gift_spec.
        var infos = model.getJSONObject("info")
        ImageUtil.getInstance().loadImage(mContext, helper.getImageView(R.id.img_gift_spec), infos.getString("icon"))
        helper.setText(R.id.text_gift_spec_title, infos.getString("title"))
        helper.setText(R.id.text_gift_spec_num, "x " + model.getInt("gift_num"))

        var text_gift_spec_man = helper.getTextView(R.id.text_gift_spec_man)
        var spec = model.getString("gift_spec")
        if (spec.length == 0) {
            text_gift_spec_man.visibility = View.GONE
        } else {
            text_gift_spec_man.visibility = View.VISIBLE
            text_gift_spec_man.text = model.getString("gift_spec")
        }
    }

    /**
     * 更新适配器数据
     */
    fun updateData(newData: List<JSONObject>, recyclerView: RecyclerView) {

        // Replaces the contents in place; sizing runs after the notify, so itemCount already
        // reflects newData.
        mData.clear()
        mData.addAll(newData);
        notifyDataSetChanged()
        setRecyclerViewHeight(recyclerView)
    }

    /**
     * For each position it creates a fresh view holder without binding data, measures it at the
     * RecyclerView's exact width with unbounded height, and sums the heights; for example, three
     * 80px rows give 240px. It returns early when there is no adapter or the layout manager is not
     * linear.
     */
    private fun setRecyclerViewHeight(recyclerView: RecyclerView) {

        val adapter = recyclerView.adapter
        if (adapter == null) {
            return
        }
        val layoutManager = recyclerView.layoutManager
        if (layoutManager !is LinearLayoutManager) {
            return
        }

        var totalHeight = 0
        for (i in 0 until adapter.itemCount) {
            val viewHolder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(i))
            val itemView = viewHolder.itemView
            itemView.measure(View.MeasureSpec.makeMeasureSpec(recyclerView.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            totalHeight += itemView.measuredHeight;
        }
        val layoutParams = recyclerView.layoutParams
        layoutParams.height = totalHeight
        recyclerView.layoutParams = layoutParams
    }


}
