/*
 * Shows one category's products as a paged two-column grid under a single-image ad banner, with
 * tabs for default order, sales, a price toggle and a menu tab that sends sort 6. Intent extras
 * choose the query (type, cityName) and the first title. A sort change or pull-to-refresh restarts
 * at page 1, while load-more and adapter preload move mPage forward. onLoadShopDataAction is the
 * one request path: it builds parameters from type, cityName, mSort and mPage, and its callback
 * drops stale responses, fills mProductList and releases the isAsync paging guard. Tapping a
 * product turns it into JSON and opens the detail screen with it.
 */
package com.valtavia.meihe.ui.act.shop

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.ShopGrideAdapter
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BannerResp
import com.valtavia.meihe.http.resp.ProductResp
import com.valtavia.meihe.utils.helper.BannerHelper
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer
import org.json.JSONArray
import org.json.JSONObject

class ShopSalesAct : ProAct() {

    var mAdapter: ShopGrideAdapter? = null
    /**
     * Products gathered across all loaded pages. It is created in initShopRecyclerView, cleared on
     * a page-1 response or a pull-to-refresh, and given whole to the adapter after each response.
     */
    var mProductList: ArrayList<ProductResp>? = null
    /**
     * One-based page of the latest request. Load-more raises it before sending, sort changes and
     * refresh reset it to 1, and an error steps it back.
     */
    var mPage = 1
    /**
     * Paging guard. It starts true, so load-more and preload are ignored until the first request
     * ends. It is set true again before each paging request, so a second trigger cannot skip a
     * page.
     */
    var isAsync = true// 是否异步加载

    var mSort = -1//排序:默认-1，升序:1，降序:2,销量:3

    override fun getLayoutId(): Int = R.layout.act_shop_sales

    /**
     * Order matters: initShopRecyclerView creates mProductList and mAdapter, and the refresh
     * listeners and the response handler use both with !!.
     */
    override fun init() {
        initRefreshLayout()
        initShopRecyclerView()
        initBanner()
    }

    override fun initListener() {

        findViewById<BoldTextView>(R.id.text_sort_defult).setOnClickListener {
            mSort = -1
            onCheckSort()
        }

        findViewById<LinearLayout>(R.id.sort_sales_layout).setOnClickListener {
            mSort = 3
            onCheckSort()
        }

        // The price tab toggles. From ascending (1) it goes to descending (2); from any other
        // sort, descending included, it goes to ascending.
        findViewById<LinearLayout>(R.id.sort_price_layout).setOnClickListener {
            if (mSort == 1) {
                mSort = 2
            } else {
                mSort = 1
            }
            onCheckSort()
        }
        findViewById<BoldTextView>(R.id.text_menu).setOnClickListener {
            mSort = 6
            onCheckSort()
        }
        // Smooth scrolling from deep in the list is animated. After 200 ms a direct
        // scrollToPosition pins the list at the top, and the collapsed app bar is expanded again.
        findViewById<ImageView>(R.id.img_return_top).setOnClickListener {
            findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
            findViewById<RecyclerView>(R.id.recyclerView).postDelayed({
                findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
                findViewById<AppBarLayout>(R.id.appBarLayout).setExpanded(true, true)
            }, 200)
        }
    }

    /**
     * Uses the saleTitle extra as the title when present, then starts the first load with the
     * default sort. A non-null ad in the response later replaces this title.
     */
    override fun initData() {
        if (shopTitle.isNotEmpty()) {
            setTitle(shopTitle)
        }
        onCheckSort()
    }

    /**
     * Read from the launching intent on each access, and 2 when there are no extras or no type
     * key. The values 9999 and 9998 make the request filter by is_independent instead of flag.
     */
    val type: Int
        get() {
            val bundle = intent.extras ?: return 2
            return bundle.getInt("type", 2)
        }

    /**
     * Empty when absent, in which case no city_name parameter is sent.
     */
    val cityName: String
        get() {
            val bundle = intent.extras ?: return ""
            return bundle.getString("cityName", "")
        }

    val shopTitle: String
        get() {
            val bundle = intent.extras ?: return ""
            return bundle.getString("saleTitle", "")
        }

