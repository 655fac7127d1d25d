/*
 * Edits a shipping address and saves it to the server. If the launching intent carries an
 * "address" extra, the form is prefilled from it and its id is sent, so the server treats the save
 * as an edit; otherwise the form starts empty. Selecting the region fetches the province, city and
 * area tree once, stores it in three index-aligned lists, and feeds them to a three-wheel picker
 * that sets the region ids. The save button only becomes active when every required field and at
 * least a province and city are set; each edit or selection re-checks this.
 */
package com.valtavia.meihe.ui.act.user

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularEditView
import com.valtavia.library.weight.font.RegularTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.AddressInfoPO
import com.valtavia.meihe.http.resp.AddressResp
import com.valtavia.meihe.http.resp.CCodePO
import com.valtavia.meihe.http.resp.PCACodePO
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONObject

class AddressSettingAct : ProAct() {

    /**
     * -1 means "not selected". Province and city must both be set before saving; the county may
     * stay -1 and is then left out of the request.
     */
    var mProvinceId: Int = -1
    var mCityId: Int = -1
    var mCountyId: Int = -1
    /**
     * The three lists are parallel: provinceItems[i] has its cities in cityItems[i], and city j of
     * that province has its areas in areaItems[i][j].
     */
    var provinceItems: MutableList<AddressInfoPO> = ArrayList()
    var cityItems: MutableList<MutableList<AddressInfoPO>> = ArrayList()
    var areaItems: MutableList<MutableList<MutableList<AddressInfoPO>>> = ArrayList()

    /**
     * 1 marks the address as the default and 2 does not. It starts at 2 for a new address and is
     * sent as is_default.
     */
    var isDefult = 2

    override fun getLayoutId(): Int {
        return R.layout.act_address_setting
    }

    override fun init() {
        setTitle("设置地址")
        initRefreshView()
        // With no extras the method stops here, leaving the form empty and the ids at -1.
        val info: AddressResp = getAddressInfo() ?: return
        findViewById<RegularEditView>(R.id.text_name).setText(info.username)
        findViewById<RegularEditView>(R.id.text_phone).setText(info.mobile)
        findViewById<RegularTextView>(R.id.text_zone).setText(info.pro_zone)
        findViewById<RegularEditView>(R.id.text_address).setText(info.address)
        mProvinceId = info.province_id
        mCityId = info.city_id
        mCountyId = info.county_id
        isDefult = info.is_default
        // This also refreshes the save button's state, because the region ids were just filled in.
        checkDefultAddress()
    }

