/*
 * Confirms that a post was released: it clears the title and fills the message with a service
 * phone number taken from the intent extras. It offers two actions: open the post's details using
 * the "tieId" extra, or close the screen. Both private getters re-read `intent.extras` on every
 * call and return a fixed fallback when the extras or the key are absent.
 */
package com.valtavia.meihe.ui.act.tie

import android.os.Bundle
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct

/**
 * 发布帖子成功
 */
class TieReleaseSuccessAct : ProAct() {

    override fun init() {
        setTitle("")

        // The number comes from getKefuMobileStr, so the message still shows the fallback text
        // when the launching intent passed no "mobile" extra.
        findViewById<MediumTextView>(R.id.text_success_msg)!!.text = "若长时间未审核，您可联系我们的客服：${getKefuMobileStr()}"
    }

    override fun initData() {

    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.text_details)!!.setOnClickListener {
            // getTieId reads the extras again on each call. A missing bundle or missing "tieId"
            // yields -1, which shows a toast and leaves this screen open.
            when(getTieId()){
                -1->{
                    showToast("帖子id有误")
                    return@setOnClickListener
                }
                else->{
                    val bundle = Bundle()
                    bundle.putInt("tieId", getTieId())
                    onIntent(TieDetailsAct::class.java, bundle)
                    // Finishing after starting the details screen means Back from the details does
                    // not return to this confirmation.
                    finish()
                }
            }
        }

        findViewById<MediumTextView>(R.id.text_back_home)!!.setOnClickListener {
            finish()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.act_tie_release_success
    }

    /**
     * 帖子的id
     */
    private fun getTieId():Int{
        val extras = intent.extras
        if(extras==null){
            return -1
        }
        // -1 is the "no id" sentinel, so a stored id of -1 is handled the same as a missing one.
        return extras.getInt("tieId", -1)
    }

    /**
     * 获取客服的mobile（字符串）
     */
    private fun getKefuMobileStr():String{
        val extras = intent.extras
        if(extras==null){
            return "400-000-0000"
        }
        return extras.getString("mobile", "400-000-0000")
    }

}
