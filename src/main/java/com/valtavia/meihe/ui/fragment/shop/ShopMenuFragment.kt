/*
 * Runs a filter panel with three three-column grids: discounts that toggle freely, brands where
 * exactly one is selected, and the items under the chosen brand, which also toggle freely.
 * initView creates the lists and adapters. The host then fills each list once through the
 * set...DataList methods. Choosing a brand asks the server for that brand's items and replaces the
 * item list. The brand and item grids show at most six entries until their 'all' label expands
 * them, and each adapter holds either a six-entry copy or the full list itself. On confirm the
 * selections become comma-separated id strings, which are handed to whichever shop activity hosts
 * the fragment.
 */
package com.valtavia.meihe.ui.fragment.shop

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BrandResp
import com.valtavia.meihe.ui.act.shop.ShopBrandHomeActNew
import com.valtavia.meihe.ui.act.shop.ShopListAct
import com.valtavia.meihe.ui.act.shop.ShopSearchListAct
import org.json.JSONObject

/**
 * The three adapters share one row layout; which parts of the row show depends on the adapter and
 * on selection.
 */
class ShopMenuFragment : ProFragment() {

    /**
     * Index of the selected brand in mBrandList. It equals the adapter position because a
     * collapsed grid shows the first six entries of that same list.
     */
    var mLastPosition: Int = 0

    /**
     * Full discount list, filled only by the first setDiscountDataList call; its adapter always
     * shows it uncut.
     */
    var mDisCountList: ArrayList<BrandResp>? = null
    var mDisCountAdapter: DisCountAdapter? = null

    /**
     * Full brand list. Entry 0 is the synthetic id -1 entry that setBrandDataList adds; the
     * adapter may hold only the first six.
     */
    var mBrandList: ArrayList<BrandResp>? = null
    var mBrandAdapter: BrandAdapter? = null

    /**
     * Items of the selected brand; onLoadBrandAction clears and refills it on each brand choice.
     */
    var mChildList: ArrayList<BrandResp>? = null
    var mChildAdapter: ChildAdapter? = null

    /**
     * Brand matched by checkTypeId in setBrandDataList; comparing its id with checkTypeId tells
     * whether a match was found.
     */
    var checkBrandObj: BrandResp = BrandResp()


    override fun getRootLayoutResID(): Int {
        return R.layout.act_shop_menu
    }

    /**
     * Creates the lists and adapters that every other method dereferences with !!, so it must run
     * before the set...DataList calls and any listener.
     */
    override fun initView() {
        hideToolbar()
        // 优惠活动
        initDiscountRecyclerView()
        // 品牌
        initBrandRecyclerView()
        // 品牌下的分类
        initChildRecyclerView()
    }

