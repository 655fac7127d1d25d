/*
 * A centered dialog built from `dialog_kefu`, sized to 5/6 of the screen width and 3/4 of its
 * height. A tap on `content_layout` only closes it. A long press first hands `imgView` to the
 * caller's `OnClick`, then closes.
 */
package com.valtavia.meihe.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.valtavia.library.utils.dialog.BaseDialog
import com.valtavia.meihe.R
import com.valtavia.meihe.app.Apps

class KefuDialog(context: Context, private val onClick: OnClick) : BaseDialog(context) {
    override fun initWindow() {
        //对话框的宽度
        var screenWidth = 0
        screenWidth = Apps.getPhoneWidth()
        val screenHeight: Int
        screenHeight = Apps.getPhoneHeight()
        val localLayoutParams = window!!.attributes
        // The division happens before the multiplication, so a width of 1080 gives 1080 / 6 × 5 =
        // 900.
        localLayoutParams.width = screenWidth / 6 * 5
        localLayoutParams.height = screenHeight / 4 * 3
        window!!.attributes = localLayoutParams
        window!!.setGravity(Gravity.CENTER)
    }

    override fun initView() {
        findViewById<LinearLayout>(R.id.content_layout).setOnClickListener {
            dismiss()
        }
        findViewById<LinearLayout>(R.id.content_layout).setOnLongClickListener {
            val imgView = findViewById<BGAImageView>(R.id.imgView)
            if (onClick != null) {
                onClick.click(imgView)
            }
            dismiss()
            // Returning true consumes the long press, so the plain click listener does not also
            // fire.
            true
        }
    }

    override fun initData() {
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_kefu
    }

    override fun onViewClick(v: View) {
    }

    interface OnClick {
        fun click(v: View)
    }
}
