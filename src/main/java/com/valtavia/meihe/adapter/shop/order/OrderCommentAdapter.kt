/*
 * Shows posted order comments read-only. Each row has the product image, title, unit price,
 * quantity, a rating label, the comment text and a grid of the comment's photos. fillData rebuilds
 * the photo list from imgarr on every bind and installs a delegate whose only active callback
 * opens the photo preview screen. Prices go through stringToFormat, which drops trailing zeros.
 */
package com.valtavia.meihe.adapter.shop.order

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.base.BaseSDPath
import com.valtavia.meihe.http.resp.CommentResp
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout
import java.io.File
import java.text.DecimalFormat

class OrderCommentAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<CommentResp>(recyclerView, R.layout.item_order_comment) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: CommentResp) {
        val product = model.productInfo
        val imageView = helper.getImageView(R.id.img_photo)
        ImageUtil.getInstance().loadImage(mContext, imageView, product.info_json_android.imgurl)
        helper.setText(R.id.text_title, product.info_json_android.title)
        helper.setText(R.id.text_price, "单价￥" + stringToFormat(product.new_price.toString()))
        helper.setText(R.id.text_count, "x " + product.num)

        val textView = helper.getTextView(R.id.text_comment_type)
        // comment_type 1 and 2 each get their own label. Any other value, including 0 or an
        // unknown code, falls through to the last label.
        if (model.comment_type == 1) {
            textView.text = "好评"
        } else if (model.comment_type == 2) {
            textView.text = "中评"
        } else {
            textView.text = "差评"
        }

        helper.setText(R.id.text_comment_content, model.content)

        val snplPhotos = helper.getView<View>(R.id.snplPhotos) as BGASortableNinePhotoLayout
        // The grid's data is replaced on each bind with this comment's image URLs in imgarr order,
        // so a recycled grid does not keep another comment's photos.
        val list = ArrayList<String>()
        model.imgarr.forEach {
            list.add(it.imgurl)
        }
        snplPhotos.data = list
        snplPhotos.setDelegate(object : BGASortableNinePhotoLayout.Delegate {
            override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout, fromPosition: Int, toPosition: Int, models: ArrayList<String>) {
            }

            override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, models: ArrayList<String>) {
            }

            // The preview saves images to the album path. With one photo the single-photo preview
            // is used. With more than one, the whole list is passed and the preview starts at the
            // tapped position, so tapping the third of four photos opens at index 2.
            override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, model: String, models: ArrayList<String>) {
                val mPhotosDetailDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
                val photoPickerPreviewBuilder = BGAPhotoPreviewActivity.IntentBuilder(mContext)
                        .saveImgDir(mPhotosDetailDir)
                if (snplPhotos.itemCount == 1) {
                    photoPickerPreviewBuilder.previewPhoto(snplPhotos.data[0])
                } else if (snplPhotos.itemCount > 1) {
                    photoPickerPreviewBuilder.previewPhotos(snplPhotos.data).currentPosition(position)
                }
                mContext.startActivity(photoPickerPreviewBuilder.build())
            }

            override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, model: String, models: ArrayList<String>) {
            }
        })
    }

    /**
     * Parses the text as a double and formats it with at most two decimals and no trailing zeros:
     * 12.50 gives 12.5, 3.0 gives 3, and 9.999 rounds to 10. Text that does not parse gives 0.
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