    override fun initListener() {
        // 全部品牌
        view!!.findViewById<MediumTextView>(R.id.text_brand_all).setOnClickListener {
            // More than six rows shown means the grid is expanded, so it collapses to a new copy
            // of the first six; otherwise it expands to the full list. The copy holds the same
            // BrandResp objects, so selections survive both ways.
            if (mBrandAdapter!!.data.size > 6) {
                val list = ArrayList<BrandResp>()
                for (index in 0 until 6) {
                    list.add(mBrandList!![index])
                }
                mBrandAdapter!!.setData(list)
            } else {
                mBrandAdapter!!.setData(mBrandList)
            }
        }
        // 全部分类
        view!!.findViewById<MediumTextView>(R.id.text_child_all).setOnClickListener {
            // Same expand and collapse toggle as the brand grid, applied to the item list.
            if (mChildAdapter!!.data.size > 6) {
                val list = ArrayList<BrandResp>()
                for (index in 0 until 6) {
                    list.add(mChildList!![index])
                }
                mChildAdapter!!.setData(list)
            } else {
                mChildAdapter!!.setData(mChildList)
            }
        }
        // 重置
        view!!.findViewById<MediumTextView>(R.id.text_reset).setOnClickListener {
            // Reset clears every discount and brand selection and redraws the whole discount grid.
            for (resp in mDisCountList!!) {
                resp.isSelect = false
            }
            mDisCountAdapter!!.notifyDataSetChanged()

            for (resp in mBrandList!!) {
                resp.isSelect = false
            }
            // Entry 0 is the synthetic id -1 brand. Reset selects it, retitles the item section
            // and reloads the top-level list, which replaces mChildList's contents.
            val resp = mBrandList!![0]
            resp.isSelect = true
            mLastPosition = 0
            mBrandAdapter!!.notifyDataSetChanged()
            view!!.findViewById<BoldTextView>(R.id.text_child_title).text = resp.title
            onLoadBrandAction(resp.id)
        }
        // 确定
        view!!.findViewById<MediumTextView>(R.id.text_confirm).setOnClickListener {
            // Brands and children are read from their full lists, so a selection hidden by a list
            // shortened to six still counts. Discount ids 3 and 5 build "3,5," and the trailing
            // comma is then cut, giving "3,5".
            var disStr = ""
            for (resp in mDisCountAdapter!!.data) {
                if (resp.isSelect) disStr = disStr + resp.id + ","
            }
            if (disStr.isNotEmpty()) disStr = disStr.substring(0, disStr.length - 1)

            // Brands are single-select, so the last selected id wins. The synthetic -1 entry means
            // no brand filter.
            var brandStr = ""
            for (resp in mBrandList!!) {
                if (resp.isSelect) brandStr = resp.id.toString()
            }
            if (brandStr == "-1") {
                brandStr = ""
            }

            var childStr = ""
            for (resp in mChildList!!) {
                if (resp.isSelect) childStr = childStr + resp.id + ","
            }
            if (childStr.isNotEmpty()) childStr = childStr.substring(0, childStr.length - 1)

            // With nothing selected the host is not called.
            if (disStr.isEmpty() && brandStr.isEmpty() && childStr.isEmpty()) {
                showToast("请选择筛选条件")
                return@setOnClickListener
            }

            // ShopListAct, ShopSearchListAct and ShopBrandHomeActNew host this fragment; each takes the filter.
            val act = context
            // Hosts other than the first two are cast to ShopListAct.
            val onScreening: (String, String, String) -> Unit = when (act) {
                is ShopSearchListAct -> act::onScreeningAction
                is ShopBrandHomeActNew -> act::onScreeningAction
                else -> (act as ShopListAct)::onScreeningAction
            }
            // With no real brand, the three strings pass in order. With a brand and items both
            // picked, the item ids take the second slot and the third is empty: discount "3",
            // brand 12 and items "40,41" give ("3", "40,41", ""). With a brand and no items, the
            // brand id goes second.
            if (brandStr.isEmpty()) {
                // 优惠活动 or 品牌
                onScreening(disStr, brandStr, childStr)
            } else {
                // 品牌 or 分类
                if (childStr.isEmpty()) {
                    onScreening(disStr, brandStr, childStr)
                } else {
                    onScreening(disStr, childStr, "")
                }
            }
        }
    }

    /**
     * 商品优惠
     */
    fun initDiscountRecyclerView() {
        mDisCountList = ArrayList()
        view!!.findViewById<RecyclerView>(R.id.rv_discount).setHasFixedSize(true)
        view!!.findViewById<RecyclerView>(R.id.rv_discount).isNestedScrollingEnabled = false
        view!!.findViewById<RecyclerView>(R.id.rv_discount).isFocusableInTouchMode = false
        mDisCountAdapter = DisCountAdapter(view!!.findViewById(R.id.rv_discount))
        view!!.findViewById<RecyclerView>(R.id.rv_discount).layoutManager = GridLayoutManager(context, 3)
        view!!.findViewById<RecyclerView>(R.id.rv_discount).adapter = mDisCountAdapter
        view!!.findViewById<RecyclerView>(R.id.rv_discount).itemAnimator = DefaultItemAnimator()

        // Discounts are multi-select: a tap flips only that entry and redraws its row.
        mDisCountAdapter!!.setOnItemChildClickListener { _, childView, position ->
            val resp = mDisCountAdapter!!.data[position]
            if (childView.id == R.id.itemLayout) {
                resp.isSelect = !resp.isSelect
                mDisCountAdapter!!.notifyItemChanged(position)
            }
        }
    }

