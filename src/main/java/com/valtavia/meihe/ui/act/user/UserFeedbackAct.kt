/*
 * Feedback screen where the user picks a problem type, types a description and attaches up to
 * three photos in a sortable photo grid. The type list is loaded from the server on the first tap
 * and cached in mTypeList. On submit, the photos are uploaded one at a time through
 * onUploadImgAction, and each returned id is appended to mSelectImgIds. After the last photo,
 * onSubmitAction sends the type, the text and the joined ids. Picker, preview and delete callbacks
 * keep snpl_photos and the "n/3" count label in step.
 */
package com.valtavia.meihe.ui.act.user

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.view.View

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.dialog.PhotoDialog
import com.valtavia.library.utils.log.HHLog
import com.valtavia.meihe.R
import com.valtavia.meihe.base.BaseSDPath
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BrandResp
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout

import java.io.File

import kotlinx.android.synthetic.main.act_user_feedback.*

import org.json.JSONObject

class UserFeedbackAct : ProAct(), BGASortableNinePhotoLayout.Delegate, PhotoDialog.OnClick {

    /**
     * These request codes let onActivityResult tell a picker result, whose photos are appended,
     * from a preview result, which replaces the whole grid.
     */
    private val RC_CHOOSE_PHOTO = 0x01
    private val RC_PHOTO_PREVIEW = 0x02

    var mPhotoDialog: PhotoDialog? = null
    /**
     * Stays null until the first tap on the type field. While it is empty, each tap asks the
     * server again instead of opening the dialog.
     */
    var mTypeList: ArrayList<BrandResp>? = null
    /**
     * -1 means no type is chosen. Submit refuses to run while it is -1, and a successful submit
     * sets it back to -1.
     */
    var mSelectTypeId = -1
    /**
     * Comma-joined upload ids. For example, ids 5 and 9 give "5,9," and the trailing comma is
     * trimmed to "5,9" before submitting.
     */
    var mSelectImgIds = ""

    override fun initData() {
    }

    override fun init() {
        setTitle("意见反馈")
        initRefreshView()
        initBGASortableNinePhotoLayout()
    }

    private fun initRefreshView() {
        smartRefreshLayout?.setEnableLoadMore(false)
        // Pull-to-refresh reloads nothing here; it only shows the spinner for one second and then
        // stops it.
        smartRefreshLayout?.setOnRefreshListener {
            Handler().postDelayed({
                smartRefreshLayout?.finishRefresh()
            }, 1000)
        }
    }

