/*
 * Hosts five tab pages in one content container and switches between them by hiding the current
 * fragment and then adding or showing the chosen one, which is tagged with its index. A tab click
 * goes through setCurrentItemIndex, which stores currentIndex, runs the transaction in
 * showFragment and recolors the bottom bar in onChangePageTabChecked. currentIndex is written into
 * the instance state and read back in onCreate ahead of super.onCreate, so initContentViewPager
 * can reuse the fragments the manager restored by tag. When the user is logged in, it checks the
 * server version on start and caches product records on each tap of the member tab.
 */
package com.valtavia.meihe.ui.act.tab

import android.content.Intent
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.RegularTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.config.Configs
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.ui.fragment.tab.TabBrandFragment
import com.valtavia.meihe.ui.fragment.tab.TabCarFragment
import com.valtavia.meihe.ui.fragment.tab.TabMeiHeIndexFragment
import com.valtavia.meihe.ui.fragment.tab.TabMemberFragment
import com.valtavia.meihe.ui.fragment.tab.TabShopIndexFragment
import com.valtavia.meihe.utils.CommonUtil
import com.valtavia.meihe.utils.cache.CacheUtils
import com.valtavia.meihe.utils.dialog.TipsDialog

import org.json.JSONObject

class HomeTabAct : ProAct() {

    /**
     * Bundle key for the selected tab index, written by both onSaveInstanceState overloads and
     * read in onCreate.
     */
    private val CURRENT_FRAGMENT = "STATE_FRAGMENT_SHOW"
    /**
     * Views are held in tab order 0..4, and each position must match the mFragments index and the
     * when branches that pick icons.
     */
    private lateinit var mTabTextList: ArrayList<View>
    private lateinit var mTabImgList: ArrayList<View>
    /**
     * Assigned in showFragment or in the restore branch of initContentViewPager, and
     * restoreFragment reads it, so one of those must run first.
     */
    private lateinit var fragmentManager: FragmentManager;
    /**
     * The list index is both the tab index and the fragment tag, and showFragment casts index 1 to
     * TabShopIndexFragment and index 3 to TabCarFragment.
     */
    private val mFragments = ArrayList<ProFragment>()
    private var currentIndex: Int = 1
    /**
     * Holds a placeholder that is never added until the first showFragment replaces it, so the
     * first transaction hides this placeholder.
     */
    private var currentFragment: Fragment = Fragment()
    private var restoredIndex: Int? = null

    override fun getLayoutId() = R.layout.act_home_tab

    override fun onCreate(savedInstanceState: Bundle?) {
        // takeIf turns a missing key into null, because getInt alone would return 0 and reopen tab
        // 0 instead of the default tab.
        restoredIndex = savedInstanceState?.takeIf { it.containsKey(CURRENT_FRAGMENT) }?.getInt(CURRENT_FRAGMENT)
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(CURRENT_FRAGMENT, currentIndex)
        super.onSaveInstanceState(outState)
    }