    /**
     * 刷新布局
     */
    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        // Pull-to-refresh restarts at page 1 with the current sort and empties the list before the
        // request.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            mPage = 1
            mProductList!!.clear()
            onLoadShopDataAction()
        }
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
            // Load-more is ignored while a request is in flight; otherwise the guard is claimed
            // first and then the page moves forward.
            if (isAsync) {
                return@setOnLoadMoreListener
            }
            isAsync = true
            mPage++
            onLoadShopDataAction()
        }
    }

    /**
     * 初始化轮播
     */
    private fun initBanner() {
        val layoutParams = findViewById<XBanner>(R.id.xbanner).layoutParams
        layoutParams.width = Apps.getPhoneWidth()
        // Height keeps a 1170:290 ratio with integer division. For example, a phone 1080 px wide
        // gives 1080 * 290 / 1170 = 267 px.
        layoutParams.height = Apps.getPhoneWidth() * 290 / 1170
        findViewById<XBanner>(R.id.xbanner).layoutParams = layoutParams

        findViewById<XBanner>(R.id.xbanner).setPageTransformer(Transformer.Default)
        findViewById<XBanner>(R.id.xbanner).setPageChangeDuration(1000)//ViewPage切换速度
        findViewById<XBanner>(R.id.xbanner).setAutoPalyTime(3000)//自动轮播时间
        findViewById<XBanner>(R.id.xbanner).setSlideScrollMode(1)//设置左右切换
        findViewById<XBanner>(R.id.xbanner).setAllowUserScrollable(true)//设置是否允许用户滑动
        findViewById<XBanner>(R.id.xbanner).setAutoPlayAble(true)//设置是否允许自动轮播
        findViewById<XBanner>(R.id.xbanner).setPointsIsVisible(false)
        findViewById<XBanner>(R.id.xbanner).setPointPosition(1)

        // Models are the BannerResp items passed to setBannerData in the response handler, which
        // is what makes these casts hold.
        findViewById<XBanner>(R.id.xbanner).loadImage { banner, model, view, position ->
            val data = model as BannerResp
            ImageUtil.getInstance().loadImage(context, view as ImageView, data.imgurl)
        }
        findViewById<XBanner>(R.id.xbanner).setOnItemClickListener { banner, model, view, position ->
            val data = model as BannerResp
            // A click hands the banner's link type and targets to BannerHelper, which starts the
            // matching action.
            val bannerHelper = BannerHelper(context)
            bannerHelper.startAction(data.linktype, data.url, data.pid, data.pid_title, data.banner_url)
        }
    }

    /**
     * 商品信息
     */
    private fun initShopRecyclerView() {
        mProductList = ArrayList()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(context, 2)
        mAdapter = ShopGrideAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        //商品-详情
        mAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val resp = mAdapter!!.data[position]
            // Only taps on the item layout open details. The detail screen gets the product id
            // plus a JSON copy of the listed product under goodsInfo.
            if (view.id == R.id.itemLayout) {
                //把当前商品信息传给详情页
                val bundle = Bundle()
                bundle.putInt("pId", resp.id)

                val json = JSONObject()
                json.put("show_content", resp.show_content)
                json.put("description", resp.description)
                json.put("is_seckill", resp.is_seckill)
                json.put("seckill_price", resp.seckill_price)

                json.put("video", resp.video)

                val imgArray = JSONArray()
                for (item in resp.imgList) {
                    val js = JSONObject()
                    js.put("imgurl", item.imgurl)
                    imgArray.put(js)
                }
                json.put("imgList", imgArray)

                json.put("title", resp.title)
                // The detail JSON stores new_price_one under the key new_price.
                json.put("new_price", resp.new_price_one)
                json.put("sale_num", resp.sale_num)
                json.put("recently_purchased_head_icon", resp.recently_purchased_head_icon)
                json.put("recently_purchased_diff", resp.recently_purchased_diff)
                json.put("gift_brief", resp.gift_brief)
                json.put("purchaseIconUrl", resp.purchaseIconUrl)

                val giveArray = JSONArray()
                for (item in resp.give_info) {
                    val js = JSONObject()
                    js.put("id", item.id)
                    js.put("product_id", item.product_id)
                    js.put("man_num", item.man_num)
                    js.put("give_num", item.give_num)
                    js.put("status", item.status)
                    js.put("new_price", item.new_price)
                    js.put("unit", item.unit)
                    giveArray.put(js)
                }
                json.put("give_info", giveArray)
                json.put("article_id", resp.article_id)
                json.put("explain_id", resp.explain_id)
                json.put("params", resp.params == null)

                val brandJson = JSONObject()

                brandJson.put("id", resp.brand.id)

                brandJson.put("title", resp.brand.title)

                brandJson.put("icon", resp.brand.icon)

                brandJson.put("description", resp.brand.description)

                brandJson.put("tags", resp.brand.tags)

                json.put("brand", brandJson)

                val contentArray = JSONArray()

                val noticeImg = JSONArray()

                for (item in resp.product_attention_notice) {
                    val js = JSONObject()
                    js.put("imgurl", item.imgurl)
                    // Notice and content images carry img_id under the key id in the JSON.
                    js.put("id", item.img_id)
                    js.put("img_width", item.img_width)
                    js.put("img_height", item.img_height)
                    noticeImg.put(js)
                }
                json.put("product_attention_notice", noticeImg)

                for (imgResp in resp.content_imgarr) {
                    val js = JSONObject()
                    js.put("imgurl", imgResp.imgurl)
                    js.put("id", imgResp.img_id)
                    js.put("img_width", imgResp.img_width)
                    js.put("img_height", imgResp.img_height)
                    contentArray.put(js)
                }
                json.put("content_imgarr", contentArray)

                val commentArray = JSONArray()

                for (item in resp.comment_list) {
                    val js = JSONObject()
                    js.put("id", item.id)

                    js.put("head_img", item.head_img)

                    js.put("username", item.username)

                    js.put("create_date_b", item.create_date_b)

                    js.put("content", item.content)

                    val gson = Gson()

                    // proinfo and imgarr are stored as Gson JSON strings inside the object, not as
                    // nested JSON, so the reader has to parse them a second time.
                    js.put("proinfo", gson.toJson(item.proinfo))

                    js.put("imgarr", gson.toJson(item.imgarr))

                    commentArray.put(js)
                }
                json.put("comment_list", commentArray)

                json.put("comment_count", resp.comment_count)

                bundle.putString("goodsInfo", json.toString())

                onIntent(ShopDetailsNewAct::class.java, bundle)

            }
        }

        mAdapter!!.preloadItemCount = 6
        // Preload moves to the next page under the same isAsync guard as the load-more listener.
        // Whichever fires first sends the request, and the other is ignored until it ends.
        mAdapter!!.onPreload = {
            if (!isAsync) {
                isAsync = true
                mPage++
                onLoadShopDataAction()
            }
        }
    }

    private fun setHeaderView() {
    }

    /**
     * 切换筛选
     */
    fun onCheckSort() {
        // Scrolls to the top smoothly, then 500 ms later jumps there in case the animation has not
        // arrived.
        findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)//滚动到顶部
        findViewById<RecyclerView>(R.id.recyclerView).postDelayed({ findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0) }, 500)
        // All four tabs and the price arrow are reset first, then only the active sort is enlarged
        // to 15sp. For example, mSort 2 shows the descending arrow and enlarges the price label.
        findViewById<BoldTextView>(R.id.text_sort_defult).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        findViewById<BoldTextView>(R.id.text_sort_sales).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        findViewById<BoldTextView>(R.id.text_sort_price).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        findViewById<BoldTextView>(R.id.text_menu).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)

        findViewById<ImageView>(R.id.img_price_sort).setImageResource(R.mipmap.pic_shop_sort_defult)
        when (mSort) {
            1 -> {
                findViewById<ImageView>(R.id.img_price_sort).setImageResource(R.mipmap.pic_shop_sort_asc)
                findViewById<BoldTextView>(R.id.text_sort_price).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            }
            2 -> {
                findViewById<ImageView>(R.id.img_price_sort)
                        .setImageResource(R.mipmap.pic_shop_sort_desc)
                findViewById<BoldTextView>(R.id.text_sort_price).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            }
            3 -> {
                findViewById<BoldTextView>(R.id.text_sort_sales).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            }
            5 -> {
                findViewById<BoldTextView>(R.id.text_sort_sales).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            }
            6 -> {
                findViewById<BoldTextView>(R.id.text_menu).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            }
            else -> {
                // Only the default tab also has its text colour set.
                findViewById<BoldTextView>(R.id.text_sort_defult).setTextColor(Color.parseColor("#1A1A1A"))
                findViewById<BoldTextView>(R.id.text_sort_defult).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)

            }
        }

        // A sort change restarts at page 1. The old list stays on screen until the page-1 response
        // clears it.
        showLoading("")
        mPage = 1
        onLoadShopDataAction()
    }

    /**
     * 加载商品数据
     */
    private fun onLoadShopDataAction() {
        val paramHashMap = HashMap<String, String>()

        paramHashMap["page"] = mPage.toString()

        // For example, type 9999 sends is_independent=1 and type 5 sends flag=5. No flag is sent
        // for 9998 or 9999.
        when (type) {
            9999 -> {
                paramHashMap["is_independent"] = "1"
            }
            9998 -> {
                paramHashMap["is_independent"] = "2"
            }
            else -> {
                paramHashMap["flag"] = type.toString()
            }
        }
        
        if (cityName.isNotEmpty()) {
            paramHashMap["city_name"] = cityName
        }

        // The default sort -1 is never sent; any other value goes out as sort.
        if (mSort != -1) {
            paramHashMap["sort"] = mSort.toString()
        }

        // Page and sort are captured at send time and compared in the callback. For example, if
        // page 3 is in flight when the user picks sales, mPage becomes 1 and mSort 3, so the
        // page-3 response is dropped.
        val requestPage = mPage
        val requestSort = mSort
        onRequestAction(HttpUrls.SHOP_PRODUCT_URL, HttpUrls.getRequestBody(paramHashMap), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // A response for a page or sort that has since been replaced is ignored.
                if (requestPage != mPage || requestSort != mSort) {
                    return
                }
                findViewById<LinearLayout>(R.id.sort_layout).visibility = View.VISIBLE
                findViewById<View>(R.id.viewLine).visibility = View.VISIBLE

                // getJSONObject and getString throw JSONException when data, ad or product_list is
                // missing, and the rest of this handler then does not run.
                val jsonObject = JSONObject(response).getJSONObject("data")

                val adResp = Gson().fromJson(jsonObject.getString("ad"), BannerResp::class.java)

                // A non-null ad supplies both the page title and the only banner item; without one
                // the banner is hidden.
                if (adResp != null) {
                    val categoryName = adResp.title
                    setTitle(categoryName)
                }

                val banners = ArrayList<BannerResp>()
                if (adResp != null) {
                    banners.add(adResp)
                }

                if (banners.size == 0) {
                    findViewById<XBanner>(R.id.xbanner).visibility = View.GONE
                } else {
                    findViewById<XBanner>(R.id.xbanner).visibility = View.VISIBLE
                    findViewById<XBanner>(R.id.xbanner).setBannerData(banners)
                }

                // optInt yields 0 when total is missing, and the check below then ends paging at
                // once. For example, with total 45, 40 items keep load-more on, while 45 marks no
                // more data.
                val total = jsonObject.optInt("total")
                val productList = Gson().fromJson<List<ProductResp>>(jsonObject.getString("product_list"), object : TypeToken<List<ProductResp>>() {

                }.type)

                // A null product_list is handled as an empty page.
                val resultList = productList ?: ArrayList()
                // A page-1 response replaces the list; later pages append to it.
                if (mPage == 1) {
                    mProductList!!.clear()
                }

                mProductList!!.addAll(resultList)
                mAdapter!!.setData(mProductList)
                if (mAdapter!!.itemCount >= total) {
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                }

                // The empty view replaces the grid only when the whole gathered list is empty, not
                // just this page.
                if (mProductList!!.size == 0) {
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    findViewById<View>(R.id.sales_empty).visibility = View.VISIBLE
                } else {
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    findViewById<View>(R.id.sales_empty).visibility = View.GONE
                }
            }

            override fun onRequestFinish() {
                // Hides the loader and releases the isAsync guard so paging can resume. It then
                // stops both the refresh and the load-more indicators.
                hideLoading()
                isAsync = false
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
            }

            override fun onRequestError(response: String) {
                // Steps the page back so the next load-more asks for the failed page again. For
                // example, a failed page 4 leaves mPage at 3, and the next trigger requests 4.
                // Page 1 is never lowered.
                if (mPage > 1) {
                    mPage--
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels this screen's pending requests after the base teardown.
        onCancelRequest()
    }
}
