/*
 * A bottom-anchored dialog for adding or editing a reservation. It holds a remark text and a
 * planned time chosen from a year-to-minute picker. setItemData can prefill both fields. When the
 * item carries an id, it also switches the title to edit mode and stores that id. The submit
 * button checks that both fields are non-empty, then posts content, plan_time, uid, token and,
 * when present, id to RESERVATION_ADD. On success the dialog shows the server message, dismisses
 * itself and then calls OnClick so the caller can react.
 */
package com.valtavia.meihe.utils.dialog

import android.content.Context
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProDialog
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import kotlinx.android.synthetic.main.dialog_reservation_add.*
import org.json.JSONObject

class ReservationDialog(context: Context?, click: OnClick) : ProDialog(context) {
    private val onClick: OnClick = click

    /**
     * An empty value means a new reservation. When it is non-empty, getAddSubmit sends it as "id".
     * It is set by setId or by setItemData.
     */
    private var id_2 = ""//更新ID

    fun interface OnClick {
        fun click()
    }

    override fun initWindow() {
        windowDeploy(-1f, -2f, Gravity.BOTTOM)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        // The red asterisk before each label marks the field as required, matching the checks in
        // the submit handler.
        yyTitle01.text = Html.fromHtml(
            "<font color='red'>*</font><font color='black'>预约详情</font>",
            Html.FROM_HTML_MODE_LEGACY
        )
        yyTitle02.text = Html.fromHtml(
            "<font color='red'>*</font><font color='black'>预约时间</font>",
            Html.FROM_HTML_MODE_LEGACY
        )
    }

    override fun initData() {
        setOnClickListener(R.id.img_close)
        yyTime.setOnClickListener {
            showDateDialog()
        }
        btn_add.setOnClickListener {
            // Both the remark and a picked or loaded time are required before submitting.
            if (getRemark().isEmpty()) {
                showToast("请填写预约详情")
                return@setOnClickListener
            }
            // The time text is filled either by the picker callback or by setItemData, so a
            // prefilled reservation can be resubmitted without reopening the picker.
            if (yyTime.text.isEmpty()) {
                showToast("请选择预约时间")
                return@setOnClickListener
            }
            getAddSubmit()
        }
    }

    fun getId(): String {
        return id_2
    }

    fun setId(id: String) {
        id_2 = id
    }

    fun setItemData(item: JSONObject) {
        // JSONObject.getString throws when the key is absent, so the item must contain planTime.
        // The content and id keys are optional and are checked with has first.
        val string = item.getString("planTime")
        yyTime.text = string
        if (item.has("content")) {
            val string1 = item.getString("content")
            et_remark.setText(string1)
        }
        // The else branch leaves id_2 untouched, so an id set earlier through setId is still sent
        // on submit.
        if (item.has("id")) {
            yyDialogTitle.text = "修改预约"
            val string1 = item.getString("id")
            id_2 = string1
        } else {
            yyDialogTitle.text = "新增预约"
        }
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.img_close -> {
                dismiss()
            }
        }
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_reservation_add
    }


    private fun getRemark(): String {
        return et_remark.text.toString()
    }

    private fun showDateDialog() {
        //时间选择器
        val selectedDate = Calendar.getInstance()//系统当前时间
        val startDate = Calendar.getInstance()
        startDate.set(1900, 1, 1, 0, 0, 0)
        // 弹出时间选择器，回调返回选中的时间
        val pvTime = TimePickerBuilder(context) { date, v ->
            yyTime.text = getTime(date)
        }.setType(booleanArrayOf(true, true, true, true, true, false))//年月日时分
            .isDialog(true)
            .setSubmitColor(context.resources.getColor(R.color.theme))//确定按钮文字颜色
            .setCancelColor(context.resources.getColor(R.color.edit_hint))//取消按钮文字颜色
            .setDividerColor(context.resources.getColor(R.color.line))
            .setTextColorCenter(context.resources.getColor(R.color.theme))
            .setDate(selectedDate)
            .isAlphaGradient(true)
            .build()
        val mDialog = pvTime.dialog
        // Full-width, bottom-gravity layout parameters with zero side margins make the picker's
        // container span the screen edge to edge.
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        )
        layoutParams.leftMargin = 0
        layoutParams.rightMargin = 0
        pvTime.dialogContainerLayout.layoutParams = layoutParams
        // The dialog window can be null, so the animation, gravity and dim settings are applied
        // only when it exists.
        val dialogWindow = mDialog.window
        if (dialogWindow != null) {
            dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim) //修改动画样式
            dialogWindow.setGravity(Gravity.BOTTOM) //改成Bottom,底部显示
            dialogWindow.setDimAmount(0.3f)
        }
        pvTime.show()
    }

    /**
     * 时间格式化为 yyyy-MM-dd HH:mm
     * */
    private fun getTime(date: Date): String {
        // Uses a 24-hour clock with minute precision, so a time of 14:07:33 is written with
        // "14:07" as its time part.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
        return format.format(date)
    }

    /**
     * All values are sent as strings; getUId() is converted with toString before it goes into the
     * map.
     */
    private fun getAddSubmit() {
        val map = HashMap<String, String>()
        map["content"] = getRemark()
        map["plan_time"] = yyTime.text.toString()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        if (id_2.isNotEmpty()) {
            map["id"] = id_2
        }

        onRequestAction(HttpUrls.RESERVATION_ADD,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                // The dialog is dismissed before the callback runs, so the caller's reaction
                // happens after the dialog has closed.
                override fun onRequestSuccess(msg: String, response: String) {
                    showToast(msg)
                    dismiss()
                    onClick.click()
                }

                override fun onRequestError(response: String) {}
                // Hiding the loading indicator here rather than in the success branch clears it
                // however the request ends.
                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }
}
