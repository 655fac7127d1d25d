/*
 * Shows a shop tab: a pull-to-refresh, two-column product grid whose header holds a banner
 * carousel, a paged navigation grid with cursor dots, a recharge strip with up to four tap zones,
 * up to four hot-ad images and an article entry. On its first run initView builds the views and
 * wires the header; later runs only reapply saved JSON, navigation and scroll state. initData
 * chooses between cached JSON, the shop home endpoint and the product list endpoint from typeId
 * ("-1" is the default tab, any other non-empty value a sub-tab) and a login-refresh flag.
 * Responses reach setShopData or the list callback, which parse the "data" object with org.json
 * and Gson and fill the adapters. mPage and isAsync coordinate paging between the adapter's
 * preload hook, pull-to-refresh and the request callbacks, while lastShopData,
 * currentNavigationData and recyclerViewState outlive onDestroyView and are cleared in onDestroy.
 */
package com.valtavia.meihe.ui.fragment.tab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.badgeview.BGABadgeRelativeLayout

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.utils.HttpUtils
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.ShopGrideAdapter
import com.valtavia.meihe.adapter.shop.TabShopNavigationAdapter
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.config.Configs
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BannerResp
import com.valtavia.meihe.http.resp.BrandResp
import com.valtavia.meihe.http.resp.ProductResp
import com.valtavia.meihe.http.resp.ShopAdvertiseResp
import com.valtavia.meihe.ui.act.shop.ShopBrandAct
import com.valtavia.meihe.ui.act.shop.ShopBrandHomeActNew
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct
import com.valtavia.meihe.ui.act.shop.ShopImgListAct
import com.valtavia.meihe.ui.act.shop.ShopListAct
import com.valtavia.meihe.ui.act.shop.ShopNewProductAct
import com.valtavia.meihe.ui.act.shop.ShopSalesAct
import com.valtavia.meihe.ui.act.shop.ShopSeckillAct
import com.valtavia.meihe.ui.act.shop.article.ArticleListRollAct
import com.valtavia.meihe.ui.act.user.CouponListAct
import com.valtavia.meihe.ui.act.user.RechargeAct
import com.valtavia.meihe.utils.cache.CacheUtils
import com.valtavia.meihe.utils.helper.BannerHelper
import com.valtavia.meihe.widget.pagergrid.PagerGridLayoutManager
import com.valtavia.meihe.widget.pagergrid.PagerGridSnapHelper
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer

import org.json.JSONArray
import org.json.JSONObject

/**
 * 商城 Tab Fragment。
 */
class TabShopFragment : ProFragment(), PagerGridLayoutManager.PageListener {

    /**
     * Set true at the end of the first initView and never reset in this class, so every later
     * initView takes the restore branch instead of building views.
     */
    private var isViewInitialized = false
    /**
     * Set by setShopData and by the cache paths; while true, initData re-renders lastShopData and
     * returns before reading the cache or the network. refreshAfterLoginOnce clears it to force a
     * reload.
     */
    private var isDataLoaded = false

    // 保存已加载的数据，用于Fragment重新创建时恢复
    private var lastShopData: String? = null

    /**
     * "-1" marks the default tab (home endpoint, navigation, hot ads, article entry); any other
     * non-empty value is a sub-tab sent as "typeid" and also uses the product list endpoint; empty
     * means no category and only the home endpoint is called.
     */
    var typeId: String = ""
    var typeTitle: String = ""
    /**
     * Parsed with toInt() in several places, so it must hold numeric text; a value above 0 hides
     * most header sections and is sent as is_independent, and 0 enables the home banner.
     */
    var independentType: String = ""

    /**
     * Guards setHeaderView so the header is added to the adapter only once; onDestroyView resets
     * it.
     */
    private var headerAdded = false
    /**
     * Layout-manager snapshot taken in onPause and onDestroyView and re-applied in onResume,
     * initView and initData.
     */
    private var recyclerViewState: Parcelable? = null
    /**
     * Navigation list from the last page-1 response, re-applied to mNavigationAdapter when the
     * view is restored.
     */
    private var currentNavigationData: List<BrandResp>? = null

    /**
     * Gate for preload paging: set when onPreload starts a request and cleared by pull-to-refresh
     * and by every onRequestFinish, so only one preload-driven request runs at a time.
     */
    var isAsync = false

    override fun getRootLayoutResID(): Int = R.layout.fragment_home_tab_shop

    override fun processLogic(savedInstanceState: Bundle?) {}

    override fun initView() {
        // Arguments are read on every call; missing keys become empty strings through orEmpty().
        typeId = arguments?.getString(ARG_TYPE_ID).orEmpty()
        typeTitle = arguments?.getString(ARG_TYPE_TITLE).orEmpty()
        independentType = arguments?.getString(ARG_INDEPENDENT_TYPE).orEmpty()

        // The build order matters: initShopRecyclerView calls setHeaderView, which assigns xBanner
        // and rvBrand from the inflated header, and initBanner and initProductBrandRecyclerView
        // dereference those fields with !!, so calling them first would throw.
        if (!isViewInitialized) {
            initRefreshLayout()
            initShopRecyclerView()
            initBanner()
            initProductBrandRecyclerView()
            isViewInitialized = true
        } else {
            // 视图已初始化过时，恢复上次的数据
            lastShopData?.let {
                // Re-renders the last response kept in lastShopData; mPage keeps its current
                // value, so setShopData takes the page-1 branch only if mPage is still 1.
                setShopData(it)
            }
            // 恢复导航菜单数据
            currentNavigationData?.let { navToRestore ->
                mNavigationAdapter?.setData(navToRestore)
            }
            // 恢复RecyclerView滚动位置
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager?.onRestoreInstanceState(recyclerViewState)
        }
    }

    /**
     * The four tap zones map to indices 0–3 of mAdvertiseResp.jump; setShopData makes a zone
     * visible only when jump has that many entries.
     */
    override fun initListener() {
        vJump1?.setOnClickListener { jumpToType(0) }

        vJump2?.setOnClickListener { jumpToType(1) }

        vJump3?.setOnClickListener { jumpToType(2) }

        vJump4?.setOnClickListener { jumpToType(3) }

        // Each hot-ad image checks the list size before indexing, so a tap before data arrives or
        // with too few ads does nothing; the ad's linktype becomes the sales-list type with an
        // empty title.
        imgNews?.setOnClickListener {
            mHotAdList?.takeIf { it.size > 0 }?.let {
                onShowSalesList(it[0].linktype, "")
            }
        }
        imgCZ?.setOnClickListener {
            mHotAdList?.takeIf { it.size > 1 }?.let {
                onShowSalesList(it[1].linktype, "")
            }
        }

        imgOther?.setOnClickListener {
            mHotAdList?.takeIf { it.size > 2 }?.let {
                onShowSalesList(it[2].linktype, "")
            }
        }

        // Unlike the other three images, this one ignores mHotAdList and always opens the seckill
        // screen, although its picture comes from the fourth hot ad.
        imgSales?.setOnClickListener { onIntent(ShopSeckillAct::class.java) }

        // Passes article_id only when onLoadShopAdventAction has stored an article; otherwise the
        // bundle is empty. The request code is 1, and onActivityResult reloads the advert whatever
        // the result is.
        zhengPin?.setOnClickListener {
            val b = Bundle()
            val article = mZpArticle
            if (article != null) {
                b.putInt("article_id", article.optInt("id"))
            }
            val intent = Intent(context, ArticleListRollAct::class.java)
            intent.putExtras(b)
            startActivityForResult(intent, 1)
        }
    }

