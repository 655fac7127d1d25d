/*
 * Collects a courier company and a tracking number for an after-sales return and posts them. The
 * company list is fetched on a tap of text_company only while the cached mCompanyList is empty,
 * and is shown in an options picker. The picked company's title is written into that same text
 * view. Submit reads that text and the trimmed tracking number and rejects the request if either
 * is empty. It then sends them with refundApplyId and orderId from the launching extras, and
 * success finishes the screen.
 */
package com.valtavia.meihe.ui.act.shop.order

import android.view.View
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BrandResp
import org.json.JSONObject

//填写快递单号
class OrderRefundCourierAct : ProAct() {

    /**
     * Starts empty in init. An empty list means the data must be fetched from the server; a
     * non-empty list is reused without a new request.
     */
    var mCompanyList: ArrayList<BrandResp>? = null

    override fun getLayoutId(): Int {
        return R.layout.act_order_refund_courier
    }

    override fun init() {
        setTitle("填写快递单号")

        mCompanyList = ArrayList()
    }

    override fun initData() {

    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.text_company).setOnClickListener {
            // If the fetch returns an empty list, the picker shows a toast instead, and each later
            // tap fetches again.
            if (mCompanyList!!.size != 0) {
                showRefundCourierDialog(mCompanyList!!)
            } else {
                onLoadRefundCourierListAction()
            }
        }

        findViewById<MediumTextView>(R.id.btn_submit).setOnClickListener {
            onSubmitAction()
        }
    }

    private fun getEditCode(): String {
        return findViewById<MediumEditView>(R.id.edit_code).text.toString().trim()
    }

    fun getOrderId(): Int {
        val bundle = intent.extras
        if (bundle == null) {
            return 0
        }
        return bundle.getInt("orderId", 0)
    }

    /**
     * Returns 0 when the extras or the refundApplyId key are missing; the value is sent as
     * buyafter_id.
     */
    fun getOrderApplyId(): Int {
        val bundle = intent.extras
        if (bundle == null) {
            return 0
        }
        return bundle.getInt("refundApplyId", 0)
    }

    /**
     * A null or empty list only shows a toast. Otherwise the picker rows are the BrandResp items
     * themselves.
     */
    private fun showRefundCourierDialog(companyList: MutableList<BrandResp>?) {
        if (companyList == null || companyList.size == 0) {
            showToast("快递公司信息有误")
            return
        }

        val pvOptions: OptionsPickerView<BrandResp> = OptionsPickerBuilder(
            context,
            object : OnOptionsSelectListener {
                // options1 is the row index into companyList, and only the first column is used.
                // The title goes into text_company, where onSubmitAction reads it.
                override fun onOptionsSelect(options1: Int, option2: Int, options3: Int, v: View?) {
                    if (companyList.size > 0) {
                        findViewById<MediumTextView>(R.id.text_company).text =
                            companyList[options1].title
                    }
                }
            }).setTitleText("")
            .setSubmitColor(resources.getColor(R.color.theme))
            .setCancelColor(resources.getColor(R.color.edit_hint))
            .setDividerColor(resources.getColor(R.color.line))
            .setTextColorCenter(resources.getColor(R.color.theme))
            .setContentTextSize(20)
            .build()
        pvOptions.setPicker(companyList)
        pvOptions.show()
    }

    private fun onLoadRefundCourierListAction() {
        showLoading("")

        val params: HashMap<String, String> = hashMapOf()
        params["uid"] = getUId().toString()
        params["token"] = getToken()

        onRequestAction(HttpUrls.ORDER_REFUND_COURIER_URL,
            HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // data is read as a raw JSON string and converted by Gson into a list of
                    // BrandResp.
                    val data = JSONObject(response).getString("data")

                    mCompanyList =
                        Gson().fromJson(data, object : TypeToken<List<BrandResp>>() {}.type)
                    // Gson returns null for a JSON null, so the code falls back to an empty list
                    // to keep the size checks in the click listener working.
                    if (mCompanyList == null) {
                        mCompanyList = arrayListOf()
                    }

                    // Opens the picker right after the fetch, so a single tap both loads the list
                    // and shows it.
                    showRefundCourierDialog(mCompanyList!!)
                }

                override fun onRequestFinish() {
                    hideLoading()
                }

                override fun onRequestError(response: String) {
                }
            })
    }

    private fun onSubmitAction() {
        // The company is whatever text_company displays, so it counts as chosen once the picker
        // has filled it in.
        val company = findViewById<MediumTextView>(R.id.text_company).text.toString()
        if (company.isEmpty()) {
            showToast("请选择快递公司")
            return
        }
        val code = getEditCode()
        if (code.isEmpty()) {
            showToast("请输入快递单号")
            return
        }

        showLoading("")

        val params: HashMap<String, String> = HashMap()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["buyafter_id"] = getOrderApplyId().toString()
        params["kuaidi_hao"] = code
        params["kuaidi_company"] = company
        params["order_id"] = getOrderId().toString()

        onRequestAction(HttpUrls.ORDER_REFUND_COURIER_SUBMIT_URL,
            HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                // Shows the server's msg, then closes the screen.
                override fun onRequestSuccess(msg: String, response: String) {
                    showToast(msg)
                    hideLoading()
                    finish()
                }

                override fun onRequestFinish() {
                    hideLoading()
                }

                override fun onRequestError(response: String) {
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }

}
