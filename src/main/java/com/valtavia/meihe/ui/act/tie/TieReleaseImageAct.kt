/*
 * Collects a title, a category from a picker, up to nine photos and an optional linked product,
 * then publishes them as a post or saves them as a draft. Photos are added through a permission
 * check, a camera-or-album dialog and picker screens, and their results come back to
 * onActivityResult, sorted by request code. Publishing validates the form and then uploads the
 * photos one at a time through a chain of callbacks. That chain gathers the returned ids in
 * mSelectImgIds, keeps the first id in mPosterId, and sends the release request only after the
 * last upload. mReleaseStatus must be set before onVerificationRelease runs, because the final
 * request sends it as status; the toolbar sets 1 and the back dialog sets 2.
 */
package com.valtavia.meihe.ui.act.tie

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.valtavia.library.utils.dialog.PhotoDialog
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.BaseSDPath
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BrandResp
import com.valtavia.meihe.http.resp.ProductResp
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout
import com.valtavia.meihe.utils.dialog.TipsDialog

import java.io.File

import kotlinx.android.synthetic.main.act_tie_release_image.*

import org.json.JSONObject

/**
 * 描述：发布图集
 **/
class TieReleaseImageAct : ProAct(), BGASortableNinePhotoLayout.Delegate, PhotoDialog.OnClick {

    /**
     * Created on first use in showChoosePhotoDialog and reused afterwards; click dismisses it with
     * !!, so it depends on the dialog having been created.
     */
    var mPhotoDialog: PhotoDialog? = null
    /**
     * Checked as a group before the add-photo tile opens the dialog; onGranted opens the dialog
     * after a successful request.
     */
    private val permissionsGroups = arrayOf<String>(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    )

    /**
     * These three codes tell onActivityResult which screen returned.
     */
    private val RC_CHOOSE_PHOTO = 1             //选择相机回调
    private val RC_PHOTO_PREVIEW = 2            //选择后预览
    private val CHOOSE_PRODUCT_CODE=3           //选择商品

    /**
     * -1 means no category is picked yet; both onVerificationRelease and isSave reject it.
     */
    var mSelectBrandId = -1
    /**
     * Set from the id the server returns for the first photo of an upload chain, and sent as icon.
     */
    var mPosterId = ""
    /**
     * Comma-separated image ids. For example, after uploads that return 5 and 8 it holds "5,8,",
     * and the trailing comma is cut when the chain ends, giving "5,8".
     */
    var mSelectImgIds = ""
    /**
     * Empty when no product is linked; in that case product_id is left out of the release params.
     */
    var mSelectProductId = ""

    /**
     * Position of the next photo to upload; it advances only on a response with code 200.
     */
    private var mIndex = 0
    /**
     * Sent as status in the release request.
     */
    var mReleaseStatus = 1                      //2草稿 1发布

    override fun getLayoutId(): Int {
        return R.layout.act_tie_release_image
    }

    override fun initData() {

    }

    override fun init() {
        setTitle("分享图集")
        setRightTextView("发布")
        setRightTextColor(Color.parseColor("#01C3C5"))
        isInterceptBack(true)
        initBGASortableNinePhotoLayout()
        // The product card stays hidden until a product comes back in onActivityResult.
        findViewById<LinearLayout>(R.id.product_layout).visibility=View.GONE
    }

    override fun initListener() {
        toolbarRightText.setOnClickListener {
            mReleaseStatus=1
            onVerificationRelease()
        }
        brand_layout.setOnClickListener {
            // The category list comes from the "brands" intent extra; getBrandList uses !!, so a
            // missing extras bundle throws.
            showBrandDialog(getBrandList())
        }
        choose_product_layout.setOnClickListener {
            // The result is accepted only with request code CHOOSE_PRODUCT_CODE and result code
            // 9999.
            onIntentForResult(TieProductAct::class.java,null,CHOOSE_PRODUCT_CODE)
        }
        img_del.setOnClickListener {
            // Clearing the id drops product_id from the release params.
            findViewById<LinearLayout>(R.id.product_layout).visibility=View.GONE
            mSelectProductId=""
        }
    }

    override fun onDenied(permissions: List<String>, never: Boolean) {
        super.onDenied(permissions, never)
        showToast("请求权限失败,无法打开相机和进入图库")
    }

    override fun onGranted(permissions: List<String>, all: Boolean) {
        super.onGranted(permissions, all)
        showChoosePhotoDialog()
    }

    override fun onBackAction() {
        // isSave is true only when the title, category and at least one photo are all set; if any
        // is missing, the screen closes without asking.
        if (!isSave()){
            finish()
            return
        }
        val tipsDialog=TipsDialog(getContext()){
            // Confirm saves a draft through the same validation and upload path; any other view id
            // closes the screen.
            if (it.id==R.id.tv_confirm){           //保存
                mReleaseStatus=2
                onVerificationRelease()
            }else{
                finish()
            }
        }
        tipsDialog.show()
        tipsDialog.setTipsTitle("温馨提示")
        tipsDialog.setTips("是否保存草稿")
        tipsDialog.setCancelText("不保存")
        tipsDialog.setConfirmText("保存")
    }