    /**
     * The persistable overload writes the same key, so the tab is kept whichever overload the
     * system calls.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        outState.putInt(CURRENT_FRAGMENT, currentIndex)
        super.onSaveInstanceState(outState, outPersistentState)
    }

    override fun init() {
        hideToolbar()
        setBackExit(true)
        // initTabLayout has to fill the view lists and mFragments before initContentViewPager
        // indexes into them.
        initTabLayout()
        initContentViewPager()
    }


    override fun initListener() {
        findViewById<LinearLayout>(R.id.tab_meihe).setOnClickListener {
            setCurrentItemIndex(0)
        }
        findViewById<LinearLayout>(R.id.tab_buy).setOnClickListener {
            setCurrentItemIndex(1)
        }
        findViewById<LinearLayout>(R.id.tab_brand).setOnClickListener {
            setCurrentItemIndex(2)
        }
        findViewById<LinearLayout>(R.id.tab_car).setOnClickListener {
            setCurrentItemIndex(3)
        }
        findViewById<LinearLayout>(R.id.tab_member).setOnClickListener {
            // The tab switches first, and then a logged-in user's first page of product records is
            // fetched and cached again on every tap.
            setCurrentItemIndex(4)
            if (isLogin()) {
                onLoadCollectionListAction()
            }
        }
    }

    override fun initData() {

        if (isLogin()) {
            onCheckVersionAction()
        }
    }

    private fun initTabLayout() {
        mTabImgList = ArrayList()
        // The order of these adds defines the tab index used everywhere else.
        mTabImgList.add(findViewById<ImageView>(R.id.img_meihe))
        mTabImgList.add(findViewById<ImageView>(R.id.img_buy))
        mTabImgList.add(findViewById<ImageView>(R.id.img_brand))
        mTabImgList.add(findViewById<ImageView>(R.id.img_car))
        mTabImgList.add(findViewById<ImageView>(R.id.img_member))

        mTabTextList = ArrayList()
        mTabTextList.add(findViewById<RegularTextView>(R.id.text_meihe))
        mTabTextList.add(findViewById<RegularTextView>(R.id.text_buy))
        mTabTextList.add(findViewById<RegularTextView>(R.id.text_brand))
        mTabTextList.add(findViewById<RegularTextView>(R.id.text_car))
        mTabTextList.add(findViewById<RegularTextView>(R.id.text_member))

        // New fragments are built even after recreation, and initContentViewPager swaps in any
        // restored instances.
        mFragments.add(TabMeiHeIndexFragment())
        mFragments.add(TabShopIndexFragment())
        mFragments.add(TabBrandFragment())
        mFragments.add(TabCarFragment())

        mFragments.add(TabMemberFragment())

    }

    private fun initContentViewPager() {
        // Opens on tab 1, the same as currentIndex's initial value, or on the saved tab after
        // recreation, reusing the pages the fragment manager restored.
        val index = restoredIndex
        // A fragment restored under the tag i.toString() replaces the freshly built one at i, so
        // these tags have to match those written in showFragment.
        if (index != null) {
            for (i in mFragments.indices) {
                (supportFragmentManager.findFragmentByTag(i.toString()) as? ProFragment)?.let { mFragments[i] = it }
            }
        }
        // If the saved page is still attached, no transaction runs and only the fields and tab
        // colors are synced. Otherwise, for example on a fresh start with a null index, it falls
        // back to setCurrentItemIndex(1).
        if (index != null && mFragments[index].isAdded) {
            fragmentManager = supportFragmentManager
            currentIndex = index
            currentFragment = mFragments[index] as Fragment
            onChangePageTabChecked(index)
        } else {
            setCurrentItemIndex(index ?: 1)
        }
    }


    fun getTabImgList(): List<View> {
        return mTabImgList
    }

    fun getTabTextList(): List<View> {
        return mTabTextList
    }

    fun setCurrentItemIndex(index: Int) {
        // Set first, because showFragment reads currentIndex.
        this.currentIndex = index
        showFragment()
        onChangePageTabChecked(index)
    }

    private fun showFragment() {
        fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        val fragment = mFragments[currentIndex]
        // On the first visit the page is added with its index as tag, and later visits only show
        // it. Tapping the current tab hides and then shows the same fragment, so it stays visible.
        if (!fragment.isAdded) {
            transaction.hide(currentFragment)
                .add(
                    R.id.contentLayout,
                    fragment as Fragment,
                    currentIndex.toString()
                ) // 第三个参数为添加当前的fragment时绑定一个tag
        } else {
            transaction.hide(currentFragment)
                .show(fragment as Fragment)
            // The car page is refreshed on every repeat visit, but not when it is first added.
            if (currentIndex == 3) {
                (fragment as TabCarFragment).onRefreshData()
            }
        }
        // Updated before commit so the next switch hides this page, and commit itself runs later
        // on the main thread.
        currentFragment = fragment as Fragment
        transaction.commit()
        // 登录后切到商城页时按标记刷新一次
        if (currentIndex == 1) {
            // Reads the flag with a default of false, and this code does not clear it.
            val isRefresh = SPUtils.get(Configs.BaseKey.SHOP_TAB_REFRESH_AFTER_LOGIN, false) as Boolean
            if (isRefresh) {
                val frameLayout: FrameLayout = findViewById(R.id.contentLayout)
                // The call is posted to the container's message queue instead of being made
                // directly, which defers the refresh to a later pass of the main thread.
                frameLayout.post { (fragment as TabShopIndexFragment).refreshAfterLoginOnce() }
            }
        }
    }

    /**
     * Shows only the current page and hides every other, then points currentFragment at it, and it
     * needs fragmentManager to be assigned already.
     */
    private fun restoreFragment() {
        val transaction = fragmentManager.beginTransaction()
        for (i in mFragments.indices) {
            if (i == currentIndex) {
                transaction.show(mFragments.get(i))
            } else {
                transaction.hide(mFragments.get(i))
            }
        }
        transaction.commit()
        currentFragment = mFragments.get(currentIndex) as Fragment
    }

