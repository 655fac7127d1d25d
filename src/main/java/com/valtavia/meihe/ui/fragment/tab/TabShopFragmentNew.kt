package com.valtavia.meihe.ui.fragment.tab

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.badgeview.BGABadgeRelativeLayout
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.androidkun.xtablayout.XTabLayout
import com.gcssloop.widget.PagerGridLayoutManager
import com.gcssloop.widget.PagerGridSnapHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.utils.HttpUtils
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumTextView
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
import com.valtavia.meihe.ui.act.shop.ShopDetailsAct
import com.valtavia.meihe.ui.act.shop.ShopImgListAct
import com.valtavia.meihe.ui.act.shop.ShopListAct
import com.valtavia.meihe.ui.act.shop.ShopSalesAct
import com.valtavia.meihe.ui.act.shop.ShopSearchAct
import com.valtavia.meihe.ui.act.user.CouponListAct
import com.valtavia.meihe.ui.act.user.RechargeAct
import com.valtavia.meihe.ui.act.user.UserMessageAct
import com.valtavia.meihe.utils.helper.BannerHelper
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class TabShopFragmentNew : ProFragment(), PagerGridLayoutManager.PageListener, AMapLocationListener , EasyPermissions.PermissionCallbacks{

    // 声明AMapLocationClient类对象
    var mLocationClient: AMapLocationClient? = null

    /**
     * One-based. Page 1 rebuilds the tabs, banner, navigation and ads and replaces the list;
     * higher pages only append products.
     */
    var mPage = 1

    /**
     * Read once when the fragment is constructed; onLocationChanged overwrites it and saves it for
     * the next start.
     */
    var mCityName = getLocationCityName()

    var mTabList: ArrayList<BrandResp>? = null

    //头部
    var xBanner: XBanner? = null
    var rvBrand: RecyclerView? = null
    //优惠券，充值中心、商品
    var vCoupon: View? = null
    var vRecharge: View? = null
    var vProduct: View? = null
    //新品上市，冲正
    var imgNews: ImageView? = null
    var imgCZ: ImageView? = null

    //新品上市，充值
    var imgRecharge: ImageView? = null
    var mAdvertiseResp: ShopAdvertiseResp? = null

    //品类分类，翻页
    var mLayoutManager: PagerGridLayoutManager? = null
    var mNavigationAdapter: TabShopNavigationAdapter? = null

    // 商品列表
    var mAdapter: ShopGrideAdapter? = null

    //指示器
    var mCursorItems: ArrayList<View>? = null

    //接收极光推送消息广播内部类
    var mReceiver: JPushReceiver? = null

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_home_tab_shop_new
    }

    /**
     * Order matters: initShopRecyclerView inflates the header that assigns xBanner, rvBrand and
     * the header views, which initBanner, initProductBrandRecyclerView and initListener then
     * dereference with !!.
     */
    override fun initView() {
        //Tab
        initTabLayout()
        //下拉刷新
        initRefreshLayout()
        //商品列表
        initShopRecyclerView()
        initNestedScrollView()
        //Banner
        initBanner()
        //品类导航
        initProductBrandRecyclerView()

        //极光推送接收广播
        mReceiver = JPushReceiver(requireView().findViewById(R.id.msg_layout))
        // Registered here and unregistered in onDestroy; each registration needs exactly one
        // matching unregister.
        context!!.registerReceiver(mReceiver, IntentFilter("refreshMsg"))
    }

    override fun initData() {

    }

    override fun initListener() {
        //重新定位
        requireView().findViewById<View>(R.id.location_layout).setOnClickListener {
            getPermissions()
        }
        //搜索
        requireView().findViewById<View>(R.id.search_layout).setOnClickListener {
            onIntent(ShopSearchAct::class.java)
        }
        //消息通知
        requireView().findViewById<View>(R.id.msg_layout).setOnClickListener {
            // The zero is written before the broadcast so JPushReceiver reads it and hides the
            // badge.
            SPUtils.put(Configs.BaseKey.UNREAD_NUM, 0)
            context!!.sendBroadcast(Intent("refreshMsg"))
            onIntent(UserMessageAct::class.java)
        }
        //优惠券列表
        vCoupon!!.setOnClickListener {
            onIntent(CouponListAct::class.java)
        }
        //充值
        vRecharge!!.setOnClickListener {
            onIntent(RechargeAct::class.java)
        }
        //商品图片
        vProduct!!.setOnClickListener {
            val bundle = Bundle()
            // mAdvertiseResp is assigned only by a first-page response, and vProduct is made
            // visible only while handling that response.
            bundle.putSerializable("imgList", mAdvertiseResp!!.ad_list as ArrayList<BannerResp>)
            onIntent(ShopImgListAct::class.java, bundle)
        }
        //新品上市
        imgNews!!.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 2)
            bundle.putString("cityName", mCityName)
            onIntent(ShopSalesAct::class.java, bundle)
        }
        //充值中心
        imgCZ!!.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 3)
            bundle.putString("cityName", mCityName)
            onIntent(ShopSalesAct::class.java, bundle)
        }
        //置顶
        requireView().findViewById<View>(R.id.img_return_top).setOnClickListener {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
            // The smooth scroll can still be running after 500 ms; the hard scroll then guarantees
            // the list rests at position 0.
            requireView().findViewById<RecyclerView>(R.id.recyclerView).postDelayed({ requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0) }, 500)
        }
    }

    override fun processLogic(savedInstanceState: Bundle?) {}

    override fun onVisibleToUser() {
        super.onVisibleToUser()
        //检测新消息
        isShowPointBadge()

        HHLog.w("当前城市：$mCityName")
        //有城市，无数据，开始加载数据
        if (mCityName.isEmpty()) {
            getPermissions()
        } else {
            requireView().findViewById<MediumTextView>(R.id.text_city).text = mCityName
            // Only an empty list triggers a load, so coming back to this tab keeps the loaded page
            // instead of fetching again.
            if (this.mAdapter!!.data.isEmpty()) {
                showLoading("")
                mPage = 1
                onLoadShopDataAction()
            }
        }
    }

    /**
     * 检测是否有权限
     */
    private fun hasLocationAndContactsPermissions(): Boolean {
        return EasyPermissions.hasPermissions(
            context!!,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    /**
     * 获取权限
     *
     */
    @AfterPermissionGranted(9999)
    private fun getPermissions() {
        val permission = hasLocationAndContactsPermissions()
        if (permission) {
            initLocation()
        } else {
            // The request code must match @AfterPermissionGranted(9999) so EasyPermissions calls
            // getPermissions again once access is granted.
            EasyPermissions.requestPermissions(this, "申请权限", 9999, Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result lets EasyPermissions dispatch to onPermissionsGranted/Denied and
        // the annotated method.
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this
        )

    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        initLocation()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        showToast("请求权限失败")
        // Pull-to-refresh with no city ends up here through onLoadShopDataAction, so the refresh
        // indicator has to be closed.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
    }

    /**
     * 开始定位
     */
    private fun initLocation() {
        showLoading("")
        // The client and its options are built once; later calls only restart location.
        if (null == mLocationClient) {
            //初始化定位
            mLocationClient = AMapLocationClient(Apps.getApp())
            //设置定位回调监听
            mLocationClient!!.setLocationListener(this)

            //初始化AMapLocationClientOption对象
            val option = AMapLocationClientOption()
            option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            //单次定位
            option.isOnceLocation = true
            //给定位客户端对象设置定位参数
            mLocationClient!!.setLocationOption(option)
        }
        onStartLocationAction()
    }


    private fun initTabLayout() {
        mTabList = ArrayList()
        requireView().findViewById<XTabLayout>(R.id.xTabLayout).setTabMode(0)
        requireView().findViewById<XTabLayout>(R.id.xTabLayout).addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: XTabLayout.Tab?) {}
            override fun onTabUnselected(tab: XTabLayout.Tab?) {}
            override fun onTabSelected(tab: XTabLayout.Tab?) {
                val position = tab!!.position
                // Selecting tab 0 again keeps the bar on the "精选" entry, so the other tabs work as
                // buttons. The nested onTabSelected call for position 0 opens nothing.
                requireView().findViewById<XTabLayout>(R.id.xTabLayout).getTabAt(0)!!.select()
                if (position != 0) {
                    val resp = mTabList!![position]
                    val bundle = Bundle()
                    bundle.putInt("typeId", resp.id)
                    bundle.putString("cityName", mCityName)
                    onIntent(ShopListAct::class.java, bundle)
                }
            }
        })
    }

    private fun initRefreshLayout() {
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        // Refresh goes back to page 1; load-more advances mPage before requesting.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener { it: RefreshLayout ->
            mPage = 1
            onLoadShopDataAction()
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener { it: RefreshLayout ->
            mPage++
            onLoadShopDataAction()
        }
    }

    private fun initBanner() {
        xBanner!!.setPageTransformer(Transformer.Default)
        xBanner!!.setPageChangeDuration(1000)
        xBanner!!.setAutoPalyTime(3000)
        xBanner!!.setSlideScrollMode(1)
        xBanner!!.setAllowUserScrollable(true)
        xBanner!!.setAutoPlayAble(true)
        xBanner!!.setPointsIsVisible(true)
        xBanner!!.setPointPosition(1)

        xBanner!!.loadImage(XBanner.XBannerAdapter { banner, model, view, position ->
            val resp = model as BannerResp
            ImageUtil.getInstance().loadImage(context, view as ImageView, resp.imgurl)
        })

        xBanner!!.setOnItemClickListener { banner, model, view, position ->
            val resp = model as BannerResp
            val helper = BannerHelper(context)
            helper.startAction(resp.linktype, resp.url)
        }

    }

    private fun initProductBrandRecyclerView() {
        //前三个参数分别为，行，列，翻页方向
        mLayoutManager = PagerGridLayoutManager(2, 5, 1)
        mLayoutManager!!.setPageListener(this)
        rvBrand!!.layoutManager = mLayoutManager
        val pagerSnap =
            PagerGridSnapHelper()
        // Snapping to whole pages keeps the page index reported to onPageSelect in step with the
        // cursor dots.
        pagerSnap.attachToRecyclerView(rvBrand!!)

        mNavigationAdapter = TabShopNavigationAdapter(rvBrand!!)
        rvBrand!!.adapter = mNavigationAdapter
        rvBrand!!.itemAnimator = DefaultItemAnimator()
        mNavigationAdapter!!.setOnItemChildClickListener(BGAOnItemChildClickListener { _, _, position ->
            val resp = mNavigationAdapter!!.data[position]
            val bundle = Bundle()
            bundle.putInt("typeId", resp.id)
            bundle.putString("cityName", mCityName)
            onIntent(ShopListAct::class.java, bundle)
        })
    }

    private fun initNestedScrollView() {
    }

    private fun initShopRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.recyclerView).isFocusableInTouchMode = false
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(context, 2)

        mAdapter = ShopGrideAdapter(requireView().findViewById<RecyclerView>(R.id.recyclerView))

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter!!.headerAndFooterAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        mAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val resp = mAdapter!!.data[position] as ProductResp
            if (view.id == R.id.itemLayout) {
                val bundle = Bundle()
                bundle.putInt("pId", resp.id)
                onIntent(ShopDetailsAct::class.java, bundle)
            } else if (view.id == R.id.ad_layout) {
                val bundle = Bundle()
                bundle.putInt("adPId", resp.id)
                bundle.putString("cityName", mCityName)
                onIntent(ShopListAct::class.java, bundle)

            }
        }
        // Must run after mAdapter is created, because addHeaderView is called on it.
        setHeaderView()
    }

    private fun setHeaderView() {
        val headerView = View.inflate(context, R.layout.fragment_home_tab_shop_header, null)
        xBanner = headerView.findViewById(R.id.xbanner)
        rvBrand = headerView.findViewById(R.id.rv_brand)
        //新品上市
        val activityLayout: RelativeLayout = headerView.findViewById(R.id.activity_layout)
        val screenWidth = Apps.getPhoneWidth()
        val lp = activityLayout.layoutParams
        lp.width = screenWidth
        // Keeps the banner strip at a 750:220 ratio, e.g. a width of 1080 px gives 1080 * 220 /
        // 750 = 316 px (integer division).
        lp.height = screenWidth * 220 / 750
        activityLayout.layoutParams = lp

        imgRecharge = headerView.findViewById(R.id.img_recharge)
        vCoupon = headerView.findViewById(R.id.vCoupon)
        vRecharge = headerView.findViewById(R.id.vRecharge)
        vProduct = headerView.findViewById(R.id.vProduct)
        imgNews = headerView.findViewById(R.id.img_news)
        imgCZ = headerView.findViewById(R.id.img_cz)
        mAdapter!!.addHeaderView(headerView)
    }


    private fun isShowPointBadge() {
        if (SPUtils.get(Configs.BaseKey.UNREAD_NUM, 0) as Int > 0) {
            requireView().findViewById<BGABadgeRelativeLayout>(R.id.msg_layout).showCirclePointBadge()
        } else {
            requireView().findViewById<BGABadgeRelativeLayout>(R.id.msg_layout).hiddenBadge()
        }
    }

    /**
     * 开始定位
     */
    private fun onStartLocationAction() {
        showLoading("")
        if (null != mLocationClient) {
            mLocationClient!!.stopLocation()
            mLocationClient!!.startLocation()
        }
    }

    private fun setTabDataList(resultList: ArrayList<BrandResp>?) {
        if (resultList != null) {
            // Old tabs are cleared first so a refresh does not add the list twice.
            requireView().findViewById<XTabLayout>(R.id.xTabLayout).removeAllTabs()
            for (resp in resultList) {
                requireView().findViewById<XTabLayout>(R.id.xTabLayout).addTab(requireView().findViewById<XTabLayout>(R.id.xTabLayout).newTab().setText(resp.title))
            }
            // Posted so the reset to the start runs after the new tabs are laid out.
            requireView().findViewById<XTabLayout>(R.id.xTabLayout).post { requireView().findViewById<XTabLayout>(R.id.xTabLayout).scrollTo(0, 0) }
        }
    }

    private fun onLoadShopDataAction() {
        if (mCityName.length == 0) {
            getPermissions()
        } else {
            val mParams: MutableMap<String, String> = HashMap()
            mParams["uid"] = getUId().toString()
            mParams["token"] = getToken()
            mParams["city_name"] = mCityName
            mParams["page"] = mPage.toString()
            onRequestAction(HttpUrls.SHOP_HOME_URL, HttpUrls.getRequestBody(mParams), object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, response: String?) {
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    if (mPage == 1) {
                        val tabString = jsonObject.getString("topnav")
                        val tabArray: List<BrandResp> = Gson().fromJson(tabString, object : TypeToken<List<BrandResp>>() {}.type)
                        mTabList!!.clear()
                        // Placeholder at index 0 with id 0 keeps mTabList indices equal to tab
                        // positions, which onTabSelected relies on when it reads
                        // mTabList[position].
                        val resp = BrandResp()
                        resp.id = 0
                        resp.title = "精选"
                        mTabList!!.add(resp)
                        mTabList!!.addAll(tabArray)

                        setTabDataList(mTabList)


                        val bannerString = jsonObject.getString("banner")
                        val bannerArray: List<BannerResp> = Gson().fromJson(bannerString, object : TypeToken<List<BannerResp>>() {}.type)
                        xBanner!!.setBannerData(bannerArray)

                        val brandString = jsonObject.getString("navigation_self")
                        val brandArray: List<BrandResp> = Gson().fromJson(brandString, object : TypeToken<List<BrandResp>>() {}.type)
                        mNavigationAdapter!!.setData(brandArray)

                        //广告位
                        val adString = jsonObject.getString("rechange_bot_ad")
                        var adArray: List<BannerResp>? = Gson().fromJson(adString, object : TypeToken<List<BannerResp>>() {}.type)
                        if (adArray == null) {
                            adArray = ArrayList()
                        }

                        // The first ad feeds imgNews and the second feeds imgCZ. A shorter list
                        // leaves the other image unchanged.
                        if (adArray.size > 0) {
                            val ad0 = adArray[0]
                            ImageUtil.getInstance().loadImage(context, imgNews, ad0.imgurl)
                        }
                        if (adArray.size > 1) {
                            val ad1 = adArray[1]
                            ImageUtil.getInstance().loadImage(context, imgCZ, ad1.imgurl)
                        }

                        //是否有新消息
                        val unreadMsg=jsonObject.optInt("msg_num")
                        // Store the server count first, then broadcast, so the receiver's read of
                        // SPUtils sees the new value.
                        SPUtils.put(Configs.BaseKey.UNREAD_NUM,unreadMsg)
                        context!!.sendBroadcast(Intent("refreshMsg"))
                        //充值中心
                        val aRechargeString = jsonObject.getString("chongzhi_ad")
                        val aRechargeRe = Gson().fromJson(aRechargeString, BannerResp::class.java)

                        //新品上市
                        val aNewsString = jsonObject.getString("new_product_ad")
                        mAdvertiseResp = Gson().fromJson(aNewsString, ShopAdvertiseResp::class.java)
                        ImageUtil.getInstance().loadImage(context, imgRecharge, mAdvertiseResp!!.img)

                        val jump = mAdvertiseResp!!.jump
                        // All three entries are hidden first, so any code missing from this
                        // response stays hidden.
                        vCoupon!!.visibility=View.GONE
                        vRecharge!!.visibility=View.GONE
                        vProduct!!.visibility=View.GONE
                        // Codes: "1" coupon list, "2" recharge, "3" product images. Other values
                        // are ignored. An empty list hides the whole image.
                        if (jump.isNotEmpty()) {
                            imgRecharge!!.visibility=View.VISIBLE
                            for (s in jump) {
                                when (s) {
                                    "3" -> {
                                        //商品
                                        vProduct!!.visibility=View.VISIBLE
                                    }
                                    "1" -> {
                                        //优惠券列表
                                        vCoupon!!.visibility=View.VISIBLE
                                    }
                                    "2" -> {
                                        //充值
                                        vRecharge!!.visibility=View.VISIBLE
                                    }
                                }
                            }
                        } else {
                            imgRecharge!!.visibility=View.GONE
                        }
                    }

                    //热门商品
                    val hotString = jsonObject.getString("hot_flag")
                    var resultList: List<ProductResp>? = Gson().fromJson(hotString, object : TypeToken<List<ProductResp>>() {}.type)
                    if (resultList == null) {
                        resultList = ArrayList()
                    }
                    // An empty page turns off further load-more, including when the first page is
                    // empty.
                    if (resultList.isEmpty()) {
                        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                    }
                    // Page 1 replaces the data; later pages are appended and the whole list is
                    // redrawn.
                    if (mPage == 1) {
                        mAdapter!!.data = resultList
                    } else {
                        mAdapter!!.addMoreData(resultList)
                        mAdapter!!.notifyDataSetChanged()
                    }
                }

                override fun onRequestError(msg: String?) {
                    if (mPage > 1) {
                        mPage--
                    }
                }

                // Both indicators are closed here because either a refresh or a load-more may have
                // started this request.
                override fun onRequestFinish() {
                    hideLoading()
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
                }
            })
        }

    }

    /**
     * 总页数
     *
     * @param pageSize 页数
     */
    override fun onPageSizeChanged(pageSize: Int) {
        HHLog.w("总页数：$pageSize")
        // A count of zero leaves the existing cursor dots in place.
        if (pageSize == 0) {
            return
        }
        if (mCursorItems == null) {
            mCursorItems = ArrayList()
        }
        mCursorItems!!.clear()
        // The dots are rebuilt in a posted block; until it runs, mCursorItems is empty and
        // onPageSelect changes nothing.
        HttpUtils.runOnUiThread {
            requireView().findViewById<LinearLayout>(R.id.cursor_layout).removeAllViews()
            for (index in 0..pageSize - 1) {
                val cursorView = LayoutInflater.from(context).inflate(R.layout.fragment_home_tab_shop_navigation_cursor_item, null)
                val imgSelect: ImageView = cursorView.findViewById(R.id.img_cursor_select)
                val imgNormal: ImageView = cursorView.findViewById(R.id.img_cursor_normal)
                requireView().findViewById<LinearLayout>(R.id.cursor_layout).addView(cursorView)
                mCursorItems!!.add(cursorView)
                // A rebuilt indicator always starts with the first page marked.
                if (index == 0) {
                    imgSelect.visibility = View.VISIBLE
                    imgNormal.visibility = View.GONE
                } else {
                    imgSelect.visibility = View.GONE
                    imgNormal.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * 当前选中的页数
     *
     * @param pageIndex 当前页数
     */
    override fun onPageSelect(pageIndex: Int) {
        HHLog.w("当前页数：$pageIndex")
        if (mCursorItems == null) {
            return
        }
        // A pageIndex outside 0 until size leaves every dot in its normal state.
        for (index in 0..mCursorItems!!.size - 1) {
            val cursorView = mCursorItems!![index]
            val imgSelect: ImageView = cursorView.findViewById(R.id.img_cursor_select)
            val imgNormal: ImageView = cursorView.findViewById(R.id.img_cursor_normal)
            if (index == pageIndex) {
                imgSelect.visibility = View.VISIBLE
                imgNormal.visibility = View.GONE
            } else {
                imgSelect.visibility = View.GONE
                imgNormal.visibility = View.VISIBLE
            }
        }
    }

    override fun onLocationChanged(amapLocation: AMapLocation?) {
        if (amapLocation != null) {
            // The AMap errorCode 0 marks a usable fix. Any other code is logged and closes the
            // loading indicators, and no data is loaded.
            if (amapLocation.errorCode == 0) {

                //定位成功回调信息，设置相关消息
                val locationType = amapLocation.locationType //获取当前定位结果来源，如网络定位结果，详见定位类型表
                val accuracy = amapLocation.accuracy //获取精度信息
                val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val date = Date(amapLocation.time)
                df.format(date) //定位时间
                // The district field is what is shown, saved and sent as city_name.
                mCityName = amapLocation.district //城区信息
                requireView().findViewById<MediumTextView>(R.id.text_city).text = mCityName
                //保存城市信息
                saveLocationCityName(mCityName)
                HHLog.w("定位成功，当前城市：" + mCityName + "，开始加载数据")
                mPage = 1
                onLoadShopDataAction()
            } else {
                //定位失败
                Log.e("AmapError", "location Error, ErrCode:"
                        + amapLocation.errorCode + ", errInfo:"
                        + amapLocation.errorInfo)
                hideLoading()
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
            }
        }
    }


    override fun onStop() {
        super.onStop()
        //停止定位
        if (null != mLocationClient) {
            // Stopped while not visible. The client itself is released only in onDestroy.
            mLocationClient!!.stopLocation()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        //取消网络请求
        onCancelRequest()

        if (null != mLocationClient) {
            mLocationClient!!.onDestroy()
        }
        // Pairs with the registration in initView.
        context!!.unregisterReceiver(mReceiver)
    }

    /**
     * 通知接收
     */
    class JPushReceiver(msgLayout: BGABadgeRelativeLayout) : BroadcastReceiver() {
        var mPointBadgeLayout: BGABadgeRelativeLayout = msgLayout
        override fun onReceive(context: Context?, intent: Intent?) {
            val unMsg = SPUtils.get(Configs.BaseKey.UNREAD_NUM, 0) as Int
            HHLog.d("需要更新首页消息通知提示$unMsg")
            if (unMsg > 0) {
                mPointBadgeLayout.showCirclePointBadge()
            } else {
                mPointBadgeLayout.hiddenBadge()
            }
        }
    }

}
