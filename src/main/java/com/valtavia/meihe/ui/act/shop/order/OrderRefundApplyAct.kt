/*
 * Builds and submits a refund request for one order. On start it loads the refundable amount and
 * an apply_type; apply_type 1 keeps the refund-type row from opening. Refund reasons are fetched
 * on the first tap of the reason row, cached in mRefundTypeList, and shown in a picker. On submit
 * it checks the inputs, then uploads the grid's photos one at a time, joining the returned ids
 * with commas. Only after the last upload does it send the apply request. Order id, product ids,
 * edit id and is_part come from the launching intent's extras.
 */
package com.valtavia.meihe.ui.act.shop.order

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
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
import com.valtavia.meihe.http.HttpUrls.Companion.ORDER_REFUND_APPLY_URL
import com.valtavia.meihe.http.HttpUrls.Companion.ORDER_REFUND_PRICE_URL
import com.valtavia.meihe.http.HttpUrls.Companion.ORDER_REFUND_WHY_URL
import com.valtavia.meihe.http.HttpUrls.Companion.getRequestBody
import com.valtavia.meihe.http.resp.BrandResp
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout
import kotlinx.android.synthetic.main.act_order_refund_apply.*
import org.json.JSONObject
import java.io.File

//申请退款
class OrderRefundApplyAct : ProAct(), BGASortableNinePhotoLayout.Delegate, PhotoDialog.OnClick {

    override fun init() {
        setTitle("申请退款")
        initBGASortableNinePhotoLayout()
    }

    //权限
    private val permissionsGroups = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    //选择照片
    private val RC_CHOOSE_PHOTO = 1

    //照片预览
    private val RC_PHOTO_PREVIEW = 2

    /**
     * Created on the first add-photo tap and reused after that; its camera and album buttons call
     * back into click below.
     */
    var mPhotoDialog: PhotoDialog? = null

    //退款类型 1 仅退款 2 退货退款
    var mApplyType: Int = -1
    /**
     * Sent as apply_type on submit. It starts at 1 so that when the type row is blocked, the
     * request still carries the only-refund code.
     */
    var mRefundType: Int = 1

    //退款原因
    var mRefundId: Int = -1
    /**
     * Stays null until the reason row is tapped. An empty list starts the fetch, which fills this
     * same list; later taps reuse it without a request.
     */
    var mRefundTypeList: ArrayList<BrandResp>? = null

    override fun initListener() {
        type_layout.setOnClickListener {
            // Only an apply_type of exactly 1 from the price response blocks the choice; 0 from a
            // missing field does not.
            if (mApplyType == 1) {
                showToast("待发货订单只能选择仅退款")
                return@setOnClickListener
            }
            showRefundTypeDialog()
        }
        why_layout.setOnClickListener {
            // Makes sure the list exists before the !! uses below and before onLoadRefundWhyAction
            // writes into it.
            if (mRefundTypeList == null) mRefundTypeList = arrayListOf()
            if (mRefundTypeList!!.size == 0) onLoadRefundWhyAction() else {
                showRefundWhyDialog(mRefundTypeList!!)
            }
        }

        text_submit_apply.setOnClickListener {
            if (getOrderId() == 0) {
                showToast("订单有误")
                return@setOnClickListener
            }
            if (mRefundId == -1) {
                showToast("请选择退款原因")
                return@setOnClickListener
            }
            if (getEditRefunRemark().isEmpty()) {
                showToast("请输入退款说明")
                return@setOnClickListener
            }
            // Resets the joined id string and the upload cursor so a repeated submit does not add
            // to ids from an earlier attempt.
            mSelectImgIds = ""
            mIndex = 0
            // The apply request is sent by the upload chain even with no photos: index 0 >= size 0
            // goes straight to onApplyAction with an empty imgarr.
            onUploadImgAction(0)
        }
    }


    override fun initData() {
        showLoading("")
        loadRefundPriceAction()
    }