    /**
     * 底部导航栏页面切换效果
     *
     * @param position
     */
    fun onChangePageTabChecked(position: Int) {
        // Every tab is reset first and then one is highlighted. For position 2, the brand select
        // icon and the #16CFD0 text color are used. A position outside 0..4 leaves resId at 0, and
        // the list lookup then throws.
        initTabNormal()
        val color = Color.parseColor("#16CFD0")
        var resId = 0
        when (position) {
            0 -> resId = R.mipmap.pic_tab_meihe_select
            1 -> resId = R.mipmap.pic_tab_buy_select
            2 -> resId = R.mipmap.pic_tab_brand_select
            3 -> resId = R.mipmap.pic_tab_car_select
            4 -> resId = R.mipmap.pic_tab_member_select
        }
        val imageView: ImageView = getTabImgList().get(position) as ImageView
        imageView.setImageResource(resId)
        val textView = getTabTextList().get(position) as TextView
        textView.setTextColor(color)
    }

    fun initTabNormal() {
        val size = getTabImgList().size
        // The open-ended range stops at size - 1.
        for (i in 0..<size) {
            val tabText: ImageView = getTabImgList().get(i) as ImageView
            when (i) {
                0 -> tabText.setImageResource(R.mipmap.pic_tab_meihe_normal)
                1 -> tabText.setImageResource(R.mipmap.pic_tab_buy_normal)
                2 -> tabText.setImageResource(R.mipmap.pic_tab_brand_normal)
                3 -> tabText.setImageResource(R.mipmap.pic_tab_car_normal)
                4 -> tabText.setImageResource(R.mipmap.pic_tab_member_normal)
            }
        }
        for (msg in getTabTextList()) {
            val tabText: TextView = msg as TextView
            tabText.setTextColor(Color.parseColor("#626262"))
        }
    }

    /**
     * 去色
     */
    fun setGrayMode() {
        val paint = Paint()
        val cm = ColorMatrix()
        // Saturation 0 turns the whole window gray, because the hardware layer draws the decor
        // view through this filtered paint.
        cm.setSaturation(0f)
        paint.setColorFilter(ColorMatrixColorFilter(cm))
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
    }

    /**
     * 正常色
     */
    fun setNormalMode() {
        val paint = Paint()
        val cm = ColorMatrix()
        // Saturation 1 is the identity matrix, so colors come back while the hardware layer stays
        // in place.
        cm.setSaturation(1f)
        paint.setColorFilter(ColorMatrixColorFilter(cm))
        window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
    }

    /**
     * 检查版本
     */
    fun onCheckVersionAction() {
        // Hidden again in onRequestFinish.
        showLoading("")
        val map = HashMap<String, String?>()
        map.put("platform", "1")
        onRequestAction(HttpUrls.VERSION_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val json = JSONObject(response)
                // getJSONObject throws if "data" is missing, while optInt yields 0 for a missing
                // code, so no dialog is shown in that case.
                val joData = json.getJSONObject("data")
                val vsersionCode = joData.optInt("vsersion_code")
                val content = joData.optString("content")
                val fileUrl = joData.optString("file")
                val versionName = CommonUtil.getVersionName(context)
                val versionCode = CommonUtil.getVersionCode(context)
                HHLog.w(">>>>versionName：" + versionName + ">>>versionCode：" + versionCode + ">>>versionNewCode：" + vsersionCode)
                // For example, a server code of 12 against an installed 11 shows the dialog, while
                // equal codes do nothing.
                if (vsersionCode > versionCode) {
                    val mTipsDialog = TipsDialog(context, object : TipsDialog.OnClick {

                        override fun click(view: View) {
                            // Only the confirm button acts here, opening FILE_IP plus the returned
                            // path with a VIEW intent for an outside app to handle.
                            if (view.id == R.id.tv_confirm) {
                                val intent = Intent()
                                intent.action = "android.intent.action.VIEW"
                                val contentUrl = Uri.parse(
                                    HttpUrls.FILE_IP
                                            + fileUrl
                                )
                                intent.data = contentUrl
                                startActivity(intent)
                            }
                        }
                    })
                    // The texts are set after show and replace whatever the dialog displayed on
                    // opening.
                    mTipsDialog.show()
                    mTipsDialog.setTipsTitle("版本更新")
                    mTipsDialog.setTips(content)
                    mTipsDialog.setConfirmText("立即更新")
                    mTipsDialog.setCancelText("暂不更新")
                }
            }

            override fun onRequestError(response: String) {
            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    /**
     * 加载商品记录并缓存
     */
    private fun onLoadCollectionListAction() {
        val map = HashMap<String, String?>()
        map.put("uid", uId.toString())
        map.put("token", token)
        // Only the first page is requested.
        map.put("page", "1")
        onRequestAction(HttpUrls.SHOP_PRODUCT_RECORD_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // The raw response is stored with the URL as key and overwrites the previous
                // entry, while a failed request leaves the old cache in place.
                CacheUtils.setString(HttpUrls.SHOP_PRODUCT_RECORD_URL, response)
            }

            override fun onRequestError(response: String) {
            }

            override fun onRequestFinish() {
            }
        })
    }

}
