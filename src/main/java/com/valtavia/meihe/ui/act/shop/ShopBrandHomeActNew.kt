/*
 * Shows a brand's home screen: brand details and tags at the top, a row of product-type chips, and
 * a paged product grid with a sort bar and a right-hand filter drawer. Intent extras seed the
 * filter fields; then one brand-detail request fills the header, and onCheckSort starts the first
 * product request. Every product load goes through onLoadShopDataAction, which builds its
 * parameters from the shared fields (mPage, mTypeId, mAdPId, mBrandId, mLabel, mKeyWords, mSort).
 * It replaces the list on page 1, appends on later pages, and passes the filter lists to the menu
 * fragment. The isAsync flag stops a pull and the preload hook from advancing the page at the same
 * time.
 */
package com.valtavia.meihe.ui.act.shop

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.ShopBrandLabelBlackAdapter
import com.valtavia.meihe.adapter.shop.ShopBrandTypeAdapter
import com.valtavia.meihe.adapter.shop.ShopGrideAdapter
import com.valtavia.meihe.adapter.shop.ShopListAdapter
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BrandResp
import com.valtavia.meihe.http.resp.ProductResp
import com.valtavia.meihe.ui.fragment.shop.ShopMenuFragment
import com.valtavia.meihe.utils.recyclerview.LinearSpacingItemDecoration
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.abs

/**
 * Handlers change the fields below before calling onLoadShopDataAction, and each request reads
 * them when its body is built, so the order is: set state first, then load.
 */
