/*
 * Collects registration details for an account, either an invite code or a shop's name, address,
 * contact name and one screenshot, and posts them to the register endpoint. Tapping either option
 * panel sets mRegisterType (1 for invite code, 2 for shop details) and switches which inputs are
 * shown. On the shop path the complete button validates the fields, uploads the picked image,
 * keeps the returned id in mImgId and then registers; the invite path registers directly. Choosing
 * a photo runs a permission check, the picker activity and onActivityResult, which stores the path
 * in mImgPath. On success the host UserLoginAct either logs in or swaps in a success fragment.
 */
package com.valtavia.meihe.ui.fragment.user

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity
import com.google.gson.Gson
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularEditView
import com.valtavia.library.weight.font.RegularTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.BaseSDPath
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.UserInfoResp
import com.valtavia.meihe.ui.act.user.UserLoginAct
import org.json.JSONObject
import java.io.File

/**
 * A type of 0 sends no third-party login fields, and 1, 2 or any other value picks which openid
 * key is sent. A registerId of -1 means there is no earlier registration; any other value is sent
 * as id and blocks the invite option.
 */
class UserInformationFragment(phone: String = "", type: Int = 0, openId: String = "", nickName: String = "",registerId:Int = -1) : ProFragment() {
    var mType = type
    var mOpenId = openId
    var mNickName = nickName
    var mRegisterId = registerId
    var mPhone = phone
    /**
     * Starts at 2, so the shop-details path is active until the invite panel is tapped; it is sent
     * as reg_type and picks the success branch after registration.
     */
    var mRegisterType = 2

    /**
     * An empty mImgPath means no image is picked, and submission stops there. mImgId is only set
     * from a successful upload response.
     */
    var mImgPath = ""
    var mImgId = ""

    /**
     * All three permissions are checked and requested together before the picker opens.
     */
    private val permissionsGroups = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    override fun initData() {

    }

    override fun initView() {
        setToolBarVisible(true)
        setToolBarColor(Color.parseColor("#ffffff"))
        setTitle("完善资料")
        setBackBtnVisible(false)
    }

