/*
 * Shows the signed-in member's profile (avatar, nickname, sex, birthday, region) and lets each
 * item be edited on its own. Every edit clears the pending edit fields with setDefultEditInfo,
 * sets the one field the chosen dialog returns, and calls onEditUserInfoAction. That call posts
 * only the fields that are set and then reloads the profile through onLoadUserInfoAction, which
 * redraws the views through showUserInfo. An avatar change takes a longer path: permission check,
 * photo dialog, picker activity, onActivityResult, upload, and then the edit request with the
 * returned image id. Region data is fetched once into three nested lists that the cascading picker
 * reads.
 */
package com.valtavia.meihe.ui.fragment.user

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.dialog.PhotoDialog
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.BaseSDPath
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.AddressInfoPO
import com.valtavia.meihe.http.resp.PCACodePO
import com.valtavia.meihe.http.resp.UserInfoResp
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity
import com.valtavia.meihe.utils.dialog.UserNickNameDialog
import com.valtavia.meihe.utils.dialog.UserSexDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap

/**
 * Starts with the given profile, or an empty UserInfoResp, so showUserInfo can draw something
 * before the first request returns; it also handles clicks from PhotoDialog through click.
 */
class UserInfoFragment(userInfo: UserInfoResp = UserInfoResp()) : ProFragment(), PhotoDialog.OnClick{
    var mUserInfo:UserInfoResp = userInfo
    var mPhotoDialog: PhotoDialog?=null

    /**
     * Requested before the photo dialog opens, because the picker can use the camera or the
     * gallery; onGranted and onDenied finish the avatar click.
     */
    private val permissionsGroups = arrayOf(Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * Pending edit values; an empty string or -1 means "not part of the next edit request", and
     * onEditUserInfoAction checks exactly these sentinels.
     */
    var mHeaderId=""
    var mNickName=""
    var mSex=""
    var mBirthday=""
    var mProvinceId=-1
    var mCityId=-1
    var mCountyId=-1

    /**
     * Parallel nested lists for the three-level picker: cityItems[i] holds the cities of
     * provinceItems[i], and areaItems[i][j] holds the counties of cityItems[i][j]; they are filled
     * once by getZoneListAction.
     */
    var provinceItems= mutableListOf<AddressInfoPO>()
    var cityItems = mutableListOf<MutableList<AddressInfoPO>>()
    var areaItems = mutableListOf<MutableList<MutableList<AddressInfoPO>>>()

    override fun initView() {
        setToolBarVisible(true)
        setTitle("会员资料")
        // Load-more is disabled in initRefreshView, so pulling down only reloads the profile.
        initRefreshView()
    }

    override fun initListener() {
        // Permission results arrive in onGranted or onDenied, so the dialog opens here only if
        // every permission is already held.
        requireView().findViewById<BGAImageView>(R.id.img_header).setOnClickListener { //头像选择
            if (!isHasPermissions(permissionsGroups)) {
                hasRequestPermissions(permissionsGroups)
            } else {
                showChoosePhotoDialog()
            }
        }

        requireView().findViewById<MediumTextView>(R.id.text_name).setOnClickListener {//名称
            // Clearing first means only the nickname is sent, and values left over from an earlier
            // edit are not sent again.
            setDefultEditInfo()
            val userNickNameDialog = UserNickNameDialog(context, UserNickNameDialog.OnClick { name ->
                mNickName = name
                onEditUserInfoAction()
            })
            userNickNameDialog.show()
            userNickNameDialog.setShowTitle("更改昵称")
            userNickNameDialog.setShowEditHint("请输入昵称")
        }

        requireView().findViewById<MediumTextView>(R.id.text_sex).setOnClickListener {//性别
            setDefultEditInfo()
            val userSexDialog = UserSexDialog(context, UserSexDialog.OnClick { sex ->
                mSex = sex
                onEditUserInfoAction()
            })
            userSexDialog.show()
        }

        requireView().findViewById<MediumTextView>(R.id.text_birthday).setOnClickListener {//出生日期
            setDefultEditInfo()
            showBirthdayDialog()
        }

        // Zones are fetched only while provinceItems is empty; after the first load the cached
        // lists are reused and no request is made.
        requireView().findViewById<MediumTextView>(R.id.text_city).setOnClickListener {//城市
            setDefultEditInfo()
            if(provinceItems.size==0){
                getZoneListAction()
            }else{
                showOptionsDialog(provinceItems,cityItems,areaItems)
            }
        }
    }

    override fun initData() {
        // Starts with no pending edit, so nothing is sent until a dialog returns a value.
        setDefultEditInfo()
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
        super.onDenied(permissions, never)
        showToast("请求权限失败,无法打开相机和进入图库")
    }

    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
        super.onGranted(permissions, all)
        // Continues the avatar click that was interrupted by the permission request.
        showChoosePhotoDialog()
    }

