/*
 * Shows a paged two-column grid of flash-sale products under an auto-playing banner, with sort
 * labels for default, sales, price and text_menu. Every sort change goes through onCheckSort,
 * which restyles the labels, resets mPage to 1 and calls onLoadBannerAndBrandAction.
 * Pull-to-refresh and load-more set mPage first and then call that same request. The success
 * handler replaces or extends the adapter's data, refills the banner on page 1 and decides whether
 * more pages exist. Because mPage and mSort are shared by all these paths, each response is
 * checked against the values it was sent with.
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
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.ShopSeckillAdapter
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BannerResp
import com.valtavia.meihe.http.resp.BrandResp
import com.valtavia.meihe.http.resp.ProductResp
import com.valtavia.meihe.utils.helper.BannerHelper
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer
import org.json.JSONArray
import org.json.JSONObject

class ShopSeckillAct : ProAct() {

    /**
     * Created in initShopRecyclerView and then used with !! in the click and response callbacks,
     * so those rely on init having run; onDestroy uses a safe call instead.
     */
    var mAdapter: ShopSeckillAdapter? = null
    var mTabList: ArrayList<BrandResp>? = null

    /**
     * One-based page number: set to 1 by a sort change or a refresh, raised before a load-more
     * request, and lowered again if that request fails.
     */
    var mPage = 1
    var mSelectBrandId = ""
    /**
     * Starts true, so load-more is ignored until the first request's onRequestFinish sets it to
     * false.
     */
    var isAsync = true

    //-1默认 1价格升序 2价格降序 3销量
    var mSort = -1

    override fun getLayoutId(): Int {
        return R.layout.act_shop_seckill
    }

    /**
     * The title set here is replaced in initData when the intent carries a non-empty "title"
     * extra.
     */
    override fun init() {
        setTitle("限时秒杀")

        initRefreshLayout()
        initShopRecyclerView()
        initBanner()
    }

    /**
     * Each sort label only sets mSort and calls onCheckSort, which restyles the labels and reloads
     * from page 1.
     */
    override fun initListener() {
        findViewById<BoldTextView>(R.id.text_sort_defult).setOnClickListener {
            mSort = -1
            onCheckSort()
        }

        findViewById<LinearLayout>(R.id.sort_sales_layout).setOnClickListener {
            mSort = 3
            onCheckSort()
        }

        // The price label toggles between ascending and descending. From default (-1) or sales (3)
        // the first tap gives 1, the next tap gives 2, and the one after gives 1 again.
        findViewById<LinearLayout>(R.id.sort_price_layout).setOnClickListener {
            if (mSort == 1) {
                mSort = 2
            } else {
                mSort = 1
            }
            onCheckSort()
        }

        findViewById<BoldTextView>(R.id.text_menu).setOnClickListener {
            // 6 is not in the sort legend above, but any value other than -1 is sent as the sort
            // parameter, so this requests sort=6 and enlarges text_menu in onCheckSort.
            mSort = 6
            onCheckSort()
        }

        findViewById<ImageView>(R.id.img_return_top).setOnClickListener {
            // The delayed scrollToPosition(0) puts the list at position 0 after 500 ms, whatever
            // the smooth scroll has reached by then.
            findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
            findViewById<RecyclerView>(R.id.recyclerView).postDelayed({
                findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
            }, 500)
        }
    }

    override fun initData() {
        val title = getNavTitle()
        // getNavTitle returns an empty string when there are no extras or no "title" key, so the
        // default title stays.
        if (title.isNotEmpty())
            setTitle(title)
        // mSort is still -1 here, so the first load uses the default order and also shows the
        // loading indicator.
        onCheckSort()
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).run {
            setEnableLoadMore(true)
            // A refresh skips showLoading. The banner is still refilled, because the success
            // handler does that whenever mPage is 1.
            setOnRefreshListener {
                mPage = 1
                onLoadBannerAndBrandAction()
            }

            setOnLoadMoreListener {
                if (isAsync) {
                    return@setOnLoadMoreListener
                }
                // The page is raised before the request is sent; onRequestError lowers it again if
                // this same page fails.
                mPage += 1
                onLoadBannerAndBrandAction()
            }
        }
    }

    private fun initBanner() {
        // The height keeps a 290:1138 ratio to the width left after 32dp of margin. For example,
        // if Apps.getPhoneWidth() is 1080 and Apps.dp2px(32f) is 96, then 984 * 290 / 1138 is 250
        // with integer division.
        val screenWith = Apps.getPhoneWidth() - Apps.dp2px(32f)
        val params = findViewById<XBanner>(R.id.xbanner).layoutParams
        params.height = screenWith * 290 / 1138
        findViewById<XBanner>(R.id.xbanner).layoutParams = params

        findViewById<XBanner>(R.id.xbanner).run {
            setPageTransformer(Transformer.Default)
            setPageChangeDuration(1000)
            setAutoPalyTime(3000)
            setSlideScrollMode(1)
            setAllowUserScrollable(true)
            setAutoPlayAble(true)
            setPointsIsVisible(false)
            setPointPosition(1)
            // Models are the BannerResp items passed to setBannerData in the page-1 response, so
            // the casts here and in the click listener match that list.
            loadImage { banner, model, view, position ->
                val bannerResp = model as BannerResp
                ImageUtil.getInstance().loadImage(this@ShopSeckillAct.context, view as ImageView, bannerResp.imgurl)
            }
            setOnItemClickListener { banner, model, view, position ->
                val resp = model as BannerResp
                BannerHelper(this@ShopSeckillAct.context).startAction(
                    resp.linktype,
                    resp.url,
                    resp.pid,
                    resp.pid_title,
                    resp.banner_url
                )
            }
        }
    }

    private fun initShopRecyclerView() {
        // Two columns; the adapter's headerAndFooterAdapter is what gets installed, not mAdapter
        // itself.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(context, 2)
        mAdapter = ShopSeckillAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter!!.headerAndFooterAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        mAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val resp = mAdapter!!.data[position] as ProductResp
            if (view.id == R.id.itemLayout) {
                val bundle = Bundle()
                // The detail screen receives the product id as "pId" and a JSON snapshot of the
                // product as "goodsInfo".
                bundle.putInt("pId", resp.id)

                val jsonObject = JSONObject()
                jsonObject.put("show_content", resp.show_content)
                jsonObject.put("description", resp.description)
                jsonObject.put("is_seckill", resp.is_seckill)
                jsonObject.put("seckill_price", resp.seckill_price)
                jsonObject.put("video", resp.video)

                val imgArray = JSONArray()
                for (len in resp.imgList) {
                    val imgJson = JSONObject()
                    imgJson.put("imgurl", len.imgurl)
                    imgArray.put(imgJson)
                }
                jsonObject.put("imgList", imgArray)
                jsonObject.put("title", resp.title)
                jsonObject.put("new_price", resp.new_price_one)
                jsonObject.put("sale_num", resp.sale_num)
                jsonObject.put("recently_purchased_head_icon", resp.recently_purchased_head_icon)
                jsonObject.put("recently_purchased_diff", resp.recently_purchased_diff)
                jsonObject.put("gift_brief", resp.gift_brief)
                jsonObject.put("purchaseIconUrl", resp.purchaseIconUrl)

                val giveArray = JSONArray()
                for (len in resp.give_info) {
                    val giveJson = JSONObject()
                    giveJson.put("id", len.id)
                    giveJson.put("product_id", len.product_id)
                    giveJson.put("man_num", len.man_num)
                    giveJson.put("give_num", len.give_num)
                    giveJson.put("status", len.status)
                    giveJson.put("new_price", len.new_price)
                    giveJson.put("unit", len.unit)
                    giveArray.put(giveJson)
                }
                jsonObject.put("give_info", giveArray)
                jsonObject.put("article_id", resp.article_id)
                jsonObject.put("explain_id", resp.explain_id)
                jsonObject.put("params", resp.params == null)

                val brandResp = JSONObject()
                brandResp.put("id", resp.brand.id)
                brandResp.put("title", resp.brand.title)
                brandResp.put("icon", resp.brand.icon)
                brandResp.put("description", resp.brand.description)
                brandResp.put("tags", resp.brand.tags)
                jsonObject.put("brand", brandResp)

                val attentionArray = JSONArray()
                for (len in resp.product_attention_notice) {
                    val imgJson = JSONObject()
                    imgJson.put("imgurl", len.imgurl)
                    imgJson.put("id", len.img_id)
                    imgJson.put("img_width", len.img_width)
                    imgJson.put("img_height", len.img_height)
                    attentionArray.put(imgJson)
                }
                jsonObject.put("product_attention_notice", attentionArray)

                val contentArray = JSONArray()
                for (len in resp.content_imgarr) {
                    val imgJson = JSONObject()
                    imgJson.put("imgurl", len.imgurl)
                    imgJson.put("id", len.img_id)
                    imgJson.put("img_width", len.img_width)
                    imgJson.put("img_height", len.img_height)
                    contentArray.put(imgJson)
                }
                jsonObject.put("content_imgarr", contentArray)

                val commentArray = JSONArray()
                for (len in resp.comment_list) {
                    val imgJson = JSONObject()
                    imgJson.put("id", len.id)
                    imgJson.put("head_img", len.head_img)
                    imgJson.put("username", len.username)
                    imgJson.put("create_date_b", len.create_date_b)
                    imgJson.put("content", len.content)
                    // proinfo and imgarr are turned into JSON text by Gson and stored as string
                    // values, not as nested objects or arrays.
                    val gson = Gson()
                    val proJson = gson.toJson(len.proinfo)
                    imgJson.put("proinfo", proJson)
                    val imgArr = gson.toJson(len.imgarr)
                    imgJson.put("imgarr", imgArr)
                    commentArray.put(imgJson)
                }

                jsonObject.put("comment_list", commentArray)
                jsonObject.put("comment_count", resp.comment_count)
                bundle.putString("goodsInfo", jsonObject.toString())
                onIntent(ShopDetailsNewAct::class.java, bundle)
            } else if (view.id == R.id.ad_layout) {
                val bundle = Bundle()
                bundle.putInt("adPId", resp.id)
                bundle.putString("cityName", getLocationCityName())
                onIntent(ShopListAct::class.java, bundle)
            }
        }
    }

    fun onCheckSort() {
        // Each sort change brings the list back to the top, with the same smooth scroll followed
        // by a delayed jump as the return-top button.
        findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
        findViewById<RecyclerView>(R.id.recyclerView).postDelayed({
            findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
        }, 500)

        // All four labels and the price icon are reset first, so only the branch below marks the
        // active one at 15sp.
        findViewById<BoldTextView>(R.id.text_sort_defult)
            .setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        findViewById<BoldTextView>(R.id.text_sort_sales)
            .setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        findViewById<BoldTextView>(R.id.text_sort_price)
            .setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        findViewById<BoldTextView>(R.id.text_menu)
            .setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)

        findViewById<ImageView>(R.id.img_price_sort)
            .setImageResource(R.mipmap.pic_shop_sort_defult)
        when (mSort) {
            1 -> {
                findViewById<ImageView>(R.id.img_price_sort)
                    .setImageResource(R.mipmap.pic_shop_sort_asc)
                findViewById<BoldTextView>(R.id.text_sort_price)
                    .setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            }

            2 -> {
                findViewById<ImageView>(R.id.img_price_sort)
                    .setImageResource(R.mipmap.pic_shop_sort_desc)
                findViewById<BoldTextView>(R.id.text_sort_price)
                    .setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            }

            3 -> findViewById<BoldTextView>(R.id.text_sort_sales)
                .setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)

            5 -> findViewById<BoldTextView>(R.id.text_sort_sales)
                .setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)

            6 -> findViewById<BoldTextView>(R.id.text_menu)
                .setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)

            else -> {
                // Only the default branch sets a text color. The other branches change size only,
                // so this color stays on text_sort_defult after the sort is switched.
                findViewById<BoldTextView>(R.id.text_sort_defult)
                    .setTextColor(Color.parseColor("#1A1A1A"))
                findViewById<BoldTextView>(R.id.text_sort_defult)
                    .setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            }
        }
        // Every sort change restarts from page 1 with the loading indicator; onRequestFinish hides
        // it.
        showLoading("")
        mPage = 1
        onLoadBannerAndBrandAction()
    }

    fun getNavTitle(): String {
        val bundle = intent.extras ?: return ""
        return bundle.getString("title", "")
    }

    private fun onLoadBannerAndBrandAction() {
        val mapParams = HashMap<String, String>()
        // uid, token, city_name and page are always sent; typeid and sort are added only when they
        // are set.
        mapParams["uid"] = getUId().toString()
        mapParams["token"] = getToken()
        mapParams["city_name"] = getLocationCityName()
        if (mSelectBrandId.isNotEmpty()) {
            mapParams["typeid"] = mSelectBrandId
        }
        // -1 means the default order and is sent by leaving sort out.
        if (mSort != -1) {
            mapParams["sort"] = mSort.toString()
        }
        mapParams["page"] = mPage.toString()
        // These copies let the callbacks tell whether mPage or mSort changed while the request was
        // in flight. For example, page 3 of the default sort is pending when sales is tapped, so
        // mSort becomes 3 and mPage becomes 1, and the old response is dropped.
        val requestPage = mPage
        val requestSort = mSort
        onRequestAction(
            HttpUrls.SHOP_SECKILL_LIST_URL,
            HttpUrls.getRequestBody(mapParams),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // A response for a page or sort that has since been replaced is ignored.
                    if (requestPage != mPage || requestSort != mSort) {
                        return
                    }
                    // The sort bar and divider are shown only after the first accepted response.
                    findViewById<LinearLayout>(R.id.sort_layout).visibility = View.VISIBLE
                    findViewById<View>(R.id.viewLine).visibility = View.VISIBLE

                    val jsonObject = JSONObject(response).getJSONObject("data")
                    if (mPage == 1) {
                        // getString returns the banner array as JSON text, which Gson then parses
                        // into the list for the XBanner.
                        val bannerArray = jsonObject.getString("banner")
                        val bannerList: MutableList<BannerResp> = Gson().fromJson(
                            bannerArray,
                            object : TypeToken<MutableList<BannerResp>>() {}.type
                        )

                        findViewById<XBanner>(R.id.xbanner).setBannerData(bannerList)
                    }

                    val hotData = jsonObject.getString("hot_flag")
                    // If Gson yields null for hot_flag, an empty list is used so the empty-state
                    // and adapter code still run.
                    val beanList: MutableList<ProductResp> = Gson().fromJson(
                        hotData,
                        object : TypeToken<MutableList<ProductResp>>() {}.type
                    ) ?: ArrayList()
                    // An empty first page hides the whole refresh layout and shows
                    // shop_empty_layout; a non-empty one reverses that.
                    if (mPage == 1) {
                        if (beanList.size == 0) {
                            findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).visibility =
                                View.GONE
                            findViewById<LinearLayout>(R.id.shop_empty_layout).visibility =
                                View.VISIBLE
                        } else {
                            findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).visibility =
                                View.VISIBLE
                            findViewById<View>(R.id.viewLine).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.shop_empty_layout).visibility =
                                View.GONE
                        }
                        mAdapter!!.setData(beanList)
                    } else {
                        mAdapter!!.addMoreData(beanList)
                    }

                    // onDestroyTimeThread is always called, and onStartTimeThread is called at
                    // most once, only if any loaded item has is_start == 1; the break stops after
                    // the first match.
                    mAdapter!!.onDestroyTimeThread()
                    for (len in mAdapter!!.data) {
                        if (len.is_start == 1) {
                            mAdapter!!.onStartTimeThread()
                            break
                        }
                    }

                    // If total is missing it defaults to 0, so any itemCount ends paging. With
                    // total 25, 20 items leave load-more on, and a second page of 5 items gives 25
                    // >= 25, which ends it.
                    val total = jsonObject.optInt("total", 0)
                    if (mAdapter!!.itemCount >= total) {
                        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                    }
                }

                override fun onRequestFinish() {
                    // Runs for this request whether or not its response was ignored as stale. It
                    // clears isAsync so load-more works, and closes whichever refresh or load-more
                    // animation is showing.
                    hideLoading()
                    isAsync = false
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
                }

                // Errors change nothing on screen, but a failed later page is stepped back so it
                // is requested again. The loading indicator is still hidden in onRequestFinish.
                override fun onRequestError(response: String) {
                    // Only a failed later page that is still current is stepped back. For example,
                    // if page 3 fails while mPage is 3 and the sort is unchanged, mPage becomes 2
                    // and the next load-more asks for page 3 again.
                    if (requestPage > 1 && requestPage == mPage && requestSort == mSort) {
                        mPage = requestPage - 1
                    }
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the adapter's timer when the screen goes away; the safe call covers an adapter
        // that was never created.
        mAdapter?.onDestroyTimeThread()
    }
}
