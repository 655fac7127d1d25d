/*
 * Builds the editable rows of an order comment form, one per OrderCommentItem. Each row has a
 * product summary, three rating icons, the remark text and an editable, sortable photo grid of up
 * to six images. Reordering and deleting photos are handled here in the grid delegate. Adding and
 * previewing are passed to the IChildItemListener set through setOnChildItemClickListener. Taps on
 * the rating layouts and the remark field are reported as child clicks from the BGA base. fillData
 * only shows commentType and commentRemark as they currently stand in the model.
 */
package com.valtavia.meihe.adapter.shop.order

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.OrderCommentItem
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout
import java.text.DecimalFormat

class OrderCommentAddAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<OrderCommentItem>(recyclerView, R.layout.item_order_comment_add) {

    /**
     * These are the callbacks for grid actions the adapter does not handle itself. onAddImgClick
     * receives the row's adapter position, while onPreViewClick receives the tapped photo's index
     * within the grid.
     */
    interface IChildItemListener {
        fun onPreViewClick(snplPhotos: BGASortableNinePhotoLayout, position: Int, item: OrderCommentItem)
        fun onAddImgClick(snplPhotos: BGASortableNinePhotoLayout, position: Int, item: OrderCommentItem)
    }

    /**
     * Stays null until a listener is set; with no listener, add and preview taps do nothing.
     */
    private var mChildItemListener: IChildItemListener? = null

    fun setOnChildItemClickListener(listener: IChildItemListener?) {
        this.mChildItemListener = listener
    }

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.text_comment_content)
        helper.setItemChildClickListener(R.id.good_layout)
        helper.setItemChildClickListener(R.id.center_layout)
        helper.setItemChildClickListener(R.id.bad_layout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: OrderCommentItem) {
        // Captured so the delegate closures keep this row's item. Inside onClickNinePhotoItem and
        // onClickDeleteNinePhotoItem, the parameter named model is a photo path and shadows the
        // outer model.
        val itemModel = model
        val imageView = helper.getImageView(R.id.img_photo)
        ImageUtil.getInstance().loadImage(mContext, imageView, model.pImgUrl)
        helper.setText(R.id.text_title, model.pTitle)
        helper.setText(R.id.text_price, "单价￥" + stringToFormat(model.pPrice.toString()))
        helper.setText(R.id.text_count, "x " + model.pCount)

        val imgGood = helper.getImageView(R.id.img_good)
        val imgCenter = helper.getImageView(R.id.img_center)
        val imgBad = helper.getImageView(R.id.img_bad)

        // commentType 1, 2 and 3 select the good, middle and bad icons. Any other value, such as
        // 0, shows all three unselected.
        if (model.commentType == 1) {
            imgGood.setImageResource(R.mipmap.pic_order_comment_good_select)
            imgCenter.setImageResource(R.mipmap.pic_order_comment_center_normal)
            imgBad.setImageResource(R.mipmap.pic_order_comment_bad_normal)
        } else if (model.commentType == 2) {
            imgGood.setImageResource(R.mipmap.pic_order_comment_good_normal)
            imgCenter.setImageResource(R.mipmap.pic_order_comment_center_select)
            imgBad.setImageResource(R.mipmap.pic_order_comment_bad_normal)
        } else if (model.commentType == 3) {
            imgGood.setImageResource(R.mipmap.pic_order_comment_good_normal)
            imgCenter.setImageResource(R.mipmap.pic_order_comment_center_normal)
            imgBad.setImageResource(R.mipmap.pic_order_comment_bad_select)
        } else {
            imgGood.setImageResource(R.mipmap.pic_order_comment_good_normal)
            imgCenter.setImageResource(R.mipmap.pic_order_comment_center_normal)
            imgBad.setImageResource(R.mipmap.pic_order_comment_bad_normal)
        }

        val editComment = helper.getTextView(R.id.text_comment_content)
        editComment.setText(model.commentRemark)

        val snplPhotos = helper.getView<View>(R.id.snplPhotos) as BGASortableNinePhotoLayout
        // Allows up to six photos, with the plus cell, deletion and drag sorting all enabled.
        snplPhotos.setMaxItemCount(6)
        snplPhotos.setEditable(true)
        snplPhotos.setPlusEnable(true)
        snplPhotos.setSortable(true)
        val list = ArrayList<String>()
        model.imgList.forEach {
            list.add(it.imgPath)
        }
        // The layout gets a new list of paths, while imgList stays the model's list. The delete
        // and exchange handlers keep the two in step.
        snplPhotos.data = list
        snplPhotos.setDelegate(object : BGASortableNinePhotoLayout.Delegate {
            override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout, fromPosition: Int, toPosition: Int, models: ArrayList<String>) {
                // Moves the same entry in the model so imgList order matches the grid after a
                // drag. Moving from 0 to 2 on [a, b, c] removes a to get [b, c], then inserts it
                // at 2 to give [b, c, a].
                itemModel.imgList.add(toPosition, itemModel.imgList.removeAt(fromPosition))
            }
            override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, index: Int, models: ArrayList<String>) {
                // Passes the row's adapter position, not a photo index, together with this row's
                // item.
                mChildItemListener?.onAddImgClick(snplPhotos, position, itemModel)
            }
            override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, index: Int, model: String, models: ArrayList<String>) {
                mChildItemListener?.onPreViewClick(snplPhotos, index, itemModel)
            }
            override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, index: Int, model: String, models: ArrayList<String>) {
                // Removes the same index from the model first and then from the grid, so both keep
                // the same length and order.
                itemModel.imgList.removeAt(index)
                sortableNinePhotoLayout.removeItem(index)
            }
        })
    }

    /**
     * Gives at most two decimals with no trailing zeros, and 0 for text that does not parse, so
     * 18.00 shows as 18 and 7.456 as 7.46.
     */
    fun stringToFormat(s: String): String {
        val format: String = try {
            val number = s.toDouble()
            val numberFormat = DecimalFormat("0.##")
            numberFormat.format(number)
        } catch (e: Exception) {
            "0"
        }
        return format
    }

}