    /**
     * 商品品牌
     */
    fun initBrandRecyclerView() {
        mBrandList = ArrayList()
        view!!.findViewById<RecyclerView>(R.id.rv_brand).setHasFixedSize(true)
        view!!.findViewById<RecyclerView>(R.id.rv_brand).isNestedScrollingEnabled = false
        view!!.findViewById<RecyclerView>(R.id.rv_brand).isFocusableInTouchMode = false
        mBrandAdapter = BrandAdapter(view!!.findViewById(R.id.rv_brand))
        view!!.findViewById<RecyclerView>(R.id.rv_brand).layoutManager = GridLayoutManager(context, 3)
        view!!.findViewById<RecyclerView>(R.id.rv_brand).adapter = mBrandAdapter
        view!!.findViewById<RecyclerView>(R.id.rv_brand).itemAnimator = DefaultItemAnimator()

        // Position is both the adapter index and the mBrandList index, because the collapsed data
        // is a prefix of the list. The previous brand is cleared before the tapped one is set,
        // then its items are fetched.
        mBrandAdapter!!.setOnItemChildClickListener { _, childView, position ->
            val resp = mBrandAdapter!!.data[position]
            if (childView.id == R.id.itemLayout) {
                mBrandList!![mLastPosition].isSelect = false
                mBrandAdapter!!.notifyItemChanged(mLastPosition)
                resp.isSelect = true
                mBrandAdapter!!.notifyItemChanged(position)
                mLastPosition = position

                view!!.findViewById<BoldTextView>(R.id.text_child_title).text = resp.title
                onLoadBrandAction(resp.id)
            }
        }
    }

    /**
     * 品牌的分类
     */
    fun initChildRecyclerView() {
        mChildList = ArrayList()
        view!!.findViewById<RecyclerView>(R.id.rv_child).setHasFixedSize(true)
        view!!.findViewById<RecyclerView>(R.id.rv_child).isNestedScrollingEnabled = false
        view!!.findViewById<RecyclerView>(R.id.rv_child).isFocusableInTouchMode = false
        mChildAdapter = ChildAdapter(view!!.findViewById(R.id.rv_child))
        mChildAdapter!!.setShowImageView(true)
        view!!.findViewById<RecyclerView>(R.id.rv_child).layoutManager = GridLayoutManager(context, 3)
        view!!.findViewById<RecyclerView>(R.id.rv_child).adapter = mChildAdapter
        view!!.findViewById<RecyclerView>(R.id.rv_child).itemAnimator = DefaultItemAnimator()

        // Items are multi-select, like discounts.
        mChildAdapter!!.setOnItemChildClickListener { _, childView, position ->
            val resp = mChildAdapter!!.data[position]
            if (childView.id == R.id.itemLayout) {
                resp.isSelect = !resp.isSelect
                mChildAdapter!!.notifyItemChanged(position)
            }
        }
    }

    /**
     * 优惠
     */
    fun setDiscountDataList(disList: ArrayList<BrandResp>) {
        // Only the first non-empty fill counts, so later host calls cannot wipe the selections.
        if (mDisCountList!!.size > 0) return
        mDisCountList!!.addAll(disList)
        mDisCountAdapter!!.setData(mDisCountList)
    }