    private fun initBGASortableNinePhotoLayout() {
        // This cap of 3 matches the "/3" in every count label and the remaining-slot arithmetic in
        // click().
        snpl_photos?.setMaxItemCount(3)
        snpl_photos?.setEditable(true)
        snpl_photos?.setPlusEnable(true)
        snpl_photos?.setSortable(true)
        snpl_photos?.setDelegate(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_user_feedback
    }

    override fun initListener() {
        text_problem_type.setOnClickListener {
            //问题类型
            if (mTypeList == null) {
                mTypeList = ArrayList()
            }
            // If the list is empty, the network load opens the dialog itself when it succeeds.
            // Otherwise the cached list is shown at once.
            if (mTypeList!!.size == 0) {
                onLoadFeedbackTypeAction()
            } else {
                showBrandDialog(mTypeList)
            }
        }

        feedback_layout.setOnClickListener {
            onIntent(UserFeedbackListAct::class.java)
        }

        btn_submit.setOnClickListener {
            //提交
            if (mSelectTypeId == -1) {
                showToast("请选择问题类型")
                return@setOnClickListener
            }
            // The raw text is checked, so a description of only spaces passes this check.
            if (getRemark().isEmpty()) {
                showToast("请输入问题描述")
                return@setOnClickListener
            }
            // 每次提交从第一张图片重新上传
            mIndex = 0
            mSelectImgIds = ""
            // Starts the upload chain at the first photo. With no photos, onUploadImgAction goes
            // straight to onSubmitAction.
            onUploadImgAction(0)
        }
    }

    //问题描述
    private fun getRemark(): String {
        return et_remark.getText().toString()
    }


    //选择问题类型Dialog
    private fun showBrandDialog(brandList: List<BrandResp>?) {
        if (brandList == null || brandList.size == 0) {
            showToast("分类有误")
            return
        }
        // options1 indexes into brandList. Only a one-level picker is set below, so the other two
        // positions are ignored.
        val pvOptions = OptionsPickerBuilder(getContext()) { options1, _, _, _ ->
            //返回的分别是三个级别的选中位置
            if (brandList.size > 0) {
                mSelectTypeId = brandList[options1].id
                text_problem_type.setText(brandList[options1].title)
            }
        }
            .setTitleText("")
            .setSubmitColor(resources.getColor(R.color.theme))
            .setCancelColor(resources.getColor(R.color.edit_hint))
            .setDividerColor(resources.getColor(R.color.line))
            .setTextColorCenter(resources.getColor(R.color.theme))
            .setContentTextSize(20)
            .build<BrandResp>()
        pvOptions.setPicker(brandList) //一级选择器
        pvOptions.show()
    }

    //获取问题分类
    private fun onLoadFeedbackTypeAction() {
        showLoading("")
        val paramsMap = HashMap<String, String?>()
        paramsMap["uid"] = getUId().toString()
        paramsMap["token"] = getToken()
        onRequestAction(HttpUrls.USER_FRRDBACK_TYPE_URL, HttpUrls.getRequestBody(paramsMap), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // Expects a JSON object whose "data" field holds the type array. A null Gson
                // result becomes an empty list, and mTypeList was already created by the click
                // handler before this call.
                val data = JSONObject(response).getString("data")
                val list = Gson().fromJson<ArrayList<BrandResp>>(data, object : TypeToken<List<BrandResp>>() {

                }.type) ?: ArrayList()
                mTypeList!!.clear()
                mTypeList!!.addAll(list)
                // If the server returned no types, this shows the "分类有误" toast instead of a
                // picker.
                showBrandDialog(mTypeList)
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }

        })
    }

    /**
     * Recursive upload step. Each successful upload increments mIndex and calls this method with
     * the next index. For two photos the calls are 0, 1, then 2, and call 2 reaches the count,
     * trims the ids and submits.
     */
    private fun onUploadImgAction(index: Int) {
        if (index >= snpl_photos?.getData()!!.size) {
            if (mSelectImgIds.isNotEmpty()) {
                mSelectImgIds = mSelectImgIds.substring(0, mSelectImgIds.length - 1)
            }
            HHLog.w("传完了：$mSelectImgIds")
            onSubmitAction()
            return
        }
        // The grid holds local file paths, which are passed to the multipart upload under the
        // field name "file".
        val file = snpl_photos?.getData()!![index]
        HHLog.w("上传图片：$index>>>$file")
        // A failed upload hides this loading. Otherwise the submit request's finish callback does.
        showLoading("", false, true)
        onRequestUploadIMGAction(file, "file", object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val obj = JSONObject(response)
                // If the code is not 200, the chain stops here: mIndex is not advanced and submit
                // is never reached.
                if (obj.getInt("code") == 200) {
                    val data = obj.getJSONObject("data")
                    mSelectImgIds += data.getString("id") + ","
                    mIndex++
                    onUploadImgAction(mIndex)
                }
            }

            override fun onRequestError(response: String) {
                showToast("图片上传失败")
            }

            override fun onRequestFinish() {
                // After a successful step, mIndex has already moved past index, so the loading
                // stays up for the next upload or the submit. After an error or a non-200 code the
                // two are equal and the loading is hidden.
                if (mIndex == index) hideLoading()
            }

        })
    }

    /**
     * Index of the next photo to upload. The submit button resets it to 0 each time.
     */
    private var mIndex = 0
    private fun onSubmitAction() {
        val paramsMap = HashMap<String, String?>()
        paramsMap["uid"] = getUId().toString()
        paramsMap["token"] = getToken()
        paramsMap["content"] = getRemark()
        paramsMap["type"] = mSelectTypeId.toString()
        // The imgarr parameter is left out entirely when no photos were uploaded.
        if (mSelectImgIds.isNotEmpty()) {
            paramsMap["imgarr"] = mSelectImgIds
        }
        onRequestAction(HttpUrls.USER_FRRDBACK_URL, HttpUrls.getRequestBody(paramsMap), object : IRequestCallback {
            // On success the type, text, ids, grid and count label are all cleared before the
            // feedback list opens, so returning to this screen shows an empty form.
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                mSelectTypeId = -1
                text_problem_type.setText("")
                et_remark.setText("")

                mSelectImgIds = ""
                snpl_photos?.setData(ArrayList<String>())
                text_img_count.setText("上传图片(0/3)")

                onIntent(UserFeedbackListAct::class.java)
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }

        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Photos chosen in the picker are added after the ones already in the grid.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {
            snpl_photos?.addMoreData(BGAPhotoPickerActivity.getSelectedPhotos(data))
            text_img_count.setText("上传图片(${snpl_photos?.getItemCount()}/3)")
        } else if (requestCode == RC_PHOTO_PREVIEW) {
            snpl_photos?.setData(BGAPhotoPickerPreviewActivity.getSelectedPhotos(data))
            text_img_count.setText("上传图片(${snpl_photos?.getItemCount()}/3)")
        }
    }

    override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, models: ArrayList<String>?) {
        // The dialog is built once and reused. Its button taps come back through click().
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(getContext(), this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: ArrayList<String>?) {
        // The photo is removed by position, then the label is recounted from the grid.
        snpl_photos!!.removeItem(position)
        text_img_count.setText("上传图片(${snpl_photos?.getItemCount()}/3)")
    }

    override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: ArrayList<String>?) {
        // The current photos are passed as both the preview set and the selected set. The result
        // returns under RC_PHOTO_PREVIEW.
        startActivityForResult(
            BGAPhotoPickerPreviewActivity.IntentBuilder(this)
                .previewPhotos(models) // 当前预览的图片路径集合
                .selectedPhotos(models) // 已选中的图片路径集合
                .maxChooseCount(snpl_photos!!.getMaxItemCount()) // 图片选择张数的最大值
                .currentPosition(position) // 当前预览图片的索引
                .isFromTakePhoto(false) // 是否是拍完照后跳转过来
                .build(), RC_PHOTO_PREVIEW
        )
    }

    override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, fromPosition: Int, toPosition: Int, models: ArrayList<String>?) {
        HHLog.w("图片顺序发生变化")
    }

    /**
     * This relies on mPhotoDialog having been created in onClickAddNinePhotoItem. Both branches
     * allow only the remaining slots; for example, with one photo already chosen, 3 - 1 = 2.
     */
    override fun click(view: View?) {
        //选择图片
        when (view!!.id) {
            R.id.text_camera -> {
                mPhotoDialog!!.dismiss()
                val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
                startActivityForResult(
                    BGAPhotoPickerActivity.IntentBuilder(getContext()) // 设置拍照后存放图片的文件夹
                        .cameraFileDir(takePhotoDir) // 相机胶卷意见选择最大数
                        .maxChooseCount(snpl_photos!!.getMaxItemCount() - snpl_photos!!.getItemCount())
                        .selectedPhotos(null) // 当前已选中的图片路径集合
                        .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                        .takePhotoAction(true)
                        .build(), RC_CHOOSE_PHOTO
                )
            }
            R.id.text_photo -> {
                mPhotoDialog!!.dismiss()
                val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
                startActivityForResult(
                    BGAPhotoPickerActivity.IntentBuilder(this) // 设置拍照后存放图片的文件夹
                        .cameraFileDir(takePhotoDir) // 相机胶卷意见选择最大数
                        .maxChooseCount(snpl_photos!!.getMaxItemCount() - snpl_photos!!.getItemCount())
                        .selectedPhotos(null) // 当前已选中的图片路径集合
                        .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                        .build(), RC_CHOOSE_PHOTO
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any upload or submit still running, so its callbacks do not touch the views
        // after the screen is destroyed.
        onCancelRequest()
    }

}
