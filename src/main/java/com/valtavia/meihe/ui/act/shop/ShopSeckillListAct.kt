/*
 * Shows a two-column grid of flash-sale products, fetched page by page from the product endpoint
 * with is_seckill fixed to "1", and lets the user narrow it by keyword, sort order and drawer
 * filters. Initial data, the search action, a sort tap, pull-to-refresh and onScreeningAction set
 * mPage to 1 before calling onLoadShopDataAction, and all but initData also clear mProductList;
 * load-more and the adapter's preload only advance mPage. The filter fields, mSort and mKeyWords
 * are read when the request is built, so they must be set before the load call. isAsync,
 * mNoMoreData and mRequestSeq together keep paging to one request in flight and drop callbacks
 * from superseded requests. Each successful response also refills the drawer fragment's three
 * filter lists and restarts or stops the adapter's countdown.
 */
package com.valtavia.meihe.ui.act.shop

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.ShopSeckillAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BrandResp
import com.valtavia.meihe.http.resp.ProductResp
import com.valtavia.meihe.ui.fragment.shop.ShopSeckillMenuFragment
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONObject

/**
 * 秒杀商品列表页面
 *
 */
class ShopSeckillListAct : ProAct() {

    /**
     * Created in initShopRecyclerView and bound to the same mProductList instance, which every
     * successful response passes to setData again.
     */
    var mAdapter: ShopSeckillAdapter? = null
    /**
     * Created once by initMenuFragment; the success callback dereferences it with !!, so it must
     * exist before any response arrives.
     */
    var mMenuFragment: ShopSeckillMenuFragment? = null
    /**
     * Holds every page loaded so far: success appends to it, and each reset clears it. Listeners
     * call clear() with !!, so initShopRecyclerView must have created it first.
     */
    var mProductList: ArrayList<ProductResp>? = null
    /**
     * Page number sent as "page", starting at 1; onRequestError steps it back when above 1, so a
     * failed load-more asks for the same page again next time.
     */
    var mPage = 1
    /**
     * Sent as "ad_pid" only when non-empty; initData turns a missing "adPId" extra (-1) into "".
     */
    var mAdPId = ""
    var mTypeId = ""
    /**
     * Starts from the "brandId" extra, then is replaced wholesale by onScreeningAction.
     */
    var mBrandId = ""
    var mLabel = ""//优惠标签ID
    var mKeyWords = ""//搜索关键字
    /**
     * -1 sends no sort parameter. Price taps toggle 1 and 2; sales taps toggle 5 and 3, and the
     * first sales tap from any other value gives 5.
     */
    var mSort = -1//排序#sort.1=金额（asc）,2=金额(desc),3=销量desc
    /**
     * Guards paging. It starts true so load-more does nothing until the first request finishes.
     * onRequestFinish clears it and every new request sets it again.
     */
    var isAsync = true
    /**
     * Set when a page comes back empty or the item count reaches total, and cleared at the start
     * of each successful response; only onPreload reads it.
     */
    private var mNoMoreData = false
    /**
     * Incremented for each request; every callback compares its captured value with this and
     * returns early if a newer request has started, so a late response from an older query cannot
     * append stale items or end the current loading state.
     */
    private var mRequestSeq = 0

    /**
     * Refresh layout, then the grid (which creates mProductList and mAdapter), then the drawer
     * fragment; the request callbacks need all of them.
     */
    override fun init() {

        hideToolbar()
        initRefreshLayout()
        initShopRecyclerView()
        initMenuFragment()
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.img_back).setOnClickListener {
            finish()
        }

        findViewById<BoldTextView>(R.id.text_sort_defult).setOnClickListener {
            // -1 drops the sort parameter entirely.
            mSort = -1
            onCheckSort()
        }

        findViewById<LinearLayout>(R.id.sort_sales_layout).setOnClickListener {
            // Trace: -1 → 5, 5 → 3, 3 → 5; from price sort (1 or 2) it also goes to 5.
            mSort = if (mSort == 5) 3 else 5
            onCheckSort()
        }

        findViewById<LinearLayout>(R.id.sort_price_layout).setOnClickListener {
            // Any value other than 1 becomes 1, and 1 becomes 2, so repeated taps alternate
            // between the two price orders.
            mSort = if (mSort == 1) 2 else 1
            onCheckSort()
        }

