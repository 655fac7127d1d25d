/*
 * Binds article JSON objects into a horizontal row of thumbnails with titles, using the BGA base
 * adapter, which calls fillData for each position. Clicks on the item layout and on the
 * more-articles view are reported through the base class's child-click listener. The checked flag
 * picks the thumbnail border, and only the last row shows the more link.
 */
package com.valtavia.meihe.adapter.shop.article

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.app.Apps
import org.json.JSONObject

class ArticleHorizontalAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_list_article_roll) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.moreArticle)
    }

    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: JSONObject?) {
        val imageView = helper!!.getImageView(R.id.img_article)
        ImageUtil.getInstance().loadImage(mContext, imageView, model!!.optString("thumbnail"))
        helper.getTextView(R.id.text_title).text = model.optString("title")

        val imgBorder = helper.getView<View>(R.id.imgBorder)
        val moreArticle = helper.getView<View>(R.id.moreArticle)
        // A true checked value gives the highlighted border drawable. A missing key reads as false
        // through optBoolean, so the row gets the plain border.
        if (model.optBoolean("checked")) {
            imgBorder.setBackgroundResource(R.drawable.base_radius_16cfd0_4)
        } else {
            imgBorder.setBackgroundResource(R.drawable.base_radius_ffffff_4)
        }
        val itemLayout = helper.getView<View>(R.id.itemLayout)
        // Only the last position shows moreArticle and gets 10dp of right padding. Every other row
        // is reset to GONE with zero padding, because a recycled view keeps whatever its previous
        // bind set. With 5 items, only position 4 shows the link.
        if (position == itemCount - 1) {
            moreArticle.visibility = View.VISIBLE
            itemLayout.setPadding(0, 0, Apps.dp2px(10f), 0)
        } else {
            moreArticle.visibility = View.GONE
            itemLayout.setPadding(0, 0, 0, 0)
        }

    }

}
