/*
 * Shows a paged product search result screen that can switch between a two-column grid and a
 * single-column list, change sort order, and filter through a right-side drawer menu. Filters come
 * from intent extras in initData and from onScreeningAction, and the sort comes from the header
 * buttons. Each filter or sort change resets mPage to 1 and calls onLoadShopDataAction, which
 * posts form fields to the product endpoint. The response fills whichever adapter matches mStyle,
 * decides whether more pages remain, toggles the empty view and hands label, type and brand lists
 * to ShopMenuFragment. Pull-up loading and adapter preload share isAsync, so only one next-page
 * request starts at a time; it is cleared when a request finishes.
 */
package com.valtavia.meihe.ui.act.shop

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View

import androidx.annotation.Dimension
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.log.HHLog
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.ShopGrideAdapter
import com.valtavia.meihe.adapter.shop.ShopListAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BrandResp
import com.valtavia.meihe.http.resp.ProductResp
import com.valtavia.meihe.ui.fragment.shop.ShopMenuFragment

import kotlinx.android.synthetic.main.act_shop_search_list.*

import org.json.JSONArray
import org.json.JSONObject

class ShopSearchListAct : ProAct() {

    var mListAdapter: ShopListAdapter? = null
    var mGrideAdapter: ShopGrideAdapter? = null

    /**
     * Page number sent as "page". It starts at 1, is reset to 1 on every refresh, sort or filter
     * change, and is raised by one for each next-page load.
     */
    var mPage: Int = 1
    /**
     * 1 shows the grid adapter, and any other value (the toggle uses 2) shows the list adapter.
     * onLoadShopDataAction uses the same test to pick which adapter receives results.
     */
    var mStyle: Int = 1
    /**
     * Filter values are kept as strings; an empty string means the field is left out of the
     * request form.
     */
    var mAdPId: String = ""
    var mTypeId: String = ""
    var mBrandId: String = ""
    var mLabel: String = ""
    var mKeyWords: String = ""
    /**
     * -1 means default order and sends no "sort" field. The buttons set 1 or 2 for price, 3 for
     * sales and 6 for the menu tab.
     */
    var mSort: Int = -1
    var mMenuFragment: ShopMenuFragment? = null
    /**
     * True while a request is running. It starts true, so no next-page load can begin before the
     * first load finishes, and it is cleared in onRequestFinish.
     */
    var isAsync: Boolean = true

    override fun getLayoutId(): Int {
        return R.layout.act_shop_search_list
    }

    override fun init() {
        // Top padding equal to the status bar height keeps the custom title bar below the status
        // bar once the toolbar is hidden.
        titleBar_layout.setPadding(0, statusBarHeight, 0, 0)
        hideToolbar()
        initRefreshLayout()
        // Creates both adapters; load results and style switches dereference them with !!, so they
        // must exist first.
        initShopRecyclerView()
        // The menu fragment must exist before the first response arrives, because the success
        // handler passes lists to it with !!.
        initMenuFragment()
    }

    override fun initListener() {
        img_back.setOnClickListener {
            finish()
        }
        // Toggles 1 → 2 → 1, and onCheckShopStyle swaps the layout manager and adapter to match.
        img_style.setOnClickListener {
            if (mStyle == 1) {
                mStyle = 2
            } else {
                mStyle = 1
            }
            onCheckShopStyle()
        }
        // The default sort clears mSort to -1; onCheckSort then restyles the header and reloads
        // from page 1.
        text_sort_defult.setOnClickListener {
            mSort = -1
            onCheckSort()
        }
        sort_sales_layout.setOnClickListener {
            mSort = 3
            onCheckSort()
        }
        sort_price_layout.setOnClickListener {
            // Price alternates between ascending (1) and descending (2). From any other sort the
            // first press gives 1, so -1 → 1 → 2 → 1.
            mSort = if (mSort == 1) {
                2
            } else {
                1
            }
            onCheckSort()
        }
        text_menu.setOnClickListener {
            mSort = 6
            onCheckSort()
        }
        search_layout.setOnClickListener {
            // With keywords already shown the search bar does nothing; otherwise it opens
            // ShopSearchAct.
            if (mKeyWords.isNotEmpty()) {
                return@setOnClickListener
            }
            onIntent(ShopSearchAct::class.java)
        }
        img_return_top.setOnClickListener {
            recyclerView.smoothScrollToPosition(0)
            // The delayed jump after 500 ms puts the list at position 0 even if the smooth scroll
            // has not reached the top by then.
            recyclerView.postDelayed({
                recyclerView.scrollToPosition(0)
            }, 500)
        }
    }