    override fun initData() {
        // 固定使用上海市数据
        mCityName = "上海市"

        // Independent tabs hide the cursor dots, navigation, recharge strip, article entry and
        // hot-ad row; toInt() throws on non-numeric text, including an empty string.
        if (independentType.toInt() > 0) {
            cursorLayout?.visibility = View.GONE
            rvBrand?.visibility = View.GONE
            mRechargeLsyout?.visibility = View.GONE
            mZhenpinLsyout?.visibility = View.GONE
            mHotSalesLayout?.visibility = View.GONE
        }

        // The advert request runs on every initData call, including the restore path below.
        onLoadShopAdventAction()

        // 如果数据已经加载过，先恢复
        if (isDataLoaded) {
            // 恢复数据
            lastShopData?.let {
                if (it.isNotEmpty()) {
                    setShopData(it)
                }
            }
            // 恢复导航数据
            currentNavigationData?.let { navData ->
                mNavigationAdapter?.setData(navData)
            }
            // 恢复RecyclerView滚动位置
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager?.onRestoreInstanceState(recyclerViewState)
            return
        }

        // 读取缓存数据
        val cacheKey = getCacheKey()
        // Cache key is per tab (see getCacheKey); an empty string means no cached page-1 response.
        val cacheData = CacheUtils.getString(cacheKey)

        // 检查是否需要刷新
        val needRefresh = if (typeId == "-1") {
            // 默认标签页：检查是否有登录刷新标志
            (parentFragment as? TabShopIndexFragment)?.isDefaultTabLoginRefreshPending() == true || (SPUtils.get(Configs.BaseKey.SHOP_TAB_REFRESH_AFTER_LOGIN, false) as Boolean)
        } else {
            // 二级标签页：不处理全局刷新标志
            false
        }

        // With a refresh pending, this method shows the cache if present and makes no request at
        // all; fresh default-tab data has to come through another path such as
        // applyHomeRefreshData.
        if (needRefresh) {
            // 需要刷新：有缓存则先显示缓存，此处不请求网络
            if (cacheData.isNotEmpty()) {
                setShopData(cacheData)
                isDataLoaded = true
            }
            return
        }

        // Example choices: typeId "-1" shows the cache or, without one, requests page 1 from the
        // home endpoint; typeId "12" shows the cache or requests the home endpoint, then always
        // requests list page 1; empty typeId requests the home endpoint.
        if (typeId.isNotEmpty()) {
            if (typeId == "-1") {
                // 尝试从缓存加载，如果失败则加载网络
                if (cacheData.isNotEmpty()) {
                    setShopData(cacheData)
                    isDataLoaded = true
                } else {
                    // 缓存失败，加载网络数据
                    showLoading("")
                    mPage = 1
                    // Page 1 makes setShopData render the header as well as the products.
                    onLoadShopDataAction()
                }
                return
            }
            // 二级标签页：优先从缓存加载，如果缓存有效则使用缓存数据
            if (cacheData.isNotEmpty()) {
                // 使用缓存数据
                setShopData(cacheData)
                isDataLoaded = true
            } else {
                // 缓存无效，加载网络数据
                showLoading("")
                onLoadShopDataAction()
            }
            // Sub-tabs always fetch the product list from the network, even when the header came
            // from the cache; mPage is reset only after onLoadShopDataAction has already read it
            // into its params.
            mPage = 1
            onLoadShopListAction()
            return
        }
        // 未指定分类：直接加载网络数据
        mPage = 1
        onLoadShopDataAction()
    }

    /**
     * Example: typeId "12" gives SHOP_HOME_URL followed by "_12"; "-1" and "" share the plain
     * SHOP_HOME_URL key.
     */
    private fun getCacheKey(): String {
        return if (typeId.isNotEmpty() && typeId != "-1") {
            "${HttpUrls.SHOP_HOME_URL}_$typeId"
        } else {
            HttpUrls.SHOP_HOME_URL
        }
    }

    fun returnTop() {
        // A smooth scroll over a long list may stop short, so after 500 ms a hard
        // scrollToPosition(0) pins the list to the top.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).postDelayed({ requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0) }, 500L)
    }

    /**
     * 应用首页刷新得到的商城数据（仅默认标签页）。
     */
    fun applyHomeRefreshData(response: String) {
        // Ignored by every tab except the default one.
        if (typeId != "-1") return
        // Resetting the page makes setShopData render the header and replace, rather than append,
        // the grid; clearing isAsync re-opens preload paging.
        mPage = 1
        isAsync = false
        // With a live view the data is rendered now; otherwise it is stored and isDataLoaded is
        // set, so the next initData takes the restore path and renders it.
        if (isAdded && view != null) {
            setShopData(response)
        } else {
            lastShopData = response
            isDataLoaded = true
        }
    }

