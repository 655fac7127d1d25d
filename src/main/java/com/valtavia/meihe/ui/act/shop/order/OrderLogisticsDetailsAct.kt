/*
 * Shows one shipment of an order. It reads an order id and a waybill number from the launching
 * intent and posts them, with the user's uid and token, to the package-details endpoint. It then
 * fills the screen from the returned "data" object. setLogisticsDetails inflates one row per
 * product in "son_list" into productLayout and hands the "wuliu_list" tracking entries to
 * ItemAdapter, which draws them as a vertical timeline. The same request runs on first load and on
 * pull-to-refresh, and mDetailsObj keeps the last response for the image preview.
 */
package com.valtavia.meihe.ui.act.shop.order

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.BaseSDPath
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import java.io.File
import kotlinx.android.synthetic.main.act_order_logistics_details.*
import org.json.JSONObject

class OrderLogisticsDetailsAct : ProAct() {

    /**
     * Holds the last "data" object and stays null until a response arrives, so a tap on the image
     * before then returns early.
     */
    var mDetailsObj: JSONObject? = null
    var mAdapter: ItemAdapter? = null

    override fun init() {
        setTitle("物流详情")
        initRefreshLayout()
        initRecyclerView()

        textStatus.visibility = View.GONE
    }

    override fun initListener() {
        textCopy.setOnClickListener {
            // Copies whatever setLogisticsDetails last wrote into textNumber, not the intent
            // extra.
            val cmb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cmb.setPrimaryClip(ClipData.newPlainText(null, textNumber.text.toString()))
            showToast("运单号码已复制到粘贴板")
        }

        imgView.setOnClickListener {
            // optString gives "" for a missing key, so a loaded response without "imgarr" still
            // opens the preview with an empty path.
            val httpThumbnailImg: String = mDetailsObj?.optString("imgarr") ?: return@setOnClickListener
            val imgDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val builder = BGAPhotoPreviewActivity.IntentBuilder(this)
                .saveImgDir(imgDir)
            builder.previewPhoto(httpThumbnailImg)
            startActivity(builder.build())
        }
    }

    override fun initData() {
        // The loading dialog opened here is dismissed in onRequestFinish.
        showLoading("")
        onLoadLogisticsDetailsAction()
    }

    private fun initRefreshLayout() {
        // Load-more is enabled, but its listener finishes at once and each response calls
        // finishLoadMoreWithNoMoreData, so no paging happens.
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener {
            onLoadLogisticsDetailsAction()
        }
        smartRefreshLayout.setOnLoadMoreListener {
            smartRefreshLayout.finishLoadMore()
        }
    }

    private fun initRecyclerView() {
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = ItemAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        mAdapter!!.setOnItemChildClickListener { group, view, position ->
            val itemObj = mAdapter!!.data[position] as JSONObject

        }
    }

    /**
     * Returns 0 when there are no extras or no "orderId"; onLoadLogisticsDetailsAction treats 0 as
     * an invalid order and sends nothing.
     */
    fun getOrderId(): Int {
        val bundle = intent.extras ?: return 0
        return bundle.getInt("orderId", 0)
    }

    /**
     * Returns "" when absent, and that empty value is still sent as wuliu_number.
     */
    fun getWuLiuNumber(): String {
        val bundle = intent.extras ?: return ""
        return bundle.getString("wuliu_number", "")
    }

    private fun setLogisticsDetails(dataObj: JSONObject) {
        mDetailsObj = dataObj
        ImageUtil.getInstance()
            .loadImage(context, imgView, dataObj.optString("imgarr"))
        textNumber.text = dataObj.optString("wuliu_number")
        textLogisticsTitle.text = dataObj.optString("logistics_title")

        val productArr = dataObj.optJSONArray("son_list")
        val productCount = productArr.length()
        // The count comes from the son_list length, so three products give "包裹内3个商品".
        textCount.text = "包裹内" + productCount + "个商品"
        // Clearing first makes a refresh replace the product rows instead of appending a second
        // copy.
        productLayout.removeAllViews()
        for (i in 0 until productArr.length()) {
            val itemObj = productArr.optJSONObject(i)
            val info = itemObj.optJSONObject("info_json")

            val view = LayoutInflater.from(mContext).inflate(R.layout.item_order_product_logistics, null)
            ImageUtil.getInstance()
                .loadImage(mContext, view.findViewById(R.id.imgView), info.optString("imgurl"))
            (view.findViewById(R.id.textTitle) as MediumTextView).text = info.optString("title")
            (view.findViewById(R.id.textPrice) as MediumTextView).text = "单价￥" + stringToFormat(info.optString("new_price"))

            // The divider is hidden only under the final row, so with three products rows 0 and 1
            // show vLine and row 2 does not.
            if (i == productArr.length() - 1) {
                view.findViewById<View>(R.id.vLine).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.vLine).visibility = View.VISIBLE
            }

            productLayout.addView(view)
        }

