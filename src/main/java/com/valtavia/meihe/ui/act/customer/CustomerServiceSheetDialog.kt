/*
 * Builds two bottom-sheet pickers over JSON order data. The first lists paid orders, with instant
 * local filtering, debounced remote search and paging triggered by scrolling. The second lists
 * orders expanded into one row per logistics package. Both inflate a layout, wrap it with
 * createDialog, fill a LinearLayout through addRows, and on show apply configureWindow and force
 * the sheet fully expanded. Callers keep the returned Dialog and later pass it to the update,
 * loading and message methods, which look up views by id inside it, so each must get a dialog from
 * the matching show method.
 */
package com.valtavia.meihe.ui.act.customer

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.http.HttpUrls

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton: all per-sheet state lives in the views of the Dialog it returns, so several
 * sheets can exist at once without sharing data.
 */
object CustomerServiceSheetDialog {
    /**
     * The optional callbacks turn on remote search and paging; with both null the sheet only
     * filters the rows it was given.
     */
    @JvmOverloads
    fun showOrders(
        context: Context,
        orders: JSONArray,
        onOrderSelected: (JSONObject) -> Unit,
        onSearch: ((String) -> Unit)? = null,
        onLoadMore: (() -> Unit)? = null
    ): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.view_customer_orders_sheet, null, false)
        val dialog = createDialog(context, view)
        view.findViewById<TextView>(R.id.customer_orders_title).text = ""
        view.findViewById<TextView>(R.id.customer_orders_subtitle).text = "选择已支付订单发送，最新下单的在前"
        view.findViewById<EditText>(R.id.customer_orders_search).hint = ""
        view.findViewById<TextView>(R.id.customer_orders_empty).text = "暂无符合条件的已支付订单"
        view.findViewById<ImageButton>(R.id.customer_orders_close).setOnClickListener { dialog.dismiss() }
        val list = view.findViewById<LinearLayout>(R.id.customer_orders_list)
        val empty = view.findViewById<TextView>(R.id.customer_orders_empty)
        if (orders.length() == 0) {
            empty.visibility = View.VISIBLE
            list.visibility = View.VISIBLE
        } else {
            // Orders mode (showStatus false) puts status and price in the detail lines and leaves
            // the right-hand status column blank.
            addRows(list, orders, false, dialog, onOrderSelected)
        }
        // The handler and searchRunnable are captured by the watcher below, so they persist across
        // keystrokes for this one sheet.
        val handler = Handler(Looper.getMainLooper())
        var searchRunnable: Runnable? = null
        view.findViewById<EditText>(R.id.customer_orders_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                view.findViewById<ImageButton>(R.id.customer_orders_search_clear).visibility =
                    if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                // Local filtering runs on every keystroke on the untrimmed text; filterRows trims
                // it itself.
                filterRows(list, s?.toString().orEmpty())
                // Removing the pending runnable first means only the last keyword typed within 320
                // ms reaches onSearch, e.g. typing three letters quickly issues one search, not
                // three.
                searchRunnable?.let { handler.removeCallbacks(it) }
                val keyword = s?.toString()?.trim().orEmpty()
                // Debounce the remote search while the user is typing
                if (onSearch != null) {
                    searchRunnable = Runnable { onSearch(keyword) }
                    handler.postDelayed(searchRunnable!!, 320)
                }
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })
        view.findViewById<ImageButton>(R.id.customer_orders_search_clear).setOnClickListener {
            view.findViewById<EditText>(R.id.customer_orders_search).setText("")
        }
        // Scroll callbacks on ScrollView exist only from API 23, so paging is off on older
        // devices.
        if (Build.VERSION.SDK_INT >= 23) view.findViewById<ScrollView>(R.id.customer_orders_scroll).setOnScrollChangeListener { scrollView: android.view.View, _, scrollY: Int, _, _ ->
            val scroll = scrollView as ScrollView
            val content = scroll.getChildAt(0)
            // Fires once the bottom edge is within 32 dp of the content end, and again on each
            // scroll event inside that band, so onLoadMore must tolerate repeated calls while a
            // page is loading.
            if (onLoadMore != null && content != null && scrollY + scroll.height >= content.height - dp(32)) onLoadMore()
        }
        // Window settings are applied after the dialog is shown, and the sheet is forced expanded
        // so it opens at full height instead of peeking.
        dialog.setOnShowListener {
            dialog.window?.let { configureWindow(it) }
            (dialog as? BottomSheetDialog)?.behavior?.apply {
                skipCollapsed = true
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        dialog.show()
        return dialog
    }

    fun showLogistics(
        context: Context,
        orders: JSONArray,
        onOrderSelected: (JSONObject) -> Unit
    ): Dialog {
        // Shares the dialog setup and row builder with showOrders but adds no search or paging.
        val view = LayoutInflater.from(context).inflate(R.layout.view_customer_logistics_sheet, null, false)
        val dialog = createDialog(context, view)
        view.findViewById<TextView>(R.id.customer_logistics_title).text = ""
        view.findViewById<TextView>(R.id.customer_logistics_subtitle).text = "选择近一个月未完成订单"
        view.findViewById<TextView>(R.id.customer_logistics_empty).text = "近一个月暂无未完成订单"
        view.findViewById<ImageButton>(R.id.customer_logistics_close).setOnClickListener { dialog.dismiss() }
        val list = view.findViewById<LinearLayout>(R.id.customer_logistics_list)
        val empty = view.findViewById<TextView>(R.id.customer_logistics_empty)
        // Packages are expanded before counting, so one order with three packages gives three rows
        // and the empty check counts rows, not orders.
        val rows = normalizeLogistics(orders)
        if (rows.length() == 0) {
            empty.visibility = View.VISIBLE
            list.visibility = View.GONE
        } else {
            list.visibility = View.VISIBLE
            addRows(list, rows, true, dialog, onOrderSelected)
        }
        dialog.setOnShowListener {
            dialog.window?.let { configureWindow(it) }
            (dialog as? BottomSheetDialog)?.behavior?.apply {
                skipCollapsed = true
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        dialog.show()
        return dialog
    }

    /**
     * requestWindowFeature must run before setContentView; Android rejects feature requests once
     * content has been added.
     */
    private fun createDialog(context: Context, content: View): Dialog {
        val dialog = BottomSheetDialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(content)
        dialog.window?.setWindowAnimations(R.style.ShopDetailsBuyDialogAnimation)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.behavior.skipCollapsed = true
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        return dialog
    }

    /**
     * The transparent background lets the layout's own drawable show through, and MATCH_PARENT on
     * both axes lets the sheet use the full screen.
     */
    private fun configureWindow(window: Window) {
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setWindowAnimations(R.style.ShopDetailsBuyDialogAnimation)
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setDimAmount(0.42f)
        window.setGravity(Gravity.BOTTOM)
        val params = window.attributes
        params.gravity = Gravity.BOTTOM
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        params.windowAnimations = R.style.ShopDetailsBuyDialogAnimation
        window.attributes = params
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    /**
     * Builds every row in code, so no row layout resource is involved; rows are appended, never
     * cleared here, so callers clear the container first when replacing data.
     */
    private fun addRows(
        container: LinearLayout,
        orders: JSONArray,
        showStatus: Boolean,
        dialog: Dialog,
        onOrderSelected: (JSONObject) -> Unit
    ) {
        for (index in 0 until orders.length()) {
            // Entries that are not objects are skipped silently.
            val order = orders.optJSONObject(index) ?: continue
            val goods = order.optJSONObject("product") ?: order.optJSONObject("goods")
            // Nested defaults give precedence order_number, then order_no, then order_sn; if none
            // exists the result is empty and the detail line is dropped.
            val orderNumber = order.optString("order_number", order.optString("order_no", order.optString("order_sn")))
            val row = LinearLayout(container.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(10), dp(10), dp(10))
                minimumHeight = dp(68)
                background = container.context.getDrawable(R.drawable.bg_customer_sheet_item)
                isClickable = true
                isFocusable = true
            }
            val image = ImageView(container.context).apply {
                layoutParams = LinearLayout.LayoutParams(dp(54), dp(54))
                scaleType = ImageView.ScaleType.CENTER_CROP
                // The order's own image fields win; the nested product or goods object is
                // consulted only when both are blank.
                val imageUrl = order.optString("image", order.optString("product_image"))
                    .ifBlank { goods?.optString("image", goods.optString("product_image")).orEmpty() }
                // With no image URL the view is GONE, so the text column shifts left to the row's
                // padding.
                if (imageUrl.isBlank()) visibility = View.GONE
                else ImageUtil.getInstance().loadImage(container.context, this, absoluteUrl(imageUrl))
            }
            val info = LinearLayout(container.context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(8), 0, 0, 0)
            }
            val name = TextView(container.context).apply {
                text = order.optString("name", order.optString("product_name")).ifBlank { goods?.optString("name", goods.optString("product_name")).orEmpty() }
                setTextColor(Color.rgb(32, 40, 45))
                textSize = 14f
                setTypeface(typeface, Typeface.NORMAL)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            info.addView(name, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Blank values become null and are dropped, so a row shows only the detail lines that
            // have data.
            val details = if (showStatus) listOfNotNull(
                orderNumber.ifBlank { null },
                order.optString("create_time", order.optString("create_date", order.optString("add_time", order.optString("pay_time")))).ifBlank { null }?.let { formatTime(it) }
            ) else listOf(
                orderNumber.ifBlank { null },
                order.optString("create_time", order.optString("add_time", order.optString("pay_time"))).ifBlank { null }?.let { formatTime(it) },
                listOf(order.optString("status_text", order.optString("status_name", "")).ifBlank { "" },
                    order.optString("pay_price").ifBlank { null }).filterNotNull().joinToString("  ").ifBlank { null }
            ).mapNotNull { it }
            details.forEach { value ->
                info.addView(TextView(container.context).apply {
                    text = value
                    setTextColor(Color.rgb(139, 155, 160))
                    textSize = 11f
                    maxLines = 1
                    isSingleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(0, dp(3), 0, 0)
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            row.addView(image)
            row.addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val status = TextView(container.context).apply {
                text = if (showStatus) order.optString("status_text", order.optString("status_name", "")) else ""
                setTextColor(Color.rgb(1, 174, 176))
                textSize = 11f
                gravity = Gravity.CENTER_VERTICAL or Gravity.END
                maxLines = 1
                isSingleLine = true
                setPadding(0, 0, 0, 0)
            }
            // The status column has a fixed 34 dp width, so long status texts are cut to one line.
            row.addView(status, LinearLayout.LayoutParams(dp(34), ViewGroup.LayoutParams.MATCH_PARENT))
            val arrow = ImageView(container.context).apply {
                setImageResource(R.drawable.ic_chevron_right)
                scaleType = ImageView.ScaleType.CENTER
                contentDescription = null
            }
            row.addView(arrow, LinearLayout.LayoutParams(dp(20), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                leftMargin = dp(6)
            })
            // Dismissing before the callback means the callback may open another dialog without
            // the sheet lying on top of it.
            row.setOnClickListener {
                dialog.dismiss()
                onOrderSelected(order)
            }
            // Searchable text used by filterRows
            row.tag = orderNumber + " " + order.optString("name", order.optString("product_name"))
            // Each row gets an 8 dp bottom gap; the item drawable provides the card look.
            container.addView(row, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dp(8)
            })
        }
    }

    /**
     * Returns silently when the dialog lacks the orders views, e.g. a logistics dialog.
     */
    fun updateOrders(dialog: Dialog, orders: JSONArray, onOrderSelected: (JSONObject) -> Unit) {
        val list = dialog.findViewById<LinearLayout>(R.id.customer_orders_list) ?: return
        val empty = dialog.findViewById<TextView>(R.id.customer_orders_empty) ?: return
        val loading = dialog.findViewById<ProgressBar>(R.id.customer_orders_loading)
        loading?.visibility = View.GONE
        // Replaces all rows; new rows are not run through the current search filter, so they all
        // start visible.
        list.removeAllViews()
        if (orders.length() == 0) {
            empty.visibility = View.VISIBLE
        } else {
            empty.visibility = View.GONE
            addRows(list, orders, false, dialog, onOrderSelected)
        }
    }

    fun updateLogistics(dialog: Dialog, orders: JSONArray, onOrderSelected: (JSONObject) -> Unit) {
        val list = dialog.findViewById<LinearLayout>(R.id.customer_logistics_list) ?: return
        val empty = dialog.findViewById<TextView>(R.id.customer_logistics_empty) ?: return
        val loading = dialog.findViewById<ProgressBar>(R.id.customer_logistics_loading)
        loading?.visibility = View.GONE
        // Normalised before the views are cleared, so the old rows stay until the new list is
        // ready.
        val rows = normalizeLogistics(orders)
        list.removeAllViews()
        if (rows.length() == 0) {
            list.visibility = View.GONE
            empty.visibility = View.VISIBLE
        } else {
            list.visibility = View.VISIBLE
            empty.visibility = View.GONE
            addRows(list, rows, true, dialog, onOrderSelected)
        }
    }

    /**
     * Turning loading off does not bring the empty message back; call updateOrders or
     * setOrdersMessage afterwards.
     */
    fun setOrdersLoading(dialog: Dialog, loading: Boolean) {
        dialog.findViewById<ProgressBar>(R.id.customer_orders_loading)?.visibility = if (loading) View.VISIBLE else View.GONE
        if (loading) dialog.findViewById<TextView>(R.id.customer_orders_empty)?.visibility = View.GONE
    }

    /**
     * Reuses the empty-state view to show any message, such as an error; existing rows are left as
     * they are.
     */
    fun setOrdersMessage(dialog: Dialog, message: String) {
        dialog.findViewById<ProgressBar>(R.id.customer_orders_loading)?.visibility = View.GONE
        dialog.findViewById<TextView>(R.id.customer_orders_empty)?.also {
            it.text = message
            it.visibility = View.VISIBLE
        }
    }

    /**
     * Same behaviour as setOrdersLoading, but for the logistics sheet.
     */
    fun setLogisticsLoading(dialog: Dialog, loading: Boolean) {
        dialog.findViewById<ProgressBar>(R.id.customer_logistics_loading)?.visibility = if (loading) View.VISIBLE else View.GONE
        if (loading) dialog.findViewById<TextView>(R.id.customer_logistics_empty)?.visibility = View.GONE
    }

    /**
     * Same behaviour as setOrdersMessage, but for the logistics sheet.
     */
    fun setLogisticsMessage(dialog: Dialog, message: String) {
        dialog.findViewById<ProgressBar>(R.id.customer_logistics_loading)?.visibility = View.GONE
        dialog.findViewById<TextView>(R.id.customer_logistics_empty)?.also {
            it.text = message
            it.visibility = View.VISIBLE
        }
    }

    /**
     * Uses system display density rounded half up, e.g. at density 2.75 dp(12) is 12 × 2.75 + 0.5
     * = 33.5, giving 33 px.
     */
    private fun dp(value: Int) = (value * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    private fun formatTime(value: String): String {
        if (Regex("").matches(value)) {
            // Timestamps shorter than 11 digits are in seconds, otherwise milliseconds
            return runCatching {
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    .format(Date(value.toLong() * if (value.length < 11) 1000 else 1))
            }.getOrDefault(value)
        }
        // Fallback for text timestamps: an ISO-style value with a T separator becomes
        // space-separated and is cut to 16 characters, keeping minutes and dropping seconds and
        // zone.
        return value.replace('T', ' ').take(16)
    }

    /**
     * Absolute http or https URLs pass through; anything else is treated as a server-relative
     * path, e.g. img/a.jpg becomes FILE_IP + /img/a.jpg.
     */
    private fun absoluteUrl(value: String): String {
        val path = value.trim()
        return if (path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) path
        else HttpUrls.FILE_IP + "/" + path
    }

    /**
     * Case-insensitive substring match against the tag addRows set (order number plus name); an
     * empty keyword shows every row.
     */
    private fun filterRows(container: LinearLayout, keyword: String) {
        val normalized = keyword.trim().lowercase(Locale.ROOT)
        for (index in 0 until container.childCount) {
            container.getChildAt(index).visibility =
                if (normalized.isEmpty() || container.getChildAt(index).tag.toString().lowercase(Locale.ROOT).contains(normalized)) View.VISIBLE else View.GONE
        }
    }

    // Expands each order into one row per package, package fields overriding the order's
    private fun normalizeLogistics(source: JSONArray): JSONArray {
        val result = JSONArray()
        for (index in 0 until source.length()) {
            // Non-object entries are skipped, as in addRows.
            val order = source.optJSONObject(index) ?: continue
            val packages = order.optJSONArray("packages") ?: order.optJSONArray("") ?: order.optJSONArray("logistics_list") ?: order.optJSONArray("package_list")
            // A missing or empty package array keeps the order as a single row.
            if (packages != null && packages.length() != 0) {
                for (packageIndex in 0 until packages.length()) {
                    val row = packages.optJSONObject(packageIndex) ?: continue
                    // Each package row is a new object, so the source order is not modified.
                    result.put(JSONObject().apply {
                        order.keys().forEach { put(it, order.opt(it)) }
                        row.keys().forEach { put(it, row.opt(it)) }
                        if (!has("order_id")) put("order_id", order.optInt(""))
                    })
                }
            } else {
                // The original object is reused here rather than copied.
                result.put(order)
            }
        }
        return result
    }
}
