/*
 * A bottom-anchored dialog that shows a product's brief terms: minimum quantity, postage,
 * after-sales, delivery, city and other notes. setBriefMessage copies these six fields from a
 * ProductDetailsResp into text views. Both the close image and the acknowledge button dismiss it.
 */
package com.valtavia.meihe.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import com.valtavia.library.utils.dialog.BaseDialog
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.ProductDetailsResp
import kotlinx.android.synthetic.main.dialog_shop_brief.*

class ShopDetailsBriefDialog(context: Context?) : BaseDialog(context) {
    override fun initWindow() {
        windowDeploy(-1f, -2f, Gravity.BOTTOM)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    // Each field is converted with toString, so numeric fields such as rise_num display as plain
    // text.
    fun setBriefMessage(details: ProductDetailsResp){
        text_min_num.text = details.rise_num.toString()
        text_postage.text = details.postage_brief.toString()
        text_after_sales.text = details.after_brief.toString()
        text_delivery.text = details.deliver_brief.toString()
        text_city.text = details.shop_city.toString()
        text_other_brief.text = details.other_brief.toString()
    }

    override fun initView() {

    }

    override fun initData() {
        setOnClickListener(R.id.img_close)
        setOnClickListener(R.id.btn_know)
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            // Both views share a single branch because each one only closes the dialog.
            R.id.btn_know,R.id.img_close -> {
                dismiss()
            }
        }
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_shop_brief
    }
}