    override fun initData() {
        // A missing typeId extra reads as -1 and becomes an empty string, which omits the field
        // from requests; adPId below is handled the same way.
        mTypeId = if (typeId == -1) {
            ""
        } else {
            typeId.toString()
        }
        mAdPId = if (adPId == -1) {
            ""
        } else {
            adPId.toString()
        }
        mBrandId = brnadId
        if (searchKeywords.isNotEmpty()) {
            text_search_words.text = searchKeywords
        }
        // Keywords are read back from the view, so the text it shows is exactly what gets
        // searched.
        mKeyWords = text_search_words.text.toString()
        // Starts the first load with the default sort -1 at page 1.
        onCheckSort()
    }

    /**
     * 刷新上拉下拉
     */
    private fun initRefreshLayout() {
        smartRefreshLayout.setEnableLoadMore(true)
        // Pull-down refresh reloads page 1 with the current filters and sort.
        smartRefreshLayout.setOnRefreshListener {
            mPage = 1
            onLoadShopDataAction()
        }
        smartRefreshLayout.setOnLoadMoreListener {
            // Ignored while a request is running. Otherwise it marks a request in flight and asks
            // for the next page; onRequestError steps mPage back if that page fails.
            if (isAsync) {
                return@setOnLoadMoreListener
            } else {
                isAsync = true
                mPage++
                onLoadShopDataAction()
            }
        }
    }