    override fun onVisibleToUser() {
        // The profile passed to the constructor is drawn when the page becomes visible; later
        // updates arrive through onLoadUserInfoAction.
        super.onVisibleToUser()
        if(mUserInfo==null){
            onLoadUserInfoAction()
        }else{
            showUserInfo(mUserInfo)
        }
    }

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_user_info
    }

    private fun initRefreshView(){
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { refreshLayout -> onLoadUserInfoAction() }
    }

    /**
     * Resets every pending value to its "not set" sentinel; each edit entry point calls this
     * before filling in the one value it changes.
     */
    private fun setDefultEditInfo(){
        mHeaderId=""
        mNickName=""
        mSex=""
        mBirthday=""
        mProvinceId=-1
        mCityId=-1
        mCountyId=-1
    }

    /**
     * Both options open the same picker limited to one photo with request code 9999, which
     * onActivityResult matches; only the camera option also turns on takePhotoAction.
     */
    override fun click(v: View?) {
        setDefultEditInfo()
        when(v!!.id){
            R.id.text_camera -> {
                mPhotoDialog!!.dismiss()
                var takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
                val photoPickerIntent = BGAPhotoPickerActivity.IntentBuilder(context)
                    .cameraFileDir(takePhotoDir) // 拍照后照片的存放目录
                    .maxChooseCount(1) // 图片选择张数的最大值
                    .selectedPhotos(null) // 当前已选中的图片路径集合，可以传 null
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .takePhotoAction(true)
                    .build()
                startActivityForResult(photoPickerIntent, 9999)
            }
            R.id.text_photo -> {
                mPhotoDialog!!.dismiss()
                val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
                val photoPickerIntent = BGAPhotoPickerActivity.IntentBuilder(context)
                    .cameraFileDir(takePhotoDir) // 拍照后照片的存放目录
                    .maxChooseCount(1) // 图片选择张数的最大值
                    .selectedPhotos(null) // 当前已选中的图片路径集合，可以传 null
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .build()
                startActivityForResult(photoPickerIntent, 9999)
            }
        }
    }

    /**
     * Keeps the profile in mUserInfo so that a failed avatar upload can redraw the last confirmed
     * data; each empty text field shows the "未设置" placeholder.
     */
    private fun showUserInfo(userinfo: UserInfoResp?) {
        if (userinfo == null) {
            showToast("会员信息有误")
            return
        }
        mUserInfo=userinfo
        ImageUtil.getInstance().loadImage(activity!!,  requireView().findViewById<BGAImageView>(R.id.img_header),userinfo.head_img)//头像
        val name=userinfo.username
        requireView().findViewById<MediumTextView>(R.id.text_name).setText(if(name.isEmpty())"未设置" else name)
        val sex=userinfo.sex
        requireView().findViewById<MediumTextView>(R.id.text_sex).setText(if(sex.isEmpty())"未设置" else sex)
        val birthday=userinfo.birthday
        requireView().findViewById<MediumTextView>(R.id.text_birthday).setText(if(birthday.isEmpty())"未设置" else birthday)
        val city=userinfo.area
        requireView().findViewById<MediumTextView>(R.id.text_city).setText(if(city.isEmpty())"未设置" else city)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns no Intent, so nothing is uploaded.
        if (data == null) {
            return
        }
        if (requestCode == 9999) { //返回图片列表
            val selectedPhotos = BGAPhotoPickerActivity.getSelectedPhotos(data) // 获取选中的图片路径列表
            if (selectedPhotos.size > 0) {
                // With maxChooseCount(1) the list holds at most one path; it is shown as a preview
                // at once and uploaded, and the server id comes back in onUploadImgAction.
                for (item in selectedPhotos) {
                    ImageUtil.getInstance().loadImage(activity!!,requireView().findViewById<BGAImageView>(R.id.img_header),item)
                    onUploadImgAction(item)
                }
            }
        }
    }

    /**
     * Picks year, month and day only, limited to dates up to today, with today selected first; the
     * chosen date is shown and sent straight away.
     */
    private fun showBirthdayDialog(){
        val startDate = Calendar.getInstance()
        startDate.set(1900, 1, 1, 0, 0, 0) //时间从1900年开始
        val pvTime = TimePickerBuilder(context, OnTimeSelectListener { date, v ->
            requireView().findViewById<MediumTextView>(R.id.text_birthday).setText(getTime(date))
            mBirthday = getTime(date)
            onEditUserInfoAction()
        })
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .isDialog(true) //默认设置false ，内部实现将DecorView 作为它的父控件。
            .setSubmitColor(resources.getColor(R.color.theme))
            .setCancelColor(resources.getColor(R.color.edit_hint))
            .setDividerColor(resources.getColor(R.color.line))
            .setTextColorCenter(resources.getColor(R.color.theme))
            .setDate(Calendar.getInstance())
            .setRangDate(startDate, Calendar.getInstance())
            .isAlphaGradient(true)
            .build()
        val mDialog = pvTime.dialog
        // Full-width, bottom-aligned container, so the picker shows as a bottom sheet instead of a
        // centred dialog.
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        )
        params.leftMargin = 0
        params.rightMargin = 0
        pvTime.dialogContainerLayout.layoutParams = params
        val dialogWindow = mDialog.window
        // The dialog window can be null, so styling is applied only when it exists.
        if (dialogWindow != null) {
            dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim) //修改动画样式
            dialogWindow.setGravity(Gravity.BOTTOM) //改成Bottom,底部显示
            dialogWindow.setDimAmount(0.3f)
        }
        pvTime.show()
    }

    /**
     * Returns the text that is both displayed and sent as birthday; for example, 5 March 1990
     * becomes "1990年03月05日".
     */
    private fun getTime(date: Date): String {
        val format = SimpleDateFormat("yyyy年MM月dd日")
        return format.format(date)
    }

    private fun showChoosePhotoDialog() {
        // Built once and reused; because this fragment is passed as the listener, its buttons
        // arrive in click.
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(context, this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    private fun showOptionsDialog(provinceItems:MutableList<AddressInfoPO>,cityItems:MutableList<MutableList<AddressInfoPO>>,areaItems:MutableList<MutableList<MutableList<AddressInfoPO>>>){
        // The three indexes are positions within the nested lists. Province and city start at -1
        // (not sent), and county starts at 0, so a city with no counties still sends county_id=0.
        // For example, if city 0 of province 2 has an empty county list, province_id and city_id
        // are sent along with county_id=0.
        val pvOptions = OptionsPickerBuilder(context) { options1, option2, options3, v -> //返回的分别是三个级别的选中位置
            mProvinceId=-1
            mCityId=-1
            mCountyId=0
            if(provinceItems.size>0) mProvinceId=provinceItems.get(options1).id
            // Checks each nested level for emptiness before indexing, because the server data can
            // hold a province with no cities or a city with no counties.
            if(cityItems.get(options1).size>0) mCityId=cityItems.get(options1).get(option2).id
            if(areaItems.get(options1).size>0 && areaItems.get(options1).get(option2).size>0) mCountyId=areaItems.get(options1).get(option2).get(options3).id
            onEditUserInfoAction()
        }
            .setTitleText("城市选择")
            .setSubmitColor(resources.getColor(R.color.theme))
            .setCancelColor(resources.getColor(R.color.edit_hint))
            .setDividerColor(resources.getColor(R.color.line))
            .setTextColorCenter(resources.getColor(R.color.theme)) //设置选中项文字颜色
            .setContentTextSize(20)
            .build<Any>()
        pvOptions.setPicker(provinceItems, cityItems, areaItems) //三级选择器
        pvOptions.show()
    }

    /**
     * Fetches the profile for the current uid and token; onLoadUserInfoAction also runs after
     * every successful edit and on pull-to-refresh.
     */
    private fun onLoadUserInfoAction(){
        showLoading("")
        val params=HashMap<String,String>()
        params["uid"]=getUId().toString()
        params["token"]=getToken()
        onRequestAction(HttpUrls.USER_INFO_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg:String,response: String) {
                val data = JSONObject(response)
                // The profile is the "userinfo" member inside "data" of the response, and Gson
                // maps it to UserInfoResp.
                val resp: UserInfoResp = Gson().fromJson(data.getJSONObject("data").getString("userinfo"), UserInfoResp::class.java)
                showUserInfo(resp)
            }

            override fun onRequestFinish() {
                hideLoading()
                // Ends the pull-to-refresh animation as well as the loading view, since refresh
                // and direct loads share this request.
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }

            override fun onRequestError(error: String) {

            }
        })
    }

    /**
     * Uploads the picked image as form field "file". A code of 200 gives an image id that is sent
     * as head_icon; a request error redraws the saved profile, removing the local preview set in
     * onActivityResult.
     */
    private fun onUploadImgAction(imgPath :String){
        showLoading("",false,false)
        onRequestUploadFileAction(imgPath, "file", object : IRequestCallback {
            override fun onRequestSuccess(msg:String,response: String) {
                val data = JSONObject(response)
                if(data.getInt("code")==200){
                    mHeaderId=data.getJSONObject("data").getString("id")
                    onEditUserInfoAction()
                }
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(error: String) {
                showToast("头像上传失败")
                showUserInfo(mUserInfo)
            }
        })
    }

    /**
     * Builds a partial update: uid and token, plus only the fields set since the last reset. For
     * example, choosing nickname "abc" sends uid, token and username only. On success it reloads
     * the profile so the screen shows the server's values.
     */
    private fun onEditUserInfoAction(){
        showLoading("")
        val params=HashMap<String,String>()
        params["uid"]=getUId().toString()
        params["token"]=getToken()
        if(mHeaderId.isNotEmpty()) params["head_icon"]=mHeaderId
        if(mNickName.isNotEmpty()) params["username"]=mNickName
        if(mSex.isNotEmpty()) params["sex"]=mSex
        if(mBirthday.isNotEmpty()) params["birthday"]=mBirthday
        // -1 is the "not chosen" marker for region ids, so 0 (the county default in
        // showOptionsDialog) is still sent.
        if(mProvinceId!=-1) params["province_id"]=mProvinceId.toString()
        if(mCityId!=-1) params["city_id"]=mCityId.toString()
        if(mCountyId!=-1) params["county_id"]=mCountyId.toString()
        onRequestAction(HttpUrls.USER_INFO_EDIT_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg:String,response: String) {
                onLoadUserInfoAction()
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(error: String) {

            }
        })
    }

    private fun getZoneListAction(){
        showLoading("")
        onRequestAction(HttpUrls.ZONE_LIST_URL, HttpUrls.getRequestBody(null), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val data = JSONObject(response)
                // The response "data" is a list of provinces, each with two_list cities, each with
                // three_list counties; it is flattened here into the parallel lists read by the
                // picker.
                val pcaCodeList: MutableList<PCACodePO> = Gson().fromJson(data.getString("data"), object : TypeToken<MutableList<PCACodePO?>?>() {}.type)
                for(item in pcaCodeList){//省
                    val options2Items= mutableListOf<AddressInfoPO>()
                    val options3Items= mutableListOf<MutableList<AddressInfoPO>>()
                    for(po in item.two_list){//市
                        options2Items.add(AddressInfoPO(po.id,po.title))
                        val CityList= mutableListOf<AddressInfoPO>()
                        for(af in po.three_list){//区
                            CityList.add(af)
                        }
                        options3Items.add(CityList)
                    }
                    // Province, city list and county list are appended together, so index i stays
                    // aligned across all three lists.
                    provinceItems.add(AddressInfoPO(item.id,item.title))
                    cityItems.add(options2Items)
                    areaItems.add(options3Items)
                }
                // The picker opens as soon as the data arrives, which completes the region click
                // that started the fetch.
                showOptionsDialog(provinceItems,cityItems,areaItems)
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(error: String) {

            }
        })
    }
}