    /** 非默认商城小标签：登录后刷新一次。 */
    fun refreshAfterLoginOnce() {
        // Default tab excluded; every other tab drops all restore state and empties its cache
        // entry, so the next initData goes to the network even while detached.
        if (typeId == "-1") return
        mPage = 1
        isAsync = false
        isDataLoaded = false
        lastShopData = null
        currentNavigationData = null
        recyclerViewState = null
        // Writes an empty string rather than removing the key; getString then returns empty and
        // initData treats it as no cache.
        CacheUtils.setString(getCacheKey(), "")
        if (!isAdded || view == null) return
        // Past the early return this choice depends only on whether typeId is empty: a category
        // tab fetches both the home data and the product list, an empty one only the home data.
        if (typeId.isNotEmpty() && typeId != "-1") {
            // 先拉首屏数据，再拉列表
            onLoadShopDataAction()
            onLoadShopListAction()
        } else {
            onLoadShopDataAction()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Runs for every request code and result, so the article entry is refreshed after
        // returning from any started activity.
        onLoadShopAdventAction()
    }

    private fun onShowSalesList(linktype: Int, title: String?) {
        val b = Bundle()
        // 9998, 9999 and every other value are all passed through unchanged, so "type" always
        // equals linktype; title may be null or empty.
        when (linktype) {
            9998 -> b.putInt("type", 9998)
            9999 -> b.putInt("type", 9999)
            else -> b.putInt("type", linktype)
        }
        b.putString("saleTitle", title)
        b.putString("cityName", mCityName.toString())
        onIntent(ShopSalesAct::class.java, b)
    }

    private fun jumpToType(index: Int) {
        // Requires mAdvertiseResp to be set (page-1 setShopData) and index to be within jump; the
        // tap zones are shown only for indices that exist. Codes not listed below do nothing.
        val jump: List<String?> = mAdvertiseResp!!.jump
        when (jump[index]) {
            "1" -> {
                onIntent(CouponListAct::class.java)
            }

            "2" -> {
                onIntent(RechargeAct::class.java)
            }

            "3" -> {
                val bundle = Bundle()
                // putSerializable needs a Serializable value, hence the cast of ad_list to
                // ArrayList.
                bundle.putSerializable("imgList", mAdvertiseResp!!.ad_list as ArrayList<BannerResp?>)
                onIntent(ShopImgListAct::class.java, bundle)
            }

            "4" -> {
                onIntent(ShopSeckillAct::class.java)
            }

            "5" -> {
                onShowSalesList(4, "")
            }

            "6" -> {
                onShowSalesList(2, "")
            }

            "7" -> {
                onShowSalesList(3, "")
            }

            "8" -> {
                onIntent(ShopNewProductAct::class.java)
            }

            "9", "10", "11", "12", "13" -> {
                // Codes "9" to "13" become sales-list types 7 to 11 (code minus 2); for example
                // "11" opens ShopSalesAct with type 9. The else value is not reachable from the
                // outer branch.
                val type = when (jump[index]) {
                    "9" -> 7
                    "10" -> 8
                    "11" -> 9
                    "12" -> 10
                    "13" -> 11
                    else -> 7
                }
                val b = Bundle()
                b.putInt("type", type)
                onIntent(ShopSalesAct::class.java, b)
            }
        }
    }

    /**
     * Holds only the badge layout, not the fragment; on each broadcast it re-reads UNREAD_NUM, the
     * value setShopData stores just before sending "refreshMsg".
     */
    class JPushReceiver(msgLayout: BGABadgeRelativeLayout) : BroadcastReceiver() {
        var mPointBadgeLayout: BGABadgeRelativeLayout = msgLayout

        override fun onReceive(context: Context?, intent: Intent?) {
            val unreadNum = (SPUtils.get(Configs.BaseKey.UNREAD_NUM, 0) as Int)
            HHLog.d("需要更新首页消息通知提示$unreadNum")
            // Any count above 0 shows a dot without a number; 0 or a negative count hides the
            // badge.
            if (unreadNum > 0) {
                mPointBadgeLayout.showCirclePointBadge()
            } else {
                mPointBadgeLayout.hiddenBadge()
            }
        }
    }

    override fun onGranted(
        permissions: MutableList<String>,
        all: Boolean,
    ) {
        // Both permission outcomes go on to the notification prompt.
        super.onGranted(permissions, all)

        // 提示开启推送通知
        checkDialogNotificationStatus()
    }

    override fun onDenied(
        permissions: MutableList<String>,
        never: Boolean,
    ) {
        super.onDenied(permissions, never)

        // 提示开启推送通知
        checkDialogNotificationStatus()

        // Stops any running refresh animation before a new page-1 request is made with the fixed
        // city, which is also saved as the location city.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()

        mCityName = "上海市"
        saveLocationCityName("上海市")
        mPage = 1
        onLoadShopDataAction()
    }

    /**
     * Header views below are assigned in setHeaderView and stay null until it runs, which is why
     * the code uses ?. or !! on them.
     */
    var mRechargeLsyout: RelativeLayout? = null
    var imgRecharge: ImageView? = null
    var mZhenpinLsyout: RelativeLayout? = null
    var vJump1: View? = null
    var vJump2: View? = null
    var vJump3: View? = null
    var vJump4: View? = null

    /**
     * First advert item's article, set by onLoadShopAdventAction and cleared whenever that module
     * is hidden; the article click reads its id.
     */
    var mZpArticle: JSONObject? = null

    /**
     * 1-based page number: 1 replaces the grid and renders the header, higher values append;
     * onPreload increments it and failed requests step it back.
     */
    var mPage = 1
    var mAdapter: ShopGrideAdapter? = null

    var xBanner: XBanner? = null
    var rvBrand: RecyclerView? = null
    var mLayoutManager: PagerGridLayoutManager? = null
    var mHomePageObject: JSONObject? = null
    var mNavigationAdapter: TabShopNavigationAdapter? = null

    /**
     * Evaluated at construction; initData and onDenied replace it with the fixed city.
     */
    var mCityName: String = getLocationCityName()

    /**
     * Parsed from "new_product_ad" on page 1; drives the recharge strip's visibility and the jump
     * codes read by jumpToType.
     */
    var mAdvertiseResp: ShopAdvertiseResp? = null
    /**
     * Created empty in setHeaderView and refilled from "rechange_bot_ad"; the click handlers index
     * into it by position.
     */
    var mHotAdList: ArrayList<BannerResp>? = null

    var mHotSalesLayout: LinearLayout? = null
    var imgNews: ImageView? = null
    var imgCZ: ImageView? = null
    var imgOther: ImageView? = null
    var imgSales: ImageView? = null
    var zhengPin: ImageView? = null

    var cursorLayout: LinearLayout? = null
    var zpRightTitle: TextView? = null
    var mListLine: View? = null

    private fun initRefreshLayout() {
        requireView()
            .findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setEnableLoadMore(false)
        requireView()
            .findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnRefreshListener {
                // 重置页码，刷新数据
                mPage = 1
                isAsync = false
                // Sub-tabs refresh only the product list, whose page-1 response also rebuilds
                // navigation or the banner; other tabs reload the home endpoint.
                if (typeId.isNotEmpty() && typeId != "-1") {
                    onLoadShopListAction()
                } else {
                    onLoadShopDataAction()
                }
            }

        requireView()
            .findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnLoadMoreListener { }
    }

    /**
     * 初始化Banner
     */
    private fun initBanner() {
        // Example: if the screen width minus the 32 dp margin comes to 984 px, the banner height
        // is 984 × 290 / 1138 = 250 px after integer division.
        val adWidth: Int = (Apps.getPhoneWidth() - Apps.dp2px(32f))
        val layoutParams = xBanner!!.layoutParams
        layoutParams.height = adWidth * 290 / 1138
        xBanner!!.layoutParams = layoutParams

        // 设置切换效果
        xBanner!!.setPageTransformer(Transformer.Default)
        xBanner!!.setPageChangeDuration(1000)
        // 自动切换的时间间隔
        xBanner!!.setAutoPalyTime(3000)
        xBanner!!.setSlideScrollMode(1)
        // 设置是否允许手动滑动
        xBanner!!.setAllowUserScrollable(true)
        // 设置是否允许自动轮播
        xBanner!!.setAutoPlayAble(true)
        xBanner!!.setPointsIsVisible(true)
        xBanner!!.setPointPosition(1)
        // 广告图加载
        xBanner!!.loadImage { banner: XBanner?, model: Any?, view: View?, position: Int ->
            val resp = model as BannerResp
            ImageUtil.getInstance().loadImage(context, view as ImageView, resp.imgurl)
        }

        // 广告点击事件
        xBanner!!.setOnItemClickListener { banner: XBanner?, model: Any?, view: View?, position: Int ->
            val resp = model as BannerResp
            // Banner taps and in-grid ad taps go through the same BannerHelper call with the link
            // type, URL and parent ids.
            val helper = BannerHelper(context)
            helper.startAction(
                resp.linktype,
                resp.url,
                resp.pid,
                resp.pid_title,
                resp.banner_url,
            )
        }
    }

    /** 品牌导航 */
    private fun initProductBrandRecyclerView() {
        mLayoutManager = PagerGridLayoutManager(2, 5, 1)

        val pageSnapHelper: PagerGridSnapHelper = PagerGridSnapHelper()
        // Snap helper attaches to rvBrand before its layout manager is set; setShopData and the
        // list callback later install mLayoutManager along with the page listener.
        pageSnapHelper.attachToRecyclerView(rvBrand!!)

        mNavigationAdapter = TabShopNavigationAdapter(rvBrand!!)
        rvBrand!!.setAdapter(mNavigationAdapter)
        rvBrand!!.setItemAnimator(DefaultItemAnimator())

        // Order of checks: link_type 3 opens the brand home; an empty tabtype opens the category
        // list; otherwise tabtype is parsed to an int and chooses the screen.
        mNavigationAdapter!!.setOnItemChildClickListener { parent: ViewGroup?, childView: View?, position: Int ->
            val resp = mNavigationAdapter!!.data[position]

            if (resp.link_type == 3) {
                val bundle = Bundle()
                bundle.putString("brandId", resp.id.toString())
                bundle.putString("brandTitle", resp.title)
                onIntent(ShopBrandHomeActNew::class.java, bundle)
                return@setOnItemChildClickListener
            }
            var linkType = 0
            if (resp.tabtype.isNotEmpty()) {
                // tabtype must be numeric here; toInt() throws on other text.
                linkType = resp.tabtype.toInt()
            } else {
                val bundle = Bundle()
                // Level-3 items pass their parent id as oneTypeId, others their own id; typeId is
                // always the item's own id.
                if (resp.level == 3) {
                    bundle.putInt("oneTypeId", resp.pid)
                } else {
                    bundle.putInt("oneTypeId", resp.id)
                }
                bundle.putInt("typeId", resp.id)
                bundle.putString("cityName", mCityName)
                onIntent(ShopListAct::class.java, bundle)
                return@setOnItemChildClickListener
            }

            when (linkType) {
                // 秒杀特价
                5 -> {
                    val bundle = Bundle()
                    bundle.putString("title", resp.title)
                    onIntent(ShopSeckillAct::class.java, bundle)
                }

                // 新品测试
                6 -> onIntent(ShopNewProductAct::class.java)

                // 话费充值
                12 -> onIntent(RechargeAct::class.java)

                // 查品牌
                14 -> onIntent(ShopBrandAct::class.java)

                2, 3, 4, 7, 8, 9, 10, 11, 13, 15 -> {
                    // Same value as linkType; for example tabtype "13" calls onShowSalesList(9999,
                    // title), "15" uses 9998, and any other listed code passes the item's own id
                    // as the type.
                    if (resp.tabtype.toInt() == 13) {
                        onShowSalesList(9999, resp.title)
                    } else if (resp.tabtype.toInt() == 15) {
                        onShowSalesList(9998, resp.title)
                    } else {
                        onShowSalesList(resp.id, resp.title)
                    }
                }

                else -> {
                    val bundle = Bundle()
                    if (resp.level == 3) {
                        bundle.putInt("oneTypeId", resp.pid)
                    } else {
                        bundle.putInt("oneTypeId", resp.id)
                    }
                    bundle.putString("bannerUrl", resp.banner_url)
                    bundle.putInt("linktype", resp.linktype)
                    bundle.putString("url", resp.url)
                    bundle.putInt("typeId", resp.id)
                    bundle.putString("cityName", mCityName)
                    // On a sub-tab the list screen is titled with the tab's title instead of the
                    // item's.
                    if (typeId.isNotEmpty() && typeId != "-1") {
                        bundle.putString("brandTitle", typeTitle)
                    } else {
                        bundle.putString("brandTitle", resp.title)
                    }
                    onIntent(ShopListAct::class.java, bundle)
                }
            }
        }
    }

    /** 好物布局 */
    private fun initShopRecyclerView() {
        // The RecyclerView receives the adapter's header-and-footer wrapper, so the header added
        // by setHeaderView is shown above the products.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(context, 2)
        mAdapter = ShopGrideAdapter(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter!!.headerAndFooterAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener { parent: ViewGroup?, view: View, position: Int ->
            val resp = mAdapter!!.data[position] as ProductResp
            // Product taps build a JSON snapshot of the product by hand, field by field and list
            // by list, and pass it as the "goodsInfo" string together with pId.
            if (view.id == R.id.itemLayout) {
                val bundle = Bundle()
                bundle.putInt("pId", resp.id)

                val json = JSONObject()
                json.put("show_content", resp.show_content)
                json.put("description", resp.description)
                json.put("is_seckill", resp.is_seckill)
                json.put("seckill_price", resp.seckill_price)
                json.put("video", resp.video)
                val imgArray = JSONArray()
                for (imgResp in resp.imgList) {
                    val imgObj = JSONObject()
                    imgObj.put("imgurl", imgResp.imgurl)
                    imgArray.put(imgObj)
                }
                json.put("imgList", imgArray)
                json.put("title", resp.title)
                json.put("new_price", resp.new_price_one)
                json.put("sale_num", resp.sale_num)
                json.put("recently_purchased_head_icon", resp.recently_purchased_head_icon)
                json.put("recently_purchased_diff", resp.recently_purchased_diff)
                json.put("gift_brief", resp.gift_brief)
                json.put("purchaseIconUrl", resp.purchaseIconUrl)
                // 转换give_info（List<ProductDetailsResp.GiveInfoResp>）
                val giftArray = JSONArray()
                for (giveInfo in resp.give_info) {
                    val giftObj = JSONObject()
                    giftObj.put("id", giveInfo.id)
                    giftObj.put("product_id", giveInfo.product_id)
                    giftObj.put("man_num", giveInfo.man_num)
                    giftObj.put("give_num", giveInfo.give_num)
                    giftObj.put("status", giveInfo.status)
                    giftObj.put("new_price", giveInfo.new_price)
                    giftObj.put("unit", giveInfo.unit)
                    giftArray.put(giftObj)
                }
                json.put("give_info", giftArray)
                json.put("article_id", resp.article_id)
                json.put("explain_id", resp.explain_id)
                json.put("params", resp.params == null)
                // resp.brand is read without a null check, so a product with no brand would fail
                // here.
                val brandObj = JSONObject()
                brandObj.put("id", resp.brand.id)
                brandObj.put("title", resp.brand.title)
                brandObj.put("icon", resp.brand.icon)
                brandObj.put("description", resp.brand.description)
                brandObj.put("tags", resp.brand.tags)
                json.put("brand", brandObj)

                // 转换product_attention_notice（List<ImgResp>）
                val noticeArray = JSONArray()
                for (idImgResp in resp.product_attention_notice) {
                    val noticeObj = JSONObject()
                    noticeObj.put("imgurl", idImgResp.imgurl)
                    noticeObj.put("id", idImgResp.img_id)
                    noticeObj.put("img_width", idImgResp.img_width)
                    noticeObj.put("img_height", idImgResp.img_height)
                    noticeArray.put(noticeObj)
                }
                json.put("product_attention_notice", noticeArray)

                // 转换content_imgarr（List<ImgResp>）
                val contentImgArray = JSONArray()
                for (idImgResp in resp.content_imgarr) {
                    val contentImgObj = JSONObject()
                    contentImgObj.put("imgurl", idImgResp.imgurl)
                    contentImgObj.put("id", idImgResp.img_id)
                    contentImgObj.put("img_width", idImgResp.img_width)
                    contentImgObj.put("img_height", idImgResp.img_height)
                    contentImgArray.put(contentImgObj)
                }
                json.put("content_imgarr", contentImgArray)

                // 转换comment_list（List<CommentResp>）
                val commentArray = JSONArray()
                for (comment in resp.comment_list) {
                    val commentObj = JSONObject()
                    commentObj.put("id", comment.id)
                    commentObj.put("head_img", comment.head_img)
                    commentObj.put("username", comment.username)
                    commentObj.put("create_date_b", comment.create_date_b)
                    commentObj.put("content", comment.content)
                    // proinfo和imgarr转换为JSON字符串
                    val gson2 = Gson()
                    // Comment proinfo and imgarr are stored as Gson JSON strings inside the object
                    // rather than as nested JSON values.
                    commentObj.put("proinfo", gson2.toJson(comment.proinfo))
                    commentObj.put("imgarr", gson2.toJson(comment.imgarr))
                    commentArray.put(commentObj)
                }
                json.put("comment_list", commentArray)
                json.put("comment_count", resp.comment_count)
                bundle.putString("goodsInfo", json.toString())
                onIntent(ShopDetailsNewAct::class.java, bundle)
            } else if (view.id == R.id.ad_layout) {
                // Ad cells, such as the banner_top entry that setShopData inserts with is_ad 2,
                // are handled like banner taps.
                val helper = BannerHelper(context)
                helper.startAction(
                    resp.linktype,
                    resp.url,
                    resp.pid,
                    resp.pid_title,
                    resp.banner_url,
                )
            }
        }

        // Must run here, before initBanner and initProductBrandRecyclerView, which rely on the
        // header fields it assigns.
        setHeaderView()

        // 设置预加载
        mAdapter!!.preloadItemCount = 8
        // Example: with page 1 shown, a preload sets isAsync, raises mPage to 2 and requests page
        // 2; further triggers are ignored until onRequestFinish clears isAsync, and an error steps
        // mPage back to 1.
        mAdapter!!.onPreload = {
            if (!isAsync) {
                isAsync = true
                mPage++
                // 根据typeId判断使用哪个接口
                if (typeId.isNotEmpty() && typeId != "-1") {
                    onLoadShopListAction()
                } else {
                    onLoadShopDataAction()
                }
            }
        }
    }

    private fun setHeaderView() {
        // setHeaderView is only called from initShopRecyclerView, so this guard matters only if it
        // is reached again before onDestroyView resets the flag.
        if (headerAdded) return
        val header = View.inflate(context, R.layout.fragment_home_tab_shop_header, null)
        xBanner = header.findViewById(R.id.xbanner)
        rvBrand = header.findViewById(R.id.rv_brand)
        mRechargeLsyout = header.findViewById(R.id.activity_layout)

        // Stretches the recharge strip to the full screen width regardless of its XML width.
        var layoutWidth = Apps.getPhoneWidth()
        var layoutParams = mRechargeLsyout!!.layoutParams
        layoutParams.width = layoutWidth
        mRechargeLsyout!!.layoutParams = layoutParams
        mZhenpinLsyout = header.findViewById(R.id.zhengpin_layout)
        imgRecharge = header.findViewById(R.id.img_recharge)
        vJump1 = header.findViewById(R.id.vJump1)
        vJump2 = header.findViewById(R.id.vJump2)
        vJump3 = header.findViewById(R.id.vJump3)
        vJump4 = header.findViewById(R.id.vJump4)
        // A fresh empty list, so the click handlers' size checks hold before any data arrives.
        mHotAdList = ArrayList()

        mHotSalesLayout = header.findViewById(R.id.shop_layout)

        imgNews = header.findViewById(R.id.img_news)
        imgCZ = header.findViewById(R.id.img_cz)
        imgOther = header.findViewById(R.id.img_other)
        imgSales = header.findViewById(R.id.img_sales)
        zhengPin = header.findViewById(R.id.zhengpin)

        cursorLayout = header.findViewById(R.id.cursor_layout)
        zpRightTitle = header.findViewById(R.id.zpRightTitle)
        mListLine = header.findViewById(R.id.v_list_line)
        mListLine!!.visibility = View.GONE

        // The article entry is only for the default tab; onLoadShopAdventAction hides it for
        // others too.
        if (typeId != "-1") {
            mZhenpinLsyout?.visibility = View.GONE
        }
        mAdapter!!.addHeaderView(header)
        headerAdded = true
    }

    /**
     * 设置好物数据（用于缓存和网络数据）
     */
    private fun setShopData(response: String) {
        // 保存数据用于恢复
        lastShopData = response

        // getJSONObject throws JSONException when "data" is missing, and the exception leaves this
        // method.
        val mDataObject = JSONObject(response).getJSONObject("data")
        mHomePageObject = mDataObject
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).visibility = View.VISIBLE
        // Page 1 renders every header section; later pages only append hot_flag products.
        if (mPage == 1) {
            // banner图
            if (independentType.toInt() == 0) {
                // The banner shows only when banenr_show equals 1; a missing flag counts as 0 and
                // hides it.
                if (mDataObject.optInt("banenr_show", 0) == 1) {
                    xBanner!!.setVisibility(View.VISIBLE)
                    val bannerList: List<BannerResp>? =
                        Gson().fromJson<List<BannerResp>>(
                            mDataObject.getString("banner"),
                            object : TypeToken<List<BannerResp>>() {}.type,
                        )
                    xBanner!!.setBannerData(bannerList)
                } else {
                    xBanner!!.setVisibility(View.GONE)
                }
            }
            // Only the default tab takes navigation from this response; sub-tabs get it from the
            // product list response.
            if (typeId == "-1") {
                val groupList: List<BrandResp>? =
                    Gson().fromJson<List<BrandResp>>(
                        mDataObject.getString("navigation_self"),
                        object : TypeToken<List<BrandResp>>() {}.type,
                    )
                val mLayoutManager = mLayoutManager!!
                // Installing the layout manager with this fragment as page listener is what
                // triggers onPageSizeChanged and onPageSelect for the cursor dots.
                mLayoutManager.setPageListener(this@TabShopFragment)
                rvBrand!!.layoutManager = mLayoutManager

                // 保存导航菜单数据
                currentNavigationData = groupList
                mNavigationAdapter!!.setData(groupList)
            }

            // optString returns "" for a missing key, and Gson returns null for empty input, so a
            // missing list becomes an empty one and hides the row.
            val hototList: List<BannerResp>? = Gson().fromJson<List<BannerResp>>(mDataObject.optString("rechange_bot_ad"), object : TypeToken<List<BannerResp>>() {}.type)
            val hotAdList = hototList ?: ArrayList<BannerResp>()
            if (hotAdList.size == 0) {
                mHotSalesLayout!!.setVisibility(View.GONE)
            } else {
                mHotSalesLayout!!.setVisibility(View.VISIBLE)
                mHotAdList!!.clear()
                mHotAdList!!.addAll(hotAdList)

                // Each image is shown only if the list reaches its index; for example 3 ads show
                // news, recharge and other, and hide the sales image.
                if (mHotAdList!!.size > 0) {
                    val adResp = mHotAdList!!.get(0)
                    imgNews!!.setVisibility(View.VISIBLE)
                    ImageUtil.getInstance().loadImage(context, imgNews, adResp.imgurl)
                } else {
                    imgNews!!.setVisibility(View.GONE)
                }
                if (mHotAdList!!.size > 1) {
                    val adResp = mHotAdList!!.get(1)
                    imgCZ!!.setVisibility(View.VISIBLE)
                    ImageUtil.getInstance().loadImage(context, imgCZ, adResp.imgurl)
                } else {
                    imgCZ!!.setVisibility(View.GONE)
                }
                if (mHotAdList!!.size > 2) {
                    val adResp = mHotAdList!!.get(2)
                    imgOther!!.setVisibility(View.VISIBLE)
                    ImageUtil.getInstance().loadImage(context, imgOther, adResp.imgurl)
                } else {
                    imgOther!!.setVisibility(View.GONE)
                }

                if (mHotAdList!!.size > 3) {
                    val adResp = mHotAdList!!.get(3)
                    imgSales!!.setVisibility(View.VISIBLE)
                    ImageUtil.getInstance().loadImage(context, imgSales, adResp.imgurl)
                } else {
                    imgSales!!.setVisibility(View.GONE)
                }
            }

            val unreadNum = mDataObject.optInt("msg_num")
            // Stores the unread count and broadcasts "refreshMsg"; JPushReceiver reads the same
            // key to toggle its badge.
            SPUtils.put(Configs.BaseKey.UNREAD_NUM, unreadNum)

            context!!.sendBroadcast(Intent("refreshMsg"))

            val adResp: BannerResp? = Gson().fromJson<BannerResp?>(mDataObject.getString("chongzhi_ad"), BannerResp::class.java)
            // getString throws if "new_product_ad" is missing; the parsed value is used with !!
            // right after.
            mAdvertiseResp = Gson().fromJson<ShopAdvertiseResp?>(mDataObject.getString("new_product_ad"), ShopAdvertiseResp::class.java)
            ImageUtil.getInstance().loadGifImage(context, imgRecharge, mAdvertiseResp!!.img)

            // Any value other than 1 hides the whole recharge strip, including the jump zones.
            if (mAdvertiseResp!!.is_chongzhi_ad_show != 1) {
                mRechargeLsyout!!.setVisibility(View.GONE)
            } else {
                mRechargeLsyout!!.setVisibility(View.VISIBLE)
                // 按跳转项数量显示点击区域
                val jumps: List<String?> = mAdvertiseResp!!.jump
                // All zones start hidden; the first min(jump size, 4) are then shown, for example
                // 2 jumps show zones 1 and 2, 6 jumps show all four, and 0 jumps hides the image
                // instead.
                vJump1!!.setVisibility(View.GONE)
                vJump2!!.setVisibility(View.GONE)
                vJump3!!.setVisibility(View.GONE)
                vJump4!!.setVisibility(View.GONE)
                if (jumps.size > 0) {
                    imgRecharge!!.setVisibility(View.VISIBLE)

                    when (jumps.size) {
                        1 -> {
                            vJump1!!.setVisibility(View.VISIBLE)
                        }

                        2 -> {
                            vJump1!!.setVisibility(View.VISIBLE)
                            vJump2!!.setVisibility(View.VISIBLE)
                        }

                        3 -> {
                            vJump1!!.setVisibility(View.VISIBLE)
                            vJump2!!.setVisibility(View.VISIBLE)
                            vJump3!!.setVisibility(View.VISIBLE)
                        }

                        else -> {
                            vJump1!!.setVisibility(View.VISIBLE)
                            vJump2!!.setVisibility(View.VISIBLE)
                            vJump3!!.setVisibility(View.VISIBLE)
                            vJump4!!.setVisibility(View.VISIBLE)
                        }
                    }
                } else {
                    imgRecharge!!.setVisibility(View.GONE)
                }
            }

            // Only the default tab fills the grid from this response; sub-tabs get products from
            // onLoadShopListAction.
            if (typeId == "-1") {
                val hotProductRespList: MutableList<ProductResp>? =
                    Gson().fromJson<MutableList<ProductResp>>(
                        mDataObject.getString("hot_flag"),
                        object : TypeToken<MutableList<ProductResp>>() {}.type,
                    )
                val hotProductList = hotProductRespList ?: ArrayList<ProductResp>()
                // An empty first page marks the list as having no more data.
                if (hotProductList.size == 0) {
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                }
                // 添加广告图
                val bannerTop = mDataObject.getString("banner_top")

                // org.json getString returns the text "null" for a JSON null, hence that
                // comparison; getString throws if the key is missing entirely.
                if (bannerTop.isNotEmpty() && bannerTop != null && bannerTop != "null") {
                    val adJson = mDataObject.getJSONObject("banner_top")
                    // The marker is added before Gson parsing so the ad entry, inserted at index
                    // 0, is distinguishable from products.
                    adJson.put("is_ad", 2)
                    val productResp: ProductResp = Gson().fromJson(adJson.toString(), ProductResp::class.java)
                    hotProductList.add(0, productResp)
                }
                if (mPage == 1) {
                    mAdapter!!.setData(hotProductList)
                } else {
                    mAdapter!!.addMoreData(hotProductList)
                }
            } else {
                // 非默认标签页
                mHotSalesLayout!!.setVisibility(View.GONE)
                mRechargeLsyout!!.setVisibility(View.GONE)
                mZhenpinLsyout!!.setVisibility(View.GONE)
            }
        } else {
            // Later pages of the home endpoint append hot_flag; an empty page marks the end of the
            // list.
            val hotList: List<ProductResp>? = Gson().fromJson<List<ProductResp>>(mDataObject.getString("hot_flag"), object : TypeToken<List<ProductResp>>() {}.type)
            val hotProductList: List<ProductResp> = hotList ?: ArrayList<ProductResp>()
            if (hotProductList.size == 0) {
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
            }
            mAdapter!!.addMoreData(hotProductList)
        }

        // 标记数据已加载
        isDataLoaded = true
    }

    private fun onLoadShopDataAction() {
        // With no city the request is skipped, and the loading and refresh indicators are stopped
        // so they do not hang.
        if (mCityName.isEmpty()) {
            hideLoading()
            // 未定位到城市
            val smartRefresh = requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            smartRefresh.finishRefresh()
            smartRefresh.finishLoadMore()
            return
        }

        val params: MutableMap<String, String> = HashMap<String, String>()
        // uid and token are sent only when present; page is the current mPage, and typeid only for
        // sub-tabs.
        if (getUId() != -1) {
            params.put("uid", getUId().toString())
        }
        if (getToken().isNotEmpty()) {
            params.put("token", getToken())
        }
        params.put("city_name", mCityName)
        params.put("page", mPage.toString())
        if (typeId.isNotEmpty() && typeId != "-1") {
            params.put("typeid", typeId)
        }

        onRequestAction(HttpUrls.SHOP_HOME_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(
                msg: String,
                response: String,
            ) {
                // 如果是第一页，保存数据用于缓存
                if (mPage == 1) {
                    // Only page 1 is cached, because initData renders cached text as a first page.
                    CacheUtils.setString(getCacheKey(), response)
                }
                // setShopData reads mPage at callback time, not at request time.
                setShopData(response!!)
            }

            override fun onRequestFinish() {
                // Runs for both success and error, re-opening the preload gate and stopping every
                // indicator.
                isAsync = false
                hideLoading()
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
            }

            override fun onRequestError(msg: String) {
                // Rolls back the page that failed so the next preload retries it; page 1 is never
                // stepped below 1.
                if (mPage > 1) mPage--
            }
        })
    }

