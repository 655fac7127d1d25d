/*
 * A centered dialog that shows an image loaded from the given URL and lets the user either close
 * it or pass the image view back to the caller. A plain tap on the content area dismisses the
 * dialog. A long press, or the save button, first calls OnClick with the image view and then
 * dismisses.
 */
package com.valtavia.meihe.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.base.ProDialog

class YaoQingDialog (context: Context?, click: YaoQingDialog.OnClick, imgUrl:String) : ProDialog(context) {

    private val onClick: OnClick = click
    private var url : String = imgUrl

    override fun initLayoutId(): Int {
        return R.layout.dialog_yq
    }

    override fun initWindow() {
        val layoutParams: WindowManager.LayoutParams = window!!.attributes
        // The size is a fraction of the screen, using integer division first. On a 1080px-wide
        // screen the width is 1080 / 6 * 5 = 900px.
        layoutParams.width = Apps.getPhoneWidth() / 6 * 5
        layoutParams.height = Apps.getPhoneHeight() / 4 * 3
        window!!.attributes = layoutParams
        window!!.setGravity(Gravity.CENTER)
    }

    override fun initData() {

    }

    override fun initView() {
        // Loading starts when the view is built, so url must be final by construction time.
        ImageUtil.getInstance().loadImage(context,findViewById<BGAImageView>(R.id.imgYqView),url)
        findViewById<LinearLayout>(R.id.content_layout).setOnClickListener {
            dismiss()
        }
        findViewById<LinearLayout>(R.id.content_layout).setOnLongClickListener {
            if (null != onClick) {
                onClick.click(findViewById<BGAImageView>(R.id.imgYqView))
            }
            dismiss()
            // Returning true consumes the long press, so the tap listener above does not also
            // fire.
            true
        }
        // Does the same as the long press: the callback gets the image view, then the dialog
        // closes.
        findViewById<MediumTextView>(R.id.yqImgSavePhotoBtn).setOnClickListener {
            if (null != onClick) {
                onClick.click(findViewById<BGAImageView>(R.id.imgYqView))
            }
            dismiss()
        }
    }

    override fun onViewClick(v: View) {

    }


    interface OnClick {
        fun click(v: View)
    }

}
