/*
 * Shows RecordResp groups by add_date. Each row holds a nested RecyclerView listing its son_list
 * through ProductAdapter, or empty_layout when that list is empty. Taps in any nested list go to
 * one IChildItemListener carrying the group and product positions, while the outer rows register
 * no child click targets.
 */
package com.valtavia.meihe.adapter.user

import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.ProductResp
import com.valtavia.meihe.http.resp.RecordResp

class RecordAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<RecordResp>(recyclerView, R.layout.fragment_user_record_brand_item) {

    /**
     * Null until setOnChildItemClickListener is called, and then clicks go nowhere because of the
     * ?. calls.
     */
    private var mChildItemListener: IChildItemListener? = null

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: RecordResp) {
        // Copied because the click lambda's own position parameter shadows this one; the copy lets
        // the delete callback report the group index.
        val pPosition = position
        helper.setText(R.id.text_date,model.add_date)
        val list = model.son_list
        val emptyLayout = helper.getView(R.id.empty_layout) as LinearLayout
        val recycler = helper.getView(R.id.rv_subitem) as RecyclerView
        recycler.setHasFixedSize(true)
        recycler.isNestedScrollingEnabled = false
        recycler.isFocusableInTouchMode = false
        recycler.layoutManager = LinearLayoutManager(mContext)
        val adapter = ProductAdapter(recycler)
        recycler.adapter = adapter
        recycler.itemAnimator = DefaultItemAnimator()
        // The product is looked up in the nested adapter's data at click time, so it matches the
        // tapped row.
        adapter.setOnItemChildClickListener { parent, childView, position ->
            val product = adapter.data[position]
            if (childView.id == R.id.itemLayout) {  //详情
                mChildItemListener?.onDetailsClick(product)
            } else if (childView.id == R.id.img_delete) { //删除
                mChildItemListener?.onDeleteClick(pPosition, position, product)
            }
        }
        adapter.data = model.son_list
        // Both branches set both views, so a recycled row never shows a stale list or empty
        // layout.
        if (list.size == 0) {
            recycler.visibility = View.GONE
            emptyLayout.visibility = View.VISIBLE
        } else {
            recycler.visibility = View.VISIBLE
            emptyLayout.visibility = View.GONE
        }
    }

    fun setOnChildItemClickListener(listener: IChildItemListener?) {
        mChildItemListener = listener
    }

    interface IChildItemListener {
        fun onDetailsClick(product: ProductResp)
        /**
         * pPosition is the group's index in this adapter, and cPosition is the product's index
         * within that group's son_list.
         */
        fun onDeleteClick(pPosition: Int, cPosition: Int, product: ProductResp)
    }

    /**
     * Binds products like CollectionAdapter, and its itemLayout and img_delete clicks feed the
     * listener above.
     */
    class ProductAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<ProductResp>(recyclerView, R.layout.fragment_user_collection_item) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
            helper.setItemChildClickListener(R.id.img_delete)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ProductResp) {
            val img = helper.getImageView(R.id.img_icon)
            ImageUtil.getInstance().loadImage(mContext, img, model.imgurl)
            helper.setText(R.id.text_title, model.title)
            helper.setText(R.id.text_price, "￥" + model.stringToFormat(model.new_price.toString()) + "起")
            helper.setText(R.id.text_sales, model.sale_num.toString() + "人付款")
            helper.setVisibility(R.id.text_sales, View.VISIBLE)
        }

    }
}