        val logisticsArr = dataObj.optJSONArray("wuliu_list")
        // When "wuliu_list" is missing, the adapter keeps the entries from the previous load.
        if (logisticsArr != null) {
            val list = ArrayList<JSONObject>()
            for (i in 0 until logisticsArr.length()) {
                list.add(logisticsArr.optJSONObject(i))
            }
            // Assigning data replaces the adapter's whole list rather than adding to it.
            mAdapter!!.data = list
        }
    }

    private fun onLoadLogisticsDetailsAction() {
        if (getOrderId() == 0) {
            showToast("订单有误")
            // No request is sent on this path, so the refresh indicator has to be stopped here.
            smartRefreshLayout.finishRefresh()
            return
        }
        val jsonObj = HashMap<String, String>()
        jsonObj["uid"] = getUId().toString()
        jsonObj["token"] = getToken()
        jsonObj["order_id"] = getOrderId().toString()
        jsonObj["wuliu_number"] = getWuLiuNumber().toString()

        onRequestAction(HttpUrls.ORDER_LOGISTICS_PACKAGE_DETAILS_URL, HttpUrls.getRequestBody(jsonObj),
            object : IRequestCallback {
                override
                fun onRequestSuccess(msg: String, response: String) {
                    // Only the "data" member of the response body is used for the screen.
                    val dataObj = JSONObject(response).optJSONObject("data")
                    setLogisticsDetails(dataObj)
                }

                override
                // Closes the loading dialog, ends the pull-to-refresh and marks load-more as
                // having no more data.
                fun onRequestFinish() {
                    hideLoading()
                    smartRefreshLayout.finishRefresh()
                    smartRefreshLayout.finishLoadMoreWithNoMoreData()
                }

                override
                fun onRequestError(response: String) {

                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Calls onCancelRequest as the activity is destroyed, tying the pending details request to
        // this screen's lifetime.
        onCancelRequest()
    }

    override fun getLayoutId(): Int {
        return R.layout.act_order_logistics_details
    }


    /**
     * Binds each tracking entry's "ftime" and "context" fields into item_order_logistics_record,
     * one row per entry in the list set by setLogisticsDetails.
     */
    class ItemAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_order_logistics_record) {

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            helper.setText(R.id.text_date, model.optString("ftime"))
            helper.setText(R.id.text_status, model.optString("context"))
            val topLine = helper.getView<View>(R.id.top_line)
            val point = helper.getView<View>(R.id.point)
            val bottomLine = helper.getView<View>(R.id.bottom_line)
            // Timeline styling: the first entry has no line above it and a theme-coloured point,
            // the last has no line below it. A single entry takes the first branch and also has no
            // line below it.
            if (position == 0) {
                topLine.visibility = View.INVISIBLE
                point.setBackgroundResource(R.drawable.base_point_theme)
                // With one entry, data.size is 1, so this entry hides both lines and shows only
                // the theme point.
                bottomLine.visibility = if (data.size == 1) View.INVISIBLE else View.VISIBLE
            } else if (position == data.size - 1) {
                topLine.visibility = View.VISIBLE
                point.setBackgroundResource(R.drawable.base_point_gray)
                bottomLine.visibility = View.INVISIBLE
            } else {
                topLine.visibility = View.VISIBLE
                point.setBackgroundResource(R.drawable.base_point_gray)
                bottomLine.visibility = View.VISIBLE
            }
        }

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {

        }
    }
}
