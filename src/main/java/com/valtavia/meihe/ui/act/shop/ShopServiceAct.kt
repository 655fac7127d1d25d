/*
 * Shows a vertical list of images described by a JSON string passed as the "assure" extra. Its
 * "title" becomes the screen title, and each "img_content" entry becomes a BannerResp carrying
 * qiniu_path, width and height. init must create mAdapter before initData fills it, since initData
 * dereferences it with !!. Tapping an item's image hands that item's link fields to BannerHelper.
 */
package com.valtavia.meihe.ui.act.shop

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.ShopImgAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.http.resp.BannerResp
import com.valtavia.meihe.utils.helper.BannerHelper
import kotlinx.android.synthetic.main.act_shop_img_list.*
import org.json.JSONObject

class ShopServiceAct : ProAct(){
    override fun getLayoutId(): Int {
        return R.layout.act_shop_img_list
    }

    override fun init() {
        initShopRecyclerView()
    }

    override fun initListener() {
    }

    override fun initData() {

        var img_list = ArrayList<BannerResp>()

        val assure = getShopAssure()
        if(assure.isNotEmpty()){
            // JSONObject throws on malformed text; an empty extra skips parsing and leaves the
            // list empty.
            val jsObj = JSONObject(assure)
            setTitle(jsObj.optString("title"))

            val array = jsObj.optJSONArray("img_content")
            if(array!=null && array.length()>0){
                for (index in 0 until array.length()){
                    val Obj = array.optJSONObject(index)

                    val respT = BannerResp()
                    // Only title, icon and size are filled here; linktype, url, pid and the other
                    // link fields keep BannerResp's defaults.
                    respT.title = "图片"
                    respT.icon = Obj.optString("qiniu_path")
                    // optInt yields 0 when a width or height is missing.
                    respT.icom_w = Obj.optInt("img_width")
                    respT.icom_h = Obj.optInt("img_height")

                    img_list.add(respT)
                }
            }
        }

        // Receives an empty list when the extra is absent or has no images.
        mAdapter!!.setData(img_list as List<BannerResp>?)
    }


    var mAdapter: ShopImgAdapter? = null

    private fun initShopRecyclerView(){
        recyclerView.layoutManager =  LinearLayoutManager(getContext())

        mAdapter = ShopImgAdapter(recyclerView)
        recyclerView.setAdapter(mAdapter)
        recyclerView.itemAnimator = DefaultItemAnimator()

        mAdapter!!.setOnItemChildClickListener { parent, view, position ->
            val Resp = mAdapter!!.data.get(position) as BannerResp
            // Only clicks on the R.id.img child are handled; other child views do nothing.
            when(view.id){
                R.id.img->{
                    val bannerHelper = BannerHelper(getContext())
                    bannerHelper.startAction(
                            Resp.linktype,
                            Resp.url,
                            Resp.pid,
                            Resp.pid_title,
                            Resp.banner_url)
                }
            }
        }
    }

    fun getShopAssure() :String{
        // Missing extras or a missing key both yield "", which initData treats as nothing to show.
        val bundle = intent.extras
        if(bundle == null){
            return ""
        }
        return bundle.getString("assure","")
    }
}
