/*
 * Edits the buyer's order remark. The text passed in as the remark extra is filled in at start.
 * Submit writes the trimmed text back under the same key and returns it with result code 6666.
 */
package com.valtavia.meihe.ui.act.shop.order

import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularEditView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct

//买家留言
class OrderSubmitRemarkAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_order_submit_remark
    }

    override fun init() {
        setTitle("买家留言")
        findViewById<RegularEditView>(R.id.edit_remark).setText(getDefultRemark())
    }

    override fun initData() {

    }

    override fun initListener() {

        findViewById<MediumTextView>(R.id.btn_submit).setOnClickListener {
            // The screen must be started with extras, or this line throws. The edited bundle is
            // put back into the intent, so the caller gets every original extra plus the new
            // remark.
            val bundle = intent.extras!!
            bundle.putString("remark", getEditRemark())
            intent.putExtras(bundle)
            setResult(6666, intent)
            finish()
        }
    }

    private fun getEditRemark(): String {
        return findViewById<RegularEditView>(R.id.edit_remark).text.toString().trim()
    }

    private fun getDefultRemark(): String {
        // Returns an empty string when no extras or no remark were passed.
        val bundle = intent.extras ?: return ""
        return bundle.getString("remark", "")
    }
}
