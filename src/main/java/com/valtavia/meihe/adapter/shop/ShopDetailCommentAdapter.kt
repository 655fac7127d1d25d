/*
 * Fills comment rows on the product detail page with the commenter's avatar, name, time and text,
 * and optionally the product title and the comment photos. isShowImg switches the title and the
 * photo grid on together. The grid receives each imgarr entry's imgurl and a new onItemClick
 * delegate, whose tap handler launches BGAPhotoPreviewActivity. The later isShowTitle check
 * decides the title's final visibility and rewrites its text, so with both flags on, the title is
 * set twice from the same source. The flags are plain fields read during fillData.
 */
package com.valtavia.meihe.adapter.shop

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.base.BaseSDPath
import com.valtavia.meihe.http.resp.CommentResp
import com.valtavia.meihe.http.resp.ImgResp
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout

import java.io.File

/**
 * 产品详情评论
 */
class ShopDetailCommentAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<CommentResp>(recyclerView, R.layout.act_shop_detail_comment_item) {
    /**
     * Off by default; while it is off, the grid is hidden in every row.
     */
    var isShowImg:Boolean=false
    /**
     * On by default; when it is off, the title stays hidden even with isShowImg set.
     */
    var isShowTitle:Boolean=true
    /**
     * Has the same effect as assigning isShowImg; rows already bound keep their state until they
     * are bound again.
     */
    fun setIsShowImg(isShow:Boolean){
        this.isShowImg=isShow
    }
    /**
     * Only R.id.itemLayout reports item-child clicks; taps on photos go through the grid's
     * delegate instead.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: CommentResp) {
        val imageView = helper.getImageView(R.id.imgHead)
        ImageUtil.getInstance().loadImage(mContext, imageView, model.head_img)
        helper.setText(R.id.tv_user_name, model.username)
        helper.setText(R.id.tv_time, model.create_date_b)
        helper.getTextView(R.id.tv_content).text=model.content

        val snplPhotos = helper.getView<BGASortableNinePhotoLayout>(R.id.snpl_moment_add_photos)
        val tv_holder_title=helper.getTextView(R.id.tv_holder_title)
        if(isShowImg){
            tv_holder_title.visibility=View.VISIBLE
            // The title comes from info_json_android when that object exists, and from
            // productInfo.title otherwise.
            var product= model.productInfo.info_json_android
            if(product==null){
                tv_holder_title.text=model.productInfo.title
            }else{
                tv_holder_title.text=product.title
            }

            // URLs are collected in imgarr order, so preview indexes match the grid, and every
            // entry must be an ImgResp for the cast to succeed.
            var arrFile=ArrayList<String>()
            for(i in 0 until model.imgarr.size){
                arrFile.add((model.imgarr[i] as ImgResp).imgurl)
            }
            // With no images, the grid is hidden and setDelegate is not called for this bind.
            if(arrFile.size>0){
                snplPhotos.visibility=View.VISIBLE
                snplPhotos.setData(arrFile)
                // The delegate keeps this row's layout, so the preview uses the URLs shown in that
                // row.
                snplPhotos .setDelegate(ShopDetailCommentAdapter.onItemClick(mContext,snplPhotos))
            }else{
                snplPhotos.visibility=View.GONE
            }
        }else{
            snplPhotos.visibility=View.GONE
            tv_holder_title.visibility=View.GONE
        }
        // Applied last, so isShowTitle overrides the visibility set above. When isShowTitle is true,
        // the title text is set in this bind whatever isShowImg is.
        if(isShowTitle){
            val titleProduct = model.productInfo.info_json_android
            tv_holder_title.text = if (titleProduct == null) model.productInfo.title else titleProduct.title
            tv_holder_title.visibility=View.VISIBLE
        }else{
            tv_holder_title.visibility=View.GONE
        }

    }


    // 点击图片事件
    private class onItemClick(context: Context, snplPhotos: BGASortableNinePhotoLayout) : BGASortableNinePhotoLayout.Delegate {
        private var mContext: Context = context
        private var mSnplPhotos: BGASortableNinePhotoLayout = snplPhotos
        override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, models: java.util.ArrayList<String>?) {

        }

        /**
         * A single photo is previewed alone; several photos open as a list at the tapped position.
         */
        override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: java.util.ArrayList<String>?) {
            val fileDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val photoPickerPreviewIntent = BGAPhotoPreviewActivity.IntentBuilder(mContext)
                    .saveImgDir(fileDir) // 保存图片的目录
            // The count and data come from the layout when it is tapped, not from the models
            // parameter.
            if (mSnplPhotos!!.itemCount == 1) {
                // 预览单张图片
                photoPickerPreviewIntent.previewPhoto(mSnplPhotos!!.data[0]) // 当前预览的图片路径
            } else if (mSnplPhotos!!.itemCount > 1) {
                // 预览多张图片
                photoPickerPreviewIntent.previewPhotos(mSnplPhotos!!.data as java.util.ArrayList<String>?) // 所有图片的路径
                        .currentPosition(position) // 当前预览图片的索引
            }
            // The preview is started from the adapter context captured when the delegate was
            // built.
            mContext!!.startActivity(photoPickerPreviewIntent.build())
        }

        override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: java.util.ArrayList<String>?) {

        }

        override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, fromPosition: Int, toPosition: Int, models: java.util.ArrayList<String>?) {

        }
    }
}
