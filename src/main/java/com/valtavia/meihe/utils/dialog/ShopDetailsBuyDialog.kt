/*
 * Shows a bottom-sheet purchase dialog for one product: a list of spec rows, each with a quantity
 * editor, plus a running count, a total price, a gift-tier hint and a limit-buy text.
 * setProductInfo fills the header and loads rows into ItemAdapter, taken either from son_list or
 * built from package_list in combination mode. It uses the adapter created in initView, so the
 * dialog's views must be set up before it is called. Plus/minus clicks and typed numbers both
 * write the row's num, clamp it against stock, seckill and limit-buy caps, then call
 * setBuyTotalAndNum, which recomputes mTotalNum and every price label. The action buttons check
 * the minimum-quantity and limit rules before handing the details and the current rows to OnClick.
 */
package com.valtavia.meihe.utils.dialog

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.dialog.BaseDialog
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.http.resp.ProductDetailsResp
import com.valtavia.meihe.utils.LimitBuyHelper
import com.valtavia.meihe.utils.PriceUtils
import com.valtavia.meihe.utils.WxRpxPriceSpanUtil
import java.text.DecimalFormat

class ShopDetailsBuyDialog(context: Context?,  //购物种类 1加入购物车,2立即购买,3底部全部显示
        private val onClick: OnClick) : BaseDialog(context) {

    //对外回调
    interface OnClick {
        /**
         * Receives the clicked button, the product last passed to setProductInfo, and a new list
         * holding the dialog's current row objects, including rows with num 0.
         */
        fun click(view: View,
                  details: ProductDetailsResp,
                  //商品列表
                  specList: ArrayList<ProductDetailsResp.SonResp>)
    }

     /**
      * Read by initView, which passes it to setShowType, so assigning it before the dialog builds
      * its views chooses the initial button layout.
      */
     var mType: Int = 3

    //适配器
    private var mAdapter: ItemAdapter? = null
    /**
     * Cached by setBuyTotalAndNum so onViewClick can check the minimum and limit rules without
     * summing the rows again.
     */
    private var mTotalNum: Int = 0
    private var mDetails: ProductDetailsResp? = null
    /**
     * True only when the caller asked for combination mode and the product has at least one
     * package; it switches the row source, the pricing and the visibility of the gift and postage
     * rows.
     */
    private var mCombinationActivity = false
    /**
     * First gallery image of the product, used whenever a spec has no usable image URL; it is
     * empty until setProductInfo runs.
     */
    private var mFallbackImage: String = ""

    override fun initWindow() {
        // Integer division sets the height to two thirds of the phone height, for example 2400 / 3
        // * 2 = 1600, anchored to the bottom.
        windowDeploy(-1f, Apps.getPhoneHeight() / 3 * 2, Gravity.BOTTOM)
        this.window?.setWindowAnimations(R.style.ShopDetailsBuyDialogAnimation)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        // Applies whatever mType holds at this point, so a type set earlier through mType takes
        // effect here.
        setShowType(mType)

        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerView).isFocusableInTouchMode = false
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        //适配
        mAdapter = ItemAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        val adapter = mAdapter!!
        // At this point the fallback is usually still empty; setProductInfo pushes the real value
        // into the adapter again later.
        adapter.setFallbackImage(mFallbackImage)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        //适配图片
        adapter.setSpecImageListener {
            // Fired when a row itself is tapped or its quantity box gains focus, and swaps the
            // large header image to that spec.
            ImageUtil.getInstance().loadImage(context, findViewById<ImageView>(R.id.img_product), getSpecImageUrl(it))
        }
        //事件
        adapter.setOnItemChildClickListener { _, v, p ->

            val d = adapter.data[p]
            findViewById<RecyclerView>(R.id.recyclerView).clearFocus()

            // 点击规格行切换大图
            if (v.id == R.id.spec_row) {
                ImageUtil.getInstance().loadImage(context, findViewById<ImageView>(R.id.img_product), getSpecImageUrl(d))
                return@setOnItemChildClickListener
            }

            // 点击减号/加号切换大图
            if (v.id == R.id.img_jian || v.id == R.id.img_jia) {
                ImageUtil.getInstance().loadImage(context, findViewById<ImageView>(R.id.img_product), getSpecImageUrl(d))
            }


            // A minus at 0 stays at 0 and shows a toast. A plus is checked first against the
            // seckill cap and then against the limit-buy cap on the whole basket plus one, and
            // only after that against this row's stock.
            var n = d.num
            //减法
            if (v.id == R.id.img_jian) {
                if (n <= 0) {
                    showToast("该商品数量不可再减少了哦")
                    n = 0
                } else {
                    n--
                }
            } else if (v.id == R.id.img_jia) {
                // Example: with second_kill_num 5 and four items already chosen across all rows,
                // the next total is 5 and the plus goes through; at five chosen the next total is
                // 6, which is blocked.
                if (isSeckillBlocked(getSelectedTotalNum() + 1)) {
                    showToast(buildSeckillToastText())
                    return@setOnItemChildClickListener
                } else if (!validateLimitBuyTotal(getSelectedTotalNum() + 1)) {
                    return@setOnItemChildClickListener
                }
                // At stock the quantity stays at stock and a toast is shown, but the row is still
                // refreshed and the totals are still recomputed.
                if (n >= d.stock) {
                    n = d.stock
                    showToast("该商品数量不可再加了哦")
                } else {
                    n++
                }
            }
            d.num = n
            // Rebinding the row rewrites its quantity box through fillData, which guards that
            // write so the watcher does not fire again.
            adapter.notifyItemChanged(p)


            //计算总价
            setBuyTotalAndNum()

        }
        
        // 设置文本变化监听器
        adapter.setOnTextChangeListener(object : OnTextChangeListener {
            // Called by the adapter's watcher after it has already clamped the value to 0..stock.
            // This step adds the seckill and limit-buy caps, which depend on what the other rows
            // hold.
            override fun onTextChanged(position: Int, text: String) {
                val d = adapter.data[position]
                var n = text.toIntOrNull() ?: 0
                
                // 确保数量在合理范围内
                var shouldRefresh = false
                if (n < 0) {
                    n = 0
                shouldRefresh = true
            }

            // Example: with a seckill cap of 5 and other rows holding 3, this row may hold at most
            // 2, so typing 4 becomes 2 and shows the seckill toast.
            val seckillMax = getSeckillMaxForPosition(position)
            var toastText = ""
            if (n > seckillMax) {
                n = seckillMax
                shouldRefresh = true
                toastText = buildSeckillToastText()
            }

            // This check runs after the seckill check, so when both caps cut the value the
            // limit-buy toast text replaces the seckill text.
            val limitMax = getLimitBuyMaxForPosition(position)
            if (n > limitMax) {
                n = limitMax
                shouldRefresh = true
                toastText = getLimitToastText()
            }

            // The stock toast is used only when neither cap has already supplied a message.
            if (n > d.stock) {
                n = d.stock
                shouldRefresh = true
                if (toastText.isBlank()) {
                    toastText = "该商品数量不可再加了哦"
                }
            }

            d.num = n
            setBuyTotalAndNum()

            // The row is rebound only when the typed value was changed, so the box shows the
            // clamped number; plain valid typing does not rebind the row, and focus is not
            // disturbed.
            if (shouldRefresh) {
                adapter.notifyItemChanged(position)
                if (toastText.isNotBlank()) showToast(toastText)
            }
            }
        })
    }

    /**
     * A blank URL or one made only of digits is not treated as an image address, so for example "
     * " or "12345" both resolve to the product's first gallery image.
     */
    private fun getSpecImageUrl(item: ProductDetailsResp.SonResp): String {
        val raw = item.spec_image_url?.trim().orEmpty()
        if (raw.isEmpty() || raw.matches(Regex("^\\d+$"))) return mFallbackImage
        return raw
    }

    /**
     * Value 1 shows only the add-to-cart button in theme style, 2 shows only the buy button, 3
     * shows both with add-to-cart in gray, and any other value shows only btn_buy_add.
     */
    fun setShowType(type: Int) {
        mType = type
        if (type == 1) {
            findViewById<LinearLayout>(R.id.btn_buy).visibility = View.GONE
            findViewById<MediumTextView>(R.id.btn_add_card).visibility = View.VISIBLE
            findViewById<MediumTextView>(R.id.btn_buy_add).visibility = View.GONE

            findViewById<MediumTextView>(R.id.btn_add_card).setBackgroundResource(R.drawable.base_button_theme)
            findViewById<MediumTextView>(R.id.btn_add_card).setTextColor(Color.parseColor("#ffffff"))
        } else if (type == 2) {
            findViewById<LinearLayout>(R.id.btn_buy).visibility = View.VISIBLE
            findViewById<MediumTextView>(R.id.btn_add_card).visibility = View.GONE
            findViewById<MediumTextView>(R.id.btn_buy_add).visibility = View.GONE

            findViewById<MediumTextView>(R.id.btn_add_card).setBackgroundResource(R.drawable.base_frame_gray)
            findViewById<MediumTextView>(R.id.btn_add_card).setTextColor(Color.parseColor("#000000"))
            findViewById<MediumTextView>(R.id.btn_buy_price).setTextColor(Color.parseColor("#ffffff"))
            findViewById<MediumTextView>(R.id.btn_buy_suffix).setTextColor(Color.parseColor("#ffffff"))
        } else if (type == 3) {
            findViewById<LinearLayout>(R.id.btn_buy).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.btn_buy).setBackgroundResource(R.drawable.base_button_theme)
            findViewById<MediumTextView>(R.id.btn_buy_price).setTextColor(Color.parseColor("#ffffff"))
            findViewById<MediumTextView>(R.id.btn_buy_suffix).setTextColor(Color.parseColor("#ffffff"))
            findViewById<MediumTextView>(R.id.btn_add_card).visibility = View.VISIBLE
            findViewById<MediumTextView>(R.id.btn_add_card).setBackgroundResource(R.drawable.base_frame_gray)
            findViewById<MediumTextView>(R.id.btn_add_card).setTextColor(Color.parseColor("#000000"))
            findViewById<MediumTextView>(R.id.btn_buy_add).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.btn_buy).visibility = View.GONE
            findViewById<MediumTextView>(R.id.btn_add_card).visibility = View.GONE
            findViewById<MediumTextView>(R.id.btn_buy_add).visibility = View.VISIBLE
        }
    }

    /**
     * Does nothing when the dialog has no context. The price text goes through WxRpxPriceSpanUtil,
     * and the suffix comes from area_time and is hidden when that is blank.
     */
    private fun applyBuyButtonPriceAndSuffix(priceStr: String) {
        val ctx = context ?: return
        findViewById<MediumTextView>(R.id.btn_buy_price).text =
            WxRpxPriceSpanUtil.buildBuyButtonPriceSpan(ctx, priceStr)
        val suffixRaw = mDetails?.area_time.orEmpty().trim()
        if (suffixRaw.isEmpty()) {
            findViewById<MediumTextView>(R.id.btn_buy_suffix).visibility = View.GONE
            findViewById<MediumTextView>(R.id.btn_buy_suffix).text = ""
        } else {
            findViewById<MediumTextView>(R.id.btn_buy_suffix).visibility = View.VISIBLE
            findViewById<MediumTextView>(R.id.btn_buy_suffix).text =
                WxRpxPriceSpanUtil.buildBuyButtonSuffixSpan(ctx, suffixRaw)
        }
    }

    fun setProductInfo(details: ProductDetailsResp, combinationActivity: Boolean = false) {
        mDetails = details
        // Combination mode is dropped when package_list is empty, so the plain son_list path is
        // used instead.
        mCombinationActivity = combinationActivity && details.package_list.isNotEmpty()

        // 隐藏汇总行与底部右侧
        findViewById<LinearLayout>(R.id.buy_summary_row).visibility = View.GONE
        findViewById<LinearLayout>(R.id.buy_summary_right).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.buy_min_postage_row)
            .visibility = if (mCombinationActivity) View.GONE else View.VISIBLE
        findViewById<RegularTextView>(R.id.text_postage).visibility = View.GONE

        // An empty gallery leaves the fallback as an empty string, and spec rows without their own
        // image then hide their thumbnail.
        mFallbackImage = details.imgarr.firstOrNull()?.imgurl.orEmpty()
        mAdapter?.setFallbackImage(mFallbackImage)
        ImageUtil.getInstance().loadImage(context, findViewById<ImageView>(R.id.img_product), mFallbackImage)
        findViewById<RegularTextView>(R.id.text_title).text = details.title

        findViewById<BoldTextView>(R.id.text_price).text =
            PriceUtils.formatPrice(stringToFormat(details.new_price.toString()))
        // Example: rise_num 2 and danwei "箱" produce "2箱起购".
        findViewById<MediumTextView>(R.id.text_min_num).text = "" + details.rise_num + details.danwei + "起购"
        findViewById<RegularTextView>(R.id.text_postage).text = "（含运费" + stringToFormat(details.postage.toString()) + "）"
        bindLimitBuyText()


        //是否有赠送
        findViewById<LinearLayout>(R.id.gift_layout).visibility =
            if (mCombinationActivity || details.give_info.isEmpty()) View.GONE else View.VISIBLE

        //加高
        if (details.son_list.size > 4 || (mCombinationActivity && details.package_list.size > 4)) {
            windowDeploy(-1f, Apps.getPhoneHeight() / 12 * 11, Gravity.BOTTOM)
        }

        if (mCombinationActivity) {
            // Each package becomes a synthetic spec row that starts at 0 and carries the package
            // price for totals and display. Stock is fixed at 999999, so the stock clamps only act
            // above that value.
            val list = ArrayList<ProductDetailsResp.SonResp>()
            details.package_list.forEach { pkg ->
                val row = details.SonResp()
                row.id = pkg.id
                row.product_id = pkg.product_id
                row.gg_title = pkg.gg_title
                row.stock = 999999
                row.num = 0
                row.act_price = pkg.price
                row.act_unit_price = pkg.unit_price
                row.act_unit = details.danwei
                row.spec_image_url = pkg.spec_image_url
                row.activity_row = true
                list.add(row)
            }
            // Replaces the adapter rows, so any quantities chosen before this call are not kept in
            // combination mode.
            mAdapter!!.data = list
        } else {
            mAdapter!!.data = details.son_list
        }
        // Recomputes the count, price and gift labels right away so they match the rows that were
        // just loaded.
        setBuyTotalAndNum()
    }

    /** 当前弹窗内可提交的规格行（与列表展示一致） */
    fun getCurrentSpecListForSubmit(): ArrayList<ProductDetailsResp.SonResp> {
        // The list is new, but the row objects are the same ones the adapter holds, so later edits
        // in the dialog show through it.
        return ArrayList(mAdapter!!.data)
    }

    /**
     * The count comes from getSelectedTotalNum. In combination mode the price sums num times
     * act_price per row; otherwise it is count times new_price. Example: 3 items at 9.9 give
     * 29.700000000000003, which stringToFormat turns into "29.7".
     */
    private fun setBuyTotalAndNum() {
        val totalNum = getSelectedTotalNum()
        findViewById<RegularTextView>(R.id.text_count).text = "共" + totalNum + "件"
        mTotalNum = totalNum

        if (mCombinationActivity) {
            var total = 0.0
            mAdapter!!.data.forEach { row ->
                if (row.num > 0) {
                    total += row.num * row.act_price
                }
            }
            val priceStr = stringToFormat(total.toString())
            applyBuyButtonPriceAndSuffix(priceStr)
        } else {
            val priceStr = stringToFormat((totalNum * (mDetails?.new_price ?: 0.0)).toString())
            findViewById<BoldTextView>(R.id.text_total_price).text = PriceUtils.formatPrice(priceStr)
            findViewById<LinearLayout>(R.id.buy_summary_right).visibility = View.GONE
            applyBuyButtonPriceAndSuffix(priceStr)
        }

        val details = mDetails ?: return
        // The gift hint uses the first tier, in list order, whose man_num is still above the
        // count. Example: tiers 5→1 and 10→3 with 7 chosen show "再选择3件" and "满10赠3". Once the
        // count reaches or passes every tier, the last tier in the list is shown.
        if (!mCombinationActivity && details.give_info.isNotEmpty()) {
            val next = details.give_info.firstOrNull { totalNum < it.man_num }
            if (next != null) {
                findViewById<MediumTextView>(R.id.text_gift_info).text =
                    "已选数量：" + totalNum + "，再选择" + (next.man_num - totalNum) + "件可参加以下活动："
                findViewById<MediumTextView>(R.id.text_gift_title).text = "满" + next.man_num + "赠" + next.give_num
            } else {
                // This runs only when give_info is non-empty, so taking the last element cannot go
                // out of range.
                val last = details.give_info[details.give_info.size - 1]
                findViewById<MediumTextView>(R.id.text_gift_info).text =
                    "已选数量：" + totalNum + "，可参加以下活动："
                findViewById<MediumTextView>(R.id.text_gift_title).text = "满" + last.man_num + "赠" + last.give_num
            }
        }
        // Rebuilt after every quantity change so the limit text follows the current selection.
        bindLimitBuyText()
    }

    override fun initData() {
        setOnClickListener(R.id.img_close)
        setOnClickListener(R.id.btn_add_card)
        setOnClickListener(R.id.btn_buy)
        setOnClickListener(R.id.btn_buy_add)
    }

    /**
     * Combination mode needs at least one item; otherwise the count must reach rise_num. The
     * limit-buy total is checked after that. Only then does the callback receive the details and
     * the rows.
     */
    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.img_close -> dismiss()
            R.id.btn_add_card, R.id.btn_buy, R.id.btn_buy_add -> {

                if (mCombinationActivity) {
                    if (mTotalNum < 1) {
                        showToast("请选择购买数量")
                        return
                    }
                } else if (mTotalNum < (mDetails?.rise_num ?: 0)) {
                    showToast("还未达到起购数量")
                    return
                }
                if (!validateLimitBuyTotal(mTotalNum)) {
                    return
                }
                // mDetails is set only by setProductInfo, so this click path expects that method
                // to have run.
                onClick.click(v, mDetails!!, getCurrentSpecListForSubmit())
            }
        }
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_shop_buy
    }

    /**
     * The text is hidden and cleared when LimitBuyHelper returns blank, for example when the
     * product has no limit_buy_info.
     */
    private fun bindLimitBuyText() {
        val text = LimitBuyHelper.buildDetailText(mDetails?.limit_buy_info)
        if (text.isBlank()) {
            findViewById<MediumTextView>(R.id.text_limit_buy_desc).visibility = View.GONE
            findViewById<MediumTextView>(R.id.text_limit_buy_desc).text = ""
        } else {
            findViewById<MediumTextView>(R.id.text_limit_buy_desc).visibility = View.VISIBLE
            findViewById<MediumTextView>(R.id.text_limit_buy_desc).text = text
        }
    }

    private fun getSelectedTotalNum(): Int {
        // Negative quantities add nothing, and an adapter that has not been created counts as 0.
        return mAdapter?.data?.sumOf { if (it.num > 0) it.num else 0 } ?: 0
    }

    private fun isSeckillBlocked(nextTotal: Int): Boolean {
        val card = mDetails?.second_kill_num ?: 0
        // Blocking needs is_seckill equal to 1 and a positive second_kill_num. A zero or missing
        // cap never blocks.
        return (mDetails?.is_seckill ?: 0) == 1 && card > 0 && nextTotal > card
    }

    private fun getSeckillMaxForPosition(position: Int): Int {
        val card = mDetails?.second_kill_num ?: 0
        // With no active seckill cap there is no upper bound, so the later min-style comparisons
        // never trigger.
        if ((mDetails?.is_seckill ?: 0) != 1 || card <= 0) return Int.MAX_VALUE
        val others = mAdapter?.data?.filterIndexed { index, _ -> index != position }?.sumOf {
            if (it.num > 0) it.num else 0
        } ?: 0
        // Floored at 0, so when the other rows already exceed the cap this row is forced down to
        // 0.
        return kotlin.math.max(0, card - others)
    }

    private fun buildSeckillToastText(): String {
        val card = mDetails?.second_kill_num ?: 0
        return "当前商品限购" + card + "件"
    }

    /**
     * Same shape as the seckill cap, except the budget is LimitBuyHelper.getRemainNum minus what
     * the other rows hold. Without a local check the bound is Int.MAX_VALUE.
     */
    private fun getLimitBuyMaxForPosition(position: Int): Int {
        val info = mDetails?.limit_buy_info
        if (!LimitBuyHelper.shouldCheckLocally(info)) return Int.MAX_VALUE
        val others = mAdapter?.data?.filterIndexed { index, _ -> index != position }?.sumOf {
            if (it.num > 0) it.num else 0
        } ?: 0
        return kotlin.math.max(0, LimitBuyHelper.getRemainNum(info) - others)
    }

    /**
     * Passes when no local check applies or when the proposed total is within the remaining
     * number; otherwise it can show the helper's toast and returns false.
     */
    private fun validateLimitBuyTotal(nextTotal: Int, showToast: Boolean = true): Boolean {
        val info = mDetails?.limit_buy_info
        if (!LimitBuyHelper.shouldCheckLocally(info)) return true
        if (nextTotal <= LimitBuyHelper.getRemainNum(info)) return true
        if (showToast) showToast(getLimitToastText())
        return false
    }

    private fun getLimitToastText(): String = LimitBuyHelper.buildToastText(mDetails?.limit_buy_info)

    /**
     * Keeps at most two decimals and drops trailing zeros, for example "3.0" becomes "3" and
     * "2.456" becomes "2.46"; text that does not parse gives "0".
     */
    fun stringToFormat(value: String): String {
        return try {
            val number = value.toDouble()
            DecimalFormat("0.##").format(number)
        } catch (e: Exception) {
            "0"
        }
    }

    /**文本变化监听器接口*/
    interface OnTextChangeListener {
        /**
         * position is the adapter index of the edited row, and text is the already clamped number
         * as a string.
         */
        fun onTextChanged(position: Int, text: String)
    }

    //规格列表
    class ItemAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<ProductDetailsResp.SonResp>(recyclerView, R.layout.dialog_shop_buy_item) {

        /**
         * Set by the dialog so that taps on a row and focus on its quantity box can change the
         * dialog's header image.
         */
        private var specImageListener: ((ProductDetailsResp.SonResp) -> Unit)? = null
        private var fallbackImage: String = ""

        fun setSpecImageListener(listener: (ProductDetailsResp.SonResp) -> Unit) {
            specImageListener = listener
        }

        fun setFallbackImage(image: String) {
            fallbackImage = image
        }

        // 文本变化监听器
         var textChangeListener: OnTextChangeListener? = null
        
        // 用于防止重复添加监听器的Map
        private val watcherMap = HashMap<Int, TextWatcher>()

        fun setOnTextChangeListener(listener: OnTextChangeListener) {
            textChangeListener = listener
        }

        /**
         * These three child IDs are routed to the dialog's item-child click handler; other taps on
         * the row go through the convertView listener set in fillData.
         */
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.img_jian)
            helper.setItemChildClickListener(R.id.img_jia)
            helper.setItemChildClickListener(R.id.spec_row)
        }

        /**
         * Rebinds one row. The earlier watcher on this EditText is removed before the text is set,
         * because recycled views would otherwise keep firing watchers that hold stale rows and
         * positions.
         */
        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ProductDetailsResp.SonResp) {

            //规格名称
            helper.convertView.setOnClickListener {
                specImageListener?.invoke(model)
            }

            helper.setText(R.id.text_type_title, model.gg_title)
            
            // 显示规格图片
            val specImage = helper.getView(R.id.spec_image) as ImageView
            // A row without its own image uses the fallback, and the thumbnail is hidden only when
            // both are blank.
            val url = getSpecImageUrlStatic(model, fallbackImage)
            specImage.visibility = if (url.isBlank()) View.GONE else View.VISIBLE
            if (url.isNotBlank()) {
                ImageUtil.getInstance().loadImage(helper.convertView.context, specImage, url)
            } else {
                specImage.setImageDrawable(null)
            }

            // 库存/活动行金额
            val tvStock = helper.getView(R.id.text_stock) as TextView
            // Package rows show price and unit price through the span helper, with "件" as the unit
            // when act_unit is null; plain specs show their stock.
            if (model.activity_row) {
                val unitPrice = stringToFormatStatic(model.act_price.toString())
                val pricePerUnit = stringToFormatStatic(model.act_unit_price.toString())
                tvStock.text =
                    WxRpxPriceSpanUtil.buildActivitySpecStockLine(
                        helper.convertView.context,
                        unitPrice,
                        pricePerUnit,
                        model.act_unit ?: "件"
                    )
            } else {
                tvStock.text = "库存 " + model.stock
            }

            //输入框
            val editText = helper.getView(R.id.text_num) as EditText

            // 移除之前的文本监听器，避免重复添加
            val viewId = editText.hashCode()
            // Watchers are found by the EditText's hash code, so each view has at most one watcher
            // that this map knows about.
            watcherMap[viewId]?.let {
                editText.removeTextChangedListener(it)
            watcherMap.remove(viewId)
            }

            // 设置标记，防止循环触发
            editText.tag = "ignore"
            // The "ignore" tag makes the watcher skip this programmatic write, which would
            // otherwise be read as user input.
            helper.setText(R.id.text_num, "" + model.num)
            editText.tag = null
            
            // 添加文本变化监听器
            val textWatcher = object : TextWatcher {
                // Starts at the bound value, so the first callback with unchanged text is skipped.
                private var lastText = model.num.toString()
                
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    // 不需要实现
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // 不需要实现
            }

            // Clamps typed input to 0..stock locally, writes the model and forwards the value so
            // the dialog can apply the cross-row caps.
            override fun afterTextChanged(s: Editable) {
                    // Checked on every callback, so any write done between setting and clearing
                    // the tag is skipped.
                    if (editText.tag == "ignore") return

                    val currentText = s.toString()

                    // 如果文本没有变化，不处理
                    if (currentText == lastText) return
                    // Kept so that text which cannot be parsed can be rolled back to the last
                    // accepted input.
                    val previousText = lastText
                    lastText = currentText

                    // 输入为空按0处理
                    if (currentText.isEmpty()) {
                        // An emptied box counts as 0 for totals but keeps showing empty rather
                        // than being rewritten.
                        model.num = 0
                        textChangeListener?.onTextChanged(position, "0")
                    return
                }

                // Example: stock 8 and typed "12" becomes 8, the box is rewritten to "8" and the
                // cursor is moved to the end.
                try {
                    var number = currentText.toInt()
                    var needChange = false

                    // 确保数量在合理范围内
                    if (number < 0) {
                        number = 0
                        needChange = true
                    } else if (number > model.stock) {
                        number = model.stock
                        needChange = true
                    }

                        // lastText is updated before the rewrite, so the clamped text is seen as
                        // unchanged even if a callback slips through.
                        if (needChange) {
                            lastText = number.toString()
                            editText.tag = "ignore"
                            editText.setText(number.toString())
                            editText.setSelection(editText.text.length)
                            editText.tag = null
                        }

                    // 更新数据模型
                    model.num = number

                        // 通知父类更新总数
                        textChangeListener?.onTextChanged(position, number.toString())

                } catch (e: NumberFormatException) {
                        // 无法解析时恢复上一次的输入
                        lastText = previousText
                        // Input such as a lone "-" or a number too large for Int restores the
                        // previous text instead of changing num.
                        editText.tag = "ignore"
                        editText.setText(previousText)
                        editText.setSelection(editText.text.length)
                        editText.tag = null
                    }
                }
            }
            
            // 将新的监听器添加到Map中
            watcherMap[viewId] = textWatcher
            
            // Added after the initial setText, so binding the row never triggers the watcher
            // itself.
            editText.addTextChangedListener(textWatcher)
            
            // 添加焦点变化监听器，确保输入框在获得焦点时保持正确的值
            editText.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // 获得焦点时切换大图
                    specImageListener?.invoke(model)
                    // 获得焦点时，确保显示正确的值
                    editText.tag = "ignore"
                    // Rewrites the shown number from the model on focus; a box left empty, for
                    // example, shows "0" again.
                    editText.setText(model.num.toString())
                    editText.setSelection(editText.text.length)
                    editText.tag = null
                }
            }



        }
        
        /**
         * 清理所有文本监听器
         */
        fun clearAllWatchers() {
            // Empties only the map of stored watchers; watchers already attached to EditTexts stay
            // in place.
            watcherMap.clear()
        }

     }


    companion object {
        /**
         * Same rule as the dialog's getSpecImageUrl, but with the fallback passed in, because the
         * nested adapter cannot reach the dialog instance.
         */
        private fun getSpecImageUrlStatic(item: ProductDetailsResp.SonResp, fallback: String): String {
            val raw = item.spec_image_url?.trim().orEmpty()
            return if (raw.isEmpty() || raw.matches(Regex("^\\d+$"))) fallback else raw
        }

        /**
         * Same formatting as stringToFormat, kept here so the nested adapter can call it without a
         * dialog instance.
         */
        fun stringToFormatStatic(value: String): String {
            return try {
                val number = value.toDouble()
                DecimalFormat("0.##").format(number)
            } catch (e: Exception) {
                "0"
            }
        }
    }
}
