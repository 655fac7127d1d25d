/*
 * Shows a new-products screen with a header banner, a row of brand tabs and a two-column product
 * grid, all fed by the same endpoint. Opening, searching and pull-to-refresh call
 * onLoadBannerAndBrandAction, which fills the banner and rebuilds the tabs with a leading 精选
 * entry. The product list itself comes from onLoadShopAction, which tab selection and load-more
 * trigger. mPage, mSelectBrandId and the search text are state that both requests read, and
 * isAsync keeps load-more off until a product request has finished.
 */
package com.valtavia.meihe.ui.act.shop

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager

import com.androidkun.xtablayout.XTabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.ShopGrideAdapter
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BannerResp
import com.valtavia.meihe.http.resp.BrandResp
import com.valtavia.meihe.http.resp.ProductResp
import com.valtavia.meihe.utils.helper.BannerHelper
import com.valtavia.meihe.widget.InnerRecyclerView
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer

import kotlinx.android.synthetic.main.act_shop_new_product.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * 新品上架
 */
class ShopNewProductAct : ProAct() {

    var xBanner: XBanner?=null                  //轮播图
    var mListLine: View?=null                   //列表分割线
    var mAdapter:ShopGrideAdapter?=null         //商品列表适配器

    /**
     * Page sent as the page parameter; reset to 1 before every fresh load, incremented by
     * load-more, and stepped back when a product request fails.
     */
    var mPage:Int =1
    var mTabList:ArrayList<BrandResp>?= null    //品牌列表数据
    var mSelectBrandId:String = ""              //当前选择的品牌 id
    /**
     * Only cleared in onLoadShopAction's finish callback and never set back to true, so load-more
     * is ignored until the first product request completes.
     */
    var isAsync:Boolean = true                  //为 true 时不允许加载更多

    override fun getLayoutId(): Int {
        return R.layout.act_shop_new_product
    }

    /**
     * initShopRecyclerView must run before initBanner, because xBanner is assigned in
     * setHeaderView and initBanner dereferences it with !!.
     */
    override fun init() {
        hideToolbar()
        // The toolbar is hidden, so the title bar is padded by the status bar height to keep its
        // content from being drawn under the status bar.
        titleBar_layout.setPadding(0,getStatusBarHeight(),0,0)
        initRefreshLayout()
        initShopRecyclerView()
        initBanner()
        initTabLayout()
    }