        findViewById<BoldTextView>(R.id.text_menu).setOnClickListener {
            if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.RIGHT)) {//如果菜单栏处于打开状态，就关闭菜单栏
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.RIGHT, true)
            } else {//如果菜单栏处于关闭状态，就打开菜单栏
                findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.RIGHT, true)
            }
        }

        // The cursor stays hidden until the field is tapped and is hidden again after a search is
        // submitted.
        findViewById<MediumEditView>(R.id.edit_search_words).isCursorVisible = false
        findViewById<MediumEditView>(R.id.edit_search_words).setOnClickListener {
            findViewById<MediumEditView>(R.id.edit_search_words).isCursorVisible = true
        }

        findViewById<MediumEditView>(R.id.edit_search_words).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            // The search icon is shown only while the field is empty.
            override fun afterTextChanged(editable: Editable) {
                if (editable.toString().isNotEmpty()) {
                    findViewById<ImageView>(R.id.img_search_icon).visibility = View.GONE
                } else {
                    findViewById<ImageView>(R.id.img_search_icon).visibility = View.VISIBLE
                }
            }
        })

        findViewById<MediumEditView>(R.id.edit_search_words).setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(
                v: TextView?,
                actionId: Int,
                event: KeyEvent?
            ): Boolean {
                // Only the keyboard's search action is consumed; other actions return false so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onHideSoftInput(v!!)
                    findViewById<MediumEditView>(R.id.edit_search_words).isCursorVisible = false
                    // Read at submit time; an empty field leaves "keywords" out of the request.
                    mKeyWords = findViewById<MediumEditView>(R.id.edit_search_words).text.toString()
                    showLoading("")
                    mPage = 1
                    // Cleared before the request so the new results replace the old ones instead
                    // of being appended.
                    mProductList!!.clear()
                    onLoadShopDataAction()
                    return true
                }
                return false
            }
        })

        // The delayed instant scroll places the list at position 0 even if the smooth scroll has
        // not reached the top within 500 ms.
        findViewById<ImageView>(R.id.img_return_top).setOnClickListener {
            findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
            findViewById<RecyclerView>(R.id.recyclerView).postDelayed({
                findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
            }, 500)
        }
    }

    override fun initData() {

        // A missing extra yields -1, which becomes "" so no "typeid" is sent.
        mTypeId = if (getTypeId() == -1) "" else getTypeId().toString()    //分类
        mAdPId = if (getAdPId() == -1) "" else getAdPId().toString()        //二级分类
        mBrandId = getBrnadId()         //品牌ID
        //搜索_关键词
        val keywords = getSearchKeywords()
        // Keywords from the intent prefill the field; mKeyWords is then read back from the field,
        // so the query always matches the visible text.
        if (keywords.isNotEmpty()) {
            findViewById<MediumEditView>(R.id.edit_search_words).setText(keywords)
        }
        mKeyWords = findViewById<MediumEditView>(R.id.edit_search_words).text.toString()
        showLoading("")
        mPage = 1
        onLoadShopDataAction()
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        // Pull-to-refresh restarts from page 1 with the current filters and sort.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            mPage = 1
            mProductList!!.clear()
            onLoadShopDataAction()
        }
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
            // Ignored while a request is in flight; mPage is advanced before the call and rolled
            // back by onRequestError if the load fails.
            if (!isAsync) {
                mPage++
                onLoadShopDataAction()
            }
        }
    }

    private fun initShopRecyclerView() {
        mProductList = ArrayList<ProductResp>()
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).setNestedScrollingEnabled(false);
        findViewById<RecyclerView>(R.id.recyclerView).setFocusableInTouchMode(false);
        mAdapter = ShopSeckillAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            GridLayoutManager(getContext(), 2)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        //监听每个Item的事件
        mAdapter!!.setOnItemChildClickListener { _, view, position ->
            val item = mAdapter!!.getData()[position] as ProductResp
            when (view.id) {
                R.id.itemLayout -> {
                    val bundle = Bundle()
                    bundle.putInt("pId", item.id)
                    onIntent(ShopDetailsNewAct::class.java, bundle)
                }
            }
        }

        // The adapter receives the same list object that later responses append to.
        mAdapter!!.setData(mProductList!!)
        mAdapter!!.preloadItemCount = 6
        // Loads the next page only when nothing is in flight and more data is expected; setting
        // isAsync here makes a second trigger ignored before the request starts.
        mAdapter!!.onPreload = {
            if (!isAsync && !mNoMoreData) {
                this.isAsync = true
                mPage++
                onLoadShopDataAction()
            }
        }
    }

    fun initMenuFragment() {
        // The null check keeps the drawer fragment from being added to menu_layout twice.
        if (mMenuFragment == null) {
            mMenuFragment = ShopSeckillMenuFragment()
            addContainerFragement(R.id.menu_layout, mMenuFragment!!)
        }
    }

    /**
     * Resets all three labels and both arrow icons to the default look, highlights only the option
     * matching mSort, then reloads from page 1.
     */
    fun onCheckSort() {
        findViewById<BoldTextView>(R.id.text_sort_defult).setTextColor(Color.parseColor("#1A1A1A"))
        findViewById<BoldTextView>(R.id.text_sort_sales).setTextColor(Color.parseColor("#1A1A1A"))
        findViewById<BoldTextView>(R.id.text_sort_price).setTextColor(Color.parseColor("#1A1A1A"))
        findViewById<ImageView>(R.id.img_price_sort).setImageResource(R.mipmap.pic_shop_sort_defult)
        findViewById<ImageView>(R.id.img_sales_sort)
            .setImageResource(R.mipmap.pic_shop_sort_defult)
        // 1 and 2 mark price ascending and descending, 3 and 5 mark sales with the desc or asc
        // arrow, and anything else highlights the default option.
        when (mSort) {
            1 -> {//1=金额（asc）
                findViewById<ImageView>(R.id.img_price_sort).setImageResource(R.mipmap.pic_shop_sort_asc)
                findViewById<BoldTextView>(R.id.text_sort_price).setTextColor(Color.parseColor("#01c3c5"))
            }
            2 -> {//2=金额(desc)
                findViewById<ImageView>(R.id.img_price_sort).setImageResource(R.mipmap.pic_shop_sort_desc)
                findViewById<BoldTextView>(R.id.text_sort_price).setTextColor(Color.parseColor("#01c3c5"))
            }
            3 -> {//3=销量desc
                findViewById<ImageView>(R.id.img_sales_sort)
                    .setImageResource(R.mipmap.pic_shop_sort_desc)
                findViewById<BoldTextView>(R.id.text_sort_sales).setTextColor(Color.parseColor("#01c3c5"))
            }
            5 -> {//5=销量asc
                findViewById<ImageView>(R.id.img_sales_sort)
                    .setImageResource(R.mipmap.pic_shop_sort_asc)
                findViewById<BoldTextView>(R.id.text_sort_sales).setTextColor(Color.parseColor("#01c3c5"))
            }
            else -> {//默认排序
                findViewById<BoldTextView>(R.id.text_sort_defult).setTextColor(Color.parseColor("#01c3c5"))
            }
        }
        showLoading("")
        mPage = 1
        mProductList!!.clear()
        onLoadShopDataAction()
    }

    /**
     * Called with the drawer's chosen filters; the three values replace the current ones outright,
     * so an empty string removes that parameter, while mAdPId, mKeyWords and mSort are kept.
     */
    fun onScreeningAction(labelIds: String, typeId: String, bIds: String) {
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.RIGHT)) {//如果菜单栏处于打开状态，就关闭菜单栏
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.RIGHT, true)
        }

        mLabel = labelIds
        mTypeId = typeId
        mBrandId = bIds
        showLoading("")
        mPage = 1
        mProductList!!.clear()
        onLoadShopDataAction()
    }

    //分类_ID
    fun getTypeId(): Int {
        // -1 when there are no extras or the key is absent.
        return if (intent.extras == null)
            -1
        else
            intent.extras!!.getInt("typeId", -1)
    }

    //二级分类_ID
    fun getAdPId(): Int {
        return if (intent.extras == null)
            -1
        else
            intent.extras!!.getInt("adPId", -1)
    }

    //品牌ID
    fun getBrnadId(): String {
        return if (intent.extras == null)
            ""
        else
            intent.extras!!.getString("brandId", "")
    }

    //城市名称
    fun getCityName(): String {
        // With extras present but no "cityName", falls back to getLocationCityName; with no extras
        // at all it returns "", so no city_name is sent.
        return if (intent.extras == null)
            ""
        else
            intent.extras!!.getString("cityName", getLocationCityName())
    }

    //搜索关键词
    fun getSearchKeywords(): String {
        return if (intent.extras == null)
            ""
        else
            intent.extras!!.getString("keywords", "")
    }

    /**-------------- 数据请求 --------------**/
    //数据请求
    private fun onLoadShopDataAction() {
        // Builds the query from the current state; only non-empty filters, a non-default sort and
        // a non-empty city are included.
        isAsync = true
        val seq = ++mRequestSeq
        val params = HashMap<String, String>()
        params["page"] = mPage.toString()
        if (mTypeId.isNotEmpty()) {
            params["typeid"] = mTypeId.toString()
        }
        if (mAdPId.isNotEmpty()) {
            params["ad_pid"] = mAdPId.toString()
        }
        if (mBrandId.isNotEmpty()) {
            params["bid"] = mBrandId.toString()
        }
        if (mLabel.isNotEmpty()) {
            params["label"] = mLabel
        }
        if (mKeyWords.isNotEmpty()) {
            params["keywords"] = mKeyWords
        }
        val cityName = getCityName()
        if (cityName.isNotEmpty()) {
            params["city_name"] = cityName
        }
        if (mSort != -1) {
            params["sort"] = mSort.toString()
        }
        // Always sent, so this list only ever asks for flash-sale products.
        params["is_seckill"] = "1"
        onRequestAction(HttpUrls.SHOP_PRODUCT_URL,
            HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // A response to a superseded request is dropped.
                    if (seq != mRequestSeq) return
                    mNoMoreData = false
                    val json = JSONObject(response).getJSONObject("data")
                    val dataList = json.getString("product_list")
                    // Gson returns null for a JSON null, which becomes an empty list here.
                    val productList: List<ProductResp> = Gson().fromJson(dataList, object : TypeToken<List<ProductResp>>() {}.type) ?: ArrayList()
                    if (productList.size == 0) {
                        mNoMoreData = true
                        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                    }
                    // Appended to the accumulated list, which is then re-set so the adapter shows
                    // every page so far.
                    mProductList!!.addAll(productList)
                    mAdapter!!.setData(mProductList!!)
                    //判断是否需要开启秒杀倒计时
                    mAdapter!!.onDestroyTimeThread()
                    for (item in mAdapter!!.getData()) {
                        if (item.is_start == 1) {
                            mAdapter!!.onStartTimeThread()
                            break
                        }
                    }

                    // Example: total 25 and 20 items loaded, so paging continues; after the next
                    // page brings 5 more, 25 >= 25 ends paging. A missing total gives 0, which
                    // ends paging after any response.
                    val total = json.optInt("total", 0)
                    if (mAdapter!!.getItemCount() >= total) {
                        mNoMoreData = true
                        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                    }
                    // Empty view versus list is decided by the accumulated list, so an empty later
                    // page keeps earlier results visible.
                    if (mProductList!!.size == 0) {
                        HHLog.w("没有数据")
                        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).visibility =
                            View.GONE
                        findViewById<LinearLayout>(R.id.shop_empty_layout).visibility =
                            View.VISIBLE
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).visibility =
                            View.VISIBLE
                        findViewById<LinearLayout>(R.id.shop_empty_layout).visibility = View.GONE
                    }

                    /**--------------------- 初始化菜单栏数据 ---------------------**/

                    val discountList: List<BrandResp> = Gson().fromJson(json.getString("lable"), object : TypeToken<List<BrandResp>>() {}.type) ?: ArrayList()
                    // The drawer's filter lists are replaced on every successful response,
                    // including load-more pages.
                    mMenuFragment!!.setDiscountDataList(discountList as ArrayList<BrandResp>)

                    val brandList: List<BrandResp> = Gson().fromJson(json.getString("typelist"), object : TypeToken<List<BrandResp>>() {}.type) ?: ArrayList()
                    mMenuFragment!!.setBrandDataList(brandList as ArrayList<BrandResp>)

                    val childList: List<BrandResp> = Gson().fromJson(json.getString("brand"), object : TypeToken<List<BrandResp>>() {}.type) ?: ArrayList()
                    mMenuFragment!!.setChildDataList(childList as ArrayList<BrandResp>)

                }

                override fun onRequestError(response: String) {
                    if (seq != mRequestSeq) return
                    // Undoes the page increment from load-more or preload; page 1 is never
                    // decremented.
                    if (mPage > 1) {
                        mPage--
                    }
                }

                override fun onRequestFinish() {
                    // Only the current request may clear isAsync and end the loading, refresh and
                    // load-more indicators; a superseded one leaves them to the newer request.
                    if (seq != mRequestSeq) return
                    hideLoading()
                    isAsync = false
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
                }
            })
    }


    override fun getLayoutId(): Int {
        return R.layout.act_shop_seckill_list
    }

    override fun onDestroy() {
        super.onDestroy()
        // Outstanding requests are cancelled and the countdown timer stopped so neither runs after
        // the screen is gone.
        onCancelRequest()
        mAdapter?.onDestroyTimeThread()
    }
}
