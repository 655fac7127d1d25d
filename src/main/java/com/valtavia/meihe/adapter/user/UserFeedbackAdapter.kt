/*
 * Binds feedback records to list rows. Each row shows the bracketed type, time and content, then a
 * status label whose colour and reply text depend on whether the feedback was handled. Below that
 * is a three-column grid of attached images. The nested ImgAdapter loads each image URL, and a tap
 * on an image opens the photo preview activity with all of that row's URLs, starting at the tapped
 * one. Taps on the whole row go through the base adapter's child-click listener to whatever the
 * host registered.
 */
package com.valtavia.meihe.adapter.user

import android.graphics.Color
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.FeedbackResp
import com.valtavia.meihe.http.resp.ImgResp

import java.util.ArrayList

class UserFeedbackAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<FeedbackResp>(recyclerView, R.layout.act_user_feedback_list_item) {

    /**
     * Makes itemLayout a child-click target, so the host's item-child listener receives taps
     * anywhere on the row.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: FeedbackResp) {
        helper.setText(R.id.text_problem, "【" + model.type_name + "】")
        helper.setText(R.id.text_time, model.create_date)
        helper.setText(R.id.text_content, model.content)

        var textDealType = helper.getTextView(R.id.text_deal_type)
        var textDealResult = helper.getTextView(R.id.text_deal_result)
        // is_deal of 1 means handled: grey "已处理" with the reply from deal_content. Any other
        // value, including 0, shows teal "处理中" with a fixed wait message. Both branches set text
        // and colour, so a recycled row view never keeps the previous record's status.
        if (model.is_deal == 1) {
            textDealType.text = "已处理"
            textDealType.setTextColor(Color.parseColor("#969696"))
            textDealResult.text = model.deal_content
        } else {
            textDealType.text = "处理中"
            textDealType.setTextColor(Color.parseColor("#01C3C5"))
            textDealResult.text = "请您耐心等待！"
        }

        var itemList = model.imgarr_url
        var recyclerViewImgGroup = helper.getView(R.id.rv_item) as RecyclerView
        // An empty image list hides the grid. For a non-empty list, a new layout manager and
        // ImgAdapter are built on every bind, so a recycled row never shows another record's
        // images.
        if (itemList.size == 0) {
            recyclerViewImgGroup.visibility = View.GONE
        } else {
            recyclerViewImgGroup.visibility = View.VISIBLE
            recyclerViewImgGroup.layoutManager = GridLayoutManager(mContext, 3)
            var imgAdapter = ImgAdapter(recyclerViewImgGroup)
            imgAdapter.setData(itemList)
            recyclerViewImgGroup.adapter = imgAdapter
            recyclerViewImgGroup.itemAnimator = DefaultItemAnimator()
            // position is the tapped image's index in itemList, because ImgAdapter holds that same
            // list. For example, tapping the second of three images previews all three URLs
            // starting at index 1.
            imgAdapter.setOnItemChildClickListener { group, childView, position ->
                var imgList: ArrayList<String> = ArrayList()
                for (item in itemList) {
                    imgList.add(item.imgurl)
                }
                val intentPhoto = BGAPhotoPickerPreviewActivity.IntentBuilder(mContext)
                        .previewPhotos(imgList) // 当前预览的图片路径集合
                        .selectedPhotos(null) // 当前已选中的图片路径集合
                        .currentPosition(position) // 当前预览图片的索引
                        .isFromTakePhoto(false) // 是否是拍完照后跳转过来
                        .build()
                mContext.startActivity(intentPhoto);

            }
        }
    }

    /**
     * Adapter for one row's image grid. Registering img_item as a child-click target is what fires
     * the preview listener set in fillData.
     */
    class ImgAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<ImgResp>(recyclerView, R.layout.act_user_feedback_item_img) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.img_item)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ImgResp) {
            var imgItem = helper.getImageView(R.id.img_item)
            ImageUtil.getInstance().loadImage(mContext, imgItem, model.imgurl)
        }

    }
}