    private fun initBGASortableNinePhotoLayout() {
        // Nine slots, matching the "/9" shown in the photo counter.
        snpl_photos.setMaxItemCount(9)
        snpl_photos.setEditable(true)
        snpl_photos.setPlusEnable(true)
        snpl_photos.setSortable(true)
        snpl_photos.setDelegate(this)
    }

    private fun getBrandList(): ArrayList<BrandResp> {
        val intent=intent.extras!!
        // Unchecked cast of the serialized extra; a value of another type would fail here.
        return intent.getSerializable("brands") as ArrayList<BrandResp>
    }

    private fun getEditTieTitle(): String {
        return findViewById<MediumEditView>(R.id.edit_tie_title).text.toString().trim()
    }

    private fun showBrandDialog(brandList: List<BrandResp>?) {
        if (brandList == null || brandList.size == 0) {
            showToast("分类有误")
            return
        }
        val pickerView = OptionsPickerBuilder(getContext()) { options1, option2, options3, v ->
            if (brandList.size > 0) {
                mSelectBrandId = brandList[options1].id
                findViewById<MediumTextView>(R.id.text_brand).setText(brandList[options1].title)
            }
        }
                .setTitleText("")
                .setSubmitColor(resources.getColor(R.color.theme))
                .setCancelColor(resources.getColor(R.color.edit_hint))
                .setDividerColor(resources.getColor(R.color.line))
                .setTextColorCenter(resources.getColor(R.color.theme))
                .setContentTextSize(20)
                .build<BrandResp>()
        pickerView.setPicker(brandList)
        pickerView.show()
    }

