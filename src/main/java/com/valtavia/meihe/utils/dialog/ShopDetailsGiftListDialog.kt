/*
 * A bottom sheet, sized to its content, that lists gift descriptions as plain strings, one row
 * each, and closes from its close button. setItemData replaces the whole list and needs the
 * adapter that initView creates, so it must be called after the dialog is set up.
 */
package com.valtavia.meihe.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.dialog.BaseDialog
import com.valtavia.meihe.R
import java.math.BigDecimal

/*商品详情页赠品列表*/
class ShopDetailsGiftListDialog(context: Context?) : BaseDialog(context) {

    private var mAdapter: ItemAdapter? = null

    override fun initLayoutId(): Int {
        return R.layout.dialog_shop_gift
    }

    override fun initWindow() {
        // A height of -2f lets the sheet wrap its content, so short lists make a short sheet.
        windowDeploy(-1f, -2f, Gravity.BOTTOM)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {

        with(findViewById<RecyclerView>(R.id.recyclerView)) {
            layoutManager = LinearLayoutManager(context)
        }
        mAdapter = ItemAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

    }

    override fun initData() {
        setOnClickListener(R.id.img_close)
    }

    /**
     * The strings are shown exactly as given, without formatting.
     */
    fun setItemData(giftList: ArrayList<String>){
        mAdapter!!.setData(giftList)
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.img_close -> dismiss()
        }
    }

    class ItemAdapter : BGARecyclerViewAdapter<String> {

        constructor(recyclerView: RecyclerView?) : super(recyclerView, R.layout.dialog_shop_gift_item)

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: String) {
            helper.setText(R.id.text_num, model)
        }

        /**
         * Uses exact decimal math: "12.500" becomes "12.5", and "100.00" strips to 1E+2 but prints
         * as "100". Text that cannot be parsed gives "0".
         */
        fun stringToFormat(s: String): String {
            var result = "0"
            try {
                val money = BigDecimal(s).stripTrailingZeros()
                result = money.toPlainString()
            } catch (ex: Exception) {
            }

            return result
        }
    }

}
