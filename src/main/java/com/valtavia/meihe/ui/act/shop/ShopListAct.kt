/*
 * Shows a paged product list: a ViewPager2 of ShopListFragment pages, a tab strip of product
 * types, a sort bar, a banner and a right-side filter drawer hosted by ShopMenuFragment. Intent
 * extras fix the starting type, ad, brand, keyword and banner, and initData turns them into filter
 * fields and the first page, the "全部" page. The activity's own SHOP_PRODUCT_URL request fills the
 * banner and the drawer's lists. A second request for product types builds the tabs and one page
 * per positive type id, and only then is the pager adapter bound. Sort and filter changes are
 * copied into the visible page's fragment, which then reloads.
 */
package com.valtavia.meihe.ui.act.shop

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.androidkun.xtablayout.XTabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.ShopGrideAdapter
import com.valtavia.meihe.adapter.shop.ShopListAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BannerResp
import com.valtavia.meihe.http.resp.BrandResp
import com.valtavia.meihe.ui.fragment.shop.ShopListFragment
import com.valtavia.meihe.ui.fragment.shop.ShopMenuFragment
import com.valtavia.meihe.utils.cache.CacheUtils
import com.valtavia.meihe.utils.helper.BannerHelper
import com.stx.xhb.androidx.transformers.Transformer

import kotlinx.android.synthetic.main.act_shop_list.*

import org.json.JSONObject

/**
 * The fields below hold the filters last applied here; each page keeps its own copies, so every
 * change must be pushed to the current fragment explicitly.
 */
class ShopListAct : ProAct() {

    var mMenuFragment: ShopMenuFragment? = null
    var mListAdapter: ShopListAdapter? = null
    var mGrideAdapter: ShopGrideAdapter? = null
    /**
     * Page-one responses are cached under this URL plus the type id, so type 12 is stored under
     * SHOP_PRODUCT_URL + "12". Nothing is cached when no type is set.
     */
    val CACHE_KEY = HttpUrls.SHOP_PRODUCT_URL

    /**
     * Only ever set to 1 here; it is sent as the page parameter of the activity's own request.
     */
    var mPage: Int = 1
    /**
     * Holds 1 or 2; img_style toggles it and copies it to the visible fragment, which then
     * switches its layout through onCheckShopStyle.
     */
    var mStyle = 1

    /**
     * For each of these ids an empty string means no filter; initData turns intent ints of -1 into
     * empty strings.
     */
    var mTypeId = ""
    var mOneTypeId = ""
    var mAdPId = ""
    var mBrandId = ""
    var mLabel = ""
    var mKeyWords = ""
    var mTabList: ArrayList<BrandResp>? = null
    /**
     * Sort code: -1 is the default and sends no sort parameter, 1 and 2 are the two price
     * directions, 3 is sales and 6 is the menu entry. onCheckSort also highlights sales for 5.
     */
    var mSort = -1

    var isAsync: Boolean = true

    /**
     * Index of the page the pager last settled on; it changes only when scrolling goes idle or the
     * tabs are built, and the back-to-top button uses it.
     */
    var currentItemIndex = 0
    /**
     * Index 0 is always the page for the starting first-level type; further pages are appended,
     * one per positive type id, when the tabs arrive.
     */
    val fragments = ArrayList<ShopListFragment>()

    // 控制是否允许滑动
    private var isSwipeEnabled = true
    /**
     * Length of the swipe lock applied by enableSwipeAfterDelay.
     */
    private val swipeDelay: Long = 300 // 设置延迟毫秒数

    override fun getLayoutId(): Int {
        return R.layout.act_shop_list
    }

    /**
     * Sets the title only when no adPId extra was passed; otherwise mAdPId is filled early, and
     * initData recomputes it anyway.
     */
    override fun init() {
        if (getAdPId() == -1) {
            setTitle("商品列表")
        } else {
            mAdPId = getAdPId().toString()
        }

        // Pads the custom title bar down by the status bar height so it sits below the status bar
        // once the default toolbar is hidden.
        titleBar_layout.setPadding(0, getStatusBarHeight(), 0, 0)
        hideToolbar()
        initBanner()
        initTabLayout()
        // The drawer fragment must exist before any SHOP_PRODUCT_URL response arrives, because
        // setShopData dereferences it with !!.
        initMenuFragment()
    }