    //---------------------------------------图片选择---------------------------------------//
    override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
                                         view: View?, position: Int, models: java.util.ArrayList<String>?) {
        // Without the permissions, the dialog waits for onGranted instead of opening now.
        if (!isHasPermissions(permissionsGroups)) {
            hasRequestPermissions(permissionsGroups)
        } else {
            showChoosePhotoDialog()
        }
    }

    private fun showChoosePhotoDialog() {
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(getContext(), this@TieReleaseImageAct)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
                                            view: View?, position: Int, model: String?,
                                            models: java.util.ArrayList<String>?) {
        // The counter is refreshed after removal; for example, four photos minus one shows
        // "上传图片(3/9)".
        snpl_photos.removeItem(position)
        img_count.setText("上传图片(${snpl_photos.itemCount}/9)")
    }

    override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
                                      view: View?, position: Int, model: String?,
                                      models: java.util.ArrayList<String>?) {
        // Previews every current photo with all of them selected; the returned selection replaces
        // the grid data in onActivityResult.
        startActivityForResult(BGAPhotoPickerPreviewActivity.IntentBuilder(this)
                .previewPhotos(models)
                .selectedPhotos(models)
                .maxChooseCount(snpl_photos.maxItemCount)
                .currentPosition(position)
                .isFromTakePhoto(false)
                .build(), RC_PHOTO_PREVIEW);
    }

    override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
                                          fromPosition: Int, toPosition: Int, models: java.util.ArrayList<String>?) {
        HHLog.w("图片顺序发生变化")
    }

    override fun click(view: View?) {
        if (view!!.id == R.id.text_camera) {                          //拍照
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            // Only the remaining slots can be chosen; for example, with six photos in the grid the
            // limit is 9 - 6 = 3. This branch also turns on takePhotoAction, which the album
            // branch leaves out.
            startActivityForResult(BGAPhotoPickerActivity.IntentBuilder(getContext())
                    .cameraFileDir(takePhotoDir)
                    .maxChooseCount(snpl_photos.maxItemCount - snpl_photos.itemCount)
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .takePhotoAction(true)
                    .build(), RC_CHOOSE_PHOTO)
        } else if (view.id == R.id.text_photo) {                    //相册
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(BGAPhotoPickerActivity.IntentBuilder(this)
                    .cameraFileDir(takePhotoDir)
                    .maxChooseCount(snpl_photos.maxItemCount - snpl_photos.itemCount)
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .build(), RC_CHOOSE_PHOTO)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Photos from the picker are appended only when the result is RESULT_OK.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {       //选择相机回调
            snpl_photos.addMoreData(BGAPhotoPickerActivity.getSelectedPhotos(data))
            img_count.setText("上传图片(${snpl_photos.itemCount}/9)")
        } else if (requestCode == RC_PHOTO_PREVIEW) {       //选择后预览
            snpl_photos.data = BGAPhotoPickerPreviewActivity.getSelectedPhotos(data)
            img_count.setText("上传图片(${snpl_photos.itemCount}/9)")
        } else if (requestCode==CHOOSE_PRODUCT_CODE&&resultCode==9999){         //选择商品
            val bundle=data!!.extras!!
            val infoResp=bundle.getSerializable("selectProduct") as ProductResp
            findViewById<LinearLayout>(R.id.product_layout).visibility=View.VISIBLE
            mSelectProductId=infoResp.id.toString()
            ImageUtil.getInstance().loadImage(mContext,findViewById<ImageView>(R.id.img_product_icon),infoResp.imgurl)
            findViewById<MediumTextView>(R.id.text_product_title).text=infoResp.title
            // The price is formatted by stringToFormat and prefixed with a yen sign.
            findViewById<MediumTextView>(R.id.text_product_price).text="￥${infoResp.stringToFormat(infoResp.new_price.toString())}"
        }
    }

    //-----------------------------------上传图片和发布---------------------------------------//
    private fun onVerificationRelease() {
        // These are the same three checks as isSave, but each failure shows a message.
        if (getEditTieTitle().isEmpty()) {
            showToast("请输入标题")
            return
        }
        if (mSelectBrandId == -1) {
            showToast("请选择分类")
            return
        }
        if (snpl_photos.itemCount==0){
            showToast("最少上传一张图片")
            return
        }
        // Resetting the chain state makes every attempt start from the first photo with an empty
        // id list.
        mIndex = 0
        mSelectImgIds = ""
        onUploadImgAction(mIndex)
    }

    private fun onUploadImgAction(index: Int) {
        // The chain reaches this point only after each photo has appended an id and a comma, so
        // the last character cut here is always that comma.
        if (index>=snpl_photos.data.size){    //说明上传完成
            mSelectImgIds=mSelectImgIds.substring(0,mSelectImgIds.length-1)
            HHLog.w("传完了：$mSelectImgIds")
            onReleaseAction()
            return
        }
        val selectPath=snpl_photos.data[index]
        HHLog.w("上传图片：$index>>>${selectPath}")
        // The loading indicator is shown again for each photo in the chain.
        showLoading("", false, true)
        //逐张上传图片
        onRequestUploadIMGAction(selectPath, "file", object :IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObject = JSONObject(response)
                // A response whose code is not 200 stops the chain without a message; only
                // onRequestError shows one.
                val code = jsonObject.getInt("code")
                if (code==200){
                    // The first photo in grid order becomes the poster.
                    if (mIndex==0) mPosterId=jsonObject.getJSONObject("data").getString("id")
                    mSelectImgIds+="${jsonObject.getJSONObject("data").getString("id")},"
                    // mIndex is advanced before the next call, so onRequestFinish can tell whether
                    // the chain moved on.
                    mIndex++
                    onUploadImgAction(mIndex)
                }
            }

            override fun onRequestFinish() {
                // An upload that did not move the chain on ends it, so the loading is hidden.
                if (mIndex == index) hideLoading()
            }

            override fun onRequestError(response: String) {
                // After a failure the user has to tap release again, which restarts from the first
                // photo.
                showToast("图片上传失败")
            }

        })
    }

    private fun onReleaseAction(){
        // Guards against releasing without a poster id.
        if (mPosterId.isEmpty()){
            showToast("请最少上传一张图片")
            return
        }
        showLoading("")
        val params=HashMap<String,String>()
        params["uid"]=getUId().toString()
        params["token"]=getToken()
        params["title"]=getEditTieTitle()
        params["invitation_type"]="1"
        params["category_id"]=mSelectBrandId.toString()
        params["status"]=mReleaseStatus.toString()
        params["icon"]=mPosterId
        // Optional keys are added only when they have a value.
        if (mSelectProductId.isNotEmpty()) params["product_id"]=mSelectProductId           //关联商品Id
        if (mSelectImgIds.isNotEmpty()) params["imgarr"]=mSelectImgIds                    //图片集
        onRequestAction(HttpUrls.TIE_RELEASE_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                val json=JSONObject(response)
                val jsonObject=json.optJSONObject("data")
                val tieId=jsonObject.optInt("id")
                val mobile=jsonObject.optString("mobile")
                // Only a publish opens the success screen with tieId and mobile; a draft just
                // closes.
                if (mReleaseStatus==1){
                    val bundle=Bundle()
                    bundle.putInt("tieId",tieId)
                    bundle.putString("mobile",mobile)
                    onIntent(TieReleaseSuccessAct::class.java,bundle)
                }
                // The screen finishes 500 ms after a successful release, whichever status was
                // sent.
                Handler().postDelayed({
                    finish()
                },500)
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {
                hideLoading()
            }

        })
    }

    /**
     * Used by onBackAction to decide whether to offer a draft save.
     */
    fun isSave():Boolean{           //判断用户是否填写
        if (getEditTieTitle().isEmpty()){
            return false
        }
        if (mSelectBrandId == -1){
            return false
        }
        if (snpl_photos.itemCount==0){
            return false
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Outstanding requests are cancelled after the base class has been destroyed.
        onCancelRequest()
    }

}