    /**
     * Requests the product list endpoint, which feeds the grid for sub-tabs and independent tabs.
     */
    private fun onLoadShopListAction() {
        val params: MutableMap<String, String> = HashMap<String, String>()
        if (getUId() != -1) {
            params.put("uid", getUId().toString())
        }
        if (getToken().isNotEmpty()) {
            params.put("token", getToken())
        }
        params.put("page", mPage.toString())
        params.put("city_name", mCityName)
        params.put("show_index", "1")

        // is_independent takes precedence: an independent tab never sends typeid.
        if (independentType.toInt() > 0) {
            params.put("is_independent", independentType)
        } else if (typeId.isNotEmpty() && typeId != "-1") {
            params.put("typeid", typeId)
        }
        onRequestAction(HttpUrls.SHOP_PRODUCT_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(
                msg: String,
                response: String,
            ) {
                val mDataObject = JSONObject(response).getJSONObject("data")
                // Page 1 of a normal sub-tab rebuilds navigation; page 1 of an independent tab
                // shows the single "ad" banner instead.
                if (mPage == 1) {
                    if (independentType.toInt() == 0) {
                        val groupList: List<BrandResp>? =
                            Gson().fromJson<List<BrandResp>>(
                                mDataObject.getString("navigation_self"),
                                object : TypeToken<List<BrandResp>>() {}.type,
                            )
                        val mLayoutManager = this@TabShopFragment.mLayoutManager!!
                        mLayoutManager.setPageListener(this@TabShopFragment)
                        rvBrand!!.setLayoutManager(mLayoutManager)

                        // 保存导航菜单数据
                        currentNavigationData = groupList
                        mNavigationAdapter!!.setData(groupList)
                    } else {
                        // banner图
                        val ad: BannerResp? = Gson().fromJson<BannerResp?>(mDataObject.getString("ad"), BannerResp::class.java)
                        val ads: MutableList<BannerResp?> = ArrayList<BannerResp?>()
                        if (ad != null) {
                            ads.add(ad)
                        }
                        if (ads.size == 0) {
                            xBanner!!.setVisibility(View.GONE)
                        } else {
                            xBanner!!.setVisibility(View.VISIBLE)
                            xBanner!!.setBannerData(ads)
                        }
                    }
                }

                val hotList: List<ProductResp>? = Gson().fromJson<List<ProductResp>>(mDataObject.getString("product_list"), object : TypeToken<List<ProductResp>>() {}.type)
                val hotProductList: List<ProductResp> = hotList ?: ArrayList<ProductResp>()
                // 判断是否加载到底
                if (hotProductList.size == 0) {
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                }
                if (mPage == 1) {
                    mAdapter!!.setData(hotProductList)
                } else {
                    mAdapter!!.addMoreData(hotProductList)
                }
            }

            override fun onRequestFinish() {
                isAsync = false
                hideLoading()
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
            }

            override fun onRequestError(msg: String) {
                // Rolls back the failed page, as in onLoadShopDataAction.
                if (mPage > 1) mPage--
            }
        })
    }

    /**
     * Loads the article entry for the default tab only; other tabs hide it and drop any stored
     * article.
     */
    private fun onLoadShopAdventAction() {
        // 只在默认标签页（typeId == "-1"）时请求，其他标签页不显示
        if (typeId != "-1") {
            // 二级标签页：隐藏 zhengpin 模块
            mZhenpinLsyout?.visibility = View.GONE
            mZpArticle = null
            return
        }

        val params: MutableMap<String, String> = HashMap<String, String>()
        // 广告位ID
        params.put("position_id", "23")

        onRequestAction(HttpUrls.SHOP_HOME_ADVENT, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(
                msg: String,
                response: String,
            ) {
                // 无数据或解析出错时隐藏该模块
                fun hideZhengpin() {
                    mZhenpinLsyout?.visibility = View.GONE
                    mZpArticle = null
                }
                if (response.isNullOrEmpty()) {
                    hideZhengpin()
                    return
                }
                // Any missing or malformed level, or a parse exception, hides the module and
                // clears mZpArticle.
                try {
                    val root = JSONObject(response)
                    val mDataObject = root.optJSONObject("data") ?: run {
                        hideZhengpin()
                        return
                    }
                    val itemArray = mDataObject.optJSONArray("items") ?: run {
                        hideZhengpin()
                        return
                    }
                    if (itemArray.length() == 0) {
                        hideZhengpin()
                        return
                    }
                    // 取第一项，为空则隐藏
                    val item = itemArray.optJSONObject(0) ?: run {
                        hideZhengpin()
                        return
                    }
                    // The image is loaded before the article check, so it updates even when the
                    // module is hidden right after.
                    ImageUtil.getInstance().loadImage(context, requireView().findViewById<ImageView>(R.id.zhengpin), item.optString("imgurl"))
                    // 仅当有 article 时才显示
                    val article = item.optJSONObject("article")
                    if (article != null) {
                        // The entry becomes visible only when the first item carries an article,
                        // whose title fills the right-hand label.
                        mZhenpinLsyout?.visibility = View.VISIBLE
                        mZpArticle = article
                        zpRightTitle?.text = article.optString("title")
                    } else {
                        hideZhengpin()
                    }
                } catch (e: Exception) {
                    hideZhengpin()
                }
            }

            override fun onRequestFinish() {
                // Also clears isAsync, the same flag that gates preload paging.
                isAsync = false
                hideLoading()
            }

            override fun onRequestError(msg: String) {}
        })
    }

    /**
     * One inflated cursor view per navigation page, rebuilt by onPageSizeChanged and toggled by
     * onPageSelect.
     */
    var mCursorItems: ArrayList<View>? = null

    override fun onPageSizeChanged(pageSize: Int) {
        HHLog.w("总页数：" + pageSize)
        // A page count of 0 keeps the existing dots.
        if (pageSize == 0) return
        if (mCursorItems == null) mCursorItems = ArrayList<View>()
        // The list is cleared right away but refilled inside the posted runnable, so an
        // onPageSelect that runs in between finds it empty and changes nothing.
        mCursorItems!!.clear()

        HttpUtils.runOnUiThread(Runnable {
            requireView().findViewById<LinearLayout>(R.id.cursor_layout).removeAllViews()
            // Example: pageSize 3 adds three dots with the first one selected.
            for (i in 0..<pageSize) {
                val rootView = LayoutInflater.from(context).inflate(R.layout.fragment_home_tab_shop_navigation_cursor_item, null)
                val imgSelect: ImageView = rootView.findViewById<ImageView>(R.id.img_cursor_select)
                val imgNormal: ImageView = rootView.findViewById<ImageView>(R.id.img_cursor_normal)
                requireView().findViewById<LinearLayout>(R.id.cursor_layout).addView(rootView)
                mCursorItems!!.add(rootView)
                if (i == 0) {
                    imgSelect.visibility = View.VISIBLE
                    imgNormal.visibility = View.GONE
                } else {
                    imgSelect.visibility = View.GONE
                    imgNormal.visibility = View.VISIBLE
                }
            }
        })
    }

    override fun onPageSelect(pageIndex: Int) {
        if (this.mCursorItems == null) return
        val mCursorItems = this.mCursorItems
        // Shows the selected image only at pageIndex; for example pageIndex 1 of 3 selects the
        // second dot, and an index out of range leaves every dot normal.
        for (i in 0..<mCursorItems!!.size) {
            val rootView: View = mCursorItems.get(i)
            val imgSelect: ImageView = rootView.findViewById<ImageView>(R.id.img_cursor_select)
            val imgNormal: ImageView = rootView.findViewById<ImageView>(R.id.img_cursor_normal)
            if (i == pageIndex) {
                imgSelect.visibility = View.VISIBLE
                imgNormal.visibility = View.GONE
            } else {
                imgSelect.visibility = View.GONE
                imgNormal.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Fragment暂停时保存状态
     */
    override fun onPause() {
        super.onPause()
        // 保存RecyclerView的滚动位置
        try {
            // requireView() throws once the view is gone; the catch ignores that and any other
            // error.
            val layoutManager = requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager
            recyclerViewState = layoutManager?.onSaveInstanceState()
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Fragment恢复时恢复状态
     */
    override fun onResume() {
        super.onResume()
        // 恢复RecyclerView的滚动位置
        try {
            recyclerViewState?.let {
                requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager?.onRestoreInstanceState(it)
            }
        } catch (ignored: Throwable) {
        }
    }

    /**
     * View销毁时保存数据和滚动位置
     */
    override fun onDestroyView() {
        super.onDestroyView()
        try {
            // 保存数据：优先从缓存读取，如果缓存为空则保留setShopData中保存的数据
            val cacheData = CacheUtils.getString(getCacheKey())
            if (!cacheData.isNullOrEmpty()) {
                lastShopData = cacheData
            } else {
                // 缓存为空，保留setShopData中保存的数据
            }
        } catch (ignored: Throwable) {
        }
        try {
            // 保存RecyclerView滚动位置
            val layoutManager = requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager
            // Saves scroll state for the next view; a failure here is ignored.
            recyclerViewState = layoutManager?.onSaveInstanceState()
        } catch (ignored: Throwable) {
        }
        // Lets setHeaderView add a header again after the view has been recreated.
        headerAdded = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // 清理保存的数据（仅在Fragment真正销毁时）
        currentNavigationData = null
        lastShopData = null
        recyclerViewState = null
    }

    companion object {
        private const val ARG_TYPE_ID = "typeId"
        private const val ARG_TYPE_TITLE = "typeTitle"
        private const val ARG_INDEPENDENT_TYPE = "independentType"

        /**
         * Defaults give an empty typeId (home endpoint with no category) and independentType "0",
         * which keeps the toInt() calls working; for example newInstance("-1") creates the default
         * tab.
         */
        fun newInstance(
            typeId: String = "",
            typeTitle: String = "",
            independentType: String = "0",
        ): TabShopFragment =
            TabShopFragment().apply {
                arguments =
                    Bundle().apply {
                        putString(ARG_TYPE_ID, typeId)
                        putString(ARG_TYPE_TITLE, typeTitle)
                        putString(ARG_INDEPENDENT_TYPE, independentType)
                    }
            }
    }
}
