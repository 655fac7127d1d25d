/*
 * Shows the user's invite code, its rule text and a live countdown to the code's expiry. It also
 * lets the user open a dialog with a server-supplied image and save that image to storage.
 * initData sends a request, and its success stores the image URL in imgUrl, which the button
 * handler checks before opening the dialog. Each time the fragment becomes visible, showUserInfo
 * fills the texts and starts a one-second TimingThread. onLoading runs on each tick, showing
 * mCurrentTime and then lowering it; onDestroy stops the thread and cancels pending requests.
 */
package com.valtavia.meihe.ui.fragment.user

import android.Manifest
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.UserInfoResp
import com.valtavia.meihe.utils.dialog.YaoQingDialog
import com.valtavia.meihe.utils.image.ViewSaveToImage
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONObject
import java.util.HashMap

/**
 * The user info arrives through the constructor and defaults to an empty UserInfoResp;
 * onLoadCustomerImg reads invit_code from it during initData.
 */
class UserInviteCodeFragment(userInfo: UserInfoResp = UserInfoResp()) : ProFragment(), TimingThread.ITimingThreadListener {

    var mUserInfo: UserInfoResp = userInfo

    /**
     * Seconds left until the invite code expires; seeded from invit_expire_second and lowered by
     * one on each timer tick.
     */
    private var mCurrentTime : Long = 0
    private var timingThread: TimingThread? = null
    var mYqmImgView: View? = null
    /**
     * Stays empty until the image request succeeds, so the dialog button does nothing before then.
     */
    var imgUrl = ""

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_user_invite_code
    }

    override fun initView() {
        setToolBarVisible(true)
        setTitle("邀请码")
        initRefreshView()
    }

    override fun initData() {
        onLoadCustomerImg()
    }

    override fun initListener() {
        view!!.findViewById<MediumTextView>(R.id.yqImgBtn).setOnClickListener {
            if(""==imgUrl) {return@setOnClickListener}
            val mDialog: YaoQingDialog = YaoQingDialog(context, object : YaoQingDialog.OnClick {
                override fun click(imgView: View) {
                    // Without storage permission the first tap only requests it; the user must tap
                    // again after granting it for the image to be saved.
                    if(!isHasPermissions(permissionsGroups)){
                        this@UserInviteCodeFragment.hasRequestPermissions(permissionsGroups)
                    }else{
                        ViewSaveToImage.viewSaveToImage(context, imgView)
                        showToast("保存成功")
                    }
                }
            }, imgUrl)

            mDialog.show()
        }
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()
        if(mUserInfo!=null) {
            showUserInfo(mUserInfo)
        }
    }

    private val permissionsGroups = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    private fun initRefreshView(){
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        // Pull-to-refresh reloads nothing; it only closes the refresh indicator after one second,
        // and the ?. on view skips that if the view no longer exists when the delayed task runs.
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            Handler().postDelayed({
                view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
            }, 1000)
        }
    }

    private fun showUserInfo(userinfo: UserInfoResp?) {
        if (userinfo == null) {
            showToast("会员信息有误")
            return
        }
        view!!.findViewById<BoldTextView>(R.id.text_invite_code).text = userinfo.invit_code
        view!!.findViewById<TextView>(R.id.text_rule).text = userinfo.yqm_rule_desc
        mCurrentTime = userinfo.invit_expire_second

        // 开启倒计时
        if(timingThread!=null){
            timingThread?.stopThread()
        }
        if (timingThread == null) {
            timingThread = TimingThread()
            timingThread?.setThreadDelayMillis(1000)
            timingThread?.setLoadListener(this)
        }
        timingThread?.startThread()
    }

    override fun onDestroy() {
        super.onDestroy()
        timingThread?.stopThread()
        this@UserInviteCodeFragment.onCancelRequest()
    }

    /**
     * 加载时回调
     */
    override fun onLoading() {
        // At zero the thread is asked to stop, but this tick still shows the zero value before the
        // decrement.
        if(mCurrentTime == 0L) {
            timingThread!!.stopThread()
        }
        view!!.findViewById<MediumTextView>(R.id.text_end_time).text = getTimeFormat(mCurrentTime)
        mCurrentTime--
    }

    /**
     * Splits a second count into days, hours, minutes and seconds, pads the last three to two
     * digits and drops the day part when it is zero. For 90061: day 1, hour 25-24=1, minute
     * 1501-60-1440=1, second 1, giving 1天01小时01分01秒; 59 gives 00小时00分59秒.
     */
    fun getTimeFormat(time: Long): String {
        val day = time / 3600 / 24
        val hour = (time / 3600) - day * 24
        val minute = (time / 60) - hour * 60 - day * 24 * 60
        val second = time - minute * 60 - hour * 60 * 60 - day * 60 * 24 * 60

        var times = ""
        if (day > 0) {
            times += "${day}天"
        }
        times += (if (hour < 10) "0${hour}" else "${hour}") + "小时"
        times += (if (minute < 10) "0${minute}" else "${minute}") + "分"
        times += (if (second < 10) "0${second}" else "${second}") + "秒"
        return times
    }

    /**
     * 获取客服图片
     */
    private fun onLoadCustomerImg(){
        // Request carries the login uid and token, a fixed type of 2 and the invite code.
        val map: MutableMap<String, String> = HashMap()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["type"] = "2"
        map["invit_code"] = mUserInfo!!.invit_code;

        onRequestAction(HttpUrls.USER_CUSTOMER_IMG, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // getJSONObject and getString throw a JSONException when data or url is missing,
                // leaving imgUrl empty.
                val jsonObject = JSONObject(response).getJSONObject("data")
                imgUrl = jsonObject.getString("url")
            }
            override fun onRequestError(response: String) {

            }
            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }
}
