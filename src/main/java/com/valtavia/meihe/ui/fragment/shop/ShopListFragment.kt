/*
 * Shows a paged product list filtered by category, ad area or brand, and opens a detail screen
 * when an item is tapped. initData reads the filter ids from the arguments and requests page one.
 * onLoadShopDataAction turns the filter fields into request parameters, and setShopListData parses
 * each reply into whichever of two adapters matches mStyle (1 means a two-column grid, anything
 * else a linear list). mPage and the isAsync flag are shared by refresh, load-more and adapter
 * preload, and the flag is cleared in onRequestFinish. Both adapters must exist before a reply
 * arrives, because setShopListData uses them with !!.
 */
package com.valtavia.meihe.ui.fragment.shop

import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.log.HHLog
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.ShopGrideAdapter
import com.valtavia.meihe.adapter.shop.ShopListAdapter
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BrandResp
import com.valtavia.meihe.http.resp.ProductResp
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct
import com.valtavia.meihe.utils.cache.CacheUtils
import kotlinx.android.synthetic.main.act_shop_list_fragment.*
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

class ShopListFragment : ProFragment() {

    override fun getRootLayoutResID(): Int {
        return R.layout.act_shop_list_fragment
    }

    override fun initListener() {}

    override fun initView() {
        initRefreshLayout()
        // 初始化商品列表
        initShopRecyclerView()
    }

    override fun processLogic(savedInstanceState: Bundle?) {}

    override fun initData() {
        // Each id becomes an empty string when the argument is missing or empty, and otherwise
        // keeps its value, so the later isNullOrEmpty checks leave that filter out of the request.
        mTypeId = arguments?.getString("typeId").isNullOrEmpty().let { if (it) "" else arguments?.getString("typeId") }.toString()
        mAdPId = arguments?.getString("adPId").isNullOrEmpty().let { if (it) "" else arguments?.getString("adPId") }.toString()
        mBrandId  = arguments?.getString("brandId").isNullOrEmpty().let { if (it) "" else arguments?.getString("brandId") }.toString()
        // 请求商品列表
        onLoadShopDataAction()
    }

    /**
     * Prefix for the page-one cache entry; the second-level category id is appended to it in
     * onRequestSuccess, so each category has its own key.
     */
    val CACHE_KEY = HttpUrls.SHOP_PRODUCT_URL

    /**
     * 适配器
     */
    var mGrideAdapter: ShopGrideAdapter? = null
    /**
     * Only one of the two adapters is attached at a time, but both keep their own data, and
     * onCheckShopStyle copies items between them.
     */
    var mListAdapter: ShopListAdapter? = null

    /**
     * 页码
     */
    var mPage: Int =1
    /**
     * 当前模式
     */
    var mStyle: Int = 1

    /**
     * 广告Id
     */
    var mAdPId = ""
    /**
     * 一级分类Id
     */
    var mOneTypeId = ""
    /**
     * 二级分类Id
     */
    var mTypeId = ""
    /**
     * 品牌Id
     */
    var mBrandId = ""
    /**
     * 标签
     */
    var mLabel = ""
    /**
     * 输入关键字
     */
    var mKeyWords = ""
    /**
     * 筛选
     */
    var mSort = -1

