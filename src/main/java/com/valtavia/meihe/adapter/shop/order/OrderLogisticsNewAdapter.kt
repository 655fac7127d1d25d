/*
 * Shows one card per shipment package, each a JSONObject with a name and a son_list of products.
 * The header is the name followed by the product count in full-width parentheses, and it is passed
 * to StringUtils.findSearch with a colour and the count as the match text. Products are inflated
 * into a LinearLayout on each bind, and taps on detailsLayout go to the owner's item-child
 * listener.
 */
package com.valtavia.meihe.adapter.shop.order

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.utils.StringUtils
import java.text.DecimalFormat
import org.json.JSONObject

class OrderLogisticsNewAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_order_logistics) {


    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.detailsLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {


        val sonJsonArr = model.optJSONArray("son_list")


        val textPackageTitle = helper.getTextView(R.id.textPackageTitle)
        val name = model.optString("name")
        // For a package named P with three products, the header text is "P（3）".
        val count = "（" + sonJsonArr.length() + "）"
        textPackageTitle.text = StringUtils.findSearch(Color.parseColor("#01C3C5"), name + count, count)

        val layoutProduct = helper.getView(R.id.layoutProduct) as LinearLayout
        // The layout is cleared first because recycled holders still hold the previous package's
        // product views.
        layoutProduct.removeAllViews()
        for (i in 0 until sonJsonArr.length()) {
            val json = sonJsonArr.optJSONObject(i).optJSONObject("info_json")
            val productView = LayoutInflater.from(mContext).inflate(R.layout.item_order_product_logistics, null)
            ImageUtil.getInstance().loadImage(mContext, productView.findViewById<ImageView>(R.id.imgView), json.optString("imgurl"))
            productView.findViewById<MediumTextView>(R.id.textTitle).text = json.optString("title")

            productView.findViewById<MediumTextView>(R.id.textPrice).text = "单价￥" + stringToFormat(json.optString("new_price"))
            // The divider is hidden under the last product only, so it appears only between
            // products.
            if (i == sonJsonArr.length() - 1) {
                productView.findViewById<View>(R.id.vLine).visibility = View.GONE
            } else {
                productView.findViewById<View>(R.id.vLine).visibility = View.VISIBLE
            }
            layoutProduct.addView(productView)
        }


    }


    /**
     * Trims prices to at most two decimals, as the other order adapters do. A new_price that does
     * not parse shows as "0".
     */
    fun stringToFormat(s: String): String {
        return try {
            val price = java.lang.Double.valueOf(s)
            val df = DecimalFormat("0.##")
            return df.format(price)
        } catch (e: Exception) {
            "0"
        }

    }

}