    private fun initRefreshView() {
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(false)
        // Pull-to-refresh reloads nothing on this screen; it only closes the spinner after one
        // second.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            Handler().postDelayed({
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
            }, 1000)
        }
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.btn_save).setOnClickListener {
            addAddressAction()
        }
        findViewById<RegularTextView>(R.id.text_zone).setOnClickListener {
            // An empty province list means the region tree has not been loaded yet, so it is
            // fetched and the picker opens from the success callback. Later taps reuse the cached
            // lists.
            if (provinceItems.size == 0) {
                getZoneListAction()
            } else {
                showOptionsDialog(provinceItems, cityItems, areaItems)
            }
        }
        findViewById<ImageView>(R.id.img_defult).setOnClickListener {
            // Tapping toggles between 1 and 2, so two taps return to the starting state.
            isDefult = if (isDefult == 2) 1 else 2
            checkDefultAddress()
        }
        findViewById<RegularEditView>(R.id.text_name).addTextChangedListener(onEditTextChangeListener)
        findViewById<RegularEditView>(R.id.text_phone).addTextChangedListener(onEditTextChangeListener)
        findViewById<RegularEditView>(R.id.text_address).addTextChangedListener(onEditTextChangeListener)
    }

    override fun initData() {
        // Sets the initial enabled or gray state of the save button from the current fields.
        btnCompleteIsClick()
    }

    fun checkDefultAddress() {
        if (isDefult == 1) {
            findViewById<ImageView>(R.id.img_defult).setImageResource(R.mipmap.pic_address_defult_select)
        } else {
            findViewById<ImageView>(R.id.img_defult).setImageResource(R.mipmap.pic_address_defult_normal)
        }
        btnCompleteIsClick()
    }

    private val onEditTextChangeListener = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
        override fun afterTextChanged(editable: Editable?) {
            btnCompleteIsClick()
        }
    }

    /**
     * The checks use untrimmed text. A field holding only spaces therefore enables the button, but
     * addAddressAction trims the value and rejects it with a toast.
     */
    private fun btnCompleteIsClick() {
        if(findViewById<RegularEditView>(R.id.text_name).text.toString().isEmpty()
            || findViewById<RegularEditView>(R.id.text_phone).text.toString().isEmpty()
            || findViewById<RegularEditView>(R.id.text_address).text.toString().isEmpty()
            || mProvinceId == -1
            || mCityId == -1){
            findViewById<MediumTextView>(R.id.btn_save).isClickable = false
            findViewById<MediumTextView>(R.id.btn_save).setBackgroundResource(R.drawable.base_button_gray)
        }else{
            findViewById<MediumTextView>(R.id.btn_save).isClickable = true
            findViewById<MediumTextView>(R.id.btn_save).setBackgroundResource(R.drawable.base_button_theme)
        }
    }

    private fun getAddressInfo(): AddressResp? {
        val bundle = intent.extras ?: return null
        return bundle.getSerializable("address") as AddressResp
    }

    private fun showOptionsDialog(
        provinceItems: List<AddressInfoPO>,
        cityItems: List<List<AddressInfoPO>>,
        areaItems: List<List<List<AddressInfoPO>>>
    ) {
        //返回的分别是三个级别的选中位置
        val pickerView: OptionsPickerView<AddressInfoPO> = OptionsPickerBuilder(context,
            OnOptionsSelectListener { options1, options2, options3, v ->
                var areaName = ""
                // options1, options2 and options3 are the selected wheel positions and index the
                // parallel lists. For example, (2,0,1) picks province 2, its first city and that
                // city's second area.
                if (provinceItems.size > 0) {
                    mProvinceId = provinceItems[options1].id
                    areaName = provinceItems[options1].title
                }
                if (cityItems[options1].isNotEmpty()) {
                    mCityId = cityItems[options1][options2].id
                    // The zone label is the selected names joined by single spaces, such as
                    // "province city area".
                    areaName += " " + cityItems[options1][options2].title
                }
                if (areaItems[options1].isNotEmpty() && areaItems[options1][options2].isNotEmpty()) {
                    mCountyId = areaItems[options1][options2][options3].id
                    areaName += " " + areaItems[options1][options2][options3].title
                } else {
                    // A city with no areas clears any county chosen earlier, so a stale county_id
                    // is not sent.
                    mCountyId = -1
                }
                findViewById<RegularTextView>(R.id.text_zone).setText(areaName)
                // The region ids just changed, so the save button's state is checked again.
                btnCompleteIsClick()
            }).setTitleText("城市选择")
            .setSubmitColor(resources.getColor(R.color.theme)) //确定按钮文字颜色
            .setCancelColor(resources.getColor(R.color.edit_hint)) //取消按钮文字颜色
            .setDividerColor(resources.getColor(R.color.line))
            .setTextColorCenter(resources.getColor(R.color.theme)) //设置选中项文字颜色
            .setContentTextSize(20) //设置滚轮文字大小
            .build()
        pickerView.setPicker(provinceItems, cityItems, areaItems) //三级选择器
        pickerView.show()
    }

    /**
     * 添加地址
     */
    private fun addAddressAction() {
        // Fields are checked in a fixed order: name, phone, region, then street address. The first
        // one that fails shows its toast and stops the save.
        val username: String = findViewById<RegularEditView>(R.id.text_name).text.toString().trim()
        if (username.isEmpty()) {
            showToast("请输入收货人姓名")
            return
        }
        val mobile: String = findViewById<RegularEditView>(R.id.text_phone).text.toString().trim()
        if (mobile.isEmpty()) {
            showToast("请输入收货人手机号码")
            return
        }
        if (mProvinceId == -1 || mCityId == -1) {
            showToast("请选择省市区(县)")
            return
        }
        val address: String = findViewById<RegularEditView>(R.id.text_address).text.toString().trim()
        if (address.isEmpty()) {
            showToast("请输入街道、门牌号")
            return
        }
        showLoading("")
        val params = HashMap<String, String>()
        params["uid"] = uId.toString()
        params["token"] = token
        params["username"] = username
        params["mobile"] = mobile
        params["province_id"] = mProvinceId.toString()
        params["city_id"] = mCityId.toString()
        if (mCountyId != -1) {
            params["county_id"] = mCountyId.toString()
        }
        params["address"] = address
        params["is_default"] = isDefult.toString()
        // Only when editing an existing address is its id added; without an id the request creates
        // a new address.
        if (getAddressInfo() != null) {
            params["id"] = getAddressInfo()!!.id.toString()
        }
        onRequestAction(HttpUrls.ADDRESS_ADD_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // The activity closes after 500 ms, which leaves time for the success toast to
                // appear.
                Handler().postDelayed({
                    finish()
                }, 500)
            }

            // Errors are ignored here, so the form stays open with its values.
            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {
                hideLoading()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
            }
        })
    }

    /**
     * 获取省市区列表
     */
    private fun getZoneListAction() {
        showLoading("")
        onRequestAction(HttpUrls.ZONE_LIST_URL, HttpUrls.getRequestBody(null), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // The response's "data" field holds a JSON array of provinces. Each province has
                // two_list (its cities), and each city has three_list (its areas).
                val jsonObj = JSONObject(response)
                val dataObj: String? = jsonObj.getString("data")
                val pcaCodeList: MutableList<PCACodePO> =
                    Gson().fromJson(dataObj, object : TypeToken<List<PCACodePO>>() {}.type)
                for (p in pcaCodeList) {
                    val options1Items: MutableList<AddressInfoPO> = ArrayList()
                    val options2Items: MutableList<MutableList<AddressInfoPO>> = ArrayList()
                    // options1Items collects this province's cities, and options2Items collects
                    // one area list per city in the same order. A province with two cities, the
                    // first of which has three areas, adds one province entry, a two-entry city
                    // list, and two area lists of sizes 3 and 0.
                    for (c: CCodePO in p.two_list) {
                        val item: AddressInfoPO = AddressInfoPO(c.id, c.title)
                        options1Items.add(item)
                        val cityList: MutableList<AddressInfoPO> = ArrayList()
                        for (area: AddressInfoPO in c.three_list) {
                            cityList.add(area)
                        }
                        options2Items.add(cityList)
                    }
                    // Appending to all three lists in the same step keeps them index-aligned.
                    provinceItems.add(AddressInfoPO(p.id, p.title))
                    cityItems.add(options1Items)
                    areaItems.add(options2Items)
                }
                showOptionsDialog(provinceItems, cityItems, areaItems)
            }

            override fun onRequestError(response: String) {}
            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the onRequestAction calls above; onCancelRequest runs once the activity
        // is torn down.
        onCancelRequest()
    }
}