    /**
     * 初始化商品
     */
    private fun initShopRecyclerView() {
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        // Both adapters live for the whole screen. Only one is attached at a time, and
        // onCheckShopStyle moves the data between them.
        mGrideAdapter = ShopGrideAdapter(recyclerView)
        mListAdapter = ShopListAdapter(recyclerView)
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Only taps on itemLayout act. The tapped product is flattened into a JSON string under
        // "goodsInfo", with its id under "pId", and both are passed to ShopDetailsNewAct.
        mGrideAdapter!!.setOnItemChildClickListener { _, view, i ->
            val productResp = mGrideAdapter!!.data[i]
            if (view.id == R.id.itemLayout) {
                val bundle = Bundle()
                bundle.putInt("pId",productResp.id)
                //商品信息转为 JSON 传给详情页
                val jsonObject = JSONObject()
                jsonObject.put("show_content", productResp.show_content)
                jsonObject.put("description", productResp.description)
                jsonObject.put("is_seckill", productResp.is_seckill)
                jsonObject.put("seckill_price", productResp.seckill_price)
                jsonObject.put("video", productResp.video)
                val imgArray = JSONArray()
                // Each image becomes an object holding only imgurl.
                for (model in productResp.getImgList()) {
                    val obj = JSONObject()
                    obj.put("imgurl", model.getImgurl())
                    imgArray.put(obj)
                }
                jsonObject.put("imgList", imgArray)
                jsonObject.put("title", productResp.title)
                jsonObject.put("new_price", productResp.new_price_one)
                jsonObject.put("sale_num", productResp.sale_num)
                jsonObject.put("recently_purchased_head_icon", productResp.recently_purchased_head_icon)
                jsonObject.put("recently_purchased_diff", productResp.recently_purchased_diff)
                jsonObject.put("gift_brief", productResp.gift_brief)
                jsonObject.put("purchaseIconUrl", productResp.purchaseIconUrl)
                //give_info 赠品
                val giveInfoArray = JSONArray()
                // Each gift entry has its seven fields copied one for one into its own object.
                for (model in productResp.getGive_info()) {
                    val obj = JSONObject()
                    obj.put("id", model.id)
                    obj.put("product_id", model.product_id)
                    obj.put("man_num", model.man_num)
                    obj.put("give_num", model.give_num)
                    obj.put("status", model.status)
                    obj.put("new_price", model.new_price)
                    obj.put("unit", model.unit)
                    giveInfoArray.put(obj)
                }
                jsonObject.put("give_info", giveInfoArray)
                jsonObject.put("article_id", productResp.article_id)
                jsonObject.put("explain_id", productResp.explain_id)
                jsonObject.put("params", productResp.params == null)
                val brandObj = JSONObject()
                brandObj.put("id", productResp.brand.id)
                brandObj.put("title", productResp.brand.title)
                brandObj.put("icon", productResp.brand.icon)
                brandObj.put("description", productResp.brand.description)
                brandObj.put("tags", productResp.brand.tags)
                jsonObject.put("brand", brandObj)
                val productAttentionNoticeArray = JSONArray()
                for (model in productResp.product_attention_notice) {
                    val obj = JSONObject()
                    obj.put("imgurl", model.imgurl)
                    obj.put("id", model.img_id)
                    obj.put("img_width", model.img_width)
                    obj.put("img_height", model.img_height)
                    productAttentionNoticeArray.put(obj)
                }
                jsonObject.put("product_attention_notice", productAttentionNoticeArray)
                //content_imgarr
                val contentArray = JSONArray()
                for (model in productResp.content_imgarr) {
                    val obj = JSONObject()
                    obj.put("imgurl", model.imgurl)
                    obj.put("id", model.img_id)
                    obj.put("img_width", model.img_width)
                    obj.put("img_height", model.img_height)
                    contentArray.put(obj)
                }
                jsonObject.put("content_imgarr", contentArray)
                //comment_list
                val commentArray = JSONArray()
                for (model in productResp.comment_list) {
                    val obj = JSONObject()
                    obj.put("id", model.id)
                    obj.put("head_img", model.head_img)
                    obj.put("username", model.username)
                    obj.put("create_date_b", model.create_date_b)
                    obj.put("content", model.content)
                    // proinfo and imgarr are stored as Gson-produced JSON strings inside the
                    // comment object, not as nested JSON, so the details screen must parse them a
                    // second time.
                    val gson = Gson()
                    obj.put("proinfo", gson.toJson(model.proinfo))
                    obj.put("imgarr", gson.toJson(model.imgarr))
                    commentArray.put(obj)
                }
                jsonObject.put("comment_list", commentArray)
                jsonObject.put("comment_count", productResp.comment_count)
                bundle.putString("goodsInfo", jsonObject.toString())
                onIntent(ShopDetailsNewAct::class.java,bundle)
            }
        }
        // Same conversion as the grid listener, for taps in list mode. Any change to the JSON sent
        // to the details screen has to be made in both places.
        mListAdapter!!.setOnItemChildClickListener { _, view, i ->
            val productResp = mListAdapter!!.data[i]
            if (view.id == R.id.itemLayout) {
                val bundle = Bundle()
                bundle.putInt("pId",productResp.id)
                //商品信息转为 JSON 传给详情页
                val jsonObject = JSONObject()
                jsonObject.put("show_content", productResp.show_content)
                jsonObject.put("description", productResp.description)
                jsonObject.put("is_seckill", productResp.is_seckill)
                jsonObject.put("seckill_price", productResp.seckill_price)
                jsonObject.put("video", productResp.video)
                val imgArray = JSONArray()
                for (model in productResp.getImgList()) {
                    val obj = JSONObject()
                    obj.put("imgurl", model.getImgurl())
                    imgArray.put(obj)
                }
                jsonObject.put("imgList", imgArray)
                jsonObject.put("title", productResp.title)
                jsonObject.put("new_price", productResp.new_price_one)
                jsonObject.put("sale_num", productResp.sale_num)
                jsonObject.put("recently_purchased_head_icon", productResp.recently_purchased_head_icon)
                jsonObject.put("recently_purchased_diff", productResp.recently_purchased_diff)
                jsonObject.put("gift_brief", productResp.gift_brief)
                jsonObject.put("purchaseIconUrl", productResp.purchaseIconUrl)
                //give_info 赠品
                val giveInfoArray = JSONArray()
                for (model in productResp.getGive_info()) {
                    val obj = JSONObject()
                    obj.put("id", model.id)
                    obj.put("product_id", model.product_id)
                    obj.put("man_num", model.man_num)
                    obj.put("give_num", model.give_num)
                    obj.put("status", model.status)
                    obj.put("new_price", model.new_price)
                    obj.put("unit", model.unit)
                    giveInfoArray.put(obj)
                }
                jsonObject.put("give_info", giveInfoArray)
                jsonObject.put("article_id", productResp.article_id)
                jsonObject.put("explain_id", productResp.explain_id)
                jsonObject.put("params", productResp.params == null)
                val brandObj = JSONObject()
                brandObj.put("id", productResp.brand.id)
                brandObj.put("title", productResp.brand.title)
                brandObj.put("icon", productResp.brand.icon)
                brandObj.put("description", productResp.brand.description)
                brandObj.put("tags", productResp.brand.tags)
                jsonObject.put("brand", brandObj)
                val productAttentionNoticeArray = JSONArray()

                for (model in productResp.product_attention_notice) {
                    val obj = JSONObject()
                    obj.put("imgurl", model.imgurl)
                    obj.put("id", model.img_id)
                    obj.put("img_width", model.img_width)
                    obj.put("img_height", model.img_height)
                    productAttentionNoticeArray.put(obj)
                }
                jsonObject.put("product_attention_notice", productAttentionNoticeArray)

                //content_imgarr
                val contentArray = JSONArray()
                for (model in productResp.content_imgarr) {
                    val obj = JSONObject()
                    obj.put("imgurl", model.imgurl)
                    obj.put("id", model.img_id)
                    obj.put("img_width", model.img_width)
                    obj.put("img_height", model.img_height)
                    contentArray.put(obj)
                }
                jsonObject.put("content_imgarr", contentArray)
                //comment_list
                val commentArray = JSONArray()
                for (model in productResp.comment_list) {
                    val obj = JSONObject()
                    obj.put("id", model.id)
                    obj.put("head_img", model.head_img)
                    obj.put("username", model.username)
                    obj.put("create_date_b", model.create_date_b)
                    obj.put("content", model.content)
                    val gson = Gson()
                    obj.put("proinfo", gson.toJson(model.proinfo))
                    obj.put("imgarr", gson.toJson(model.imgarr))
                    commentArray.put(obj)
                }
                jsonObject.put("comment_list", commentArray)
                jsonObject.put("comment_count", productResp.comment_count)
                bundle.putString("goodsInfo", jsonObject.toString())
                onIntent(ShopDetailsNewAct::class.java,bundle)
            }
        }
        // Attaches the adapter for the starting style before any data is loaded.
        onCheckShopStyle()
        mGrideAdapter!!.preloadItemCount = 6
        // The preload callback uses the same isAsync guard as load-more, so a preload and a
        // pull-up cannot both advance mPage for the same page.
        mGrideAdapter!!.onPreload = {
            if (!isAsync) {
                isAsync = true
                mPage += 1
                onLoadShopDataAction()
            }
        }
        mListAdapter!!.preloadItemCount = 6
        mListAdapter!!.onPreload = {
            if (!isAsync) {
                isAsync = true
                mPage += 1
                onLoadShopDataAction()
            }
        }
    }