    override fun initListener() {
        img_back.setOnClickListener { finish() }
        // Style flips between 1 and 2 and is applied only to the page shown now; other pages keep
        // their own mStyle.
        img_style.setOnClickListener {
            if (mStyle == 1) {
                mStyle = 2
            } else {
                mStyle = 1
            }
            fragments[viewPager.currentItem].mStyle = mStyle
            fragments[viewPager.currentItem].onCheckShopStyle()
        }

        text_sort_defult.setOnClickListener {
            mSort = -1
            onCheckSort()
        }
        sort_sales_layout.setOnClickListener {
            mSort = 3
            onCheckSort()
        }
        sort_price_layout.setOnClickListener {
            // Tapping price again and again alternates 1 and 2; coming from any other sort it
            // starts at 1.
            if (mSort == 1) {
                mSort = 2
            } else {
                mSort = 1
            }
            onCheckSort()
        }
        text_menu.setOnClickListener {
            mSort = 6
            onCheckSort()
        }

        search_layout.setOnClickListener {
            // When the screen was opened with keywords, the search bar does nothing instead of
            // opening a new search.
            if (mKeyWords.isNotEmpty()) {
                return@setOnClickListener
            }
            onIntent(ShopSearchAct::class.java)
        }

        img_return_top.setOnClickListener {
            // Uses currentItemIndex, which lags behind viewPager.currentItem until scrolling
            // settles.
            fragments[currentItemIndex].returnTop()
        }
    }

