/*
 * Lists the BannerResp images passed in the "imgList" intent extra and opens an item's link when
 * its image is tapped. init builds the adapter, and initData then fills it through mAdapter!!, so
 * the recycler view setup must happen first.
 */
package com.valtavia.meihe.ui.act.shop

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.ShopImgAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.http.resp.BannerResp
import com.valtavia.meihe.utils.helper.BannerHelper

class ShopImgListAct : ProAct() {

    var mAdapter: ShopImgAdapter? = null

    override fun init() {
        setTitle("活动商品")
        initShopRecyclerView()
    }

    override fun initData() {
        val mList = getProductImgList()
        mAdapter!!.setData(mList)
    }

    override fun initListener() {

    }

    private fun initShopRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = ShopImgAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        mAdapter!!.run {
            setOnItemChildClickListener { adapter, view, position ->
                val itemData = mAdapter!!.data[position]
                // Reacts only to taps on the image view. It passes the item's link type and url to
                // BannerHelper, with the other arguments fixed at 0 and empty strings.
                when (view.id) {
                    R.id.img -> {
                        val bannerItem = itemData as BannerResp
                        BannerHelper(context).run {
                            startAction(bannerItem.linktype, bannerItem.url, 0, "", "")
                        }
                    }
                }
            }
        }
    }

    fun getProductImgList(): java.util.ArrayList<BannerResp> {
        // Returns an empty list when there are no extras; if extras are present, "imgList" must be
        // present too, because a null cannot be cast to the list type.
        val data = intent.extras ?: return ArrayList<BannerResp>()
        return data.getSerializable("imgList") as java.util.ArrayList<BannerResp>
    }

    override fun getLayoutId(): Int = R.layout.act_shop_img_list
}