    fun initMenuFragment() {
        // The null check ensures the fragment is added to menu_layout only once.
        if (mMenuFragment == null) {
            mMenuFragment = ShopMenuFragment()
            addContainerFragement(R.id.menu_layout, mMenuFragment!!)
        }
    }


    /**
     * Switching copies the data list out of the adapter being replaced, so the products already
     * shown carry over. mPage is unchanged, so the next page appends to the newly attached
     * adapter.
     */
    fun onCheckShopStyle() {
        if (mStyle == 1) {//grid
            val dataList = mListAdapter!!.data
            img_style.setImageResource(R.mipmap.pic_shop_list)
            recyclerView.layoutManager = GridLayoutManager(context, 2)
            recyclerView.adapter = mGrideAdapter
            mGrideAdapter!!.setData(dataList)
        } else {//list
            val dataList = mGrideAdapter!!.data
            img_style.setImageResource(R.mipmap.pic_shop_gride)
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = mListAdapter
            mListAdapter!!.setData(dataList)
        }
    }

    fun onCheckSort() {
        // Every header label and the price arrow are first reset to 13sp and the neutral icon;
        // then only the active sort is enlarged to 15sp.
        text_sort_defult.setTextSize(Dimension.SP, 13f)
        text_sort_sales.setTextSize(Dimension.SP, 13f)
        text_sort_price.setTextSize(Dimension.SP, 13f)
        text_menu.setTextSize(Dimension.SP, 13f)
        img_price_sort.setImageResource(R.mipmap.pic_shop_sort_defult)
        if (mSort == 1) {
            img_price_sort.setImageResource(R.mipmap.pic_shop_sort_asc)
            text_sort_price.setTextSize(Dimension.SP, 15f)
        } else if (mSort == 2) {
            img_price_sort.setImageResource(R.mipmap.pic_shop_sort_desc)
            text_sort_price.setTextSize(Dimension.SP, 15f)
        } else if (mSort == 3) {
            text_sort_sales.setTextSize(Dimension.SP, 15f)
        } else if (mSort == 5) {
            text_sort_sales.setTextSize(Dimension.SP, 15f)
        } else if (mSort == 6) {
            text_menu.setTextSize(Dimension.SP, 15f)
        } else {//defult
            text_sort_defult.setTextColor(Color.parseColor("#1A1A1A"))
            text_sort_defult.setTextSize(Dimension.SP, 15f)
        }
        // Every sort change reloads from page 1 behind a loading indicator.
        showLoading("")
        mPage = 1
        onLoadShopDataAction()
    }