    /**
     * 品牌
     */
    fun setBrandDataList(brandList: ArrayList<BrandResp>, checkTypeId: Int) {
        if (mBrandList!!.size > 0) return
        // Synthetic entry with id -1 standing for all brands. Confirm turns it into an empty brand
        // string, and onLoadBrandAction sends no pid for it.
        val resp = BrandResp()
        resp.id = -1
        resp.title = "品牌"
        // A checkTypeId of zero or less means no brand is preselected, so the synthetic entry
        // starts selected.
        if (checkTypeId <= 0)
            resp.isSelect = true
        mBrandList!!.add(resp)
        mBrandList!!.addAll(brandList)

        var checkPosition = 0
        // When the list is collapsed, only the first six entries are searched. A checkTypeId found
        // beyond index 5 is therefore not matched, and the else branch below selects entry 0.
        if (mBrandList!!.size > 6) {
            val list = ArrayList<BrandResp>()
            for (index in 0 until 6) {
                val tempResp = mBrandList!![index]
                if (checkTypeId > 0 && tempResp.id == checkTypeId) {
                    tempResp.isSelect = true
                    checkBrandObj = tempResp
                    checkPosition = index
                }
                list.add(tempResp)
            }
            mBrandAdapter!!.setData(list)
        } else {
            mBrandList!!.find { checkTypeId > 0 && it.id == checkTypeId }?.let { it.isSelect = true; checkBrandObj = it; checkPosition = mBrandList!!.indexOf(it) }
            mBrandAdapter!!.setData(mBrandList)
        }

        // Example: checkTypeId 12 at list index 3 selects that entry, sets mLastPosition to 3,
        // shows its title and loads its items. Without a match, entry 0 is selected and nothing is
        // fetched.
        if (checkTypeId > 0 && checkBrandObj.id == checkTypeId) {
            mBrandAdapter!!.notifyItemChanged(checkPosition)
            mLastPosition = checkPosition
            view!!.findViewById<BoldTextView>(R.id.text_child_title).text = checkBrandObj.title
            onLoadBrandAction(checkBrandObj.id)
        } else {
            mBrandList!![0].isSelect = true
            mBrandAdapter!!.notifyItemChanged(0)
        }
    }

    /**
     * 分类
     */
    fun setChildDataList(childList: ArrayList<BrandResp>) {
        // Skipped once the list holds anything. If onLoadBrandAction's response has already filled
        // it, this call does nothing; if it runs first, a later response replaces its contents.
        if (mChildList!!.size > 0) return
        mChildList!!.addAll(childList)
        if (mChildList!!.size > 6) {
            val list = ArrayList<BrandResp>()
            for (index in 0 until 6) {
                list.add(mChildList!![index])
            }
            // Switches the grid to logo mode before setData so the rows bind with logos.
            mChildAdapter!!.setShowImageView(true)
            mChildAdapter!!.setData(list)
        } else {
            mChildAdapter!!.setData(mChildList)
        }
    }

    /**
     * 查询品牌数据
     */
    private fun onLoadBrandAction(pId: Int) {
        // onRequestFinish hides this indicator again.
        showLoading("")
        val params = HashMap<String, String>()
        // -1 asks for the top level: no pid is sent, the response's "brand" array is read and
        // shown as logos. Any other id sends pid, reads "data" and shows the entries as text.
        if (pId != -1) {
            params["pid"] = "$pId"
        }
        onRequestAction(HttpUrls.SHOP_PRODUCT_BRAND_URL, HttpUrls.getRequestBody(params),
                object : IRequestCallback {
                    override fun onRequestSuccess(msg: String, response: String) {
                        val responseObj = JSONObject(response)
                        var resData: String
                        if (pId == -1) {
                            resData = responseObj.getString("brand")
                        } else {
                            resData = responseObj.getString("data")
                        }
                        val type = object : TypeToken<List<BrandResp>>() {}.type
                        // A null parse result becomes an empty list, which empties the item grid.
                        val dataList: List<BrandResp> = Gson().fromJson<List<BrandResp>>(resData, type) ?: ArrayList()

                        mChildList!!.clear()
                        mChildList!!.addAll(dataList)
                        // setShowImageView does not redraw, so the mode is set before setData
                        // rebinds the rows.
                        if (pId == -1) {
                            mChildAdapter!!.setShowImageView(true)
                        } else {
                            mChildAdapter!!.setShowImageView(false)
                        }
                        if (mChildList!!.size > 6) {
                            val list = ArrayList<BrandResp>()
                            for (index in 0 until 6) {
                                list.add(mChildList!![index])
                            }
                            mChildAdapter!!.setData(list)
                        } else {
                            mChildAdapter!!.setData(mChildList)
                        }
                    }

                    // On error the previous item list stays on screen.
                    override fun onRequestError(response: String) {}

                    override fun onRequestFinish() {
                        hideLoading()
                    }
                })
    }