    //相册选择
    private fun initBGASortableNinePhotoLayout() {
        /**
         * 设置拖拽排序控件的代理
         * setDelegate 设置代理
         */

        snpl_photos.setMaxItemCount(6)
        snpl_photos.setEditable(true) //删除
        snpl_photos.setPlusEnable(true) //加号
        snpl_photos.setSortable(true) //移位
        snpl_photos.setDelegate(this)
    }

    //订单id
    fun getOrderId(): Int {
        // Missing extras give 0, which both the submit handler and onApplyAction reject as a bad
        // order.
        val bundle = intent.extras ?: return 0
        return bundle.getInt("orderId", 0)
    }

    //商品id
    fun getProductIds(): String {
        val bundle = intent.extras ?: return ""
        return bundle.getString("productIds", "")
    }

    //编辑id
    fun getRefundApplyId(): Int {
        val bundle = intent.extras ?: return 0
        return bundle.getInt("refundApplyId", 0)
    }

    //是否部分退款
    fun isPart(): Int {
        // Here extras is asserted non-null rather than defaulted, so the launching intent must
        // carry extras. If they lack is_part, 2 is used.
        return intent.extras!!.getInt("is_part", 2)
    }

    //售后说明
    fun getEditRefunRemark(): String {
        // Trimmed, so a remark of only spaces counts as empty and fails the submit check.
        return edit_remark.text.toString().trim()
    }