    override fun initListener() {
        requireView().findViewById<RelativeLayout>(R.id.invite_layout).setOnClickListener {
            // An earlier registration keeps the user on the shop-details path, so the resubmission
            // carries the id.
            if(mRegisterId!=-1){
                showToast("你已注册过店铺，请重新填写资料提交审核")
                return@setOnClickListener
            }
            showInviteLayout()
        }
        requireView().findViewById<RelativeLayout>(R.id.msg_content_layout).setOnClickListener {
            showContentLayout()
        }
        requireView().findViewById<RegularTextView>(R.id.tv_upload).setOnClickListener {
            // When the check fails, the permissions are requested and the picker is opened later
            // from onGranted rather than here.
            if (!isHasPermissions(permissionsGroups)) {
                hasRequestPermissions(permissionsGroups)
            } else {
                showChoosePhotoDialog()
            }
        }
        requireView().findViewById<ImageView>(R.id.iv_del_img).setOnClickListener {
            // Clearing the path makes onUploadImgAction refuse to submit until a new image is
            // picked.
            mImgPath = ""
            requireView().findViewById<RegularTextView>(R.id.tv_upload).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.img_layout).visibility = View.GONE
        }
        requireView().findViewById<ImageView>(R.id.iv_img).setOnClickListener {
            val file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            // The preview uses the same directory the picker's camera writes to.
            val builder = BGAPhotoPreviewActivity.IntentBuilder(context).saveImgDir(file)
            builder.previewPhoto(mImgPath)
            startActivity(builder.build())
        }
        requireView().findViewById<MediumTextView>(R.id.btn_complete).setOnClickListener {
            // The invite path needs no image upload. It shows the loading itself because the
            // register callback's onRequestFinish hides it.
            if(mRegisterType==1){//填写邀请码
                if(getInviteCodeText().isEmpty()){
                    showToast("请输入邀请码")
                    return@setOnClickListener
                }
                showLoading("", false, false)
                onRegisterAction()
            }else{
                onUploadImgAction()
            }
        }
    }

    private fun showChoosePhotoDialog() {
        val file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
        // The picker allows one photo and puts camera shots in BASE_ALBUM_IMG_PATH.
        val intent = BGAPhotoPickerActivity.IntentBuilder(context)
            .cameraFileDir(file)
            .maxChooseCount(1)
            .selectedPhotos(null)
            .pauseOnScroll(false)
            .build()
        // Request code 9999 must match the branch in onActivityResult.
        startActivityForResult(intent, 9999)
    }

    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
        super.onDenied(permissions, never)
        showToast("请求权限失败,无法打开相机和进入图库")
    }

    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
        super.onGranted(permissions, all)
        // Opens the picker whether or not every requested permission was granted.
        showChoosePhotoDialog()
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }


    private fun getInviteCodeText(): String {
        // Trimmed, so input of only spaces counts as empty in the checks.
        return requireView().findViewById<RegularEditView>(R.id.edit_invite).text.toString().trim()
    }

    private fun getShopNameText(): String {
        return requireView().findViewById<RegularEditView>(R.id.edit_shop_title).text.toString().trim()
    }

    private fun getAddressText(): String {
        return requireView().findViewById<RegularEditView>(R.id.edit_address).text.toString().trim()
    }

    private fun getNickNameText(): String {
        return requireView().findViewById<RegularEditView>(R.id.edit_name).text.toString().trim()
    }

    private fun showInviteLayout() {
        // Mirrors showContentLayout: the chosen panel gets the theme frame and its inputs, and the
        // other panel is greyed and hidden.
        mRegisterType = 1
        requireView().findViewById<RelativeLayout>(R.id.invite_layout).setBackgroundResource(
            R.drawable.base_frame_theme
        )
        requireView().findViewById<RegularEditView>(R.id.edit_invite).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_invite_status).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.msg_content_layout).setBackgroundResource(
            R.drawable.base_frame_gray
        )
        requireView().findViewById<LinearLayout>(R.id.msg_layout).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.iv_content_status).visibility = View.GONE
    }

    private fun showContentLayout() {
        mRegisterType = 2
        requireView().findViewById<RelativeLayout>(R.id.invite_layout).setBackgroundResource(
            R.drawable.base_frame_gray
        )
        requireView().findViewById<RegularEditView>(R.id.edit_invite).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.iv_invite_status).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.msg_content_layout).setBackgroundResource(
            R.drawable.base_frame_theme
        )
        requireView().findViewById<LinearLayout>(R.id.msg_layout).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_content_status).visibility = View.VISIBLE
    }

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_login_information
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns no data, so the current image and mImgPath stay as they were.
        if (data == null) {
            return
        }
        when (requestCode) {
            //相册
            9999 -> {
                val photos: ArrayList<String> =
                    BGAPhotoPickerActivity.getSelectedPhotos(data) as ArrayList<String>
                if (photos.size > 0) {
                    requireView().findViewById<RelativeLayout>(R.id.img_layout).visibility = View.VISIBLE
                    requireView().findViewById<RegularTextView>(R.id.tv_upload).visibility = View.INVISIBLE
                    // The picker allows only one photo, so this normally runs once. If two paths
                    // came back, the second would stay in mImgPath and the ImageView.
                    for (path in photos) {
                        mImgPath = path
                        ImageUtil.getInstance()
                            .loadImage(context, requireView().findViewById<ImageView>(R.id.iv_img), mImgPath)
                    }
                }
            }
        }
    }
    private fun onUploadImgAction(){
        val length = getShopNameText().length
        // The checks run in order, and only the first missing field gets a toast: an empty shop
        // name stops the submit before the address is checked.
        if(length==0){
            showToast("请输入您的店名")
            return
        }
        if(getAddressText().length==0){
            showToast("请输入您的店铺地址")
            return
        }
        if(getNickNameText().length==0){
            showToast("请输入您的姓名")
            return
        }
        if(mImgPath.isEmpty()){
            showToast("请上传资料或朋友圈截图")
            return
        }
        showLoading("", false, false)
        onRequestUploadFileAction(mImgPath,"file",object: IRequestCallback {
            // Set only when the upload returns code 200, so the loading comes back only when
            // registration will follow.
            private var registering = false
            override fun onRequestSuccess(msg: String, response: String) {
                val rootObj = JSONObject(response)
                // With any other code nothing more happens: no registration, no message, and the
                // loading stays hidden.
                if (rootObj.getInt("code") == 200) {
                    mImgId = rootObj.getJSONObject("data").getString("id")
                    registering = true
                    onRegisterAction()
                }
            }
            override fun onRequestError(response: String) {

            }
            // onRequestUploadFileAction has just hidden the loading; it stays up while
            // registration runs.
            override fun onRequestFinish() {
                if (registering) {
                    showLoading("", false, false)
                }
            }
        })
    }

    private fun onRegisterAction(){
        // Mobile, reg_type, device id and screen_type go with both paths; the rest depends on
        // mRegisterType.
        val map = HashMap<String, String>()
        map["mobile"]=mPhone
        map["reg_type"]=mRegisterType.toString()
        map["phone_unique"]=getDeviceId()
        map["screen_type"]="2"
        if(mRegisterType==1){//填写邀请码
            map["invit_code"]=getInviteCodeText()
        }else{
            map["store_name"]=getShopNameText()//店铺名称
            map["store_address"]=getAddressText()//店铺地址
            map["name"]=getNickNameText()//联系人姓名
            map["business"]=mImgId
            if(mRegisterId!=-1){//重新提交到审核
                map["id"]=mRegisterId.toString()
            }
            // Example: mType 2 adds nickname and qq_openid, while mType 0 adds neither.
            if (mType != 0) {
                map["nickname"]=mNickName
                when (mType) {
                    1 -> {
                        map["wx_openid"]=mOpenId
                    }
                    2 -> {
                        map["qq_openid"]=mOpenId
                    }
                    else -> {
                        map["wb_openid"]=mOpenId
                    }
                }
            }
        }
        onRequestAction(HttpUrls.REGISTER_URL, HttpUrls.getRequestBody(map), object : IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                // The response must hold msg and a data object that parses to UserInfoResp, or
                // these lines throw.
                val rootObj = JSONObject(response)
                showToast(rootObj.getString("msg"))
                val bean = Gson().fromJson(rootObj.getString("data"), UserInfoResp::class.java)
                // Requires the fragment to be hosted by UserLoginAct; any other host makes this
                // cast throw.
                val activity = context as UserLoginAct
                if(mRegisterType==1){
                    activity.onLoginSuccess(bean)
                }else{
                    // The shop path does not log in. It shows RegisterSuccessFragment with the
                    // returned bean, which fits a registration that still needs review.
                    activity.onReplaceContainerFragement(RegisterSuccessFragment(bean))
                }
            }

            override fun onRequestFinish() {
                // Hides the loading shown by the complete button or brought back by the upload
                // callback, whatever the outcome.
                hideLoading()
            }

            override fun onRequestError(response: String) {

            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending requests are cancelled as the fragment goes, since their callbacks call
        // requireView and the host activity.
        onCancelRequest()
    }

}
