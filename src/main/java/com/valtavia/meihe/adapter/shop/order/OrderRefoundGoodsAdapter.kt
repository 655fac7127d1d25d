/*
 * Binds refund-goods rows: each JSONObject model holds product data under info_json plus the UI
 * flags isOpen and isSelect. fillData reads those flags to choose between the collapsed hint row
 * and the expanded spec list, and to pick the checkbox image. Rows are recycled, so every bind
 * rebuilds the spec rows from scratch. Flipping the flags and refreshing the row is left to
 * whoever handles the child clicks this adapter registers.
 */
package com.valtavia.meihe.adapter.shop.order

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R

import java.text.DecimalFormat

import org.json.JSONObject

/**
 * Each list item is inflated from item_order_refound_goods, and the model type is the raw
 * JSONObject for one product entry.
 */
class OrderRefoundGoodsAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_order_refound_goods) {

    /**
     * Registering these four ids makes clicks on the whole row, the expand and collapse controls
     * and the checkbox reach the adapter's item-child click listener.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.item_layout)
        helper.setItemChildClickListener(R.id.open_spec_layout)
        helper.setItemChildClickListener(R.id.close_spec_layout)
        helper.setItemChildClickListener(R.id.imgCheck)
    }

    /**
     * The spec count shown in the hint and the number of inflated spec rows both come from the
     * length of info_json's spec_list.
     */
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val itemInfo = model.optJSONObject("info_json")
        val mImgItem = helper.getImageView(R.id.img_item)
        ImageUtil.getInstance().loadImage(mContext, mImgItem, itemInfo.optString("imgurl"))
        helper.setText(R.id.text_title, itemInfo.optString("title"))

        val newPriceStr = itemInfo.optString("new_price")
        helper.setText(R.id.text_price, "单价￥" + stringToFormat(newPriceStr))
        helper.setText(R.id.text_spec, "该商品包含" + itemInfo.optJSONArray("spec_list").length() + "种规格，点击展开")
        val openLayout = helper.getView(R.id.open_spec_layout) as LinearLayout
        val specParentLayout = helper.getView(R.id.spec_parent_layout) as LinearLayout
        // A missing isOpen counts as false, so a fresh row starts collapsed, with the hint visible
        // and the spec list hidden.
        if (model.optBoolean("isOpen", false)) {
            openLayout.visibility = View.GONE
            specParentLayout.visibility = View.VISIBLE
        } else {
            openLayout.visibility = View.VISIBLE
            specParentLayout.visibility = View.GONE
        }
        val specListLayout = helper.getView(R.id.spec_layout) as LinearLayout
        // The holder may be recycled from another position, so old spec rows are cleared first;
        // without this, rows from earlier binds would pile up.
        specListLayout.removeAllViews()
        val specList = itemInfo.optJSONArray("spec_list")
        for (j in 0 until specList.length()) {
            val spec = specList.optJSONObject(j)
            val specView = LayoutInflater.from(mContext).inflate(R.layout.item_order_product_spec, null)
            val imgSpec = specView.findViewById(R.id.img_spec) as ImageView
            // Every spec row reuses the parent product's image and title, and only the spec title
            // and the "x num" quantity differ per row.
            ImageUtil.getInstance().loadImage(mContext, imgSpec, itemInfo.optString("imgurl"))
            specView.findViewById<TextView>(R.id.text_title).text = itemInfo.optString("title")
            specView.findViewById<TextView>(R.id.text_spec_title).text = spec.optString("spec_title")
            specView.findViewById<TextView>(R.id.text_spec_num).text = "x " + spec.optString("num")
            specListLayout.addView(specView)
        }

        val mImgCheck = helper.getImageView(R.id.imgCheck)
        // A missing isSelect counts as false and shows the unchecked box.
        if (model.optBoolean("isSelect", false)) {
            mImgCheck.setImageResource(R.mipmap.pic_check_rect_select)
        } else {
            mImgCheck.setImageResource(R.mipmap.pic_check_rect_normal)
        }

    }

    /**
     * Parses the string as a double and formats it with "0.##", so "12.50" becomes "12.5" and
     * "8.00" becomes "8". An empty or non-numeric string throws during parsing and yields "0".
     */
    fun stringToFormat(s: String): String {
        var str = s
        try {
            val value = str.toDouble()
            val f = DecimalFormat("0.##")
            str = f.format(value)
        } catch (e: Exception) {
            str = "0"
        }

        return str
    }


}
