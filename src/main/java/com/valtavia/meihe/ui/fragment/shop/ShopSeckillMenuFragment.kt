/*
 * Runs a filter panel for the seckill product list, made of three grids of BrandResp items:
 * discount types, brands, and a second list that shows either logos or text categories. Each item
 * keeps its own selection in its isSelect flag. The host fills the lists through the three
 * set...DataList methods, and the brand and second grids show at most six items until their "all"
 * toggle expands them. Choosing a brand reloads the second list from the server. Confirm joins the
 * selected ids into strings and passes them to the hosting ShopSeckillListAct. The init methods
 * must run before any setter or listener, because those dereference the lists and adapters with
 * !!.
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
import com.valtavia.meihe.ui.act.shop.ShopSeckillListAct
import org.json.JSONObject

/**
 * 秒杀菜单栏
 */
class ShopSeckillMenuFragment : ProFragment() {

    var mDisCountAdapter: DisCountAdapter? = null
    var mBrandAdapter: BrandAdapter? = null
    var mChildAdapter: ChildAdapter? = null
    /**
     * Index of the brand marked selected in the last click or reset. The next brand click clears
     * that item, and reset puts it back to 0, the placeholder brand.
     */
    var mLastPosition = 0
    /**
     * These are the full lists. An adapter may hold only a six-item sublist, but that sublist
     * contains the same objects, so an isSelect change is seen through both.
     */
    var mDisCountList: ArrayList<BrandResp>? = null
    var mBrandList: ArrayList<BrandResp>? = null
    var mChildList: ArrayList<BrandResp>? = null

    override fun getRootLayoutResID(): Int {
        return R.layout.act_shop_menu
    }

