package com.valtavia.meihe.ui.fragment.tab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import cn.bingoogolapple.badgeview.BGABadgeRelativeLayout

import com.androidkun.xtablayout.XTabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.article.ShopSearchAdapter
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.config.Configs
import com.valtavia.meihe.http.HttpUrls.Companion.SEARCH_HOT_URL
import com.valtavia.meihe.http.HttpUrls.Companion.TIE_BRAND_URL
import com.valtavia.meihe.http.HttpUrls.Companion.VERSION_URL
import com.valtavia.meihe.http.HttpUrls.Companion.getRequestBody
import com.valtavia.meihe.http.resp.BrandResp
import com.valtavia.meihe.ui.act.shop.MySmoothScroller
import com.valtavia.meihe.ui.act.tab.HomeTabAct
import com.valtavia.meihe.ui.act.tie.DeepseekAct
import com.valtavia.meihe.ui.act.tie.TieReleaseImageAct
import com.valtavia.meihe.ui.act.tie.TieReleaseVideoAct
import com.valtavia.meihe.ui.act.tie.TieSearchAct
import com.valtavia.meihe.ui.act.user.UserLoginAct
import com.valtavia.meihe.ui.act.user.UserMessageAct
import com.valtavia.meihe.utils.CommonUtil
import com.valtavia.meihe.utils.dialog.MeiHeReleaseDialog
import com.valtavia.meihe.utils.dialog.TipsDialog

import kotlinx.android.synthetic.main.fragment_home_tab_meihe_index.*

import org.json.JSONObject

/**
 * description 首页的的美盒
 */
class TabMeiHeIndexFragment : ProFragment() {
    var currentItem: Int = 0 // 当前选中的Fragment
    private var currentPage = 0 // 搜索列表当前滚动位置
    var mReceiver: JPushReceiver? = null
    private var mSearchAdapter: ShopSearchAdapter? = null
    var mSelectTab: BrandResp? = null
    var mServerTabList: ArrayList<BrandResp>? = null
    var mTabList: ArrayList<BrandResp>? = null
    var isAsync: Boolean = true
    private val handler = Handler()

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_home_tab_meihe_index
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    override fun initView() {
        titleBar_layout.setPadding(0, getStatusBarHeight(), 0, 0)
        initTabLayout()
        initRecyclerView()
        initSearchListener()

        val fragmentT = TabMeiHeFragment()
        val argsT = Bundle()
        argsT.putString("typeId", "-2")
        fragmentT.arguments = argsT
        // Its typeId "-2" matches the id given to the 推荐 tab at index 0 in onLoadMeiHeBrandAction.
        fragments.add(fragmentT) // 第一个默认推荐

        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                return fragments.size
            }