    /**
     * Pull-to-refresh always starts again from page 1. Load-more skips the call while isAsync is
     * set, so a second swipe during a request does not raise mPage twice.
     */
    private fun initRefreshLayout(){
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener {
            mPage = 1
            onLoadShopDataAction()
        }
        smartRefreshLayout.setOnLoadMoreListener {
            if(isAsync) return@setOnLoadMoreListener
            isAsync = true
            mPage++
            onLoadShopDataAction()
        }
    }
    /**
     * 初始化
     */
    private fun initShopRecyclerView() {

        // Both adapters are bound to the same RecyclerView; onCheckShopStyle later decides which
        // one is set as its adapter.
        mGrideAdapter = ShopGrideAdapter(recyclerView)
        mListAdapter = ShopListAdapter(recyclerView)
        recyclerView.itemAnimator = DefaultItemAnimator()

        // 点击
        mGrideAdapter!!.setOnItemChildClickListener { parent, v, position ->
            val info = mGrideAdapter!!.data[position]
            // Only taps on itemLayout open the detail screen. The whole product is flattened into
            // a JSON string under "goodsInfo" beside its integer id "pId", so the detail screen
            // can render without another lookup.
            when(v.id) {

                R.id.itemLayout -> {
                    val bundle = Bundle()
                    bundle.apply {
                        // 商品Id
                        putInt("pId",info.id)
                        // 组合商品的详情
                        val goodsInfo =  JSONObject()
                        goodsInfo.put("show_content",info.show_content)
                        goodsInfo.put("description",info.description)
                        goodsInfo.put("is_seckill",info.is_seckill)
                        goodsInfo.put("seckill_price",info.seckill_price)
                        goodsInfo.put("video",info.video)
                        val imgList = JSONArray()
                        info.imgList.forEach {
                            val imgUrl = JSONObject()
                            imgUrl.put("imgurl",it.imgurl)
                            imgList.put(imgUrl)
                        }
                        goodsInfo.put("imgList",imgList)
                        goodsInfo.put("title",info.title)
                        // The detail payload's "new_price" is taken from new_price_one, not from a
                        // field named new_price.
                        goodsInfo.put("new_price",info.new_price_one)
                        goodsInfo.put("sale_num",info.sale_num)
                        goodsInfo.put("recently_purchased_head_icon",info.recently_purchased_head_icon)
                        goodsInfo.put("recently_purchased_diff",info.recently_purchased_diff)
                        goodsInfo.put("gift_brief",info.gift_brief)
                        goodsInfo.put("purchaseIconUrl",info.purchaseIconUrl)
                        var giftArray = JSONArray()
                        info.give_info.forEach {
                            val giftJson = JSONObject()
                            giftJson.put("id",it.id)
                            giftJson.put("product_id",it.product_id)
                            giftJson.put("man_num",it.man_num)
                            giftJson.put("give_num",it.give_num)
                            giftJson.put("status",it.status)
                            giftJson.put("new_price",it.new_price)
                            giftJson.put("unit",it.unit)
                            giftArray.put(giftJson)
                        }
                        goodsInfo.put("give_info",giftArray)
                        goodsInfo.put("article_id",info.article_id)
                        goodsInfo.put("explain_id",info.explain_id)
                        goodsInfo.put("params",info.params == null)
                        // 品牌
                        val brandJson = JSONObject()
                        brandJson.put("id",info.brand.id)
                        brandJson.put("title",info.brand.title)
                        brandJson.put("icon",info.brand.icon)
                        brandJson.put("description",info.brand.description)
                        brandJson.put("tags",info.brand.tags)
                        goodsInfo.put("brand",brandJson)
                        // 注意事项
                        val product_attention_notice = JSONArray()
                        info.product_attention_notice.forEach {
                            val imgJson = JSONObject()
                            imgJson.put("imgurl",it.imgurl)
                            // Attention-notice images store img_id under the key "id", so readers
                            // of this JSON must use "id".
                            imgJson.put("id",it.img_id)
                            imgJson.put("img_width",it.img_width)
                            imgJson.put("img_height",it.img_height)
                            product_attention_notice.put(imgJson)
                        }
                        goodsInfo.put("product_attention_notice",product_attention_notice)
                        // 商品详情
                        val content_imgarr = JSONArray()
                        info.content_imgarr.forEach {
                            val imgJson = JSONObject()
                            imgJson.put("imgurl",it.imgurl)
                            imgJson.put("id",it.img_id)
                            imgJson.put("img_width",it.img_width)
                            imgJson.put("img_height",it.img_height)
                            content_imgarr.put(imgJson)
                        }
                        goodsInfo.put("content_imgarr",content_imgarr)
                        // 评价列表
                        val comment_list = JSONArray()
                        info.comment_list.forEach {
                            val commentInfo = JSONObject()
                            commentInfo.put("id",it.id)
                            commentInfo.put("head_img",it.head_img)
                            commentInfo.put("username",it.username)
                            commentInfo.put("create_date_b",it.create_date_b)
                            commentInfo.put("content",it.content)
                            val gson = Gson()
                            // proinfo and imgarr are put as Gson-serialized strings, so they
                            // arrive as JSON text inside a string value, not as nested objects.
                            commentInfo.put("proinfo",gson.toJson(it.proinfo))
                            commentInfo.put("imgarr",gson.toJson(it.imgarr))

                            comment_list.put(commentInfo)
                        }
                        goodsInfo.put("comment_list",comment_list)
                        // 评论数
                        goodsInfo.put("comment_count",info.comment_count)

                        // 商品详情
                        putString("goodsInfo",goodsInfo.toString())
                    }
                    onIntent(ShopDetailsNewAct::class.java,bundle)
                }
                else -> {}
            }
        }

        // Builds the same payload as the grid handler, field for field; a key changed in one
        // handler must also be changed here, or the detail screen will get different data
        // depending on the display mode.
        mListAdapter!!.setOnItemChildClickListener { parent, v, position ->
            val info = mListAdapter!!.data[position]
            when(v.id) {

                R.id.itemLayout -> {
                    val bundle = Bundle()
                    bundle.apply {
                        // 商品Id
                        putInt("pId",info.id)
                        // 组合商品的详情
                        val goodsInfo =  JSONObject()
                        goodsInfo.put("show_content",info.show_content)
                        goodsInfo.put("description",info.description)
                        goodsInfo.put("is_seckill",info.is_seckill)
                        goodsInfo.put("seckill_price",info.seckill_price)
                        goodsInfo.put("video",info.video)
                        val imgList = JSONArray()
                        info.imgList.forEach {
                            val imgUrl = JSONObject()
                            imgUrl.put("imgurl",it.imgurl)
                            imgList.put(imgUrl)
                        }
                        goodsInfo.put("imgList",imgList)
                        goodsInfo.put("title",info.title)
                        goodsInfo.put("new_price",info.new_price_one)
                        goodsInfo.put("sale_num",info.sale_num)
                        goodsInfo.put("recently_purchased_head_icon",info.recently_purchased_head_icon)
                        goodsInfo.put("recently_purchased_diff",info.recently_purchased_diff)
                        goodsInfo.put("gift_brief",info.gift_brief)
                        goodsInfo.put("purchaseIconUrl",info.purchaseIconUrl)
                        var giftArray = JSONArray()
                        info.give_info.forEach {
                            val giftJson = JSONObject()
                            giftJson.put("id",it.id)
                            giftJson.put("product_id",it.product_id)
                            giftJson.put("man_num",it.man_num)
                            giftJson.put("give_num",it.give_num)
                            giftJson.put("status",it.status)
                            giftJson.put("new_price",it.new_price)
                            giftJson.put("unit",it.unit)
                            giftArray.put(giftJson)
                        }
                        goodsInfo.put("give_info",giftArray)
                        goodsInfo.put("article_id",info.article_id)
                        goodsInfo.put("explain_id",info.explain_id)
                        goodsInfo.put("params",info.params == null)
                        // 品牌
                        val brandJson = JSONObject()
                        brandJson.put("id",info.brand.id)
                        brandJson.put("title",info.brand.title)
                        brandJson.put("icon",info.brand.icon)
                        brandJson.put("description",info.brand.description)
                        brandJson.put("tags",info.brand.tags)
                        goodsInfo.put("brand",brandJson)
                        // 注意事项
                        val product_attention_notice = JSONArray()
                        info.product_attention_notice.forEach {
                            val imgJson = JSONObject()
                            imgJson.put("imgurl",it.imgurl)
                            imgJson.put("id",it.img_id)
                            imgJson.put("img_width",it.img_width)
                            imgJson.put("img_height",it.img_height)
                            product_attention_notice.put(imgJson)
                        }
                        goodsInfo.put("product_attention_notice",product_attention_notice)
                        // 商品详情
                        val content_imgarr = JSONArray()
                        info.content_imgarr.forEach {
                            val imgJson = JSONObject()
                            imgJson.put("imgurl",it.imgurl)
                            imgJson.put("id",it.img_id)
                            imgJson.put("img_width",it.img_width)
                            imgJson.put("img_height",it.img_height)
                            content_imgarr.put(imgJson)
                        }
                        goodsInfo.put("content_imgarr",content_imgarr)
                        // 评价列表
                        val comment_list = JSONArray()
                        info.comment_list.forEach {
                            val commentInfo = JSONObject()
                            commentInfo.put("id",it.id)
                            commentInfo.put("head_img",it.head_img)
                            commentInfo.put("username",it.username)
                            commentInfo.put("create_date_b",it.create_date_b)
                            commentInfo.put("content",it.content)
                            val gson = Gson()
                            commentInfo.put("proinfo",gson.toJson(it.proinfo))
                            commentInfo.put("imgarr",gson.toJson(it.imgarr))

                            comment_list.put(commentInfo)
                        }
                        goodsInfo.put("comment_list",comment_list)
                        // 评论数
                        goodsInfo.put("comment_count",info.comment_count)

                        // 商品详情
                        putString("goodsInfo",goodsInfo.toString())
                    }
                    onIntent(ShopDetailsNewAct::class.java,bundle)
                }
                else -> {}
            }
        }

        // Runs while both adapters are still empty, so it only picks the layout manager and
        // adapter for the starting mStyle.
        onCheckShopStyle()

        // With preloadItemCount set to 8, the adapter calls onPreload before the user reaches the
        // end. The isAsync check lets only one page request start, whether it comes from preload
        // or from the load-more swipe.
        mGrideAdapter!!.preloadItemCount = 8
        mGrideAdapter!!.onPreload = {
            if(!isAsync) {
                isAsync = true
                // The page is raised before the request is sent; onRequestError lowers it again if
                // the request fails.
                mPage++
                onLoadShopDataAction()
            }
        }
        mListAdapter!!.preloadItemCount = 8
        mListAdapter!!.onPreload = {
            if(!isAsync) {
                isAsync = true
                mPage++
                onLoadShopDataAction()
            }
        }

        var viewPager2 = requireActivity().findViewById<View>(R.id.nv_viewpager) as ViewPager2
        val mDetectorCompat = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener(){
            override fun onScroll(
                e1: MotionEvent?,
                e2: MotionEvent?,
                distanceX: Float,
                distanceY: Float
            ): Boolean {
                if (Math.abs(distanceY) > Math.abs(distanceX)){
                    // 上下滑动
                    viewPager2.requestDisallowInterceptTouchEvent(true)
                } else {
                    // 左右滑动!!!
                    viewPager2.requestDisallowInterceptTouchEvent(true)
                }
                return super.onScroll(e1, e2, distanceX, distanceY)
            }

            override fun onDown(e: MotionEvent): Boolean {
                viewPager2.requestDisallowInterceptTouchEvent(true)
                return super.onDown(e)
            }
        })
    }

    /**
     * List of BrandResp entries that starts as null.
     */
    var mTabList: ArrayList<BrandResp>? = null

    /**
     * 回到顶部
     */
    fun returnTop() {
        // The smooth scroll is followed after 500 ms by an instant jump to position 0, so the list
        // ends at the top even when the smooth scroll has not finished.
        recyclerView.smoothScrollToPosition(0)
        recyclerView.postDelayed({
            recyclerView.scrollToPosition(0)
        },500)
    }

    /**
     * 变换样式
     */
    fun onCheckShopStyle() {
        // The branch follows mStyle at call time. The items already loaded are taken from the
        // other adapter and given to the one being attached, so switching between list and grid
        // keeps the loaded pages.
        if(mStyle == 1) {
            // list -> grid
            val list = mListAdapter!!.data
            // Grid mode shows two columns per row.
            recyclerView.layoutManager = GridLayoutManager(context,2)
            recyclerView.adapter = mGrideAdapter
            mGrideAdapter!!.setData(list)
        } else {
            // grid -> list
            val list = mGrideAdapter!!.data
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = mListAdapter
            mListAdapter!!.setData(list)
        }
    }

    /**
     * Starts as true, so load-more and preload are ignored until the first request finishes and
     * onRequestFinish sets it to false.
     */
    var isAsync:Boolean = true
    /**
     * Sends only non-empty filters. For example, with mPage 2, mTypeId "12" and mSort -1, the
     * parameters are page=2, no_show_brand=1 and typeid=12, with no sort. The callbacks then
     * update or roll back the shared paging state.
     */
    fun onLoadShopDataAction() {
        val params: MutableMap<String,String> = HashMap()
        // 每页展示页码
        params["page"] = mPage.toString()
        // 不显示品牌
        params["no_show_brand"] = "1"
        if(!mTypeId.isNullOrEmpty()) params["typeid"] = mTypeId // 二级分类
        if(!mAdPId.isNullOrEmpty()) params["ad_pid"] = mAdPId // 品牌出租专区
        if(!mBrandId.isNullOrEmpty()) params["bid"] = mBrandId // 品牌
        if(mLabel.isNotEmpty()) params["label"] = mLabel // 标签
        // 输入关键字
        if(mKeyWords.isNotEmpty()) params["keywords"] = mKeyWords
        //筛选
        if(mSort != -1) params["sort"] = mSort.toString()
        /**
         * 请求商品数据
         */
        onRequestAction(HttpUrls.SHOP_PRODUCT_URL,HttpUrls.getRequestBody(params),object : IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                // 存储本地
                if(mPage == 1) {
                    if(mTypeId.isNotEmpty()) {
                        // 存储
                        CacheUtils.setString("${CACHE_KEY}${mTypeId}",response)
                    }
                }
                setShopListData(response!!)
            }

            override fun onRequestError(errMsg: String) {
                // Undoes the increment from load-more or preload, so the next attempt asks for the
                // same page. For example, a failed page 3 sets mPage back to 2, and the next
                // scroll requests page 3 again. Page 1 is never lowered below 1.
                if(mPage > 1) mPage--
            }

            // Runs after success and after error, so the isAsync guard is released and both
            // refresh and load-more indicators stop in either case.
            override fun onRequestFinish() {
                isAsync = false
                hideLoading()
                smartRefreshLayout.finishLoadMore()
                smartRefreshLayout.finishRefresh()
            }
        })
    }

    /**
     * 设置
     */
    private fun setShopListData(response: String) {
        smartRefreshLayout.finishLoadMore()
        // Expects a "data" object holding "product_list" and "total". getJSONObject and getString
        // throw if either key is missing.
        val data      = JSONObject(response).getJSONObject("data")
        // 商品列表
        val pData = data.getString("product_list")
        HHLog.e("商品数据 >> pData$pData")

        // The list is read as a string and then parsed by Gson. If Gson returns null, an empty
        // list is used instead, so the code below never sees null.
        val list = Gson().fromJson<List<ProductResp>>(pData, object: TypeToken<List<ProductResp>?>(){}.type)?: ArrayList()
        /**
         * 刷新数据
         */
        if(mPage == 1) {
            if(mStyle == 1) {
                mGrideAdapter!!.setData(list)
            } else {
                mListAdapter!!.setData(list)
            }
        } else {
            if(mStyle == 1) {
                mGrideAdapter!!.addMoreData(list)
            } else {
                mListAdapter!!.addMoreData(list)
            }
        }
        // dataSize counts every item loaded so far, not only this page, and is compared with the
        // server's total.
        val dataSize = if(mStyle == 1) { mGrideAdapter!!.itemCount } else { mListAdapter!!.itemCount }
        /**
         * 是否无更多
         */
        if(dataSize >= data.optInt("total")) {
            smartRefreshLayout.finishLoadMoreWithNoMoreData()
        } else {
            smartRefreshLayout.finishLoadMore()
        }

        // With no items at all, the refresh layout is hidden and the empty view shown instead; the
        // next load with items reverses this.
        if(dataSize == 0) {
            HHLog.w("没有数据")
            smartRefreshLayout.visibility = View.GONE
            shop_empty_layout.visibility = View.VISIBLE
        } else {
            smartRefreshLayout.visibility = View.VISIBLE
            shop_empty_layout.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Calls the base class's onCancelRequest after super.onDestroy() to cancel requests
        // started through onRequestAction.
        onCancelRequest()
    }
}