    override fun initData() {

    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    /**
     * Each init method creates its list and adapter. The listeners and the set...DataList methods
     * later dereference both with !!, so this has to run first.
     */
    override fun initView() {
        hideToolbar()

        initDiscountRecyclerView()
        initBrandRecyclerView()
        initChildRecyclerView()
    }

    override fun initListener() {
        requireView().findViewById<MediumTextView>(R.id.text_brand_all).setOnClickListener {
            // Works as a toggle. If more than six items are shown, it collapses to the first six;
            // otherwise it shows the full list. For example, with 10 brands the grid starts at 6,
            // the first tap shows 10, and the next tap shows 6 again. A list of six or fewer is
            // shown in full either way.
            if (mBrandAdapter!!.data.size > 6) {
                val list = ArrayList<BrandResp>()
                for (i in 0..5) {
                    list.add(mBrandList!![i])
                }
                mBrandAdapter!!.setData(list)
            } else {
                mBrandAdapter!!.setData(mBrandList)
            }
        }
        requireView().findViewById<MediumTextView>(R.id.text_child_all).setOnClickListener {
            if (mChildAdapter!!.data.size > 6) {
                val list = ArrayList<BrandResp>()
                for (i in 0..5) {
                    list.add(mChildList!![i])
                }
                mChildAdapter!!.setData(list)
            } else {
                mChildAdapter!!.setData(mChildList)
            }
        }
        // Clears every discount and brand selection, then reselects the placeholder brand at index
        // 0 (id -1). It reloads the second list with -1, which fetches the logo list again and
        // replaces any selections made in it.
        requireView().findViewById<MediumTextView>(R.id.text_reset).setOnClickListener {
            for (resp in mDisCountList!!) {
                resp.isSelect = false
            }
            mDisCountAdapter!!.notifyDataSetChanged()
            for (resp in mBrandList!!) {
                resp.isSelect = false
            }
            val resp = mBrandList!![0]
            resp.isSelect = true
            mLastPosition = 0
            mBrandAdapter!!.notifyDataSetChanged()
            requireView().findViewById<BoldTextView>(R.id.text_child_title).text = resp.title
            onLoadBrandAction(resp.id)
        }
        requireView().findViewById<MediumTextView>(R.id.text_confirm).setOnClickListener {
            var type = ""
            // Joins the selected discount ids with commas. For example, selected ids 2 and 5 give
            // "2,5," here and "2,5" after the trim below. The isNotEmpty guard keeps an empty
            // string from being cut.
            for (resp in mDisCountAdapter!!.data) {
                if (resp.isSelect) {
                    type += "${resp.id},"
                }
            }
            if (type.isNotEmpty()) {
                type = type.substring(0, type.length - 1)
            }
            var brandId = ""
            // Brands are single-select, so at most one is expected. If several were flagged, the
            // last one in list order wins.
            for (resp in mBrandList!!) {
                if (resp.isSelect) {
                    brandId = "${resp.id}"
                }
            }
            // The placeholder brand means no brand filter, so its id becomes an empty string.
            if (brandId == "-1") {
                brandId = ""
            }
            var categoryId = ""
            for (resp in mChildList!!) {
                if (resp.isSelect) {
                    categoryId += "${resp.id},"
                }
            }
            if (categoryId.isNotEmpty()) {
                categoryId = categoryId.substring(0, categoryId.length - 1)
            }
            // With no discount, no real brand and no second-list item selected, the user gets a
            // toast and nothing is sent to the host.
            if (type.isEmpty() && brandId.isEmpty() && categoryId.isEmpty()) {
                showToast("请选择筛选条件")
                return@setOnClickListener
            }
            // The first two branches pass the three strings unchanged. When both a brand and
            // second-list items are selected, the categoryId string goes in the second argument
            // and the third is empty. The cast throws ClassCastException if the fragment is hosted
            // by any other activity.
            if (brandId.isEmpty()) {
                // 未选择品牌
                (context as ShopSeckillListAct).onScreeningAction(type, brandId, categoryId)
            } else if (categoryId.isEmpty()) {
                // 只选择品牌
                (context as ShopSeckillListAct).onScreeningAction(type, brandId, categoryId)
            } else {
                // 选择品牌和分类
                (context as ShopSeckillListAct).onScreeningAction(type, categoryId, "")
            }
        }
    }

    /**
     * Sets up a three-column discount grid with nested scrolling turned off, so the enclosing
     * layout does the scrolling.
     */
    fun initDiscountRecyclerView() {
        mDisCountList = ArrayList<BrandResp>()
        requireView().findViewById<RecyclerView>(R.id.rv_discount).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rv_discount).isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.rv_discount).isFocusableInTouchMode = false
        mDisCountAdapter = DisCountAdapter(requireView().findViewById(R.id.rv_discount))
        requireView().findViewById<RecyclerView>(R.id.rv_discount).apply {
            layoutManager = GridLayoutManager(this@ShopSeckillMenuFragment.context, 3)
            adapter = mDisCountAdapter
            itemAnimator = DefaultItemAnimator()
        }
        // Discount items are multi-select: each tap on itemLayout flips that item's flag and
        // rebinds only that row.
        mDisCountAdapter!!.setOnItemChildClickListener { _, childView, position ->
            val resp = mDisCountAdapter!!.data[position]
            when (childView.id) {
                R.id.itemLayout -> {
                    resp.isSelect = !resp.isSelect
                    mDisCountAdapter!!.notifyItemChanged(position)
                }
            }
        }
    }

    /**
     * Sets up the three-column brand grid. Brand selection is single-select and is tracked through
     * mLastPosition.
     */
    fun initBrandRecyclerView() {
        mBrandList = ArrayList<BrandResp>()
        requireView().findViewById<RecyclerView>(R.id.rv_brand).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rv_brand).isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.rv_brand).isFocusableInTouchMode = false
        mBrandAdapter = BrandAdapter(requireView().findViewById(R.id.rv_brand))
        requireView().findViewById<RecyclerView>(R.id.rv_brand).apply {
            layoutManager = GridLayoutManager(this@ShopSeckillMenuFragment.context, 3)
            adapter = mBrandAdapter
            itemAnimator = DefaultItemAnimator()
        }
        mBrandAdapter!!.setOnItemChildClickListener { _, childView, position ->
            val resp = mBrandAdapter!!.data[position]
            when (childView.id) {
                R.id.itemLayout -> {
                    // 列表收起后，上次选中项可能已不在适配器数据中
                    mBrandList!![mLastPosition].isSelect = false
                    // mLastPosition is also used as an adapter position here, so the row that was
                    // cleared gets rebound.
                    mBrandAdapter!!.notifyItemChanged(mLastPosition)
                    resp.isSelect = true
                    mBrandAdapter!!.notifyItemChanged(position)
                    mLastPosition = position
                    // The section title follows the chosen brand, and the second list is reloaded
                    // for that brand's id.
                    requireView().findViewById<BoldTextView>(R.id.text_child_title).text = resp.title
                    onLoadBrandAction(resp.id)
                }
            }
        }
    }

    /**
     * The second grid starts in image mode to match the initial list, which shows logos.
     */
    fun initChildRecyclerView() {
        mChildList = ArrayList()
        requireView().findViewById<RecyclerView>(R.id.rv_child).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rv_child).isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.rv_child).isFocusableInTouchMode = false
        mChildAdapter = ChildAdapter(requireView().findViewById(R.id.rv_child))
        mChildAdapter!!.setShowImageView(true)
        requireView().findViewById<RecyclerView>(R.id.rv_child).apply {
            layoutManager = GridLayoutManager(this@ShopSeckillMenuFragment.context, 3)
            adapter = mChildAdapter
            itemAnimator = DefaultItemAnimator()
        }
        // Second-list items are multi-select, toggled the same way as discounts.
        mChildAdapter!!.setOnItemChildClickListener { _, childView, position ->
            val resp = mChildAdapter!!.data[position]
            when (childView.id) {
                R.id.itemLayout -> {
                    resp.isSelect = !resp.isSelect
                    mChildAdapter!!.notifyItemChanged(position)
                }
            }
        }
    }

    /**
     * Only the first non-empty call takes effect. Later calls return while the list already has
     * items, and the discount grid is never truncated.
     */
    fun setDiscountDataList(disList: ArrayList<BrandResp>) {
        // 已经显示出来得列表不需要再次赋值
        if (mDisCountList!!.size > 0) {
            return
        }
        mDisCountList!!.addAll(disList)
        mDisCountAdapter!!.setData(mDisCountList)
    }

    /**
     * Same one-time guard as the discount list.
     */
    fun setBrandDataList(brandList: ArrayList<BrandResp>) {
        if (mBrandList!!.size > 0) {
            return
        }
        // Prepends a selected placeholder with id -1 as the "no brand" entry. This keeps index 0
        // in line with mLastPosition's initial value and with reset. For example, 8 brands from
        // the host become 9 items, and the first six shown are the placeholder plus five brands.
        val resp = BrandResp()
        resp.id = -1
        resp.title = "品牌"
        resp.isSelect = true
        mBrandList!!.add(resp)
        mBrandList!!.addAll(brandList)
        if (mBrandList!!.size > 6) {
            val list = ArrayList<BrandResp>()
            for (i in 0..5) {
                list.add(mBrandList!![i])
            }
            mBrandAdapter!!.setData(list)
        } else {
            mBrandAdapter!!.setData(mBrandList)
        }
    }

    /**
     * After onLoadBrandAction has filled mChildList, this call is ignored. If a response left the
     * list empty, the next call fills it again.
     */
    fun setChildDataList(childList: ArrayList<BrandResp>) {
        // 已经显示出来得列表不需要再次赋值
        if (mChildList!!.size > 0) {
            return
        }
        mChildList!!.addAll(childList)
        if (mChildList!!.size > 6) {
            val list = ArrayList<BrandResp>()
            for (i in 0..5) {
                list.add(mChildList!![i])
            }
            mChildAdapter!!.setShowImageView(true)
            mChildAdapter!!.setData(list)
        } else {
            mChildAdapter!!.setData(mChildList)
        }
    }

    /**
     * With pid -1 the request is sent without a pid, the result is read from the "brand" key and
     * shown as logos. Any other id is sent as pid, read from the "data" key and shown as text.
     */
    private fun onLoadBrandAction(pId: Int) {
        showLoading("")
        val map = hashMapOf<String, String>()
        if (pId != -1) {
            map["pid"] = "${pId}"
        }
        onRequestAction(HttpUrls.SHOP_PRODUCT_BRAND_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObject = JSONObject(response)
                val childList: List<BrandResp>?
                childList = if (pId == -1) {
                    val data = jsonObject.getString("brand")
                    Gson().fromJson(data, object : TypeToken<List<BrandResp>>() {}.type)
                } else {
                    val data = jsonObject.getString("data")
                    Gson().fromJson(data, object : TypeToken<List<BrandResp>>() {}.type)
                }
                // A null parse result is treated as an empty list.
                val list = childList ?: ArrayList()
                // Clears and refills in place, so mChildList stays the same object that the
                // confirm and toggle handlers read.
                mChildList!!.clear()
                mChildList!!.addAll(list)
                if (pId == -1) {
                    mChildAdapter!!.setShowImageView(true)
                } else {
                    mChildAdapter!!.setShowImageView(false)
                }
                // Shows the first six items when there are more than six, in line with the
                // collapsed state of the "all" toggle.
                if (mChildList!!.size > 6) {
                    val newList = ArrayList<BrandResp>()
                    for (i in 0..5) {
                        newList.add(mChildList!![i])
                    }
                    mChildAdapter!!.setData(newList)
                } else {
                    mChildAdapter!!.setData(mChildList)
                }
            }

            // Hides the loading indicator that was shown before the request.
            override fun onRequestFinish() {
                hideLoading()
            }

            // Nothing is done here, so the second list keeps its previous contents.
            override fun onRequestError(response: String) {

            }

        })
    }

    /**
     * Binds discount items as text only, with the status mark always hidden. Selection shows as
     * the theme color and frame, and an unselected item gets black text on a gray frame.
     */
    class DisCountAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<BrandResp>(
            recyclerView,
            R.layout.act_shop_menu_item
        ) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        /**
         * The whole row is rebound on every call, so the previous state of a recycled view does
         * not carry over.
         */
        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: BrandResp) {
            val textView = helper.getTextView(R.id.text_name)
            textView.text = model.title
            helper.setVisibility(R.id.text_layout, View.VISIBLE)
            helper.setVisibility(R.id.text_status, View.GONE)
            helper.setVisibility(2131296791, View.GONE)
            if (model.isSelect) {
                textView.setTextColor(Color.parseColor("#01c3c5"))
                textView.setBackgroundResource(R.drawable.base_frame_theme)
            } else {
                textView.setTextColor(Color.parseColor("#000000"))
                textView.setBackgroundResource(R.drawable.base_frame_gray)
            }
        }
    }

    /**
     * Binds the same item layout as text. When an item is selected it also shows text_status next
     * to the theme styling.
     */
    class BrandAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<BrandResp>(
            recyclerView,
            R.layout.act_shop_menu_item
        ) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: BrandResp) {
            val textView = helper.getTextView(R.id.text_name)
            textView.text = model.title
            helper.setVisibility(R.id.text_layout, View.VISIBLE)
            helper.setVisibility(2131296791, View.GONE)
            if (model.isSelect) {
                textView.setTextColor(Color.parseColor("#01c3c5"))
                textView.setBackgroundResource(R.drawable.base_frame_theme)
                helper.setVisibility(R.id.text_status, View.VISIBLE)
            } else {
                textView.setTextColor(Color.parseColor("#000000"))
                textView.setBackgroundResource(R.drawable.base_frame_gray)
                helper.setVisibility(R.id.text_status, View.GONE)
            }
        }
    }

    /**
     * Binds the second list in one of two modes chosen by isShowImg: a logo layout or the text
     * layout. Each mode hides the other's views.
     */
    class ChildAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<BrandResp>(
            recyclerView,
            R.layout.act_shop_menu_item
        ) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        /**
         * This flag is read only at bind time. Changing it does not rebind rows by itself, so
         * callers follow it with setData.
         */
        var isShowImg = false
        fun setShowImageView(isShow: Boolean) {
            isShowImg = isShow
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: BrandResp) {
            // Image mode hides the text layout, loads imgurl into img_logo, and marks selection
            // with the frame and img_status.
            if (isShowImg) {
                helper.setVisibility(R.id.text_layout, View.GONE)
                val layout = helper.getView(2131296791) as RelativeLayout
                layout.visibility = View.VISIBLE
                val imageView = helper.getImageView(R.id.img_logo)
                ImageUtil.getInstance().loadImage(mContext, imageView, model.imgurl)
                if (model.isSelect) {
                    layout.setBackgroundResource(R.drawable.base_frame_theme)
                    helper.setVisibility(R.id.img_status, View.VISIBLE)
                } else {
                    layout.setBackgroundResource(R.drawable.base_frame_gray)
                    helper.setVisibility(R.id.img_status, View.GONE)
                }
            } else {
                helper.setVisibility(R.id.text_layout, View.VISIBLE)
                helper.setVisibility(2131296791, View.GONE)
                val textView = helper.getTextView(R.id.text_name)
                textView.text = model.title
                if (model.isSelect) {
                    textView.setTextColor(Color.parseColor("#01c3c5"))
                    textView.setBackgroundResource(R.drawable.base_frame_theme)
                    helper.setVisibility(R.id.text_status, View.VISIBLE)
                } else {
                    textView.setTextColor(Color.parseColor("#000000"))
                    textView.setBackgroundResource(R.drawable.base_frame_gray)
                    helper.setVisibility(R.id.text_status, View.GONE)
                }
            }
        }
    }
}
