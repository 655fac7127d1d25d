/*
 * Serves as a start screen: it requests the first page of shop home data and caches the raw
 * response, then runs a short countdown before opening the home tab screen. When
 * isShowServiceAgreementDialog returns true, the countdown waits for the agree button, and cancel
 * finishes this screen instead. Otherwise the countdown starts at once. A TimingThread calls
 * onLoading once per 1000 ms delay, and mEndTime counts those ticks down.
 */
package com.valtavia.meihe.ui.act

import android.content.Intent
import android.os.Handler
import android.view.View
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.ui.act.tab.HomeTabAct
import com.valtavia.meihe.ui.act.user.UserLoginAct
import com.valtavia.meihe.utils.cache.CacheUtils
import com.valtavia.meihe.utils.dialog.AgreementDialog

class MainActivity : ProAct(), TimingThread.ITimingThreadListener {

    private var timingThread: TimingThread? =  null
    /**
     * Ticks remaining. With 2, the first tick logs 2 and lowers it to 1; the second tick meets
     * mEndTime <= 1 and opens the home screen.
     */
    private var mEndTime = 2
    /**
     * The cache key is the request URL itself, so the response is stored under the same string it
     * was fetched from.
     */
    val CACHE_KEY = HttpUrls.SHOP_HOME_URL

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun initListener() {}

    override fun onDestroy() {
        // Stops the countdown thread, if one was created, before the base class teardown.
        timingThread?.stopThread()
        super.onDestroy()
    }

    override fun init() {
        hideToolbar()
    }

    override fun initData() {
        // 读取首页，城市数据
        onLoadShopDataAction()
        // One listener handles both dialog buttons; the early return keeps the countdown from
        // starting before the user agrees.
        if (isShowServiceAgreementDialog(object : AgreementDialog.OnClick {
                override fun click(view: View) {
                    if(view.id == R.id.tv_cancel){//取消-退出
                        finish()
                    }else if(view.id == R.id.tv_agree){//同意
                        onStartLoading()
                    }
                }
            })) {
            return
        }
        onStartLoading()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 8888 sends the user to the login screen and closes this one.
        if(requestCode == 8888){
            onIntent(UserLoginAct::class.java)
            finish()
        }
    }

    /**
     * 启动加载倒计时
     */
    private fun onStartLoading(){
        // The thread is created and configured only once; later calls just start it again.
        if(timingThread == null){
            timingThread = TimingThread()
            timingThread!!.setThreadDelayMillis(1000)
            timingThread!!.setLoadListener(this)
        }
        timingThread!!.startThread()
    }

    override fun onLoading() {
        HHLog.w("倒计时：$mEndTime")
        if(mEndTime <= 1){
            onIntent(HomeTabAct::class.java)
            timingThread!!.stopThread()
            // The thread is stopped first, then this screen finishes 500 ms after the home screen
            // is opened.
            Handler().postDelayed({ finish() }, 500)
        }
        mEndTime--
    }

    // ###################################### http ###################################

    /*
     * 首页数据加载
     */
    private fun onLoadShopDataAction(){
        val body = HashMap<String, String>()
        // uid and token are added only when a user id is set and a token is non-empty, so the
        // request can also go out without them.
        if(getUId() != -1){
            body["uid"] = getUId().toString() + ""
        }
        if(getToken().isNotEmpty()){
            body["token"] = getToken()
        }
        body["city_name"] = "上海市"
        body["page"] = "1"
        onRequestAction(HttpUrls.SHOP_HOME_URL, HttpUrls.getRequestBody(body), object : IRequestCallback {
            override fun onRequestError(response: String) {
            }
            override fun onRequestFinish() {
            }
            override fun onRequestSuccess(msg: String, response: String) {
                // Only a successful response is cached; on error nothing is written to the cache.
                CacheUtils.setString(CACHE_KEY, response)
            }
        })
    }

}
