/*
 * Builds a screen for publishing a video post. The user enters a title, picks a category from the
 * "brands" list passed in the launch intent, adds one cover image, records or picks one video, and
 * may link a product. Publishing (toolbar right text) and saving a draft (back dialog) both run
 * onVerificationRelease. It checks the inputs, then chains three requests: cover upload, video
 * upload, then the release request carrying the two returned ids. State is kept in the activity
 * fields and in the nine-photo layout, which holds the cover path. Results from the other screens
 * come back through onActivityResult, keyed by the request-code constants.
 */
package com.valtavia.meihe.ui.act.tie

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.view.OptionsPickerView
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.valtavia.library.utils.dialog.PhotoDialog
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.permission.PermissionInterceptor
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.BaseSDPath
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BrandResp
import com.valtavia.meihe.http.resp.ProductResp
import com.valtavia.meihe.ui.act.video.VideoAct
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout
import com.valtavia.meihe.utils.dialog.TipsDialog
import com.zhaoss.weixinrecorded.activity.VideoRecordedActivity
import org.json.JSONObject
import java.io.File

/**
 * @description  发布帖子 page layout
 */
class TieReleaseVideoAct : ProAct(), BGASortableNinePhotoLayout.Delegate, PhotoDialog.OnClick {

    /**
     * Request codes that tell the activity results apart in onActivityResult, so the four values
     * must stay distinct from each other.
     */
    private val RC_CHOOSE_PHOTO = 0x01
    private val RC_PHOTO_PREVIEW = 0x02

    private val CHOOSE_PRODUCT_CODE = 0x03

    private val RC_VIDEO_CODE = 0x04

    var mPhotoDialog: PhotoDialog? = null

    var mVideoDialog: PhotoDialog? = null

    /**
     * -1 means no category is chosen; onVerificationRelease and isSave both treat -1 as missing.
     */
    var mSelectBrandId = -1

    /**
     * Server id returned by the cover upload; onReleaseAction refuses to send while it or mVideoId
     * is empty.
     */
    var mPosterId = ""

    var mVideoId = ""

    /**
     * Local path of the chosen video, empty when there is none; it decides whether tapping the
     * video image plays the video or opens the chooser.
     */
    var mVideoPath = ""


    /**
     * Empty when no product is linked, in which case product_id is left out of the release
     * request.
     */
    var mSelectProductId = ""


    /**
     * Sent as the "status" field, 1 to publish and 2 to save a draft. It is set just before each
     * validation run, so the release handlers know which action is in progress.
     */
    var mReleaseStatus = 1  //发布状态



    /**
     * Resets the video area to its empty state (plus icon, no delete button, no duration badge)
     * and hides the product card. Back presses are intercepted so onBackAction can offer to save a
     * draft.
     */
    override fun init() {
        setTitle("上传视频")
        setRightTextView("发布")
        setRightTextColor(Color.parseColor("#01C3C5"))
        isInterceptBack(true)
        initBGASortableNinePhotoLayout()
        findViewById<LinearLayout>(R.id.product_layout).visibility = View.GONE
        mVideoPath = ""
        findViewById<ImageView>(R.id.img_video_del).visibility = View.GONE
        findViewById<FrameLayout>(R.id.video_duration).visibility = View.GONE
        findViewById<ImageView>(R.id.img_video).setImageResource(R.mipmap.bga_pp_ic_plus)
    }

