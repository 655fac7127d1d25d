/*
 * Lets the user rate each product of an order and submit all the ratings in one request. Rows come
 * from the launching intent's "pList" extra. Child clicks on a row set its rating type, open a
 * text dialog, or start the photo picker or preview. Picked photos return through onActivityResult
 * and are uploaded one after another, and each returned id is added to the row held in
 * mSelectItem, so that row and mSelectPosition must be set before the picker opens. The submit
 * button checks getCommentInfo first, then after confirmation posts it with the order id and moves
 * on to the success screen.
 */
package com.valtavia.meihe.ui.act.shop.order

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.order.OrderCommentAddAdapter
import com.valtavia.meihe.base.BaseSDPath
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.ImgResp
import com.valtavia.meihe.http.resp.OrderCommentItem
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout
import com.valtavia.meihe.utils.dialog.OrderCommentContentDialog
import com.valtavia.meihe.utils.dialog.TipsDialog
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class OrderCommentAct : ProAct() {

    /**
     * Created in initOrderRecyclerView, which init calls, so the non-null assertions below rely on
     * init having run before any click or result callback.
     */
    var mAdapter: OrderCommentAddAdapter? = null
    /**
     * Set by a row's add-image or preview click; the upload chain adds every returned image to
     * whatever row this holds when each response arrives.
     */
    var mSelectItem:OrderCommentItem? = null

    //权限组
    private val permissionsGroups = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    //照片相关
    private val RC_CHOOSE_PHOTO = 1
    private val RC_PHOTO_PREVIEW = 2
    /**
     * Adapter position of mSelectItem, redrawn when the upload chain ends; -1 until a row's photo
     * button or preview is tapped.
     */
    var mSelectPosition = -1
    /**
     * Paths returned by the picker for the current upload chain; each new pick replaces the list
     * rather than appending to it.
     */
    var imgList = ArrayList<String>()

    override fun init() {
        setTitle("评价")
        initOrderRecyclerView()
    }

    override fun initData() {

    }

    override fun initListener() {

        // An empty result from getCommentInfo means some row lacks a rating or text, so only a
        // tips dialog is shown and nothing is submitted.
        findViewById<MediumTextView>(R.id.btn_submit).setOnClickListener {
            val commentInfo = getCommentInfo();
            HHLog.w("评论信息：${commentInfo}")
            if(commentInfo.isEmpty()){
                val dialog = TipsDialog(getContext(),null);
                dialog.show()
                dialog.setTips("列表每个商品的评价类型和评价内容都不能为空，请填完后再提交")
                return@setOnClickListener
            }

            // Submission starts only when the clicked view is the dialog's confirm button; any
            // other view id does nothing here.
            val dialog = TipsDialog(getContext(),object :TipsDialog.OnClick{
                override fun click(v: View) {
                    if(v.id == R.id.tv_confirm){
                        onSubmitCommentAction()
                    }
                }

            });
            dialog.show()
            dialog.setTips("提交后不可修改，请确认内容后提交")
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.act_order_comment
    }


    /**
     * 初始化话订单列表
     */
    private fun initOrderRecyclerView(){
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mAdapter = OrderCommentAddAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // The rows are copies of the intent's list; ratings, text and images set below are written
        // onto these objects, which getCommentInfo later reads.
        mAdapter!!.setData(getProductList())
        // Rating buttons store 1, 2 or 3 in commentType and redraw only that row; getCommentInfo
        // treats 0 as unrated.
        mAdapter!!.setOnItemChildClickListener { group, view, i ->

            val item = mAdapter!!.data.get(i)
            if(view.id == R.id.good_layout){//好评
                item.commentType =1;
                mAdapter!!.notifyItemChanged(i);
            }else if(view.id == R.id.center_layout){//中评
                item.commentType =2;
                mAdapter!!.notifyItemChanged(i);
            }else if(view.id == R.id.bad_layout){//差评
                item.commentType =3;
                mAdapter!!.notifyItemChanged(i);
            }else if(view.id == R.id.text_comment_content){//评论内容
                // The dialog opens prefilled with the row's current text, and its callback writes
                // the new text back to that same row.
                val dialog = OrderCommentContentDialog(getContext(),object : OrderCommentContentDialog.OnClick{
                    override fun click(inputMsg: String) {
                        item.commentRemark = inputMsg
                        mAdapter!!.notifyItemChanged(i);
                    }

                });
                dialog.show();
                dialog.setShowEditText(item.commentRemark)

            }
        }
        mAdapter!!.setOnChildItemClickListener(object : OrderCommentAddAdapter.IChildItemListener{
            override fun onAddImgClick(
                snplPhotos: BGASortableNinePhotoLayout,
                position: Int,
                item: OrderCommentItem
            ) {
                // Without all three permissions, permission is requested and the picker does not
                // open; the user has to tap again after granting.
                if(!isHasPermissions(permissionsGroups)){
                    hasRequestPermissions(permissionsGroups)
                } else{
                    mSelectItem = item
                    mSelectPosition = position
                    val file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
                    // The picker can return only the free slots: with a maximum of 9 and 3 photos
                    // already in the row, up to 6 can be chosen.
                    val photoPickerIntent: Intent = BGAPhotoPickerActivity.IntentBuilder(getContext())
                        .cameraFileDir(file)
                        .maxChooseCount(snplPhotos.maxItemCount - snplPhotos.itemCount)
                        .selectedPhotos(null)
                        .pauseOnScroll(false)
                        .build()
                    startActivityForResult(photoPickerIntent, RC_CHOOSE_PHOTO)
                }
            }

            override fun onPreViewClick(
                snplPhotos: BGASortableNinePhotoLayout,
                position: Int,
                item: OrderCommentItem
            ) {
                mSelectItem = item
                mSelectPosition = position
                val photoPreviewIntent: BGAPhotoPreviewActivity.IntentBuilder = BGAPhotoPreviewActivity.IntentBuilder(mContext)
                    .saveImgDir( null)// 保存图片的目录
                // With exactly one photo the single-image preview is used; with more, the full
                // list opens at the tapped position.
                if (snplPhotos.itemCount == 1) {
                    // 预览单张图片
                    photoPreviewIntent.previewPhoto(snplPhotos.data.get(0))
                } else if (snplPhotos.itemCount > 1) {
                    // 预览多张图片
                    photoPreviewIntent.previewPhotos(snplPhotos.data)
                        .currentPosition(position) // 当前预览图片的索引
                }
                startActivity(photoPreviewIntent.build())
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick from RC_CHOOSE_PHOTO starts uploading; a cancelled pick leaves
        // the row unchanged.
        if (resultCode == RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {
            showLoading("",false,true)
            imgList = BGAPhotoPickerActivity.getSelectedPhotos(data);
            //先上传图片
            mIndex = 0;
            // The counter is reset before the first call because each success callback reads
            // mIndex, not its own index, to choose the next image.
            onUploadImgAction(0);

        }

    }

    /**
     * Returns 0 when the intent has no extras or no orderId entry; that value is sent as order_id
     * and passed on to the success screen.
     */
    fun getOrderId():Int{
        if(intent.extras == null) return 0;
        return intent.extras!!.getInt("orderId",0)
    }

    fun getProductList():ArrayList<OrderCommentItem>{
        val arr = ArrayList<OrderCommentItem>()
        if(intent.extras == null) return arr;
        // A missing pList leaves the list empty; the stored value is cast to a list of
        // OrderCommentItem without checking its element type.
        val listObj = intent.extras!!.getSerializable("pList")?:return  arr;
        val list = listObj as ArrayList<OrderCommentItem>
        arr.addAll(list)
        return arr
    }

    /**
     * Builds one JSON object per row in adapter order, with return_id, product_id, content, imgarr
     * and comment_type; as soon as any row has empty text or commentType 0 it returns an empty
     * string, discarding the rows already built.
     */
    fun getCommentInfo():String{
        val data = mAdapter!!.data
        val arr = JSONArray();
        for (item in data){
            val obj = JSONObject()
            obj.put("return_id",item.returnId)
            obj.put("product_id",item.pId)
            val content = item.commentRemark;
            val commentType = item.commentType;
            if(content.isEmpty() || commentType == 0) return "";
            obj.put("content",content)
            obj.put("imgarr",item.getImgIds())
            obj.put("comment_type",commentType)
            arr.put(obj)
        }
        return arr.toString();
    }

    //递归上传图片
    var mIndex = 0;
    /**
     * Uploads the picked images one at a time. The next upload starts only from the success
     * callback of the previous one, and only when the response code is 200. mIndex holds the next
     * index to send and is reset to 0 once the whole list is done or an upload fails.
     */
    fun onUploadImgAction(index: Int) {
        // With two images, index 0 succeeds, mIndex becomes 1 and index 1 is sent; that succeeds,
        // mIndex becomes 2, and this branch ends the chain.
        if(index >= imgList.size){
            HHLog.w("传完了：${mIndex}")
            mIndex = 0;
            mAdapter!!.notifyItemChanged(mSelectPosition);
            hideLoading()
            return;
        }
        val imgPath = imgList.get(index);
        HHLog.w("上传图片：${index}>>>${imgPath}")
        onRequestUploadIMGAction(imgPath,"file",object :IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                val json = JSONObject(response);
                // Any other code adds nothing and leaves mIndex equal to index, so the rest of the
                // list is not sent.
                if(json.getInt("code") == 200){
                    val imgId = json.getJSONObject("data").optString("id")
                    val imgResp = ImgResp();
                    imgResp.img_id = imgId;
                    imgResp.imgPath = imgPath;
                    // Each image id is stored on the row together with its local path; the row is
                    // redrawn only when the chain ends.
                    mSelectItem!!.addImgItem(imgResp);
                    mIndex += 1;
                    onUploadImgAction(mIndex);
                }
            }

            override fun onRequestError(errorResponse: String) {
                // The chain is not advanced here; with mIndex still equal to index,
                // onRequestFinish hides the loading.
                showToast("上传图片失败")
            }

            override fun onRequestFinish() {
                // An upload that did not move the chain on ends it, so the loading is hidden.
                if (mIndex == index) {
                    mIndex = 0;
                    mAdapter!!.notifyItemChanged(mSelectPosition);
                    hideLoading()
                }
            }

        })
    }

    //提交评价
    fun onSubmitCommentAction(){

        showLoading("")
        val params = HashMap<String, String>()
        params["uid"] = uId.toString()
        params["token"] = token
        params["order_id"] = getOrderId().toString()
        params["type"] = "1"
        params["hide_name"] = "0"
        // The array is rebuilt from the rows at submit time, so changes made between the check and
        // the confirm click are included.
        params["arrinfo_android"] = getCommentInfo()



        onRequestAction(HttpUrls.ORDER_COMMENT_ADD_URL,HttpUrls.getRequestBody(params),object :IRequestCallback{
            // On success, the success screen opens with the same order id and this activity
            // finishes, so going back does not return to the filled form.
            override fun onRequestSuccess(msg: String, response: String) {
                        var jsonObject = JSONObject(response);
                showToast(msg)
                hideLoading();
                val bundle = Bundle();
                bundle.putInt("orderId",getOrderId())
                onIntent(OrderCommentSuccssAct::class.java,bundle)
                finish();
            }

            override fun onRequestError(errorResponse: String) {

            }

            override fun onRequestFinish() {

                // This also hides the loading for failed requests, since onRequestError does
                // nothing.
                hideLoading()
            }

        })
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancels outstanding requests when the screen is destroyed, since their callbacks touch
        // mAdapter and this activity's views.
        onCancelRequest();
    }
}