    /**
     * Reads the intent extras, builds page 0, wires the pager and starts the requests. Page 0 must
     * exist before the type request returns, because the tab path appends its pages after it.
     */
    override fun initData() {
        mTypeId = if (getTypeId() == -1) {
            ""
        } else {
            getTypeId().toString()
        }

        mOneTypeId = if (getOneTypeId() == -1) {
            ""
        } else {
            getOneTypeId().toString()
        }
        val oneTypeId = mOneTypeId

        mAdPId = if (getAdPId() == -1) {
            ""
        } else {
            getAdPId().toString()
        }
        val adPId = mAdPId

        if (getBrandTitle().isNotEmpty()) {
            proTitle.text = getBrandTitle()
        }

        mBrandId = getBrnadId()
        var brandId = mBrandId

        if (getSearchKeywords().isNotEmpty()) {
            text_search_words.text = getSearchKeywords()
        }
        // mKeyWords is read back from the view, so it matches whatever the search bar shows after
        // the intent keywords are applied.
        mKeyWords = text_search_words.text.toString()

        val fragment = ShopListFragment()
        val bundle = Bundle()
        // Page 0 filters by the first-level type. With oneTypeId 5 and typeId 12, page 0 loads
        // type 5, and the page for 12 is added later with the tabs.
        bundle.putString("typeId", oneTypeId)
        bundle.putString("adPId", adPId)
        bundle.putString("brandId", brandId)
        // Only one page shows its own loading. For typeId 12 under oneTypeId 5, page 0 gets false
        // here, and the page whose id matches typeId gets true in setTabDataList.
        if (mTypeId.isNotEmpty() && mTypeId != oneTypeId){
            bundle.putBoolean("showLoading", false)
        }else{
            bundle.putBoolean("showLoading", true)
        }
        fragment.arguments = bundle
        fragments.add(fragment)


        // Keeps one page on each side of the current one alive.
        viewPager.offscreenPageLimit = 1
        viewPager.setOnTouchListener { _, _ -> false }

        // This listener replaces the one set just above. A move is consumed when its x lies more
        // than 200 px right of the pager's center: with a width of 1080 the center is 540, so x
        // 800 (delta 260) is consumed and x 700 (delta 160) passes through.
        viewPager.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    // 计算拖动的距离
                    val deltaX = event.x - viewPager.width / 2

                    if (deltaX > 200.0f) {
                        return@setOnTouchListener true // 拦截事件，阻止滑动
                    }
                }
            }
            // 允许滑动
            false
        }

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                val screenWidth = viewPager.width
            }

            // Each selection locks user swiping for a short time; see enableSwipeAfterDelay.
            override fun onPageSelected(position: Int) {
                enableSwipeAfterDelay()
            }

            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    // Tabs are synced only when they are in use; with a brand or adPId there is a
                    // single page and the tab strip is hidden.
                    currentItemIndex = viewPager.currentItem
                    if (mBrandId.isEmpty() && mAdPId.isEmpty()){
                        xTabLayout.getTabAt(currentItemIndex)?.select()
                    }
                }
            }
        })

        // A banner passed in the intent is shown at once as a single entry. setShopData later
        // replaces it with the response's bannerType list, or hides the banner when that list is
        // empty.
        if (getBannerUrl().isNotEmpty()) {
            val bannerList = ArrayList<BannerResp>()
            val bannerResp = BannerResp()
            bannerResp.banner_url = getBannerUrl()
            bannerResp.url = getUrl()
            bannerResp.linktype = getLinkType()
            bannerList.add(bannerResp)
            xbanner.visibility = View.VISIBLE
            xbanner.setBannerData(bannerList)
        }

        // The banner and the filter drawer's lists come with this activity's own first page.
        onLoadShopDataAction()

        // With a brand or adPId there is a single fragment and no type request, so the pager is
        // bound here. Otherwise binding waits until the type request completes.
        if (mBrandId.isEmpty() && mAdPId.isEmpty()) {
            onLoadShopProductType()
        } else {
            xTabLayout.visibility = View.GONE
            val adapter = newPagerAdapter()
            viewPager.adapter = adapter
            viewPager.setCurrentItem(currentItemIndex, true)
        }
    }

    /** The pager's adapter: one page per entry of fragments. */
    private fun newPagerAdapter() = object : FragmentStateAdapter(this) {
        // The count is read live from fragments and the adapter is never notified of appended
        // pages, so both binding paths bind it only after all pages are added.
        override fun getItemCount(): Int {
            return fragments.size
        }

        override fun createFragment(position: Int): ProFragment {
            return fragments[position] as ProFragment
        }
    }

    /**
     * Turns user swiping off for swipeDelay ms after a selection. The isSwipeEnabled guard makes
     * selections inside that window do nothing, so at most one re-enable is pending at a time.
     */
    private fun enableSwipeAfterDelay() {
        if (!isSwipeEnabled){
            return
        }
        isSwipeEnabled = false
        viewPager.isUserInputEnabled = false // 禁止滑动

        // The re-enable is posted to the main looper because it touches the pager.
        Handler(Looper.getMainLooper()).postDelayed({
            isSwipeEnabled = true
            viewPager.isUserInputEnabled = true // 启用滑动
        }, swipeDelay)
    }

    /**
     * 初始化banner
     */
    private fun initBanner() {
        xbanner.setPageTransformer(Transformer.Default)
        xbanner.setPageChangeDuration(1000)
        xbanner.setAutoPalyTime(3000)
        xbanner.setSlideScrollMode(1)
        xbanner.setAllowUserScrollable(true)
        xbanner.setAutoPlayAble(true)
        xbanner.setPointsIsVisible(false)
        xbanner.setPointPosition(1)
        // Each banner entry is a BannerResp, and its banner url is the image loaded into the item
        // view.
        xbanner.loadImage { banner, model, view, position ->
            var resp = model as BannerResp
            ImageUtil.getInstance().loadImage(context, view as ImageView, resp.getBanner_url())
        }
        // A tap passes the entry's link type, url, pid, pid title and image url to BannerHelper,
        // which picks the action.
        xbanner.setOnItemClickListener { banner, item, _, position ->
            var resp = item as BannerResp
            BannerHelper(context).startAction(
                resp.getLinktype(),
                resp.getUrl(),
                resp.getPid(),
                resp.getPid_title(),
                resp.getBanner_url()
            )
        }
    }

    /**
     * 初始化tab
     */
    private fun initTabLayout() {
        // mTabList is created here so the type request can clear and refill it; initTabLayout must
        // run before onLoadShopProductType responds.
        mTabList = ArrayList()
        xTabLayout.setTabMode(0)
        xTabLayout.setxTabDisplayNum(20)

        xTabLayout.addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            // Moves the pager to the tab's index, then restyles the titles: every tab goes back to
            // qb_px_26 regular, and the selected one gets qb_px_30 with fake bold.
            override fun onTabSelected(tab: XTabLayout.Tab?) {
                //设置当前显示标签页
                val index = tab!!.position
                // Tab index equals page index because both lists start with the 全部 entry; this
                // holds as long as every returned type has a positive id.
                viewPager.setCurrentItem(index)
                val tabCount = xTabLayout.tabCount
                for (i in 0 until tabCount) {
                    val tab = xTabLayout.getTabAt(i)
                    val customView = tab?.customView
                    val textView = customView?.findViewById<TextView>(R.id.tab_title)
                    textView?.apply {
                        val qb_px_26 = resources.getDimension(R.dimen.qb_px_26)
                        // textSize takes sp, so the pixel dimension is divided by scaledDensity:
                        // 52 px at a scaledDensity of 2.0 becomes 26 sp, which renders as 52 px
                        // again.
                        val sp_26 = qb_px_26 / resources.displayMetrics.scaledDensity
                        textSize = sp_26
                        textView.getPaint().setFakeBoldText(false)
                    }
                }
                val customView = tab.customView
                val textView = customView?.findViewById<TextView>(R.id.tab_title)
                textView?.apply {
                    val qb_px_30 = resources.getDimension(R.dimen.qb_px_30)
                    val sp_30 = qb_px_30 / resources.displayMetrics.scaledDensity
                    textSize = sp_30
                    textView.getPaint().setFakeBoldText(true)
                }
            }

            override fun onTabUnselected(tab: XTabLayout.Tab?) {}

            override fun onTabReselected(tab: XTabLayout.Tab?) {}
        })
    }

    /**
     * 初始化菜单fragment
     */
    fun initMenuFragment() {
        // Added only once; later calls keep the existing drawer fragment.
        if (null == mMenuFragment) {
            mMenuFragment = ShopMenuFragment()
            addContainerFragement(R.id.menu_layout, mMenuFragment!!)
        }
    }

    /**
     * 选中排序
     */
    fun onCheckSort() {
        // Resets all four sort labels to qb_px_26 regular, then enlarges and bolds the label that
        // matches mSort. Any value not matched, including -1, highlights the default label and
        // sets its color. Sizes here are given in px units, so no scaledDensity step is needed,
        // unlike the tab titles.
        text_sort_defult.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.qb_px_26))
        text_sort_defult.setTypeface(null, Typeface.NORMAL)
        text_sort_sales.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.qb_px_26))
        text_sort_sales.setTypeface(null, Typeface.NORMAL)
        text_sort_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.qb_px_26))
        text_sort_price.setTypeface(null, Typeface.NORMAL)
        text_menu.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.qb_px_26))
        text_menu.setTypeface(null, Typeface.NORMAL)

        // The price icon is reset first so it shows a direction only while a price sort is active.
        img_price_sort.setImageResource(R.mipmap.pic_shop_sort_defult)

        if (mSort == 1) {
            img_price_sort.setImageResource(R.mipmap.pic_shop_sort_asc)
            text_sort_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.qb_px_30))
            text_sort_price.setTypeface(null, Typeface.BOLD)
        } else if (mSort == 2) {
            img_price_sort.setImageResource(R.mipmap.pic_shop_sort_desc)
            text_sort_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.qb_px_30))
            text_sort_price.setTypeface(null, Typeface.BOLD)
        } else if (mSort == 3) {
            text_sort_sales.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.qb_px_30))
            text_sort_sales.setTypeface(null, Typeface.BOLD)
        } else if (mSort == 5) {
            text_sort_sales.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.qb_px_30))
            text_sort_sales.setTypeface(null, Typeface.BOLD)
        } else if (mSort == 6) {
            text_menu.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.qb_px_30))
            text_menu.setTypeface(null, Typeface.BOLD)
        } else {
            text_sort_defult.setTextColor(Color.parseColor("#1A1A1A"))
            text_sort_defult.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.qb_px_30))
            text_sort_defult.setTypeface(null, Typeface.BOLD)
        }

        // Only the visible page gets the new sort and reloads; other pages keep their old sort
        // until they are sorted again.
        val fragment = fragments[viewPager.currentItem]
        fragment.mSort = mSort
        fragment.onLoadShopDataAction()
    }

    /**
     * Applies the drawer's choice: label ids, type id and brand ids replace the stored filters,
     * and the tab strip hides whenever brand ids are given. Both the visible page and the activity
     * then reload from page 1. The activity's reload refreshes the banner and drawer lists, and
     * its onRequestFinish hides the loading shown here.
     */
    fun onScreeningAction(labelIds: String, typeId: String, bIds: String) {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT, true)
        }
        mLabel = labelIds
        mTypeId = typeId
        mBrandId = bIds
        if (bIds.isNotEmpty()) {
            xTabLayout.visibility = View.GONE
        } else {
            xTabLayout.visibility = View.VISIBLE
        }
        showLoading("")
        mPage = 1
        var fragment = fragments[viewPager.currentItem]
        fragment.mPage = 1
        fragment.mLabel = labelIds
        fragment.mBrandId = bIds
        fragment.mTypeId = typeId
        fragment.onLoadShopDataAction()
        onLoadShopDataAction()
    }

    /**
     * 获取banner图片地址
     */
    fun getBannerUrl(): String {
        // Returns "" when the intent has no extras or no bannerUrl key; the getters below follow
        // the same pattern with their own defaults.
        intent?.apply {
            var bundle = intent?.extras
            if (null != bundle) {
                return bundle.getString("bannerUrl", "")
            }
        }
        return ""
    }

    fun getLinkType(): Int {
        intent?.apply {
            var bundle = intent?.extras
            if (null != bundle) {
                return bundle.getInt("linktype", -1)
            }
        }
        return -1
    }

    fun getUrl(): String {
        intent?.apply {
            var bundle = intent?.extras
            if (null != bundle) {
                return bundle.getString("url", "")
            }
        }
        return ""
    }

    /**
     * 获取分类id
     */
    fun getTypeId(): Int {
        // -1 means no sub-type; initData maps it to an empty string.
        intent?.apply {
            var bundle = intent?.extras
            if (null != bundle) {
                return bundle.getInt("typeId", -1)
            }
        }
        return -1
    }

    /**
     * 获取一级分类id
     */
    fun getOneTypeId(): Int {
        intent?.apply {
            var bundle = intent?.extras
            if (null != bundle) {
                return bundle.getInt("oneTypeId", -1)
            }
        }
        return -1
    }


    /**
     * 获取中心id
     */
    fun getAdPId(): Int {
        // Also read by init to choose between the default title and filling mAdPId.
        intent?.apply {
            var bundle = intent?.extras
            if (null != bundle) {
                return bundle.getInt("adPId", -1)
            }
        }
        return -1
    }

    /**
     * 获取品牌Id
     */
    fun getBrnadId(): String {
        // An empty string means no brand, which lets initData request the types and build tabs.
        intent?.apply {
            var bundle = intent?.extras
            if (null != bundle) {
                return bundle.getString("brandId", "")
            }
        }
        return ""
    }

    /**
     * 获取品牌
     */
    fun getBrandTitle(): String {
        intent?.apply {
            var bundle = intent?.extras
            if (null != bundle) {
                return bundle.getString("brandTitle", "")
            }
        }
        return ""
    }

    /**
     * 获取城市
     */
    fun getCityName(): String {
        // The location city is only the fallback for a missing cityName key; with no extras at all
        // the result is empty and no city_name is sent.
        intent?.apply {
            var bundle = intent?.extras
            if (null != bundle) {
                return bundle.getString("cityName", getLocationCityName())
            }
        }
        return ""
    }

    /**
     * 获取搜索关键字
     */
    fun getSearchKeywords(): String {
        intent?.apply {
            var bundle = intent?.extras
            if (null != bundle) {
                return bundle.getString("keywords", "")
            }
        }
        return ""
    }

    /**
     * Builds the activity's own product request; optional filters are added only when not empty,
     * and sort only when it is not -1. For mPage 1, mTypeId 12 and mSort 2, with nothing else set,
     * the body holds page=1, no_show_brand=1, typeid=12 and sort=2, plus city_name if one is
     * known.
     */
    private fun onLoadShopDataAction() {
        var data = HashMap<String, String>()
        data["page"] = "$mPage"
        data["no_show_brand"] = "1"
        if (mTypeId.isNotEmpty()) {
            data["typeid"] = mTypeId
        }
        if (mAdPId.isNotEmpty()) {
            data["ad_pid"] = mAdPId
        }
        if (mBrandId.isNotEmpty()) {
            data["bid"] = mBrandId
        }
        if (mLabel.isNotEmpty()) {
            data["label"] = mLabel
        }
        if (mKeyWords.isNotEmpty()) {
            data["keywords"] = mKeyWords
        }
        if (getCityName().isNotEmpty()) {
            data["city_name"] = getCityName()
        }
        if (mSort != -1) {
            data["sort"] = "$mSort"
        }

        onRequestAction(
            HttpUrls.SHOP_PRODUCT_URL,
            HttpUrls.getRequestBody(data),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // Only first-page responses that have a type id are cached, one entry per
                    // type.
                    if (mPage == 1) {
                        if (mTypeId.isNotEmpty()) {
                            CacheUtils.setString(CACHE_KEY + mTypeId, response)
                        }
                    }
                    setShopData(response!!)
                }

                override fun onRequestFinish() {
                    // Also hides a loading shown by onScreeningAction or onLoadShopProductType.
                    isAsync = false
                    hideLoading()
                }

                override fun onRequestError(response: String) {
                }
            })
    }


    /**
     * 设置数据
     */
    private fun setShopData(response: String) {
        // getJSONObject and getString throw when a key is missing, so the response must hold data
        // with bannerType, lable, typelist and brand.
        var jsonObj = JSONObject(response)
        var dataBean = jsonObj.getJSONObject("data")

        // A non-empty bannerType array shows the banner with the parsed list; an empty one hides
        // the banner, including one that came from the intent.
        if (dataBean.getJSONArray("bannerType").length() > 0) {
            xbanner.visibility = View.VISIBLE
            val bannerStr = dataBean.getString("bannerType")
            val gson = Gson()
            val typeToken = object : TypeToken<List<BannerResp>?>() {}.type
            var bannerList: List<BannerResp>? = gson.fromJson(bannerStr, typeToken)
            xbanner.setBannerData(bannerList)
        } else {
            xbanner.visibility = View.GONE
        }

        val discountStr = dataBean.getString("lable")
        val gson = Gson()
        val typeToken = object : TypeToken<List<BrandResp>?>() {}.type
        var discountList: List<BrandResp>? = gson.fromJson(discountStr, typeToken)
        // A null parse result, for example from a JSON null, becomes an empty list, so the drawer
        // is always handed a list.
        if (null == discountList) {
            discountList = ArrayList()
        }
        // The cast relies on Gson building an ArrayList for a List target.
        mMenuFragment!!.setDiscountDataList(discountList as ArrayList<BrandResp>)

        val sortStr = dataBean.getString("typelist")
        val gson2 = Gson()
        val typeToken2 = object : TypeToken<List<BrandResp>?>() {}.type
        var sortList: List<BrandResp>? = gson2.fromJson(sortStr, typeToken2)
        if (null == sortList) {
            sortList = ArrayList()
        }
        // The drawer gets the first-level type to mark as chosen, or 0 when none was passed.
        // mOneTypeId is only ever empty or the string of an Int, so toInt cannot fail.
        if (mOneTypeId == "") {
            mMenuFragment!!.setBrandDataList(sortList as ArrayList<BrandResp>, 0)
        } else {
            mMenuFragment!!.setBrandDataList(
                sortList as ArrayList<BrandResp>,
                mOneTypeId.toInt()
            )
        }

        val brandStr = dataBean.getString("brand")
        val gson3 = Gson()
        val typeToken3 = object : TypeToken<List<BrandResp>?>() {}.type
        var brandList: List<BrandResp>? = gson3.fromJson(brandStr, typeToken3)
        if (null == brandList) {
            brandList = ArrayList<BrandResp>()
        }
        mMenuFragment!!.setChildDataList(brandList as ArrayList<BrandResp>)
    }


    /**
     * 设置数据
     */
    private fun setTabDataList(tabList: ArrayList<BrandResp>?) {
        // Rebuilds every tab from tabList, appends one page per positive id and selects the tab
        // matching mTypeId. Only then does it bind the pager.
        if (tabList != null) {
            xTabLayout.removeAllTabs()

            for (i in tabList) {
                // Each tab uses the title view inflated from act_tab_item, sized and unbolded like
                // an unselected tab, with qb_px_16 padding on both sides.
                val textView = LayoutInflater.from(this).inflate(R.layout.act_tab_item, null)
                    .findViewById<TextView>(R.id.tab_title)
                textView.text = i.getTitle()
                val qb_px_26 = resources.getDimension(R.dimen.qb_px_26)
                val sp_26 = qb_px_26 / resources.displayMetrics.scaledDensity
                textView.textSize = sp_26
                textView.getPaint().setFakeBoldText(false)
                textView.setPadding(
                    resources.getDimension(R.dimen.qb_px_16).toInt(),
                    0,
                    resources.getDimension(R.dimen.qb_px_16).toInt(),
                    0
                )
                val tab = xTabLayout.newTab().setCustomView(textView)
                xTabLayout.addTab(tab)
            }

            val adPId = mAdPId
            val brandId = mBrandId
            val typeId = mTypeId

            for (i in tabList) {
                // The 全部 entry with id -1 gets no new page, because fragments[0] from initData
                // already serves it; so tab i maps to fragments[i].
                if (i.getId() > 0) {
                    var fragment = ShopListFragment()
                    val bundle = Bundle()
                    bundle.putString("typeId", i.id.toString())
                    bundle.putString("adPId", adPId)
                    bundle.putString("brandId", brandId)
                    // Only the page for the requested sub-type shows its own loading, matching the
                    // choice made for page 0 in initData.
                    if (i.getId().toString() == typeId){
                        bundle.putBoolean("showLoading", true)
                    }else{
                        bundle.putBoolean("showLoading", false)
                    }
                    fragment.arguments = bundle
                    fragments.add(fragment)
                }
            }

            xTabLayout.setScrollPosition(1, 0f, true)
            xTabLayout.setScrollPosition(0, 0f, true)

            // With no sub-type, mTypeId is empty and matches no id, so currentItemIndex stays 0;
            // with 12 it becomes the index of the entry whose id is 12.
            for (i in tabList) {
                if (i.getId().toString() == mTypeId) {
                    currentItemIndex = tabList.indexOf(i)
                    val tab = xTabLayout.getTabAt(currentItemIndex)
                    // Selecting fires onTabSelected before the adapter is bound; the
                    // setCurrentItem after binding is what applies the index.
                    tab!!.select()
                    xTabLayout.setScrollPosition(currentItemIndex, 0f, true)
                }
            }

                // Bound only after all pages are appended, since the adapter is never notified of
                // later additions.
                val adapter = newPagerAdapter()
                viewPager.adapter = adapter
                viewPager.setCurrentItem(currentItemIndex,true)
        }
    }

    /**
     * Requests the product types under the first-level type, or all types when none is set, and
     * turns the reply into tabs and pages.
     */
    private fun onLoadShopProductType() {
        showLoading("")

        var data = HashMap<String, String>()
        if (mOneTypeId.isNotEmpty()){
            data["pid"] = mOneTypeId
        }
        data["no_show_image"] = "1"

        onRequestAction(
            HttpUrls.SHOP_PRODUCT_BRAND_URL,
            HttpUrls.getRequestBody(data),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    hideLoading()
                    // Tabs and the sort bar become visible only once the types arrive.
                    xTabLayout.visibility = View.VISIBLE
                    sort_layout.visibility = View.VISIBLE

                    var jsonObj = JSONObject(response)
                    var dataStr = jsonObj.getString("data")

                    // The list is rebuilt from scratch with a 全部 entry of id -1 first, so tab 0
                    // always lines up with page 0.
                    mTabList!!.clear()
                    var resp = BrandResp()
                    resp.id = -1
                    resp.setTitle("全部")
                    mTabList!!.add(resp)

                    val gson = Gson()
                    val typeToken = object : TypeToken<List<BrandResp>?>() {}.type
                    val result: List<BrandResp>? = gson.fromJson(dataStr, typeToken)
                    // A null result leaves only the 全部 tab, with page 0 as the only page.
                    if (result != null){
                        mTabList!!.addAll(result)
                    }
                    setTabDataList(mTabList)
                }

                override fun onRequestFinish() {
                    isAsync = false
                    hideLoading()
                    // Without the type list the pager still shows the "全部" page.
                    if (viewPager.adapter == null) {
                        viewPager.adapter = newPagerAdapter()
                    }
                }

                override fun onRequestError(response: String) {}
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
}