    override fun initListener() {
        img_back.setOnClickListener { finish() }
        edit_search.isCursorVisible = false
        edit_search.setOnClickListener { edit_search.isCursorVisible = true }
        // Only the keyboard search action is consumed (returns true); it restarts at page 1 and
        // reloads banner and tabs, and both requests then send the typed text as keywords.
        edit_search.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onHideSoftInput(v)
                edit_search.isCursorVisible = false
                mPage = 1
                onLoadBannerAndBrandAction()
                true
            } else {
                false
            }
        }
    }

    /**
     * The loading indicator shown here is hidden by whichever request's finish callback runs.
     */
    override fun initData() {
        showLoading("")
        mPage = 1
        onLoadBannerAndBrandAction()
    }

    // 刷新
    private fun initRefreshLayout() {
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener {
            mPage = 1
            onLoadBannerAndBrandAction()
        }
        // Skipped while isAsync is still true; otherwise the next page is requested, and
        // onLoadShopAction rolls mPage back if that request fails.
        smartRefreshLayout.setOnLoadMoreListener {
            if (isAsync){
                return@setOnLoadMoreListener
            }
            mPage++
            onLoadShopAction()
        }
    }

    // 轮播图
    private fun initBanner(){
        // Height follows a 290:1138 ratio of the usable width (screen minus 32dp); for example
        // 1080 px at density 3 gives 1080 - 96 = 984, and 290 * 984 / 1138 = 250 px after integer
        // division.
        val screenWidth = Apps.getPhoneWidth()-Apps.dp2px(32f)
        val linearParams: ViewGroup.LayoutParams = xBanner!!.layoutParams    //取控件当前的布局参数
        linearParams.height = (290*screenWidth)/1138    //按宽度比例设置控件的高
        xBanner!!.layoutParams = linearParams  //使设置好的布局参数应用到控件

        xBanner!!.setPageTransformer(Transformer.Default) // 设置Banner切换的动画效果
        xBanner!!.setPageChangeDuration(1000) // 设置Banner ViewPage切换时长
        xBanner!!.setAutoPalyTime(3000) // 设置Banner 自动播放间隔
        xBanner!!.setSlideScrollMode(1) // 设置Banner 滑动的模式
        xBanner!!.setAllowUserScrollable(true) // 设置Banner 是否可以被拖动
        xBanner!!.setAutoPlayAble(true) // 设置Banner 是否开启自动轮播
        xBanner!!.setPointsIsVisible(false)
        xBanner!!.setPointPosition(1) // 设置指示点位置
        // The cast holds because the models come from the BannerResp list passed to setBannerData
        // in onLoadBannerAndBrandAction.
        xBanner!!.loadImage { banner, model, view, position ->
            val bannerResp = model as BannerResp
            ImageUtil.getInstance().loadImage(context, view as ImageView, bannerResp.imgurl);
        }
        xBanner!!.setOnItemClickListener { banner, model, view, position ->
            /// 点击事件
            val bannerResp = model as BannerResp
            val bannerHelper = BannerHelper(context)
            // The banner's link type and targets are passed unchanged to BannerHelper.startAction.
            bannerHelper.startAction(bannerResp.linktype, bannerResp.url, bannerResp.pid, bannerResp.pid_title, bannerResp.banner_url)
        }

    }

    /**
     * 商品分类
     */
    fun initTabLayout(){
        mTabList = ArrayList<BrandResp>()
        xTabLayout.setxTabDisplayNum(7) //当tab数小于7时，会自动填充满屏幕，大于7时开启滑动
        xTabLayout.setTabMode(XTabLayout.MODE_SCROLLABLE)
        xTabLayout.addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: XTabLayout.Tab?) {
                // Tab positions line up with mTabList because setTabDataList adds one tab per
                // entry in order; the 精选 entry has id 0 and maps to an empty brand id, so
                // onLoadShopAction omits typeid for it.
                mSelectBrandId = if(mTabList!![tab!!.position].id == 0) "" else mTabList!![tab.position].id.toString()
                showLoading("")
                mPage = 1
                onLoadShopAction()
            }

            override fun onTabUnselected(tab: XTabLayout.Tab?) {
            }

            override fun onTabReselected(tab: XTabLayout.Tab?) {
            }

        })

    }

    /**
     * 初始化商品列表
     */
    private fun initShopRecyclerView() {
        // Two columns per row for product cards.
        recyclerView.layoutManager = GridLayoutManager(context,2)

        mAdapter = ShopGrideAdapter(recyclerView)
        // The header/footer wrapper is attached instead of mAdapter so the header added by
        // setHeaderView can appear above the grid.
        recyclerView.adapter = mAdapter!!.headerAndFooterAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        // 商品列表点击事件
        mAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val mRespone = mAdapter!!.getData()[position]
            // A product tap packs the item's fields into one JSON string under goodsInfo, with the
            // id also stored as pId, so the detail screen receives them through a single Bundle
            // string.
            if(view.id == R.id.itemLayout){  //点击的是商品
                val bundle = Bundle()
                bundle.putInt("pId",mRespone.id)
                val goodsInfo = JSONObject()
                goodsInfo.put("show_content",mRespone.show_content)
                goodsInfo.put("description",mRespone.description)
                goodsInfo.put("is_seckill",mRespone.is_seckill)
                goodsInfo.put("seckill_price",mRespone.seckill_price)
                goodsInfo.put("video",mRespone.video)
                val imgList = JSONArray()
                // Only imgurl is copied from each image; other image fields are not passed on.
                for(item in mRespone.imgList){
                    val imgItem = JSONObject()
                    imgItem.put("imgurl",item.imgurl)
                    imgList.put(imgItem)
                }
                goodsInfo.put("imgList",imgList)
                goodsInfo.put("title",mRespone.title)
                // The payload's new_price key is filled from new_price_one.
                goodsInfo.put("new_price",mRespone.new_price_one)
                goodsInfo.put("sale_num",mRespone.sale_num)
                goodsInfo.put("recently_purchased_head_icon", mRespone.recently_purchased_head_icon)
                goodsInfo.put("recently_purchased_diff", mRespone.recently_purchased_diff)
                goodsInfo.put("gift_brief", mRespone.gift_brief)
                goodsInfo.put("purchaseIconUrl", mRespone.purchaseIconUrl)

                val giveInfo = JSONArray()
                for(item in mRespone.give_info){
                    val itemObj = JSONObject()
                    itemObj.put("id",item.id)
                    itemObj.put("product_id",item.product_id)
                    itemObj.put("man_num", item.man_num)
                    itemObj.put("give_num", item.give_num)
                    itemObj.put("status", item.status)
                    itemObj.put("new_price", item.new_price)
                    itemObj.put("unit", item.unit)
                    giveInfo.put(itemObj)
                }
                goodsInfo.put("give_info",giveInfo)

                goodsInfo.put("article_id",mRespone.article_id)
                goodsInfo.put("explain_id",mRespone.explain_id)
                goodsInfo.put("params",mRespone.params==null)

                val brandObj  = JSONObject()
                brandObj.put("id",mRespone.brand.id)
                brandObj.put("title",mRespone.brand.title)
                brandObj.put("icon",mRespone.brand.icon)
                brandObj.put("description",mRespone.brand.description)
                brandObj.put("tags",mRespone.brand.tags)
                goodsInfo.put("brand",brandObj)

                val productAttentionNoticeArray = JSONArray()
                for(item in mRespone.product_attention_notice){
                    val imgObj = JSONObject()
                    imgObj.put("imgurl",item.imgurl)
                    imgObj.put("id",item.img_id)
                    imgObj.put("img_width",item.img_width)
                    imgObj.put("img_height", item.img_height)
                    productAttentionNoticeArray.put(imgObj)
                }
                goodsInfo.put("product_attention_notice",productAttentionNoticeArray)

                val paramsImgArray = JSONArray()
                for(item in mRespone.content_imgarr){
                    val imgObj = JSONObject()
                    imgObj.put("imgurl",item.imgurl)
                    imgObj.put("id",item.img_id)
                    imgObj.put("img_width",item.img_width)
                    imgObj.put("img_height", item.img_height)
                    paramsImgArray.put(imgObj)
                }
                goodsInfo.put("content_imgarr",paramsImgArray)

                val commentArray = JSONArray()
                for(item in mRespone.comment_list){
                    val contentObj = JSONObject()
                    contentObj.put("id",item.id)
                    contentObj.put("head_img",item.head_img)
                    contentObj.put("username",item.username)
                    contentObj.put("create_date_b",item.create_date_b)
                    contentObj.put("content",item.content)
                    // proinfo and imgarr are stored as JSON text produced by Gson, so they arrive
                    // as string values inside each comment object rather than as nested objects.
                    val gson = Gson()
                    contentObj.put("proinfo",gson.toJson(item.proinfo))
                    contentObj.put("imgarr",gson.toJson(item.imgarr))
                    commentArray.put(contentObj)
                }
                goodsInfo.put("comment_list",commentArray)

                goodsInfo.put("comment_count",mRespone.comment_count)
                bundle.putString("goodsInfo",goodsInfo.toString())
                onIntent(ShopDetailsNewAct::class.java,bundle)
            }
            else if(view.id == R.id.ad_layout){  //广告图点击事件
                // An ad tap opens ShopListAct with the item id as adPId plus the current city
                // name.
                val bundle = Bundle()
                bundle.putInt("adPId",mRespone.id)
                bundle.putString("cityName",getLocationCityName())
                onIntent(ShopListAct::class.java,bundle)
            }
        }

        // Called last because setHeaderView adds the header to mAdapter, which must already exist.
        setHeaderView()
    }

    /**
     * 设置头部视图
     */
    private fun setHeaderView(){
        // Reuses the home shop header layout and hides every section except the banner; the
        // divider stays hidden until a non-empty first page of products arrives.
        val mRootView = View.inflate(context, R.layout.fragment_home_tab_shop_header, null)
        xBanner = mRootView.findViewById<XBanner>(R.id.xbanner)
        mRootView.findViewById<InnerRecyclerView>(R.id.rv_brand).visibility = View.GONE
        mRootView.findViewById<LinearLayout>(R.id.cursor_layout).visibility = View.GONE
        mRootView.findViewById<RelativeLayout>(R.id.activity_layout).visibility = View.GONE
        mRootView.findViewById<LinearLayout>(R.id.shop_layout).visibility = View.GONE
        mRootView.findViewById<RelativeLayout>(R.id.zhengpin_layout).visibility = View.GONE
        mListLine = mRootView.findViewById<View>(R.id.v_list_line)
        mListLine!!.visibility = View.GONE

        mAdapter!!.addHeaderView(mRootView)
    }

    /**
     * 填充品牌列表数据
     */
    private fun setTabDataList(list:ArrayList<BrandResp>?){
        // A null list leaves the existing tabs untouched.
        if(list != null){
            // Tabs are rebuilt from scratch on every load so repeated refreshes do not duplicate
            // them.
            xTabLayout.removeAllTabs()
            for (item in list){
                xTabLayout.addTab(xTabLayout.newTab().setText(item.title))
            }

            // 设置滚动
            xTabLayout.post{
                // Posted so the scroll reset runs after the new tabs are laid out, returning the
                // strip to its start.
                xTabLayout.scrollTo(0,0)
            }
        }
    }

    /**
     * 新品上架 - 轮播图与品牌分类
     */
    private fun onLoadBannerAndBrandAction(){
        // Fetches only the banner and brand tabs; the product list is reloaded through
        // onTabSelected when a tab becomes selected, so this response's product data is not read
        // here.
        val paramMap = HashMap<String, String>()
        paramMap["uid"] = getUId().toString()
        paramMap["token"] = getToken()
        paramMap["city_name"] = getLocationCityName()
        paramMap["is_module"] = "1"
        paramMap["form"] = "1"
        paramMap["page"] = mPage.toString()
        if(edit_search.text.toString().isNotEmpty()){
            paramMap["keywords"] = edit_search.text.toString()
        }
        onRequestAction(HttpUrls.SHOP_NEW_PRODUCT_URL, HttpUrls.getRequestBody(paramMap),object : IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                val data = JSONObject(response)
                val dataObj = data.getJSONObject("data")
                // 品牌分类
                val topnavStr = dataObj.getString("topnav")
                // fromJson can yield null for a JSON null value, which the fallback to an empty
                // list below covers.
                val list = Gson().fromJson<List<BrandResp>>(topnavStr, object : TypeToken<List<BrandResp>>() {}.type)
                // Cleared before re-adding so that 精选 sits at position 0 and every index matches
                // the rebuilt tabs.
                mTabList!!.clear()
                //精选
                val selectP = BrandResp()
                selectP.id = 0
                selectP.title = "精选"
                mTabList!!.add(selectP)

                mTabList!!.addAll(list ?: ArrayList<BrandResp>())
                setTabDataList(mTabList)

                // banner
                val bannerStr = dataObj.getString("banner")
                val bannerList = Gson().fromJson<List<BannerResp>>(bannerStr, object : TypeToken<List<BannerResp>>() {}.type)
                xBanner!!.setBannerData(bannerList)
            }

            override fun onRequestError(response: String) {
                // Only the error path stops the refresh indicator here; on success it is stopped
                // by onLoadShopAction's finish callback.
                smartRefreshLayout.finishRefresh()
            }

            override fun onRequestFinish() {
                hideLoading();
            }

        })
    }

    /**
     * 获取商品列表数据
     */
    private fun onLoadShopAction(){
        val paramMap = HashMap<String, String>()
        paramMap["uid"] = getUId().toString()
        paramMap["token"] = getToken()
        // A brand filter is sent only for brand tabs, not for 精选.
        if(mSelectBrandId.isNotEmpty()){
            paramMap["typeid"] = mSelectBrandId
        }
        paramMap["city_name"] = getLocationCityName()
        paramMap["page"] = mPage.toString()
        paramMap["is_module"] = "1"
        paramMap["form"] = "1"
        if(edit_search.text.toString().isNotEmpty()){
            paramMap["keywords"] = edit_search.text.toString()
        }
        onRequestAction(HttpUrls.SHOP_NEW_PRODUCT_URL, HttpUrls.getRequestBody(paramMap),object : IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                val data = JSONObject(response)
                val dataObj = data.getJSONObject("data")
                // The product list for this screen is read from hot_flag.
                val hotFlagStr = dataObj.getString("hot_flag")   // 爆款
                val hotFlagList = Gson().fromJson<List<ProductResp>>(hotFlagStr, object : TypeToken<List<ProductResp>>() {}.type)
                val list = hotFlagList ?: ArrayList<ProductResp>()
                // An empty page ends load-more, and on page 1 it also shows the empty layout.
                if(list.size == 0){
                    smartRefreshLayout.finishLoadMoreWithNoMoreData()
                }
                // Page 1 replaces the adapter data; later pages are appended.
                if(mPage == 1){
                    if(list.size == 0){
                        shop_empty_layout.visibility = View.VISIBLE
                    }else{
                        mListLine!!.visibility = View.VISIBLE
                        shop_empty_layout.visibility = View.GONE
                    }
                    mAdapter!!.setData(list)
                }else{
                    mAdapter!!.addMoreData(list)
                }

                // A missing total defaults to 0, which makes the check below true and ends
                // load-more; for example, with total 40, loading stops once itemCount reaches 40.
                val total = dataObj.optInt("total", 0)
                if (mAdapter!!.itemCount >= total) smartRefreshLayout.finishLoadMoreWithNoMoreData()
            }

            override fun onRequestError(response: String) {
                // Undoes the load-more increment so the same page is requested next time; page 1
                // is never decremented.
                if (mPage > 1) mPage--
            }

            override fun onRequestFinish() {
                hideLoading();
                // Opens the load-more gate after the first product request completes, whether it
                // succeeded or failed.
                isAsync = false
                // Both indicators are stopped whichever gesture started the request.
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMore()
            }

        })
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