            override fun createFragment(position: Int): ProFragment {
                return fragments[position]
            }
        }

        // false means the pager moves to the first page without an animation.
        viewPager.setCurrentItem(0, false)
        // Keeps up to three pages on each side of the current one alive instead of recreating
        // them.
        viewPager.offscreenPageLimit = 3
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int, positionOffset: Float, positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                enableSwipeAfterDelay()
            }

            override fun onPageScrollStateChanged(state: Int) {
                // The tab is synced only once scrolling stops, so it does not flick through
                // intermediate pages mid-swipe. currentItem is what returnCurrentMeiHeTop reads.
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    currentItem = viewPager.currentItem
                    xTabLayout.getTabAt(currentItem)?.select()
                }
            }
        })

        msg_layout.visibility = View.GONE
        mReceiver = JPushReceiver(msg_layout)
        val filter = IntentFilter()
        filter.addAction("refreshMsg")
        // The receiver is registered here and unregistered in onDestroy; both use context!!, so
        // the fragment must be attached at each point.
        context!!.registerReceiver(mReceiver, filter)
    }

    /**
     * 翻页后短暂禁止滑动
     */
    private fun enableSwipeAfterDelay() {
        // The flag stops a second delayed post from stacking while the 300 ms lock is already
        // running.
        if (!isSwipeEnabled) {
            return
        }
        isSwipeEnabled = false
        viewPager.isUserInputEnabled = false
        Handler(Looper.getMainLooper()).postDelayed({
            isSwipeEnabled = true
            viewPager.isUserInputEnabled = true
        }, swipeDelay)
    }

    override fun initListener() {
        img_add.setOnClickListener {
            MeiHeReleaseDialog(context, object : MeiHeReleaseDialog.OnClick {
                override fun click(view: View?) {
                    val sendObj = Bundle()
                    // Only server brands are passed; the synthetic 推荐 and 关注 tabs are excluded.
                    // The value is null until the brand request succeeds.
                    sendObj.putSerializable("brands", mServerTabList)
                    if (view!!.id == R.id.image) { //跳转发帖-图文
                        onIntentForResult(
                            TieReleaseImageAct::class.java, sendObj, 9999
                        )
                    } else { //跳转发帖-视频
                        onIntentForResult(
                            TieReleaseVideoAct::class.java, sendObj, 9999
                        )
                    }
                }
            }).show()
        }
        msg_layout.setOnClickListener {
            // The counter is zeroed before the broadcast so that JPushReceiver, reading the stored
            // value, hides the badge.
            SPUtils.put(Configs.BaseKey.UNREAD_NUM, 0) // 消息数量=0
            context!!.sendBroadcast(Intent("refreshMsg"))
            onIntent(UserMessageAct::class.java)
        }
        search_layout.setOnClickListener {
            onIntent(TieSearchAct::class.java)
        }
        text_search.setOnClickListener {
            onIntent(TieSearchAct::class.java)
        }
        img_return_top.setOnClickListener {
            returnCurrentMeiHeTop()
        }
        titleBar_layout.setOnClickListener {
            returnCurrentMeiHeTop()
        }
        tabLayout.setOnClickListener {
            returnCurrentMeiHeTop()
        }
        deepSeekImg.setOnClickListener {
            if (getUId() > 0) {
                onIntent(DeepseekAct::class.java)
            } else {
                val dialog = TipsDialog(context, object : TipsDialog.OnClick {
                    override fun click(view: View?) {
                        if (view!!.id == R.id.tv_confirm) {
                            loginOutToLoginAction()
                        }
                    }
                })
                dialog.show()
                dialog.setTips("您尚未登录，前去登录？")
                dialog.setCancelText("取消")
                dialog.setConfirmText("去登录")
            }
        }
    }

    private fun returnCurrentMeiHeTop() {
        // getOrNull covers the case where only the 推荐 fragment exists before the brands arrive.
        val currentFragment = fragments.getOrNull(currentItem)
        currentFragment?.returnTop()
    }

    override fun initData() {
        onCheckVersionAction()
        onLoadShopSearchDataAction()
    }

    /**
     * 退出登录跳到登录页面
     */
    fun loginOutToLoginAction() {
        // SPUtils.clear wipes every stored value, so the located city is read first and written
        // back afterwards.
        val city = getLocationCityName()
        SPUtils.clear()
        saveLocationCityName(city)
        onIntent(UserLoginAct::class.java)
    }

    // 添加成员变量
    private var isSwipeEnabled = true
    private val swipeDelay: Long = 300 // 延迟时间，单位为毫秒

    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
        super.onDenied(permissions, never)
        showToast("请求权限失败,图片无法存入图库")
    }

    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
        super.onGranted(permissions, all)
        showToast("请求权限成功,请长按图片试试")
    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()
        isShowPointBadge()

        // mTabList is created in initTabLayout during initView, so it is non-null here. Empty
        // means the brand tabs have not loaded yet, and the request runs again on each visit until
        // it fills.
        if (mTabList!!.size == 0) {
            showLoading("")
            onLoadMeiHeBrandAction()
        }
    }

    /**
     * 初始化标题Tab
     */
    private fun initTabLayout() {
        mTabList = java.util.ArrayList()
        xTabLayout.setxTabDisplayNum(20) // 设置标签显示数量
        xTabLayout.addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: XTabLayout.Tab?) { // 获取Tab对象当下标
                val position = tab!!.position
                viewPager.currentItem = position
                // 取消之前选中项的加粗效果
                for (i in 0 until xTabLayout.tabCount) {
                    val previousTab = xTabLayout.getTabAt(i)
                    val customView = previousTab?.customView
                    if (customView != null) {
                        val previousTitleTextView =
                            customView.findViewById<TextView>(R.id.tab_title)
                        if (previousTitleTextView != null) { // 恢复原来的字体大小
                            val defaultSize =
                                previousTitleTextView.resources.getDimension(R.dimen.qb_px_26)
                            // The textSize setter takes sp, so the pixel dimension is divided by
                            // scaledDensity; for example, 52 px at scaledDensity 2.0 becomes 26
                            // sp.
                            previousTitleTextView.textSize =
                                defaultSize / previousTitleTextView.resources.displayMetrics.scaledDensity
                            previousTitleTextView.paint.isFakeBoldText = false // 取消加粗
                        }
                    }
                }
                // 设置当前选中项的样式（加粗）
                val currentCustomView = tab.customView
                if (currentCustomView != null) {
                    val titleTextView = currentCustomView.findViewById<TextView>(R.id.tab_title)
                    if (titleTextView != null) { // 设置新的字体大小
                        val newTextSize =
                            titleTextView.resources.getDimension(R.dimen.qb_px_30) // 选中时的字体大小
                        titleTextView.textSize =
                            newTextSize / titleTextView.resources.displayMetrics.scaledDensity
                        titleTextView.paint.isFakeBoldText = true // 设置加粗
                    }
                }
            }

            override fun onTabUnselected(tab: XTabLayout.Tab?) {
            }

            override fun onTabReselected(tab: XTabLayout.Tab?) {
            }
        })
    }

    /**
     * 初始化搜索框数据显示
     */
    private fun initRecyclerView() {
        mSearchAdapter = ShopSearchAdapter(search_recyclerview)
        search_recyclerview.adapter = mSearchAdapter
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        search_recyclerview.layoutManager = layoutManager
        search_recyclerview.itemAnimator = DefaultItemAnimator()
        val snapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(search_recyclerview)
        mSearchAdapter!!.setOnItemChildClickListener { group: ViewGroup?, view: View, position: Int ->
            val itemData = mSearchAdapter!!.getItem(position)
            if (view.id == R.id.itemLayout) {
                val sendObj = Bundle()
                // The tapped row's "title" becomes the search keyword; optString returns an empty
                // string when the key is missing.
                sendObj.putString("keyword", itemData.optString("title"))
                onIntent(TieSearchAct::class.java, sendObj)
            }
        }
    }

    /**
     * 开始自动滚动
     */
    private fun startAutoScroll(totalNum: Int) {
        // Each call starts another self-reposting chain on the same handler. Only
        // removeCallbacksAndMessages in onDestroy stops it, so a second call would make two chains
        // advance currentPage.
        handler.postDelayed(object : Runnable {
            override fun run() {
                // currentPage cycles through 0..totalNum. With totalNum = 3 it goes 1, 2, 3, 0,
                // 1…; at 3 the list jumps back to the top without animation, and the next tick
                // smooth-scrolls to 0, where it already is.
                currentPage = (currentPage + 1) % (totalNum + 1)
                if (currentPage == totalNum) {
                    search_recyclerview.scrollToPosition(0)
                } else {
                    smoothScrollToPosition(currentPage)
                }
                // 每隔5秒切换页面
                handler.postDelayed(this, 5000)
            }
        }, 5000)
    }

    /**
     * 平滑滚动到指定位置
     */
    private fun smoothScrollToPosition(position: Int) {
        val smoothScroller = MySmoothScroller(requireContext())
        smoothScroller.targetPosition = position
        search_recyclerview.layoutManager?.startSmoothScroll(smoothScroller)
    }

    /**
     * 显示搜索图标
     */
    private fun initSearchListener() {
        img_search_icon.visibility = View.VISIBLE
    }

    class JPushReceiver(var mPointBadgeLayout: BGABadgeRelativeLayout) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) { //刷新消息提示
            // The value is stored as an Int under UNREAD_NUM; the default 0 hides the badge.
            val unreadNum = SPUtils.get(Configs.BaseKey.UNREAD_NUM, 0) as Int
            HHLog.d("需要更新首页消息通知提示$unreadNum")
            if (unreadNum > 0) {
                mPointBadgeLayout.showCirclePointBadge()
            } else {
                mPointBadgeLayout.hiddenBadge()
            }
        }
    }

    private fun isShowPointBadge() {
        val unreadNum = SPUtils.get(Configs.BaseKey.UNREAD_NUM, 0) as Int
        if (unreadNum > 0) {
            msg_layout.showCirclePointBadge()
        } else {
            msg_layout.hiddenBadge()
        }
    }

    // 获取搜索关键字
    private fun getSearchKeyWords(): String {
        return text_search.text.toString().trim()
    }

    val fragments = ArrayList<TabMeiHeFragment>()

    /**
     * 设置Tab数据
     */
    private fun setTabDataList(tabList: java.util.ArrayList<BrandResp>?) {
        // Existing tabs are removed first so that a reload does not append duplicates after the
        // old ones.
        xTabLayout.removeAllTabs() // 清除之前的TAB
        if (tabList != null) {
            for (item in tabList) {
                val view = LayoutInflater.from(requireContext()).inflate(R.layout.act_tab_item, null)
                val textView = view.findViewById<TextView>(R.id.tab_title)
                textView.text = item.title // 设置Tab名称
                val defaultSize = textView.resources.getDimension(R.dimen.qb_px_26) // 正常的字体大小
                textView.textSize = defaultSize / textView.resources.displayMetrics.scaledDensity
                textView.paint.isFakeBoldText = false // 不加粗
                // 设置Padding
                val leftPadding = textView.resources.getDimension(R.dimen.qb_px_15)
                textView.setPadding(leftPadding.toInt(), 0, leftPadding.toInt(), 0)
                xTabLayout.addTab(xTabLayout.newTab().setCustomView(view))
            }
            // Ends with the tab strip scrolled to the first tab, the 推荐 entry.
            xTabLayout.setScrollPosition(1, 0f, true)
            xTabLayout.setScrollPosition(0, 0f, true)
        }
    }

    /**
     * 加载页面部分页面标题Tab数据
     * 要加上推荐,关注
     */
    private fun onLoadMeiHeBrandAction() {
        onRequestAction(TIE_BRAND_URL, getRequestBody(null), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObject = JSONObject(response)
                // optInt returns 0 when "show_type" is missing, which selects the normal mode and
                // the default views.
                val showType = jsonObject.optInt("show_type")
                checkShowMode(showType)
                // getString throws JSONException when "data" is absent. A JSON null makes Gson
                // return null, which the next check turns into an empty list.
                val resultObj: String = jsonObject.getString("data")
                val gson = Gson()
                mServerTabList =
                    gson.fromJson(resultObj, object : TypeToken<List<BrandResp?>?>() {}.type)
                if (mServerTabList == null) {
                    mServerTabList = ArrayList()
                }
                if (mTabList!!.size > 0) {
                    mTabList!!.clear()
                }
                val shareBrand = BrandResp() // 推荐
                shareBrand.id = -2
                shareBrand.title = "推荐"
                val attentionBrand = BrandResp() // 关注
                attentionBrand.id = -1
                attentionBrand.title = "关注"
                mTabList!!.add(shareBrand)
                mTabList!!.add(attentionBrand)
                mTabList!!.addAll(mServerTabList!!)
                // 设置新的Tab数据
                setTabDataList(mTabList)
                // 加载Fragments
                var fIndex = 0
                // Index 0 (推荐, id -2) already has its fragment from initView, so building starts
                // at index 1. This keeps fragments[i] aligned with mTabList[i] and with the tab at
                // position i.
                for (item in mTabList!!) {
                    if (fIndex > 0) { // 从1 开始
                        val fragment = TabMeiHeFragment()
                        val args = Bundle()
                        args.putString("typeId", item.id.toString())
                        fragment.arguments = args
                        fragments.add(fragment)
                    }
                    fIndex++
                }
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(error: String) {
            }
        })
    }

    private fun checkShowMode(showType: Int) {
        // The hosting Activity must be HomeTabAct; any other host makes this cast throw
        // ClassCastException.
        val activity = context as HomeTabAct
        // 0 gives normal colours, 1 the gray page mode, and any other value the coloured theme
        // views.
        when (showType) {
            0 -> {
                activity.setNormalMode()
                showDetaultViews()
            }
            1 -> {
                activity.setGrayMode()
                showDetaultViews()
            }
            else -> {
                activity.setNormalMode()
                showThemeViews()
            }
        }
    }

    /**
     * 显示默认界面(灰色版)
     */
    private fun showDetaultViews() {
        titleBar_layout.setBackgroundColor(Color.parseColor("#FFFFFF"))
        img_msg.setImageResource(R.mipmap.pic_msg_gray)
        msg_layout.badgeViewHelper.setBadgeBgColorInt(Color.parseColor("#01C3C5"))
        xTabLayout.setTabTextColors(Color.parseColor("#1A1A1A"), Color.parseColor("#272727"))
        xTabLayout.setSelectedTabIndicatorColor(Color.parseColor("#01C3C5"))
    }

    /**
     * 显示主题界面(彩色版)
     */
    private fun showThemeViews() {
        titleBar_layout.setBackgroundResource(R.drawable.shop_bg_shape)
        img_msg.setImageResource(R.mipmap.pic_msg_white)
        msg_layout.badgeViewHelper.setBadgeBgColorInt(Color.parseColor("#F27171"))
        xTabLayout.setTabTextColors(Color.parseColor("#1A1A1A"), Color.parseColor("#272727"))
        xTabLayout.setSelectedTabIndicatorColor(Color.parseColor("#01C3C5"))
    }

    /**
     * 版本升级
     */
    fun onCheckVersionAction() {
        showLoading("")
        val params: MutableMap<String, String> = HashMap()
        params["platform"] = "1"
        onRequestAction(VERSION_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObject = JSONObject(response)
                val jsonData = jsonObject.getJSONObject("data")
                val version_code = jsonData.optInt("vsersion_code")
                val body = jsonData.optString("content")
                val downloadUrl = jsonData.optString("file")
                val versionName: String = CommonUtil.getVersionName(context)
                HHLog.w(">>>>versionName：" + versionName + ">>>versionCode：" + CommonUtil.getVersionCode(context))
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(error: String) {
            }
        })
    }

    /**
     * 加载热门搜索数据
     */
    private fun onLoadShopSearchDataAction() {
        showLoading("")
        val params: MutableMap<String, String> = HashMap()
        params["type"] = "2"
        onRequestAction(SEARCH_HOT_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObject = JSONObject(response)
                val dataArray = jsonObject.getJSONArray("data")
                val mList = ArrayList<JSONObject>()
                for (i in 0 until dataArray.length()) {
                    mList.add(dataArray.optJSONObject(i))
                }
                // ArrayList.addAll copies its argument to an array first, so adding the list to
                // itself doubles it. Eleven doublings give 2^11 = 2048 copies: 5 hot words become
                // 10240 rows, so the rolling list rarely reaches its end.
                mList.addAll(mList)
                mList.addAll(mList)
                mList.addAll(mList)
                mList.addAll(mList)
                mList.addAll(mList)
                mList.addAll(mList)
                mList.addAll(mList)
                mList.addAll(mList)
                mList.addAll(mList)
                mList.addAll(mList)
                mList.addAll(mList)
                setSearchList(mList)
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(error: String) {
            }
        })
    }

    /**
     * 添加搜索框数据
     * @param list
     */
    private fun setSearchList(list: List<JSONObject>) {
        mSearchAdapter!!.setData(list)
        if (list.isNotEmpty()) {
            startAutoScroll(list.size)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending auto-scroll runnable posted on this handler.
        handler.removeCallbacksAndMessages(null)
        onCancelRequest()
        context!!.unregisterReceiver(mReceiver)
    }
}
