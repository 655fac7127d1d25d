/*
 * Fills a horizontal strip of spec tiles in a product detail view. The tiles come from
 * package_list when it has entries and from son_list otherwise. bind hides the section when there
 * are fewer than two specs. Otherwise it inflates one tile per spec, showing an image or only a
 * title. Clicks go through select, which restyles every tile in the track so only the tapped one
 * has the thicker, darker border, and then the callback runs.
 */
package com.valtavia.meihe.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.ProductDetailsResp

/**
 * 商品规格图展示工具：规格不足两个时不展示。
 */
object ProductSpecImageBinder {
    fun bind(
        context: Context,
        root: View,
        details: ProductDetailsResp,
        onSpecSelected: ((ProductDetailsResp.SonResp) -> Unit)? = null
    ) {
        // If the root has no spec layout, the whole call does nothing.
        val wrap = root.findViewById<LinearLayout>(R.id.spec_image_layout) ?: return
        val specs = buildDisplaySpecs(details)

        // Zero or one spec hides the section, so a product with a single son entry shows no strip.
        if (specs.size <= 1) {
            wrap.visibility = View.GONE
            return
        }

        wrap.visibility = View.VISIBLE
        val track = wrap.findViewById<LinearLayout>(R.id.spec_image_track) ?: return
        // Clearing first stops repeated binds on the same root from stacking duplicate tiles.
        track.removeAllViews()

        val countLayout = wrap.findViewById<View>(R.id.spec_image_count_layout)
        val countTextView = wrap.findViewById<TextView>(R.id.spec_image_count)
        countLayout?.visibility = View.VISIBLE
        countTextView?.text = "${specs.size}款"

        // 用商品主图做规格展示图兜底
        val fallbackImage = details.imgarr.firstOrNull()?.imgurl?.trim().orEmpty()

        specs.forEach { spec ->
            val itemView = LayoutInflater.from(context).inflate(R.layout.item_product_spec_image, track, false)
            val image = itemView.findViewById<ImageView>(R.id.spec_item_image)
            val title = itemView.findViewById<TextView>(R.id.spec_item_title)

            // A blank URL, or one made only of digits, falls back to the first main image. For
            // example, "123" is replaced and "a.jpg" is kept.
            val url = spec.spec_image_url?.trim().orEmpty().let {
                if (it.isNotEmpty() && !it.matches(Regex("^\\d+$"))) it else fallbackImage
            }

            if (url.isNotBlank()) {
                image.visibility = View.VISIBLE
                ImageUtil.getInstance().loadImage(context, image, url)
            } else {
                // With the image gone, the title's top margin is reset to 0.
                image.visibility = View.GONE
                val titleParams = title.layoutParams as? ViewGroup.MarginLayoutParams
                if (titleParams != null) {
                    titleParams.topMargin = 0
                    title.layoutParams = titleParams
                }
            }

            title.text = spec.gg_title.orEmpty()
            title.setTextColor(Color.parseColor("#333333"))
            // Every tile starts unselected, and nothing is preselected here.
            itemView.background = selectorBackground(false)
            // select runs before the callback, so the borders already show the tap when
            // onSpecSelected is called.
            itemView.setOnClickListener {
                select(track, itemView)
                onSpecSelected?.invoke(spec)
            }
            track.addView(itemView)
        }
    }

    /**
     * Walks every child of the track, not only the old and new choice, so exactly one tile ends up
     * with the selected border.
     */
    private fun select(track: LinearLayout, selected: View) {
        for (i in 0 until track.childCount) {
            val child = track.getChildAt(i)
            val isSelected = child == selected
            child.background = selectorBackground(isSelected)
            child.findViewById<TextView>(R.id.spec_item_title)?.setTextColor(Color.parseColor("#333333"))
        }
    }

    /**
     * A selected tile gets a 2px #777777 stroke and any other tile a 1px #EEEEEE stroke. Both have
     * a white fill and 2px corners.
     */
    private fun selectorBackground(selected: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = 2f
            setStroke(if (selected) 2 else 1, Color.parseColor(if (selected) "#777777" else "#EEEEEE"))
        }
    }

    /**
     * Each package becomes a SonResp created on details. It copies the id, product_id, title and
     * image, maps price, unit_price and unit to the act_ fields, and sets a fixed stock with
     * activity_row true.
     */
    private fun buildDisplaySpecs(details: ProductDetailsResp): List<ProductDetailsResp.SonResp> {
        if (details.package_list.isEmpty()) return details.son_list
        return details.package_list.map { pkg ->
            details.SonResp().apply {
                id = pkg.id
                product_id = pkg.product_id
                gg_title = pkg.gg_title
                spec_image_url = pkg.spec_image_url
                stock = 999999
                activity_row = true
                act_price = pkg.price
                act_unit_price = pkg.unit_price
                act_unit = pkg.unit
            }
        }
    }
}