class ShopBrandHomeActNew : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_shop_brand_home
    }

    /**
     * One-based page index. A value of 1 makes the response replace the list; higher values
     * append. Load-more raises it before the request, and a failed request lowers it again.
     */
    var mPage = 1
    /**
     * 1 selects the grid adapter and any other value the list adapter. The same value decides
     * which adapter receives response data and whose itemCount is compared with the server total.
     */
    var mStyle = 1

    private var mLabelAdapter: ShopBrandLabelBlackAdapter? = null
    private var mTypeAdapter: ShopBrandTypeAdapter? = null
    /**
     * Points at the chip object currently marked checked. It is set to the synthetic "全部商品" entry
     * when brand details arrive, and to the tapped chip after that.
     */
    var mSelectType: JSONObject? = null

    /**
     * The "data" object of the brand-detail response. It stays null until that response arrives,
     * which is why the collapsing toolbar reads its title with a null-safe fallback to "".
     */
    var brandDetail: JSONObject? = null

    /**
     * Created once by initMenuFragment. Each product response pushes lists into it with !!, so it
     * has to exist before the first response comes back.
     */
    var mMenuFragment: ShopMenuFragment? = null

    /**
     * 活动ID
     */
    var mAdPId = ""

    /**
     * 类型ID
     */
    var mTypeId = ""

    /**
     * 品牌ID
     */
    var mBrandId = ""

    /**
     * 标签ID
     */
    var mLabel = ""

    /**
     * 搜索关键字
     */
    var mKeyWords = ""

    /**
     * 排序
     * -1 默认
     * 1 升序
     * 2降序
     * 3 销量最高
     */
    var mSort = -1

    /**
     * Read only when mStyle is not 1, that is, in list presentation.
     */
    var mListAdapter: ShopListAdapter? = null

    /**
     * Adapter for the two-column grid, which is the presentation the screen starts with.
     */
    var mGrideAdapter: ShopGrideAdapter? = null

    /**
     * While true, pull-to-load-more is ignored. It starts true, so no extra page can be requested
     * before the first request finishes. The preload hook sets it again, and each product request's
     * finish callback clears it, so a pull and a preload do not both advance the page.
     */
    var isAsync = true


    /**
     * Pads the title bar by the status bar height so its content sits below the status bar. The
     * pinned sort bar is then pushed down by that height plus qb_px_90; with a 72 px status bar,
     * for example, its top margin is 72 plus the pixel value of that dimension.
     */
    override fun init() {
        findViewById<ConstraintLayout>(R.id.titleBarLayout).setPadding(
            0,
            getStatusBarHeight(),
            0,
            0
        )
        val layoutParams =
            findViewById<LinearLayout>(R.id.sort_layout).layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin =
            getStatusBarHeight() + resources.getDimension(R.dimen.qb_px_90).toInt()
        findViewById<LinearLayout>(R.id.sort_layout).layoutParams = layoutParams
        // The recycler views, the type-chip header and the menu fragment are all set up here,
        // before any response can reach them through !! dereferences.
        hideToolbar()
        initRefreshLayout()
        initShopRecyclerView()
        initMenuFragment()
        initAppBarLayout()
    }

    /**
     * The sort handlers only change mSort; onCheckSort then restyles the labels and reloads from
     * page 1.
     */
    override fun initListener() {
        findViewById<ImageView>(R.id.img_back).setOnClickListener {
            finish()
        }

        // -1 is the default order, and onLoadShopDataAction leaves out the sort parameter entirely
        // for it.
        findViewById<BoldTextView>(R.id.text_sort_defult).setOnClickListener {
            mSort = -1
            onCheckSort()
        }

        findViewById<LinearLayout>(R.id.sort_sales_layout).setOnClickListener {
            mSort = 3
            onCheckSort()
        }
        // Price toggles between ascending (1) and descending (2). From any other sort the first
        // tap gives 1, a second tap gives 2, and a third tap returns to 1.
        findViewById<LinearLayout>(R.id.sort_price_layout).setOnClickListener {
            if (mSort == 1) {
                mSort = 2
            } else {
                mSort = 1
            }
            onCheckSort()
        }

        // Value 6 is sent as sort=6 and enlarges only the menu label.
        findViewById<BoldTextView>(R.id.text_menu).setOnClickListener {
            mSort = 6
            onCheckSort()
        }

        // The smooth scroll may not reach the top of a long list, so after 200 ms the list jumps
        // to position 0 and the app bar expands to show the brand header again.
        findViewById<ImageView>(R.id.img_return_top).setOnClickListener {
            findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
            findViewById<RecyclerView>(R.id.recyclerView).postDelayed({
                findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
                findViewById<AppBarLayout>(R.id.appBarLayout).setExpanded(true, true)
            }, 200)
        }
    }

    /**
     * An extra of -1 means absent and becomes an empty string, so the matching request parameter
     * is left out. For example, typeId 12 becomes "12" and is sent as typeid=12.
     */
    override fun initData() {
        if (getTypeId() == -1) {
            mTypeId = ""
        } else {
            mTypeId = getTypeId().toString()
        }
        if (getAdPId() == -1) {
            mAdPId = ""
        } else {
            mAdPId = getAdPId().toString()
        }
        // The same brand id serves as the id for the detail request and as the bid filter for
        // product requests; it is empty when no extra was given.
        mBrandId = getBrnadId()
        // The brand-detail request and the product request run at the same time, and whichever
        // finishes hides the loading indicator.
        showLoading("")
        onLoadShopBrandDetailAction()
        onCheckSort()
    }

    /**
     * Pull-to-refresh reloads only page 1 of the products; the brand header is not requested
     * again.
     */
    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            mPage = 1
            onLoadShopDataAction()
        }
        // When isAsync is already set, a request is in flight or the first load has not finished.
        // Returning keeps the page from advancing twice.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
            if (isAsync) {
                return@setOnLoadMoreListener
            }
            isAsync = true
            mPage++
            onLoadShopDataAction()
        }
    }

    private fun initShopRecyclerView() {
        // The brand tag row scrolls horizontally with 2 dp item spacing.
        val defaultVerticalSpacing = Apps.dp2px(2f)
        findViewById<RecyclerView>(R.id.labelRecyclerView).addItemDecoration(
            LinearSpacingItemDecoration(
                defaultVerticalSpacing,
                0,
                0,
                0
            )
        )
        findViewById<RecyclerView>(R.id.labelRecyclerView).layoutManager =
            LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false)
        mLabelAdapter =
            ShopBrandLabelBlackAdapter(findViewById<RecyclerView>(R.id.labelRecyclerView))
        findViewById<RecyclerView>(R.id.labelRecyclerView).adapter = mLabelAdapter
        findViewById<RecyclerView>(R.id.labelRecyclerView).setItemAnimator(DefaultItemAnimator())
        mLabelAdapter!!.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.itemLayout -> {
                }
            }
        }

        // The product list starts as a two-column grid, which matches mStyle = 1.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            GridLayoutManager(getContext(), 2)

        mGrideAdapter = ShopGrideAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mGrideAdapter
        findViewById<RecyclerView>(R.id.recyclerView).setItemAnimator(DefaultItemAnimator())

        // Tapping a product copies its fields into a JSONObject and passes it to ShopDetailsNewAct
        // as the string extra "goodsInfo", alongside the integer extra "pId".
        mGrideAdapter?.setOnItemChildClickListener { _, view, position ->
            val resp = mGrideAdapter!!.getData()[position]
            when (view.id) {
                R.id.itemLayout -> {
                    val bundle = Bundle()
                    bundle.putInt("pId", resp.getId())

                    val goodsInfo = JSONObject()
                    goodsInfo.put("show_content", resp.show_content)
                    goodsInfo.put("is_seckill", resp.is_seckill)
                    goodsInfo.put("seckill_price", resp.seckill_price)
                    goodsInfo.put("video", resp.video)
                    val imgList = JSONArray()
                    // Each image is reduced to an object carrying only imgurl.
                    for (i in resp.getImgList()) {
                        val imgObj = JSONObject()
                        imgObj.put("imgurl", i.getImgurl())
                        imgList.put(imgObj)
                    }

                    goodsInfo.put("imgList", imgList)
                    goodsInfo.put("title", resp.title)
                    goodsInfo.put("new_price", resp.new_price_one)
                    goodsInfo.put("sale_num", resp.sale_num)
                    goodsInfo.put("recently_purchased_head_icon", resp.recently_purchased_head_icon)
                    goodsInfo.put("recently_purchased_diff", resp.recently_purchased_diff)
                    goodsInfo.put("gift_brief", resp.gift_brief)
                    goodsInfo.put("purchaseIconUrl", resp.purchaseIconUrl)
                    // Each gift rule is copied field by field into its own JSON object.
                    val giveInfo = JSONArray()
                    for (i in resp.getGive_info()) {
                        val giveObj = JSONObject()
                        giveObj.put("id", i.id)
                        giveObj.put("product_id", i.product_id)
                        giveObj.put("man_num", i.man_num)
                        giveObj.put("give_num", i.give_num)
                        giveObj.put("status", i.status)
                        giveObj.put("new_price", i.new_price)
                        giveObj.put("unit", i.unit)
                        giveInfo.put(giveObj)
                    }
                    goodsInfo.put("give_info", giveInfo)

                    goodsInfo.put("article_id", resp.article_id)
                    goodsInfo.put("explain_id", resp.explain_id)
                    goodsInfo.put("params", resp.params == null)
                    val brandObj = JSONObject()
                    brandObj.put("id", resp.brand.id)
                    brandObj.put("title", resp.brand.title)
                    brandObj.put("icon", resp.brand.icon)
                    brandObj.put("description", resp.brand.description)
                    brandObj.put("tags", resp.brand.tags)
                    goodsInfo.put("brand", brandObj)
                    val product_attention_notice = JSONArray()
                    // Notice images and content images are both stored as objects with imgurl, id
                    // (taken from img_id), img_width and img_height.
                    for (i in resp.product_attention_notice) {
                        val imgObj = JSONObject()
                        imgObj.put("imgurl", i.imgurl)
                        imgObj.put("id", i.img_id)
                        imgObj.put("img_width", i.img_width)
                        imgObj.put("img_height", i.img_height)
                        product_attention_notice.put(imgObj)
                    }
                    goodsInfo.put("product_attention_notice", product_attention_notice)

                    val content_imgarr = JSONArray()
                    for (i in resp.content_imgarr) {
                        val imgObj = JSONObject()
                        imgObj.put("imgurl", i.imgurl)
                        imgObj.put("id", i.img_id)
                        imgObj.put("img_width", i.img_width)
                        imgObj.put("img_height", i.img_height)
                        content_imgarr.put(imgObj)
                    }
                    goodsInfo.put("content_imgarr", content_imgarr)

                    val comment_list = JSONArray()
                    for (i in resp.comment_list) {
                        val imgObj = JSONObject()
                        imgObj.put("id", i.id)
                        imgObj.put("head_img", i.head_img)
                        imgObj.put("username", i.username)
                        imgObj.put("create_date_b", i.create_date_b)
                        imgObj.put("content", i.content)
                        // proinfo and imgarr are serialised by Gson into JSON strings and stored
                        // as string values, not as nested arrays, so the reader has to parse them
                        // a second time.
                        imgObj.put("proinfo", Gson().toJson(i.proinfo))
                        imgObj.put("imgarr", Gson().toJson(i.imgarr))
                        comment_list.put(imgObj)
                    }
                    goodsInfo.put("comment_list", comment_list)
                    goodsInfo.put("comment_count", resp.comment_count)
                    // A Bundle cannot carry a JSONObject, so the whole object is passed as its
                    // string form.
                    bundle.putString("goodsInfo", goodsInfo.toString())
                    onIntent(ShopDetailsNewAct::class.java, bundle)
                }
            }
        }

        setHeaderView()


        // Preloading uses the same steps as a pull: only when isAsync is false, it sets the flag,
        // advances the page and requests the next page.
        mGrideAdapter!!.preloadItemCount = 6
        mGrideAdapter!!.onPreload = {
            if (!isAsync) {
                isAsync = true
                mPage++
                onLoadShopDataAction()
            }
        }
    }

    /**
     * The type chips form a horizontal row with 10 dp spacing. Their data comes from the
     * brand-detail response.
     */
    private fun setHeaderView() {
        val defaultVerticalSpacing = Apps.dp2px(10f)
        findViewById<RecyclerView>(R.id.brandRecyclerView).addItemDecoration(
            LinearSpacingItemDecoration(
                defaultVerticalSpacing, 0, 0, 0
            )
        )
        findViewById<RecyclerView>(R.id.brandRecyclerView).layoutManager =
            LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false)
        mTypeAdapter = ShopBrandTypeAdapter(findViewById<RecyclerView>(R.id.brandRecyclerView))
        findViewById<RecyclerView>(R.id.brandRecyclerView).adapter = mTypeAdapter
        findViewById<RecyclerView>(R.id.brandRecyclerView).setItemAnimator(DefaultItemAnimator())

        val layoutManager =
            findViewById<RecyclerView>(R.id.brandRecyclerView).layoutManager as LinearLayoutManager

        // A tap first clears "checked" on every chip. Only a tap on itemLayout then marks the
        // tapped chip and reloads. A positive id becomes the typeid filter; the synthetic "全部商品"
        // entry has id "-1", so optInt gives -1, mTypeId becomes empty and the type filter is
        // dropped.
        mTypeAdapter!!.setOnItemChildClickListener { _, view, position ->
            val selectItem = mTypeAdapter!!.getData()[position]
            mSelectType = selectItem
            for (i in 0 until mTypeAdapter!!.itemCount) {
                mTypeAdapter!!.getItem(i).put("checked", false)
            }
            when (view.id) {
                R.id.itemLayout -> {
                    selectItem.put("checked", true)
                    if (selectItem.optInt("id") > 0) {
                        mTypeId = selectItem.optInt("id").toString()
                    } else {
                        mTypeId = ""
                    }
                    mPage = 1
                    onLoadShopDataAction()
                }
            }
            // Every chip's checked state may have changed, so the whole row is redrawn.
            mTypeAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Does nothing if the fragment already exists, so the menu container is filled only once.
     */
    fun initMenuFragment() {
        if (mMenuFragment == null) {
            mMenuFragment = ShopMenuFragment()
            addContainerFragement(R.id.menu_layout, mMenuFragment!!)
        }
    }

    /**
     * The collapsing bar starts dark, with a white back icon and white title text.
     */
    private fun initAppBarLayout() {
        setStatusBarLightMode(true)
        findViewById<ConstraintLayout>(R.id.titleBarLayout).setBackgroundColor(Color.parseColor("#121318"))
        findViewById<ImageView>(R.id.img_back).setImageResource(R.mipmap.base_title_back_white)
        findViewById<BoldTextView>(R.id.tv_toolbar_title).setTextColor(Color.parseColor("#FFFFFF"))
        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(object :
            AppBarLayout.OnOffsetChangedListener {
            // The offset i is 0 when the header is fully expanded and -totalScrollRange when it is
            // fully collapsed. The sort bar is visible only in the fully collapsed state.
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, i: Int) {
                val totalScrollRange = appBarLayout!!.getTotalScrollRange()
                if (abs(i) >= totalScrollRange) {
                    findViewById<LinearLayout>(R.id.sort_layout).visibility = View.VISIBLE

                } else if (i == 0) {
                    findViewById<LinearLayout>(R.id.sort_layout).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.sort_layout).visibility = View.GONE
                }
                // A scroll range of zero would make the fraction below divide by zero, so the
                // colour update is skipped.
                if (totalScrollRange == 0) {
                    return
                }
                // Example: with a range of 400 and i = -100 the fraction is 0.25, so the title bar
                // is a quarter of the way from the dark colour to white.
                val scrollFraction = abs(i).toFloat() / totalScrollRange
                val blendedColor = blendColors(
                    Color.parseColor("#121318"),
                    Color.parseColor("#FFFFFF"),
                    scrollFraction
                )
                findViewById<ConstraintLayout>(R.id.titleBarLayout).setBackgroundColor(
                    blendedColor
                )


                // Past the halfway point the bar turns light, with a dark back icon, black text
                // and the brand title. At or below it the bar returns to the dark style with no
                // title.
                if (scrollFraction > 0.5f) {
                    setStatusBarLightMode(true)
                    findViewById<ImageView>(R.id.img_back).setImageResource(R.mipmap.base_title_back)
                    findViewById<BoldTextView>(R.id.tv_toolbar_title).setText(brandDetail?.optString("title") ?: "")
                    findViewById<BoldTextView>(R.id.tv_toolbar_title).setTextColor(Color.parseColor("#000000"))
                } else {
                    setStatusBarLightMode(false)
                    findViewById<ImageView>(R.id.img_back).setImageResource(R.mipmap.base_title_back_white)
                    findViewById<BoldTextView>(R.id.tv_toolbar_title).setText("")
                    findViewById<BoldTextView>(R.id.tv_toolbar_title).setTextColor(Color.parseColor("#FFFFFF"))
                }
            }
        })
    }

    /**
     * mStyle must already hold the target style. The layout manager and adapter are swapped, and
     * the current items are moved from the other adapter so the visible products stay the same.
     */
    fun onCheckShopStyle() {
        if (mStyle == 1) {
            val list = mListAdapter!!.data
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                GridLayoutManager(getContext(), 2)
            findViewById<RecyclerView>(R.id.recyclerView).adapter =
                mGrideAdapter!!.headerAndFooterAdapter
            mGrideAdapter!!.setData(list)
        } else {
            val list = mGrideAdapter!!.getData()
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                LinearLayoutManager(getContext())
            findViewById<RecyclerView>(R.id.recyclerView).adapter =
                mListAdapter!!.headerAndFooterAdapter
            mListAdapter!!.setData(list)
        }
    }

    /**
     * Scrolls to the top, resets all four sort labels to 13 sp and the price icon to its neutral
     * image, then enlarges the label matching mSort (5 also highlights sales). Finally it reloads
     * from page 1 with the loading indicator shown.
     */
    fun onCheckSort() {
        findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
        findViewById<RecyclerView>(R.id.recyclerView).postDelayed({
            findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
            findViewById<AppBarLayout>(R.id.appBarLayout).setExpanded(true, true)
        }, 200)
        findViewById<BoldTextView>(R.id.text_sort_defult).setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            13f
        )
        findViewById<BoldTextView>(R.id.text_sort_sales).setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            13f
        )
        findViewById<BoldTextView>(R.id.text_sort_price).setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            13f
        )
        findViewById<BoldTextView>(R.id.text_menu).setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            13f
        )
        findViewById<ImageView>(R.id.img_price_sort).setImageResource(R.mipmap.pic_shop_sort_defult)
        if (mSort == 1) {
            findViewById<ImageView>(R.id.img_price_sort).setImageResource(R.mipmap.pic_shop_sort_asc)
            findViewById<BoldTextView>(R.id.text_sort_price).setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                15f
            )
        } else if (mSort == 2) {
            findViewById<ImageView>(R.id.img_price_sort).setImageResource(R.mipmap.pic_shop_sort_desc)
            findViewById<BoldTextView>(R.id.text_sort_price).setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                15f
            )
        } else if (mSort == 3) {
            findViewById<BoldTextView>(R.id.text_sort_sales).setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                15f
            )
        } else if (mSort == 5) {
            findViewById<BoldTextView>(R.id.text_sort_sales).setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                15f
            )
        } else if (mSort == 6) {
            findViewById<BoldTextView>(R.id.text_menu).setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                15f
            )
        } else {
            // Only this default branch sets a text colour; the other branches change size alone.
            findViewById<BoldTextView>(R.id.text_sort_defult).setTextColor(Color.parseColor("#1A1A1A"))
            findViewById<BoldTextView>(R.id.text_sort_defult).setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                15f
            )
        }
        showLoading("")
        mPage = 1
        onLoadShopDataAction()
    }


    /**
     * Interpolates each RGB channel linearly and drops alpha, so the result is always opaque. For
     * example, at ratio 0.5 the red channel of #121318 (18) and #FFFFFF (255) gives 136.5, which
     * toInt truncates to 136.
     */
    private fun blendColors(color1: Int, color2: Int, ratio: Float): Int {
        val inverseRatio = 1f - ratio
        val r = Color.red(color1) * inverseRatio + Color.red(color2) * ratio
        val g = Color.green(color1) * inverseRatio + Color.green(color2) * ratio
        val b = Color.blue(color1) * inverseRatio + Color.blue(color2) * ratio
        return Color.rgb(r.toInt(), g.toInt(), b.toInt())
    }


    /**
     * Applies filter choices: it closes the right drawer if it is open, then overwrites the label,
     * type and brand ids. This replaces the brand id taken from the extras. Empty strings drop
     * those parameters, and the list reloads from page 1.
     */
    fun onScreeningAction(labelIds: String, typeId: String, bIds: String) {
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.RIGHT)) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.RIGHT, true)
        }
        mLabel = labelIds
        mTypeId = typeId
        mBrandId = bIds
        showLoading("")
        mPage = 1
        onLoadShopDataAction()
    }


    /**
     * Reads the intent extras on every call and returns -1 when there are no extras or no typeId;
     * getAdPId follows the same rule.
     */
    fun getTypeId(): Int {
        val bundle = intent.extras
        if (bundle != null) {
            return bundle.getInt("typeId", -1)
        }
        return -1
    }

    fun getAdPId(): Int {
        val bundle = intent.extras
        if (bundle != null) {
            return bundle.getInt("adPId", -1)
        }
        return -1
    }

    /**
     * Returns an empty string when the extras or the key are missing. An empty result means no
     * brand filter is sent.
     */
    fun getBrnadId(): String {
        val bundle = intent.extras
        if (bundle != null) {
            return bundle.getString("brandId", "")
        }
        return ""
    }

    /**
     * When extras exist but hold no cityName, the value falls back to getLocationCityName(); with
     * no extras at all it is empty and city_name is not sent.
     */
    fun getCityName(): String {
        val bundle = intent.extras
        if (bundle != null) {
            return bundle.getString("cityName", getLocationCityName())
        }
        return ""
    }

    fun getSearchKeywords(): String {
        val bundle = intent.extras
        if (bundle != null) {
            return bundle.getString("keywords", "")
        }
        return ""
    }

    /**
     * Requests brand details with the brand id and form=1. On success it fills the icon, title,
     * tag row, description and the type chips.
     */
    private fun onLoadShopBrandDetailAction() {
        HttpUrls.getRequestBody(HashMap<String, String>().apply {
            this["id"] = mBrandId
            this["form"] = "1"
        }).let {
            onRequestAction(HttpUrls.SHOP_PRODUCT_BRAND_DETAIL, it, object : IRequestCallback {
                override fun onRequestError(response: String) {
                }

                override fun onRequestSuccess(msg: String, response: String) {
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
                    brandDetail = JSONObject(response).getJSONObject("data")
                    ImageUtil.getInstance()
                        .loadImage(
                            mContext,
                            findViewById<BGAImageView>(R.id.image_icon),
                            brandDetail!!.optString("icon")
                        )
                    findViewById<BoldTextView>(R.id.text_brand_title).text =
                        brandDetail!!.optString("title")

                    // Each tag becomes a type-1 entry and the product count is added as a type-2
                    // entry. For example, tags A and B with a product_count of 12 give A, B and "
                    // | 共12款好物". With no tags, only "共12款好物" is shown, without the separator.
                    val tags_list = brandDetail!!.optJSONArray("tags_list")
                    val labelList = ArrayList<JSONObject>()
                    if (tags_list.length() > 0) {
                        for (i in 0 until tags_list.length()) {
                            val labelObj = JSONObject()
                            labelObj.put("tag", tags_list.get(i))
                            labelObj.put(
                                "type",
                                1
                            )
                            labelList.add(labelObj)
                        }
                        val labelObj = JSONObject()
                        labelObj.put(
                            "tag",
                            " | 共" + brandDetail!!.optString("product_count") + "款好物"
                        )
                        labelObj.put("type", 2)
                        labelList.add(labelObj)
                    } else {
                        val labelObj = JSONObject()
                        labelObj.put(
                            "tag",
                            "共" + brandDetail!!.optString("product_count") + "款好物"
                        )
                        labelObj.put("type", 2)
                        labelList.add(labelObj)
                    }
                    mLabelAdapter!!.setData(labelList)

                    findViewById<TextView>(R.id.brand_desc).text =
                        brandDetail!!.optString("description")


                    // A synthetic "全部商品" chip with id "-1" is put first and pre-checked. The
                    // server's type objects are then marked unchecked in place and appended after
                    // it.
                    val product_type_info = brandDetail!!.optJSONArray("product_type_info")
                    val list = ArrayList<JSONObject>()
                    // 全部
                    val obj = JSONObject()
                    obj.put("id", "-1")
                    obj.put("title", "全部商品")
                    obj.put("checked", true)
                    mSelectType = obj
                    list.add(obj)
                    for (i in 0 until product_type_info.length()) {
                        val itemObj = product_type_info.optJSONObject(i)
                        itemObj.put("checked", false)
                        list.add(itemObj)
                    }
                    mTypeAdapter!!.setData(list)

                }

                // Runs after success or error. It hides the loading indicator and ends both refresh
                // and load-more animations. isAsync is left to the product request.
                override fun onRequestFinish() {
                    hideLoading()
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                }
            })
        }
    }


    /**
     * Builds the product request from the shared fields. Each empty string filter is left out, and
     * sort is left out when it is -1.
     */
    private fun onLoadShopDataAction() {
        HttpUrls.getRequestBody(HashMap<String, String>().apply {
            this["page"] = mPage.toString()
            if (mTypeId.isNotEmpty()) {
                this["typeid"] = mTypeId
            }
            if (mAdPId.isNotEmpty()) {
                this["ad_pid"] = mAdPId
            }
            if (mBrandId.isNotEmpty()) {
                this["bid"] = mBrandId
            }
            if (mLabel.isNotEmpty()) {
                this["label"] = mLabel
            }
            if (mKeyWords.isNotEmpty()) {
                this["keywords"] = mKeyWords
            }
            if (getCityName().isNotEmpty()) {
                this["city_name"] = getCityName()
            }
            if (mSort != -1) {
                this["sort"] = mSort.toString()
            }
        }).let {
            onRequestAction(HttpUrls.SHOP_PRODUCT_URL, it, object : IRequestCallback {
                override fun onRequestError(response: String) {
                    // Rolling the page back on failure makes the next load-more retry the same
                    // page. Page 1 is never lowered.
                    if (mPage > 1) mPage--
                }

                override fun onRequestSuccess(msg: String, response: String) {
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
                    val dataArrays = JSONObject(response).getJSONObject("data")
                    val list: List<ProductResp> =
                        Gson().fromJson(dataArrays.getString("product_list"),
                            object :
                                TypeToken<List<ProductResp>>() {}.type
                        ) ?: ArrayList()
                    // Page 1 replaces the adapter's contents and later pages append to them.
                    if (mPage == 1) {
                        if (mStyle == 1) {
                            mGrideAdapter!!.setData(list)
                        } else {
                            mListAdapter!!.setData(list)
                        }
                    } else {
                        if (mStyle == 1) {
                            mGrideAdapter!!.addMoreData(list)
                        } else {
                            mListAdapter!!.addMoreData(list)
                        }
                    }
                    val dataCount: Int = if (mStyle == 1) {
                        mGrideAdapter!!.itemCount
                    } else {
                        mListAdapter!!.itemCount
                    }
                    // The adapter's itemCount is compared with the server's total. For example, a
                    // total of 45 with 45 items loaded marks "no more data", while 40 items leaves
                    // load-more enabled.
                    if (dataCount >= dataArrays.optInt("total")) {
                        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
                    }
                    // With no items at all, the refresh layout is hidden and the empty-state
                    // layout shown instead; any items reverse this.
                    if (dataCount == 0) {
                        HHLog.w("没有数据")
                        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).visibility =
                            View.GONE
                        findViewById<LinearLayout>(R.id.shop_empty_layout).visibility = View.VISIBLE
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).visibility =
                            View.VISIBLE
                        findViewById<LinearLayout>(R.id.shop_empty_layout).visibility = View.GONE
                    }

                    // The "lable", "typelist" and "brand" arrays go to the menu fragment on every
                    // product response, including append pages. Gson deserialises a List type into
                    // an ArrayList, which the casts depend on.
                    val discountDataList: List<BrandResp> =
                        Gson().fromJson(dataArrays.getString("lable"),
                            object :
                                TypeToken<List<BrandResp>>() {}.type
                        ) ?: ArrayList()
                    mMenuFragment!!.setDiscountDataList(discountDataList as ArrayList<BrandResp>)
                    val brandDataList: List<BrandResp> =
                        Gson().fromJson(dataArrays.getString("typelist"),
                            object :
                                TypeToken<List<BrandResp>>() {}.type
                        ) ?: ArrayList()
                    mMenuFragment!!.setBrandDataList(brandDataList as ArrayList<BrandResp>, 0)
                    val childDataList: List<BrandResp> =
                        Gson().fromJson(dataArrays.getString("brand"),
                            object :
                                TypeToken<List<BrandResp>>() {}.type
                        ) ?: ArrayList()
                    mMenuFragment!!.setChildDataList(childDataList as ArrayList<BrandResp>)


                }

                // Runs after success or failure. Clearing isAsync here re-enables pull and preload
                // loading, and both refresh animations are ended.
                override fun onRequestFinish() {
                    isAsync = false
                    hideLoading()
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                }
            })
        }
    }

    /**
     * Calls onCancelRequest after the base teardown; the callbacks above reach this screen's views
     * and adapters.
     */
    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
}