    //选择相片
    private fun showChoosePhotoDialog() {
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(getContext(), this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    //上传的图片
    var mSelectImgIds = ""

    //选择退款方式
    private fun showRefundTypeDialog() {
        val typeList = arrayListOf<BrandResp>()
        // The ids 1 and 2 match the codes listed above mRefundType.
        typeList.add(BrandResp().apply { id = 1;title = "仅退款" })
        typeList.add(BrandResp().apply { id = 2;title = "退货退款" })
        val pickerView = OptionsPickerBuilder(
            getContext()
        ) { options1, _, _, options4 ->
            if (typeList.size > 0) {
                // options1 is the selected row of the single-column picker and indexes straight
                // into typeList.
                mRefundType = typeList[options1].id
                text_refund_type.text = typeList[options1].title
            }
        }.setTitleText("")
            .setSubmitColor(resources.getColor(R.color.theme))
            .setCancelColor(resources.getColor(R.color.edit_hint))
            .setDividerColor(resources.getColor(R.color.line))
            .setTextColorCenter(resources.getColor(R.color.theme))
            .setContentTextSize(20)
            .build<BrandResp>()
        pickerView.setPicker(typeList)//添加数据源
        pickerView.show() //弹出选择器
    }

    //选择退款原因
    private fun showRefundWhyDialog(whyList: List<BrandResp>?) {
        if (whyList == null || whyList.size == 0) {
            showToast("退款原因有误")
            return
        }
        val pickerView = OptionsPickerBuilder(
            getContext()
        ) { options1, options2, options3, options4 ->
            if (whyList.size > 0) {
                // The chosen reason's id replaces the -1 sentinel that the submit check tests for.
                mRefundId = whyList[options1].id
                text_refund_why.text = whyList[options1].title
            }
        }.setTitleText("")
            .setSubmitColor(resources.getColor(R.color.theme))
            .setCancelColor(resources.getColor(R.color.edit_hint))
            .setDividerColor(resources.getColor(R.color.line))
            .setTextColorCenter(resources.getColor(R.color.theme))
            .setContentTextSize(20)
            .build<BrandResp>()
        pickerView.setPicker(whyList)//添加数据源

        pickerView.show() //弹出选择器
    }

    //加载退款金额
    private fun loadRefundPriceAction() {
        val params = hashMapOf<String, String>()
        // uid and token come from the base class and are sent with each of the three requests
        // here.
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["order_id"] = getOrderId().toString()
        params["product_id"] = getProductIds()
        params["is_part"] = isPart().toString()
        onRequestAction(ORDER_REFUND_PRICE_URL,
            getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // total_price is shown as a formatted string with a ¥ prefix. apply_type is
                    // kept to gate the type row.
                    val data = JSONObject(response).optJSONObject("data")
                    var price = data.optString("total_price")
                    text_refund_price.text = "¥" + stringToFormat(price)
                    mApplyType = data.optInt("apply_type")
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {
                    // Hides the loading indicator that initData shows before this request.
                    hideLoading()
                }
            })
    }

    //加载退款原因
    private fun onLoadRefundWhyAction() {
        showLoading("")
        val params = hashMapOf<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        onRequestAction(ORDER_REFUND_WHY_URL,
            getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // data is read as a raw JSON string and parsed by Gson into a BrandResp list.
                    // A null result is replaced with an empty list.
                    val data = JSONObject(response).getString("data")
                    var list = Gson().fromJson<ArrayList<BrandResp>>(
                        data,
                        object : TypeToken<List<BrandResp?>?>() {}.type
                    )
                    if (list == null) list = arrayListOf()
                    // The cached list is filled in place. If the server returns no reasons,
                    // showRefundWhyDialog shows its error toast instead of a picker.
                    mRefundTypeList!!.clear()
                    mRefundTypeList!!.addAll(list)
                    // Opens the picker right after the fetch, so the first tap on the row still
                    // ends with a choice on screen.
                    showRefundWhyDialog(mRefundTypeList!!)
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }

    /**
     * Index of the next photo to upload. It moves forward only after a response with code 200.
     */
    private var mIndex = 0
    //上传图片
    private fun onUploadImgAction(index : Int) {
        // End of the chain. The trailing comma is dropped before submitting, e.g. "12,34," becomes
        // "12,34".
        if (index >= snpl_photos.data.size) {
            if (mSelectImgIds.isNotEmpty()) mSelectImgIds =
                mSelectImgIds.substring(0, mSelectImgIds.length - 1)
            HHLog.w("传完了：" + mSelectImgIds)
            onApplyAction()
            return
        }
        // Entries are the local file paths the photo picker returned.
        val imgName = snpl_photos.data[index]
        HHLog.w("上传图片：" + index + ">>>" + imgName)
        showLoading("", false, true)
        onRequestUploadIMGAction(imgName, "file", object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val json = JSONObject(response)
                // Any other code neither advances mIndex nor reaches onApplyAction, so the chain
                // stops at this photo.
                if (json.getInt("code") == 200) {
                    // Each id is followed by a comma; the end case removes the last one.
                    mSelectImgIds += json.getJSONObject("data").getString("id") + ","
                    mIndex++
                    onUploadImgAction(mIndex)
                }
            }

            // An upload that did not move the chain on ends it, so the loading is hidden.
            override fun onRequestFinish() {
                if (mIndex == index) hideLoading()
            }
            override fun onRequestError(response: String) {
                showToast("上传图片失败")
            }
        })
    }

    //提交售后
    private fun onApplyAction() {
        // Checked again because this is reached from the upload chain and not only from the
        // button.
        if (getOrderId() == 0) {
            showToast("订单信息有误")
            return
        }
        showLoading("")
        val params = hashMapOf<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        // Only the user's chosen mRefundType is sent here; the server's apply_type is not sent
        // back.
        params["apply_type"] = mRefundType.toString()
        params["order_id"] = getOrderId().toString()
        params["reason_id"] = mRefundId.toString()
        params["content"] = getEditRefunRemark().toString()
        params["imgarr"] = mSelectImgIds
        params["is_part"] = isPart().toString()
        val buyafterId = getRefundApplyId()
        // A non-zero edit id from the extras adds buyafter_id; otherwise the key is left out.
        if (buyafterId != 0) params["buyafter_id"] = buyafterId.toString()
        // The same product id string that the price request sends as product_id is sent here as
        // order_list_id.
        params["order_list_id"] = getProductIds()
        onRequestAction(ORDER_REFUND_APPLY_URL,
            getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    showToast(msg)
                    hideLoading()
                    // Closes the goods screen and opens the success screen, passing refund_id
                    // under the key "orderId". Then this screen finishes.
                    closeActivity(OrderRefundApplyGoodsAct::class.java)
                    var refundId = JSONObject(response).optJSONObject("data").optInt("refund_id")
                    onIntent(OrderRefundApplySuccssAct::class.java,
                        Bundle().apply { putInt("orderId", refundId) })
                    finish()
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Picked photos are added to the grid. The counter shows itemCount out of 6, the limit set
        // on the grid.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {
            snpl_photos.addMoreData(BGAPhotoPickerActivity.getSelectedPhotos(data))
            text_img_count.text = "上传图片(" + snpl_photos.itemCount + "/6)"
        } else if (requestCode == RC_PHOTO_PREVIEW) {
            // The preview returns its whole selection, which replaces the grid's data, so removals
            // made in the preview carry over.
            snpl_photos.data = BGAPhotoPickerPreviewActivity.getSelectedPhotos(data)
            text_img_count.text = "上传图片(" + snpl_photos.itemCount + "/6)"
        }
    }

