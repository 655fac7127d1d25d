/*
 * Lists products with their price, image and title, and highlights a search keyword inside each
 * title. setKeyWord stores the term, and fillData colours its first occurrence on the next bind.
 * Changing the keyword does not redraw rows by itself, so the caller has to notify the adapter
 * afterwards.
 */
package com.valtavia.meihe.adapter.tie

import android.annotation.SuppressLint
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.ProductResp

class TabProductAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<ProductResp>(recyclerView, R.layout.act_tie_product_list_item) {


    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    /**
     * An empty string means no highlighting.
     */
    public var mKeyWords:String = ""

    public fun setKeyWord(keyword:String){
        mKeyWords = keyword
    }

    @SuppressLint("NewApi")
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ProductResp) {
        // The formatted new price is prefixed with the yuan sign.
        helper.setText(R.id.tv_product_price, "￥"+ model.stringToFormat(model.new_price.toString()))
        val imageView: ImageView = helper.getImageView(R.id.img_icon)
        ImageUtil.getInstance().loadImage(mContext, imageView, model.imgurl)
        val tv_title :TextView = helper.getTextView(R.id.tv_tag)
        var tag_title = model.title
        // An empty keyword skips the contains check.
        if(mKeyWords.length == 0){
            tv_title.text = tag_title
        }else{
            if(tag_title.contains(mKeyWords)){
                // indexOf finds only the first match, so later repeats of the keyword stay
                // uncoloured. The match is case-sensitive.
                val startIndex = tag_title.indexOf(mKeyWords)
                val spannableText = SpannableString(tag_title)
                val keywordSpan = ForegroundColorSpan(Color.parseColor("#F1616C"))
                // Exclusive-exclusive bounds stop the colour from spreading to text typed at
                // either edge of the span.
                spannableText.setSpan(keywordSpan, startIndex, startIndex + mKeyWords.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                tv_title.text = spannableText
            }else{
                tv_title.text = tag_title
            }

        }
    }
}
