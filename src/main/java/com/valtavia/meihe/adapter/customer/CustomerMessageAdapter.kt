/*
 * Feeds a RecyclerView chat list that shows up to two header rows (welcome, then queue) followed
 * by messages, each mapped to a layout by message type and sender side. Positions are shifted by
 * headerCount, so view-type lookup, binding and insert notifications all read the same two
 * visibility flags. Binding fills whichever views the inflated layout happens to contain, found by
 * id, and sends every tap to onAction with an action string and the tapped message. On a row's
 * first bind, ensureAvatar rebuilds a LinearLayout root into avatar plus bubble and tags it, so
 * later binds only move and reload the avatar. Replies set through setReplies are drawn as
 * tappable rows inside product cards.
 */
package com.valtavia.meihe.adapter.customer

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.CustomerMessage
import com.valtavia.meihe.http.resp.CustomerReply

class CustomerMessageAdapter(
    private val onAction: (action: String, message: CustomerMessage) -> Unit
) : RecyclerView.Adapter<CustomerMessageAdapter.Holder>() {

    /**
     * Header types 10 and 11 sit above every message type, so onBindViewHolder can skip both
     * headers with a single >= TYPE_WELCOME check.
     */
    companion object {
        private const val TYPE_MINE = 1
        private const val TYPE_OTHER = 2
        private const val TYPE_IMAGE_MINE = 3
        private const val TYPE_IMAGE_OTHER = 4
        private const val TYPE_PRODUCT = 5
        private const val TYPE_ORDER = 6
        private const val TYPE_SYSTEM = 7
        private const val TYPE_WELCOME = 10
        private const val TYPE_QUEUE = 11
    }

    private val items = ArrayList<CustomerMessage>()
    private var replies: List<CustomerReply> = emptyList()
    /**
     * The welcome header starts shown and the queue header starts hidden, so a fresh adapter has
     * one header row.
     */
    private var welcomeVisible = true
    private var queueVisible = false

    fun setItems(list: List<CustomerMessage>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Replies are only read while binding product cards, so a full rebind is needed for existing
     * cards to pick them up.
     */
    fun setReplies(value: List<CustomerReply>) {
        replies = value
        notifyDataSetChanged()
    }

    fun setWelcomeVisible(value: Boolean) {
        // Skipping when the flag is unchanged avoids a full rebind, since toggling a header shifts
        // every message position.
        if (welcomeVisible != value) {
            welcomeVisible = value
            notifyDataSetChanged()
        }
    }

    fun setQueueVisible(value: Boolean) {
        if (queueVisible != value) {
            queueVisible = value
            notifyDataSetChanged()
        }
    }

    /**
     * Gives 0, 1 or 2, and it is the offset between an adapter position and an index into items.
     */
    private fun headerCount(): Int = (if (welcomeVisible) 1 else 0) + (if (queueVisible) 1 else 0)

    private fun messageIndex(position: Int): Int = position - headerCount()

    fun addItem(item: CustomerMessage) {
        // Messages already present by id are ignored, so a repeated push of the same message adds
        // no row.
        if (items.any { it.id == item.id }) return
        items.add(item)
        // The new row's position counts the headers, e.g. with both headers shown and three
        // messages after the add, lastIndex 2 gives position 4.
        notifyItemInserted(headerCount() + items.lastIndex)
    }

    fun addItemsAtStart(list: List<CustomerMessage>) {
        // Only messages whose id is not already in the list are kept, and they are inserted ahead
        // of the existing ones in their given order.
        val toAdd = list.filter { newItem -> items.none { it.id == newItem.id } }
        if (toAdd.isEmpty()) return
        items.addAll(0, toAdd)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size + headerCount()

    override fun getItemViewType(position: Int): Int {
        val queueOffset = if (welcomeVisible) 1 else 0
        if (welcomeVisible && position == 0) return TYPE_WELCOME
        // The queue sits at position 1 when the welcome row is shown and at 0 otherwise, e.g. with
        // both shown, position 2 reads items[0].
        if (queueVisible && position == queueOffset) return TYPE_QUEUE
        val item = items[messageIndex(position)]
        // Only image and plain-text messages split by sender side; product, order and system types
        // use one layout for both sides.
        return when (item.messageType) {
            "image" -> if (item.isMine()) TYPE_IMAGE_MINE else TYPE_IMAGE_OTHER
            "product" -> TYPE_PRODUCT
            "order" -> TYPE_ORDER
            "system" -> TYPE_SYSTEM
            else -> if (item.isMine()) TYPE_MINE else TYPE_OTHER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layout = when (viewType) {
            TYPE_MINE -> R.layout.item_customer_message_mine
            TYPE_IMAGE_MINE -> R.layout.item_customer_image_mine
            TYPE_OTHER -> R.layout.item_customer_message_theirs
            TYPE_IMAGE_OTHER -> R.layout.item_customer_image_theirs
            TYPE_PRODUCT -> R.layout.item_customer_message_product
            TYPE_ORDER -> R.layout.item_customer_message_order
            TYPE_SYSTEM -> R.layout.item_customer_message_system
            TYPE_WELCOME -> R.layout.item_customer_message_welcome
            // Any unknown view type falls back to the queue layout.
            TYPE_QUEUE -> R.layout.item_customer_message_queue
            else -> R.layout.item_customer_message_queue
        }
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Header rows are static layouts with no message behind them, so nothing is bound.
        if (getItemViewType(position) >= TYPE_WELCOME) return
        val item = items[messageIndex(position)]
        ensureAvatar(holder, item)
        holder.view.findViewById<TextView>(R.id.message_time)?.text = item.createTime
        holder.view.findViewById<TextView>(R.id.message_name)?.text = item.senderName.ifEmpty { "客服" }
        holder.view.findViewById<TextView>(R.id.message_content)?.text = item.content
        // The click listener is set even when mediaUrl is empty, so any image view in the row
        // still reports "image" taps.
        holder.view.findViewById<ImageView>(R.id.message_image)?.apply {
            if (item.mediaUrl.isNotEmpty()) {
                ImageUtil.getInstance().loadImage(holder.view.context, this, item.mediaUrl)
            }
            setOnClickListener { onAction("image", item) }
        }

        item.product?.let { product ->
            holder.view.findViewById<View>(R.id.product_card)?.let { view ->
                val params = view.layoutParams as? ViewGroup.MarginLayoutParams
                params?.apply {
                    marginStart = dp(if (item.isMine()) 18 else 0, holder.view)
                    marginEnd = dp(if (item.isMine()) 8 else 34, holder.view)
                    view.layoutParams = this
                }
            }
            holder.view.findViewById<ImageView>(R.id.product_image)?.let { image ->
                if (product.image.isNotEmpty()) {
                    ImageUtil.getInstance().loadImage(holder.view.context, image, product.image)
                } else {
                    ImageUtil.getInstance().loadImage(holder.view.context, image, null)
                }
            }
            holder.view.findViewById<TextView>(R.id.product_name)?.text = product.name.ifEmpty { "美禾商品" }
            // An empty price shows a placeholder, while empty original price and sales leave their
            // views blank.
            holder.view.findViewById<TextView>(R.id.product_price)?.text = if (product.price.isEmpty()) "¥--" else "¥${product.price}"
            holder.view.findViewById<TextView>(R.id.product_original)?.text = if (product.originalPrice.isEmpty()) "" else "¥${product.originalPrice}"
            holder.view.findViewById<TextView>(R.id.product_sales)?.text = if (product.sales.isEmpty()) "" else "${product.sales}人付款"
            holder.view.findViewById<TextView>(R.id.product_service)?.text = product.service.ifEmpty { "正品保障 · 极速发货 · 售后无忧" }
            holder.view.findViewById<View>(R.id.product_card)?.setOnClickListener { onAction("product", item) }
            holder.view.findViewById<View>(R.id.product_detail)?.setOnClickListener { onAction("product", item) }
            holder.view.findViewById<View>(R.id.product_other)?.setOnClickListener { onAction("other_product", item) }
            holder.view.findViewById<View>(R.id.product_consult)?.setOnClickListener { onAction("consult", item) }
            holder.view.findViewById<View>(R.id.product_buy)?.setOnClickListener { onAction("buy", item) }
            // Clearing first stops a recycled card from keeping the previous product's reply rows.
            holder.view.findViewById<ViewGroup>(R.id.product_replies)?.let { group ->
                group.removeAllViews()
                // Replies with productId 0 apply to every product
                replies.filter { it.productId == 0 || it.productId == product.id }.forEachIndexed { _, reply ->
                    val row = LinearLayout(group.context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = android.view.Gravity.CENTER_VERTICAL
                        // Sizes are converted from dp with the screen density, e.g. 32dp at
                        // density 3.0 gives 96 pixels.
                        minimumHeight = (32 * resources.displayMetrics.density).toInt()
                        // The reply id is carried in the action string, so the receiver must parse
                        // the part after "reply:".
                        setOnClickListener { onAction("reply:${reply.id}", item) }
                    }
                    val title = TextView(group.context).apply {
                        text = reply.title
                        setTextColor(Color.rgb(54, 75, 88))
                        textSize = 13f
                        gravity = android.view.Gravity.CENTER_VERTICAL
                        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    }
                    val arrow = ImageView(group.context).apply {
                        setImageResource(R.drawable.ic_chevron_right)
                        scaleType = ImageView.ScaleType.CENTER
                        layoutParams = LinearLayout.LayoutParams((24 * resources.displayMetrics.density).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
                    }
                    // A divider goes in before every row except the first, so dividers only sit
                    // between rows.
                    if (group.childCount > 0) {
                        group.addView(View(group.context).apply {
                            setBackgroundColor(Color.rgb(237, 240, 241))
                            // The divider height is 1 raw pixel, not a dp value.
                            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                        })
                    }
                    row.addView(title)
                    row.addView(arrow)
                    group.addView(row)
                }
            }
        }

        item.order?.let { order ->
            holder.view.findViewById<ImageView>(R.id.order_image)?.let { image ->
                val orderImage = order.product?.image.orEmpty()
                if (orderImage.isNotEmpty()) {
                    ImageUtil.getInstance().loadImage(holder.view.context, image, orderImage)
                } else {
                    ImageUtil.getInstance().loadImage(holder.view.context, image, null)
                }
            }
            // Without an order product, the image loads with null and the name falls back to fixed
            // text.
            holder.view.findViewById<TextView>(R.id.order_product)?.text = order.product?.name ?: "订单商品"
            holder.view.findViewById<TextView>(R.id.order_number)?.text = "订单号：${order.orderNumber}"
            holder.view.findViewById<TextView>(R.id.order_meta)?.text = "${order.createTime} · 实付 ¥${order.payPrice.ifEmpty { "--" }}"
            holder.view.findViewById<TextView>(R.id.order_status)?.text = order.statusText
            holder.view.findViewById<View>(R.id.order_card)?.setOnClickListener { onAction("order", item) }
        }
    }

    // Wraps the row's original children in a vertical bubble and adds an avatar beside it once per view
    private fun ensureAvatar(holder: Holder, item: CustomerMessage) {
        // Rows whose root is not a LinearLayout, such as any non-linear header or system layout,
        // never get an avatar.
        val root = holder.view as? LinearLayout ?: return
        // The tag keyed by the avatar id marks a root that was already restructured, so the wrap
        // below runs once per view.
        if (root.getTag(R.id.message_avatar) == true) {
            root.findViewById<ImageView>(R.id.message_avatar)?.let { avatar ->
                avatar.scaleType = ImageView.ScaleType.CENTER_CROP
                // Resetting to the default image first stops a recycled row from showing the
                // previous sender's avatar when this message has no avatar URL.
                avatar.setImageResource(R.mipmap.pic_header_default_icon)
                avatar.clipToOutline = true
                val avatarFirst = !item.isMine()
                if ((root.indexOfChild(avatar) == 0) != avatarFirst) {
                    root.removeView(avatar)
                    if (avatarFirst) root.addView(avatar, 0) else root.addView(avatar)
                }
                if (item.senderAvatar.isNotBlank()) {
                    ImageUtil.getInstance().loadImage(root.context, avatar, item.senderAvatar)
                }
            }
            return
        }
        // Children are copied into a list before removal, because removeAllViews would otherwise
        // empty the layout being read.
        val children = (0 until root.childCount).map { root.getChildAt(it) }
        val bubble = LinearLayout(root.context).apply {
            orientation = LinearLayout.VERTICAL
            // Zero width with weight 1 lets the bubble take all width left beside the fixed 36dp
            // avatar.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        root.removeAllViews()
        children.forEach(bubble::addView)

        val avatar = ImageView(root.context).apply {
            id = R.id.message_avatar
            layoutParams = LinearLayout.LayoutParams(dp(36, root), dp(36, root)).apply {
                topMargin = dp(20, root)
                marginStart = dp(6, root)
                marginEnd = dp(6, root)
            }
            // The background drawable plus the BACKGROUND outline provider and clipToOutline make
            // the image take the background's shape.
            background = root.resources.getDrawable(R.drawable.bg_customer_avatar, root.context.theme)
            setImageResource(R.mipmap.pic_header_default_icon)
            scaleType = ImageView.ScaleType.CENTER_CROP
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
        }
        // The root is switched to horizontal so the avatar and bubble sit side by side, whatever
        // orientation the layout declared.
        root.orientation = LinearLayout.HORIZONTAL
        root.gravity = android.view.Gravity.TOP
        // Avatar side follows isMine; later binds of the same view move the avatar when the
        // sender side changes.
        if (item.isMine()) {
            root.addView(bubble)
            root.addView(avatar)
        } else {
            root.addView(avatar)
            root.addView(bubble)
        }
        root.setTag(R.id.message_avatar, true)
        if (item.senderAvatar.isNotBlank()) {
            ImageUtil.getInstance().loadImage(root.context, avatar, item.senderAvatar)
        }
    }

    /**
     * The result is truncated toward zero, e.g. 36dp at density 2.75 is 99.0 and gives 99 pixels.
     */
    private fun dp(value: Int, root: View): Int = (value * root.resources.displayMetrics.density).toInt()

    /**
     * The holder keeps only the root view; every bind looks up child views by id again.
     */
    class Holder(val view: View) : RecyclerView.ViewHolder(view)
}