    override fun onNinePhotoItemExchanged(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        fromPosition: Int,
        toPosition: Int,
        models: ArrayList<String>?
    ) {

    }

    override fun onClickAddNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        models: ArrayList<String>?
    ) {
        // The chooser dialog opens only when all three permissions are already held; otherwise
        // this tap only requests them.
        if (!isHasPermissions(permissionsGroups)) hasRequestPermissions(permissionsGroups) else showChoosePhotoDialog()
    }

    override fun onClickDeleteNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        model: String?,
        models: ArrayList<String>?
    ) {
        // The counter text is refreshed after each removal so it matches the grid.
        snpl_photos.removeItem(position)
        text_img_count.text = "上传图片(" + snpl_photos.itemCount + "/6)"
    }

    override fun onClickNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        model: String?,
        models: ArrayList<String>?
    ) {
        // The grid's current list is passed as both preview and selection; the result comes back
        // under RC_PHOTO_PREVIEW.
        startActivityForResult(
            BGAPhotoPickerPreviewActivity.IntentBuilder(this)
                .previewPhotos(models) // 当前预览的图片路径集合
                .selectedPhotos(models) // 当前已选中的图片路径集合
                .maxChooseCount(snpl_photos.maxItemCount) // 图片选择张数的最大值
                .currentPosition(position) // 当前预览图片的索引
                .isFromTakePhoto(false) // 是否是拍完照后跳转过来
                .build(),
            RC_PHOTO_PREVIEW
        )
    }

    override fun click(v: View) {
        if (v.id == R.id.text_camera) {
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            // The picker limit is the number of free slots, e.g. 6 - 4 = 2 when four photos are
            // already shown. takePhotoAction makes this branch open the camera directly.
            this.startActivityForResult(
                BGAPhotoPickerActivity.IntentBuilder(getContext())
                    .cameraFileDir(takePhotoDir) // 相机拍照时照片的保存目录
                    .maxChooseCount(snpl_photos.maxItemCount - snpl_photos.itemCount) // 最多能选择的图片张数
                    .selectedPhotos(null) // 当前已选中的图片路径集合
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .takePhotoAction(true) // 只执行打开相机拍照
                    .build(),
                RC_CHOOSE_PHOTO
            )
        } else if (v.id == R.id.text_photo) {
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            // Same limit and save directory as the camera branch, but without takePhotoAction, so
            // the album list opens.
            this.startActivityForResult(
                BGAPhotoPickerActivity.IntentBuilder(this)
                    .cameraFileDir(takePhotoDir) // 相机拍照时照片的保存目录
                    .maxChooseCount(snpl_photos.maxItemCount - snpl_photos.itemCount) // 最多能选择的图片张数
                    .selectedPhotos(null) // 当前已选中的图片路径集合
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .build(),
                RC_CHOOSE_PHOTO
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }

    override fun getLayoutId(): Int {
        return R.layout.act_order_refund_apply
    }

}
