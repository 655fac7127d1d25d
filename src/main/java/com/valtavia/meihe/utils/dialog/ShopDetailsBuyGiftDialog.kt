/*
 * A bottom sheet where the user splits a fixed number of gift units across one gift's spec options
 * and then confirms. setProductInfo must run after initView, because it fills the adapter that
 * initView creates. setProductInfo loads the spec objects, and the plus and minus buttons change
 * each spec's "num" in place. setBuyTotalAndNum then sums those values into the selected count,
 * and the buy button passes details and the gift index to OnClick only once that count reaches the
 * gift's total.
 */
package com.valtavia.meihe.utils.dialog

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.dialog.BaseDialog
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.app.Apps
import java.text.DecimalFormat
import org.json.JSONObject

class ShopDetailsBuyGiftDialog(context: Context?, click: OnClick) :
    BaseDialog(context) {

    private val onClick: OnClick = click
    private var mAdapter: ItemAdapter? = null
    private var mDetails: JSONObject? = null
    /**
     * Taken from the chosen gift's gift_num. It is both the cap on all rows combined and the
     * target the buy button checks.
     */
    private var mTotalNum: Int = 0 //赠品总数
    var giftSpecIndex: Int = 0//赠品下标
    /**
     * Sum of every row's num, rebuilt by setBuyTotalAndNum after each change.
     */
    private var mCheckNum: Int = 0 //已选数
    var specArr = ArrayList<JSONObject>()

    override fun initLayoutId(): Int {
        return R.layout.dialog_shop_gift_buy
    }

    override fun initWindow() {
        // Integer division runs first, so a 2400px screen gives 2400 / 3 * 2 = 1600px of height.
        windowDeploy(-1f, (Apps.getPhoneHeight() / 3 * 2).toFloat(), Gravity.BOTTOM)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {

        setShowType()

        with(findViewById<RecyclerView>(R.id.recyclerView)) {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            isFocusableInTouchMode = false
            layoutManager = LinearLayoutManager(context)
        }
        mAdapter = ItemAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        // Each tap rebuilds the limit from the other rows, so the rows together can never go above
        // mTotalNum.
        mAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val model = mAdapter!!.data[position]
            var num = model.getInt("num") //当前数量
            var _num = 0
            for (j in 0 until mAdapter!!.data.size){
                if (position != j){
                    _num += mAdapter!!.data[j].getInt("num")
                }
            }
            // For example, with a total of 3 and the other rows holding 2, this row may hold at
            // most 1.
            val maxNum = mTotalNum - _num
            when (childView.id) {
                R.id.img_jian -> { //大于0数量的时候可以减
                    if (num > 0) {
                        num--
                    } else {
                        showToast("该商品数量不可再减少了哦")
                        num = 0
                    }
                }
                // A tap at the cap keeps num at maxNum, so repeated taps change nothing.
                R.id.img_add -> if (num >= maxNum) {
                    num = maxNum
                } else {
                    num++
                }
            }
            // The spec object is changed in place, so the new count also shows in the details
            // object that is later passed to the callback.
            model.put("num", num)
            mAdapter!!.notifyItemChanged(position)
            setBuyTotalAndNum()

        }

    }

    fun setShowType() {
        findViewById<MediumTextView>(R.id.btn_buy).visibility = View.VISIBLE
        findViewById<MediumTextView>(R.id.btn_buy).setBackgroundResource(R.drawable.base_button_theme)
        findViewById<MediumTextView>(R.id.btn_buy).setTextColor(Color.parseColor("#ffffff"))
    }

    /**
     * Shows gift giftIndex from details' gift_list. If the list is empty, the header, list and
     * total stay as they were.
     */
    fun setProductInfo(details: JSONObject, giftIndex: Int) {
        this.mDetails = details
        val gift_list = details.getJSONArray("gift_list")
        if (gift_list.length() > 0) {
            val giftDetails = gift_list.getJSONObject(giftIndex)
            this.giftSpecIndex = giftIndex
            val productEntity = giftDetails.getJSONObject("info")

            ImageUtil.getInstance().loadImage(context, findViewById<ImageView>(R.id.img_product),
                productEntity.getString("icon"))
            findViewById<RegularTextView>(R.id.text_title).text = productEntity.getString("title")
            findViewById<MediumTextView>(R.id.gift_total_num).text =
                "请选择当前赠品的规格，此订单可选${giftDetails.getInt("gift_num")}个赠品"
            mTotalNum = giftDetails.getInt("gift_num")
            specArr = ArrayList()
            val speckArr = giftDetails.getJSONArray("spec")
            for (i in 0 until speckArr.length()){
                val speckDetails = speckArr.optJSONObject(i)
                // Spec rows that already carry a num keep it, so a second call with the same
                // details restores the earlier choice.
                if (!speckDetails.has("num")){
                    speckDetails.put("num", 0)
                }
                specArr.add(speckDetails)
            }
            // With more than four specs the sheet grows to 11/12 of the screen, for example 2400 /
            // 12 * 11 = 2200px.
            if (speckArr.length()>4){
                windowDeploy(-1f,(Apps.getPhoneHeight() / 12 * 11).toFloat(),Gravity.BOTTOM)
            }
            mAdapter!!.setData(specArr)
        }
        // Runs even for an empty gift list, so the counter text is always refreshed.
        setBuyTotalAndNum()
    }

    private fun setBuyTotalAndNum(){
        var _num = 0
        mAdapter!!.data.forEach {
            if (it.getInt("num") != 0){
                _num += it.getInt("num")
            }
        }
        mCheckNum = _num
        findViewById<MediumTextView>(R.id.text_min_num).text = "已选数量：$_num/$mTotalNum"
    }

    override fun initData() {
        setOnClickListener(R.id.img_close)
        setOnClickListener(R.id.btn_buy)
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.img_close -> dismiss()
            R.id.btn_buy -> {
                // Confirming is blocked until exactly the full gift count is chosen. The add cap
                // keeps mCheckNum from going above mTotalNum.
                if (mTotalNum > mCheckNum){
                    showToast("还未达到赠送数量")
                    return
                }
                if (null != onClick) {
                    // mDetails is set only by setProductInfo, so that call must come first.
                    onClick.click(v, mDetails!!, giftSpecIndex)
                }
            }
        }
    }

    interface OnClick {
        fun click(view: View, details: JSONObject, giftIndex: Int)
    }

    /**
     * Formats a number with at most two decimals and no trailing zeros, so "12.50" becomes "12.5"
     * and "3.456" becomes "3.46". Text that is not a number gives "0".
     */
    fun stringToFormat(s: String): String {
        var result = "0"
        try {
            val money = s.toDouble()
            val form = DecimalFormat("0.##")
            result = form.format(money)
        } catch (ex: Exception) {
        }

        return result
    }


    class ItemAdapter : BGARecyclerViewAdapter<JSONObject> {

        constructor(recyclerView: RecyclerView?) : super(recyclerView, R.layout.dialog_shop_gift_buy_item)

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.img_jian)
            helper.setItemChildClickListener(R.id.img_add)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            // The spec title goes into text_num and the chosen count into text_name.
            helper.setText(R.id.text_num, model.getString("gg_title"))
            helper.setText(R.id.text_name, model.getString("num"))
        }
    }

}