    /**
     * 筛选
     */
    fun onScreeningAction(labelIds: String, typeId: String, bIds: String) {
        // Closes the right-side filter drawer if it is open, then replaces the label, type and
        // brand filters. Keywords and sort stay as they were.
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT, true)
        }
        mLabel = labelIds
        mTypeId = typeId
        mBrandId = bIds
        showLoading("")
        mPage = 1
        onLoadShopDataAction()
    }

    val typeId: Int
        get() {
            // Returns -1 when there are no extras or no typeId key.
            val bundle = intent.extras
            return bundle?.getInt("typeId", -1) ?: -1
        }

    val adPId: Int
        get() {
            val bundle = intent.extras
            return bundle?.getInt("adPId", -1) ?: -1
        }

    val brnadId: String
        get() {
            val bundle = intent.extras ?: return ""
            return bundle.getString("brandId", "")
        }

    val cityName: String
        get() {
            val bundle = intent.extras ?: return ""
            // Without extras the city is empty and is omitted from the request. With extras but no
            // cityName key, it falls back to locationCityName.
            return bundle.getString("cityName", locationCityName)
        }

    val searchKeywords: String
        get() {
            val bundle = intent.extras ?: return ""
            return bundle.getString("keywords", "")
        }

    /**
     * 获取商品
     */
    private fun onLoadShopDataAction() {
        // Only page is always sent. Every other field is added only when non-empty, or for sort,
        // when it is not -1. Example: page 2, typeid 7 and sort 1 give {page=2, typeid=7, sort=1}.
        val formMap = HashMap<String, String>()
        formMap["page"] = mPage.toString()
        if (mTypeId.isNotEmpty()) {
            formMap["typeid"] = mTypeId
        }
        if (mAdPId.isNotEmpty()) {
            formMap["ad_pid"] = mAdPId
        }
        if (mBrandId.isNotEmpty()) {
            formMap["bid"] = mBrandId
        }
        if (mLabel.isNotEmpty()) {
            formMap["label"] = mLabel
        }
        if (mKeyWords.isNotEmpty()) {
            formMap["keywords"] = mKeyWords
        }
        val city = cityName
        if (city.isNotEmpty()) {
            formMap["city_name"] = city
        }
        if (mSort != -1) {
            formMap["sort"] = mSort.toString()
        }
        // Page and sort are captured now so the callback can tell whether this response still
        // matches the screen's current state.
        val requestPage = mPage
        val requestSort = mSort
        onRequestAction(HttpUrls.SHOP_PRODUCT_URL, HttpUrls.getRequestBody(formMap), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // A response for a page or sort that has since been replaced is ignored.
                if (requestPage != mPage || requestSort != mSort) {
                    return
                }
                smartRefreshLayout.finishLoadMore()
                // Reads data.product_list. A null parse becomes an empty list, so page 1 clears
                // the adapter instead of keeping stale items.
                val jsonObject = JSONObject(response).getJSONObject("data")
                val listString = jsonObject.getString("product_list")
                var productList = Gson().fromJson<List<ProductResp>>(listString, object : TypeToken<List<ProductResp>>() {}.type)
                if (productList == null) {
                    productList = ArrayList()
                }
                // Page 1 replaces the adapter contents and later pages append. The target adapter
                // follows mStyle at the time the response arrives.
                if (mPage == 1) {
                    if (mStyle == 1) {
                        mGrideAdapter!!.setData(productList)
                    } else {
                        mListAdapter!!.setData(productList)
                    }
                } else {
                    if (mStyle == 1) {
                        mGrideAdapter!!.addMoreData(productList)
                    } else {
                        mListAdapter!!.addMoreData(productList)
                    }
                }
                var itemCount = 0
                if (mStyle == 1) {
                    itemCount = mGrideAdapter!!.itemCount
                } else {
                    itemCount = mListAdapter!!.itemCount
                }
                // Compares the adapter's item count against data.total, which defaults to 0 if
                // absent. Example: with total 45, holding 45 items marks no more data, while
                // holding 40 keeps load-more enabled.
                if (itemCount >= jsonObject.optInt("total")) {
                    smartRefreshLayout.finishLoadMoreWithNoMoreData()
                } else {
                    smartRefreshLayout.finishLoadMore()
                }
                // An empty result hides the list and shows shop_empty_layout; any items reverse
                // that.
                if (itemCount == 0) {//没有数据
                    HHLog.w("没有数据")
                    smartRefreshLayout.visibility = View.GONE
                    shop_empty_layout.visibility = View.VISIBLE
                } else {
                    smartRefreshLayout.visibility = View.VISIBLE
                    shop_empty_layout.visibility = View.GONE
                }
                // data.lable feeds the menu's discount list, data.typelist its brand list (with 0
                // as the second argument), and data.brand its child list. Each null parse becomes
                // an empty list.
                val lableString = jsonObject.getString("lable")
                var discountList = Gson().fromJson<List<BrandResp>>(lableString, object : TypeToken<List<BrandResp>>() {}.type)
                if (discountList == null) {
                    discountList = ArrayList()
                }
                mMenuFragment!!.setDiscountDataList(discountList as ArrayList<BrandResp>)

                val typeListString = jsonObject.getString("typelist")
                var brandList = Gson().fromJson<List<BrandResp>>(typeListString, object : TypeToken<List<BrandResp>>() {}.type)
                if (brandList == null) {
                    brandList = ArrayList()
                }
                mMenuFragment!!.setBrandDataList(brandList as ArrayList<BrandResp>, 0)
                val brandString = jsonObject.getString("brand")
                var childList = Gson().fromJson<List<BrandResp>>(brandString, object : TypeToken<List<BrandResp>>() {}.type)
                if (childList == null) {
                    childList = ArrayList()
                }
                mMenuFragment!!.setChildDataList(childList as ArrayList<BrandResp>)
            }

            override fun onRequestError(response: String) {
                // Undoes the page increment made before a failed next-page request, so the next
                // attempt asks for the same page; page 1 stays 1.
                if (mPage > 1) {
                    mPage--
                }
            }

            override fun onRequestFinish() {
                // Runs after success or error: it re-enables paging, hides the loader and stops
                // both the load-more and refresh indicators.
                isAsync = false
                hideLoading()
                smartRefreshLayout.finishLoadMore()
                smartRefreshLayout.finishRefresh()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
}