    override fun processLogic(savedInstanceState: Bundle?) {}

    override fun initData() {}


    /**
     * Discount cells are text only, and text_status stays hidden even when selected, unlike the
     * brand and item cells.
     */
    class DisCountAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<BrandResp>(recyclerView, R.layout.act_shop_menu_item) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: BrandResp) {
            val titleView = helper.getTextView(R.id.text_title)
            titleView.text = model.title
            helper.setVisibility(R.id.text_layout, View.VISIBLE)
            helper.setVisibility(R.id.text_status, View.GONE)
            helper.setVisibility(R.id.relative_layout_img, View.GONE)

            if (model.isSelect) {
                titleView.setTextColor(Color.parseColor("#01c3c5"))
                titleView.setBackgroundResource(R.drawable.base_frame_theme)
            } else {
                titleView.setTextColor(Color.parseColor("#000000"))
                titleView.setBackgroundResource(R.drawable.base_frame_gray)
            }
        }
    }

    /**
     * Text cells whose text_status view shows only on the selected brand.
     */
    class BrandAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<BrandResp>(recyclerView, R.layout.act_shop_menu_item) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: BrandResp) {
            val titleView = helper.getTextView(R.id.text_title)
            titleView.text = model.title
            helper.setVisibility(R.id.text_layout, View.VISIBLE)
            helper.setVisibility(R.id.relative_layout_img, View.GONE)

            if (model.isSelect) {
                titleView.setTextColor(Color.parseColor("#01c3c5"))
                titleView.setBackgroundResource(R.drawable.base_frame_theme)
                helper.setVisibility(R.id.text_status, View.VISIBLE)
            } else {
                titleView.setTextColor(Color.parseColor("#000000"))
                titleView.setBackgroundResource(R.drawable.base_frame_gray)
                helper.setVisibility(R.id.text_status, View.GONE)
            }
        }
    }

    /**
     * Item cells shown in one of two modes: logo images for the top-level list, or text titles for
     * a brand's items.
     */
    class ChildAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<BrandResp>(recyclerView, R.layout.act_shop_menu_item) {

        /**
         * Read on each bind only, so callers set it before setData or a redraw.
         */
        var isShowImg: Boolean = false

        fun setShowImageView(isShow: Boolean) {
            isShowImg = isShow
        }

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: BrandResp) {
            if (isShowImg) {
                // 品牌图标
                helper.setVisibility(R.id.text_layout, View.GONE)
                val imgLayoutView = helper.getView(R.id.relative_layout_img) as RelativeLayout
                imgLayoutView.visibility = View.VISIBLE
                val imgView = helper.getImageView(R.id.img_logo)
                // The logo comes from imgurl; in this mode selection changes the frame and the
                // img_status view instead of any text colour.
                ImageUtil.getInstance().loadImage(mContext, imgView, model.imgurl)

                if (model.isSelect) {
                    imgLayoutView.setBackgroundResource(R.drawable.base_frame_theme)
                    helper.setVisibility(R.id.img_status, View.VISIBLE)
                } else {
                    imgLayoutView.setBackgroundResource(R.drawable.base_frame_gray)
                    helper.setVisibility(R.id.img_status, View.GONE)
                }
            } else {
                // 分类
                helper.setVisibility(R.id.text_layout, View.VISIBLE)
                helper.setVisibility(R.id.relative_layout_img, View.GONE)

                val titleView = helper.getTextView(R.id.text_title)
                titleView.text = model.title

                if (model.isSelect) {
                    titleView.setTextColor(Color.parseColor("#01c3c5"))
                    titleView.setBackgroundResource(R.drawable.base_frame_theme)
                    helper.setVisibility(R.id.text_status, View.VISIBLE)
                } else {
                    titleView.setTextColor(Color.parseColor("#000000"))
                    titleView.setBackgroundResource(R.drawable.base_frame_gray)
                    helper.setVisibility(R.id.text_status, View.GONE)
                }

            }
        }
    }
}