    override fun initListener() {
        toolbarRightText.setOnClickListener {
            mReleaseStatus = 1
            onVerificationRelease()
        }

        findViewById<RelativeLayout>(R.id.brand_layout).setOnClickListener {
            // getBrandList casts the "brands" entry of the launch extras, so the activity must be
            // started with that extra.
            this.showBrandDialog(getBrandList())
        }

        findViewById<RelativeLayout>(R.id.choose_product_layout).setOnClickListener {
            onIntentForResult(TieProductAct::class.java, null, CHOOSE_PRODUCT_CODE)
        }

        // Removing the product hides its card and clears the id, so the next release omits
        // product_id.
        findViewById<ImageView>(R.id.img_del).setOnClickListener {
            findViewById<LinearLayout>(R.id.product_layout).visibility = View.GONE
            mSelectProductId = ""
        }

        // With a video present, a tap plays it in VideoAct. Otherwise camera, storage and audio
        // permissions are checked first, and the record/pick dialog opens only once they are
        // granted.
        findViewById<ImageView>(R.id.img_video).setOnClickListener {
            if (mVideoPath.isNotEmpty()) {
                var bundle = Bundle()
                bundle.putString("videoUrl", mVideoPath)
                onIntent(VideoAct::class.java, bundle)
                return@setOnClickListener
            }

            val permissions = arrayOf(
                    "android.permission.CAMERA",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.RECORD_AUDIO",
                    "android.permission.READ_EXTERNAL_STORAGE")
            if (!isHasPermissions(permissions)) {
                XXPermissions.with(this)
                        .permission(arrayOf(permissions))
                        .interceptor(PermissionInterceptor())// 设置权限拦截器
                        .request(object : OnPermissionCallback {
                            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                                showChooseVideoDialog()
                            }
                            override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                                super.onDenied(permissions, doNotAskAgain)
                                showToast("请求权限失败,无法录制和选择视频")
                            }
                        })
            } else {
                showChooseVideoDialog()
            }
        }

        // Clearing the video restores the same empty state that init sets up; a tap with no video
        // does nothing.
        findViewById<ImageView>(R.id.img_video_del).setOnClickListener {
            if (mVideoPath.isEmpty()) {
                return@setOnClickListener
            }

            mVideoPath = ""
            findViewById<FrameLayout>(R.id.video_duration).visibility = View.GONE
            findViewById<ImageView>(R.id.img_video_del).visibility = View.GONE
            findViewById<ImageView>(R.id.img_video).setImageResource(R.mipmap.bga_pp_ic_plus)
        }
    }

    /**
     * The dialog is created once and reused. Its labels are set after show(), when the dialog's
     * views exist, which relabels the PhotoDialog layout for video. Both choices use
     * RC_VIDEO_CODE, so recording and picking share one result branch.
     */
    fun showChooseVideoDialog() {
        if (mVideoDialog == null) {
            mVideoDialog = PhotoDialog(getContext(), object : PhotoDialog.OnClick {
                override fun click(view: View) {
                    if (view.id == R.id.text_camera) {
                        onIntentForResult(VideoRecordedActivity::class.java, null, RC_VIDEO_CODE)
                    } else {
                        onIntentForResult(TieVideoListAct::class.java,null, RC_VIDEO_CODE)
                    }
                    mVideoDialog!!.dismiss()
                }
            })
            mVideoDialog!!.setCanceledOnTouchOutside(true)
        }
        mVideoDialog!!.show()
        mVideoDialog!!.findViewById<TextView>(R.id.text_camera).text = "拍摄"
        mVideoDialog!!.findViewById<TextView>(R.id.text_photo).text = "选择视频"
    }


    /**
     * Back leaves at once unless isSave finds all four required inputs. Otherwise the user chooses
     * between leaving and saving a draft, which runs the full upload and release with status 2.
     */
    override fun onBackAction() {
        if (!isSave()) {
            finish()
            return
        }

        TipsDialog(getContext()) { it ->
            if (it.id == R.id.tv_confirm) {
                mReleaseStatus = 2
                onVerificationRelease()
            } else {
                finish()
            }
        }.apply {
            show()
            setTipsTitle("温馨提示")
            setTips("是否保存草稿")
            setCancelText("不保存")
            setConfirmText("保存")
        }
    }

    /**
     * Limits the cover grid to one image, so data[0] in onVerificationRelease is the only cover.
     */
    private fun initBGASortableNinePhotoLayout() {
        val snplMomentAddPhotos = findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)
        snplMomentAddPhotos.setMaxItemCount(1)
        snplMomentAddPhotos.setEditable(true)
        snplMomentAddPhotos.setPlusEnable(true)
        snplMomentAddPhotos.setSortable(true)
        snplMomentAddPhotos.setDelegate(this)
    }

    override fun initData() {

    }

    private fun getBrandList(): ArrayList<BrandResp> {
        return intent.extras!!.getSerializable("brands") as ArrayList<BrandResp>
    }

    private fun getEditTieTitle(): String {
        return findViewById<MediumEditView>(R.id.edit_tie_title).text.toString().trim()
    }

    /**
     * Shows a single-column wheel of categories. The chosen index options1 maps back into
     * brandList to store the id and display the title.
     */
    private fun showBrandDialog(brandList: List<BrandResp>?) {
        if (brandList == null || brandList.isEmpty()) {
            showToast("分类有误")
            return
        }

        val optionsPickerView: OptionsPickerView<BrandResp> = OptionsPickerBuilder(getContext()) { options1: Int, option2: Int, options3: Int, v: View? ->
            if (brandList.isNotEmpty()) {
                mSelectBrandId = brandList[options1].id
                findViewById<MediumTextView>(R.id.text_brand).text = brandList[options1].title
            }
        }.setTitleText("")
                .setSubmitColor(resources.getColor(R.color.theme)) //确定按钮文字颜色
                .setCancelColor(resources.getColor(R.color.edit_hint)) //取消按钮文字颜色
                .setDividerColor(resources.getColor(R.color.line))
                .setTextColorCenter(resources.getColor(R.color.theme)) //设置选中项的颜色
                .setContentTextSize(20)
                .build()

        optionsPickerView.setPicker(brandList)
        optionsPickerView.show()
    }

    /**
     * Adding a cover needs camera and storage permissions; the photo dialog opens only after they
     * are granted.
     */
    override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, models: ArrayList<String>?) {
        val permissions = arrayOf("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
        if (!isHasPermissions(permissions)) {
            XXPermissions.with(this)
                    .permission(arrayOf(permissions))
                    .interceptor(PermissionInterceptor())// 设置权限拦截器
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                            showChoosePhotoDialog()
                        }
                        override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                            super.onDenied(permissions, doNotAskAgain)
                            showToast("请求权限失败,无法拍照和选择图片")
                        }
                    })
        } else {
            showChoosePhotoDialog()
        }
    }

    /**
     * The photo dialog is created once and reused, with this activity as its click handler.
     */
    private fun showChoosePhotoDialog() {
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(getContext(), this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    /**
     * Deleting removes the item at the tapped position, which frees the single cover slot.
     */
    override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: ArrayList<String>?) {
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).removeItem(position)
    }

    /**
     * Opens a preview of the current cover; the result replaces the grid data in onActivityResult.
     */
    override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: ArrayList<String>?) {
        startActivityForResult(BGAPhotoPickerPreviewActivity.IntentBuilder(this)
                .previewPhotos(models)
                .selectedPhotos(models)
                .maxChooseCount(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).maxItemCount)
                .currentPosition(position)
                .isFromTakePhoto(false)
                .build(), RC_PHOTO_PREVIEW)
    }

    override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, fromPosition: Int, toPosition: Int, models: ArrayList<String>?) {
        HHLog.w("图片顺序发生变化")
    }

    /**
     * Handles the photo dialog buttons: camera opens the picker in take-photo mode, gallery in
     * choose mode. Both allow maxItemCount - itemCount more images, e.g. 1 - 0 = 1 with an empty
     * grid.
     */
    override fun click(view: View?) {
        if (view!!.id == R.id.text_camera) {
            mPhotoDialog!!.dismiss()
            val file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val intent = BGAPhotoPickerActivity.IntentBuilder(getContext())
                    .cameraFileDir(file)
                    .maxChooseCount(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).maxItemCount - findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).itemCount)
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .takePhotoAction(true)
                    .build()
            startActivityForResult(intent, RC_CHOOSE_PHOTO)
        } else if (view.id == R.id.text_photo) {
            mPhotoDialog!!.dismiss()
            val file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val intent = BGAPhotoPickerActivity.IntentBuilder(this)
                    .cameraFileDir(file) // 保存图片的目录
                    .maxChooseCount(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).maxItemCount - findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).itemCount) // 图片选择张数的最大值
                    .selectedPhotos(null) // 当前已选中的图片路径集合
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .build()
            startActivityForResult(intent, RC_CHOOSE_PHOTO)
        }
    }

    /**
     * Picked photos are appended to the cover grid and preview results replace it. Result code
     * 9999 from the product screen fills the product card. Result code 7777 from the video screens
     * sets the path, thumbnail and duration badge.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).addMoreData(BGAPhotoPickerActivity.getSelectedPhotos(data))
        } else if (requestCode == RC_PHOTO_PREVIEW) {
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setData(BGAPhotoPickerPreviewActivity.getSelectedPhotos(data))
        } else if (requestCode == CHOOSE_PRODUCT_CODE) {
            if (resultCode == 9999) {
                val resp = data!!.extras!!.getSerializable("selectProduct") as ProductResp
                findViewById<LinearLayout>(R.id.product_layout).visibility = View.VISIBLE
                mSelectProductId = resp.id.toString()

                ImageUtil.getInstance().loadImage(mContext, findViewById<ImageView>(R.id.img_product_icon), resp.imgurl)
                findViewById<MediumTextView>(R.id.text_product_title).text = resp.title
                findViewById<MediumTextView>(R.id.text_product_price).text = "￥" + resp.stringToFormat(resp.new_price.toString())
            }
        } else if (requestCode == RC_VIDEO_CODE && resultCode == 7777) {
            mVideoPath = data!!.extras!!.getString("videoPath","")

            if (mVideoPath.isNotEmpty()) {

                findViewById<ImageView>(R.id.img_video_del).visibility = View.VISIBLE
                // The thumbnail is the frame that MediaMetadataRetriever returns by default for
                // the file.
                var bitmap = getVideoThumb(mVideoPath)
                findViewById<ImageView>(R.id.img_video).setImageBitmap(bitmap)

                // 获得媒体播放器对象
                val player = MediaPlayer()
                // 设置路径
                player.setDataSource(mVideoPath)
                // 准备播放
                player.prepare()

                // The MediaPlayer is prepared synchronously only to read the duration in
                // milliseconds, and is then released.
                val duration = player.duration
                player.release()

                // Whole seconds are shown as mm:ss, capped at one minute. For example, 7500 ms
                // gives 7 and "00:07", 42000 ms gives "00:42", and 60 s or more shows "01:00".
                var du = (duration / 1000)
                var durationStr = ""
                if (du < 10) {
                    durationStr = "00:0${du}"
                } else if (du >= 60) {
                    durationStr = "01:00"
                } else {
                    durationStr = "00:${du}"
                }

                findViewById<FrameLayout>(R.id.video_duration).visibility = View.VISIBLE
                findViewById<MediumTextView>(R.id.text_duration).text = durationStr

                HHLog.w("视频地址：$mVideoPath，视频时长：$duration")
            }
        }
    }

    /**
     * 获取视频缩略图
     * @param path
     * @return
     */
    fun getVideoThumb(path: String): Bitmap? {
        // The retriever is released in finally, whether or not reading the frame throws.
        val media = MediaMetadataRetriever()
        try {
            media.setDataSource(path)
            return media.frameAtTime
        } finally {
            media.release()
        }
    }

    private fun onVerificationRelease() {
        // Checks the title, category, cover and video in that order and stops at the first missing
        // one with a toast. Then it starts the upload chain with the single cover path.
        if (getEditTieTitle().isEmpty()) {
            showToast("请输入标题")
            return
        }

        if (mSelectBrandId == -1) {
            showToast("请选择分类")
            return
        }

        if (findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).itemCount == 0) {
            showToast("请上传封面图片")
            return
        }

        if (mVideoPath.isEmpty()) {
            showToast("请上传视频")
            return
        }

        val filePath = findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).data[0]
        onUploadIMGAction(filePath)
    }

    private fun onUploadIMGAction(filePath: String) {
        HHLog.w("上传封面：>>>" + filePath)
        // Loading stays visible across both uploads. videoStarted records that the video upload
        // has been launched, so this request's finish hook leaves hiding the loading to the video
        // upload.
        showLoading("", false, true)
        var videoStarted = false
        onRequestUploadIMGAction(filePath, "file", object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObject = JSONObject(response)
                val code = jsonObject.getInt("code")
                // Only code 200 continues the chain; any other code stops it, and the finish hook
                // then hides the loading.
                if (code == 200) {
                    mPosterId = jsonObject.getJSONObject("data").getString("id")
                    videoStarted = true
                    onUploadFileAction(mVideoPath)
                }
            }

            override fun onRequestError(response: String) {
                showToast("上传封面失败")
            }

            override fun onRequestFinish() {
                // Without the video upload, which hides it when done, the loading is hidden here.
                if (!videoStarted) hideLoading()
            }
        })
    }

    //上传视频
    private fun onUploadFileAction(filePath: String) {
        HHLog.w("上传视频：>>>" + filePath)
        // Uploads the local video file. On code 200 it stores the returned id and sends the
        // release; its finish hook hides the loading shown by the cover upload.
        onRequestUploadFileAction(filePath, "file",  object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObject = JSONObject(response)
                val code = jsonObject.getInt("code")
                if (code == 200) {
                    mVideoId = jsonObject.getJSONObject("data").getString("id")
                    onReleaseAction()
                }
            }

            override fun onRequestError(response: String) {
                showToast("上传视频失败")
            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    private fun onReleaseAction() {
        // Builds the form fields for the release request, taking uid and token from the base
        // activity and sending invitation_type 2 with the two uploaded ids.
        if (mPosterId.isEmpty()) {
            showToast("请上传封面")
            return
        }

        if (mVideoId.isEmpty()) {
            showToast("请上传视频")
            return
        }

        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["title"] = this.getEditTieTitle()
        map["invitation_type"] = "2"
        map["category_id"] = mSelectBrandId.toString()
        map["status"] = mReleaseStatus.toString() //1发布 2草稿
        map["icon"] = mPosterId
        map["video"] = mVideoId
        if (mSelectProductId.isNotEmpty()) {
            map["product_id"] = mSelectProductId    //关联商品id
        }

        // On success, a published post opens the success screen with the returned post id and
        // mobile, while a draft skips it. In both cases the activity finishes 500 ms later.
        onRequestAction(HttpUrls.TIE_RELEASE_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                val dataObject = JSONObject(response).optJSONObject("data")
                val tieId = dataObject.optInt("id")
                val mobile = dataObject.optString("mobile")

                if (mReleaseStatus == 1) {
                    val bundle = Bundle()
                    bundle.putInt("tieId", tieId)
                    bundle.putString("mobile", mobile)
                    onIntent(TieReleaseSuccessAct::class.java, bundle)
                }

                val handler = Handler()
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        finish()
                    }
                }, 500)
            }

            override fun onRequestError(response: String) {
                // The error toast depends on mReleaseStatus, so it names either publishing or
                // saving the draft.
                showToast(if (mReleaseStatus == 1) "发布失败" else "保存草稿失败")
            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    /**
     * 内容是否编辑过
     */
    fun isSave(): Boolean {
        // Returns true only when the title, category, cover and video are all present. These are
        // the same checks as onVerificationRelease, without the toasts, so a partly filled form
        // exits without the draft prompt.
        if (getEditTieTitle().isEmpty()) {
            return false
        }

        if (mSelectBrandId == -1) {
            return false
        }

        if (findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).itemCount == 0) {
            return false
        }

        if (mVideoPath.isEmpty()) {
            return false
        }

        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.act_tie_release_video
    }

    override fun onDestroy() {
        super.onDestroy()
        // Calls the base activity's onCancelRequest once the screen is destroyed, for requests
        // from the upload chain that may still be running.
        onCancelRequest()
    }
}
