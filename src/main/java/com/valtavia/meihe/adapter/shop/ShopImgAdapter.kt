/*
 * Builds a product's image list in which each BannerResp is either a full-width image or a section
 * header; which one depends on whether its title equals the literal "图片". Taps on the image are
 * reported as item-child clicks.
 */
package com.valtavia.meihe.adapter.shop

import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import cn.bingoogolapple.photopicker.imageloader.BGAImage

import com.valtavia.meihe.R
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.http.resp.BannerResp

class ShopImgAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<BannerResp>(recyclerView, R.layout.act_shop_img_list_item) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.img)
    }
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: BannerResp) {

        var headerTitle = helper.getView(R.id.headerTitle) as LinearLayout
        var img = helper.getImageView(R.id.img)
        if(model.title=="图片"){
            headerTitle.visibility=View.GONE
            img.visibility=View.VISIBLE
            var deviceWidth=Apps.getPhoneWidth()
            // The height keeps the icon's aspect ratio using integer math: with icom_w 750 and
            // icom_h 1500 on a 1080px screen, 1500*1080/750 = 2160. An icom_w of 0 throws
            // ArithmeticException.
            var w=model.icom_h*deviceWidth/model.icom_w
            var layoutParams=img.layoutParams
            layoutParams.width=deviceWidth
            layoutParams.height=w
            img.layoutParams = layoutParams

            // The image is requested at the same width and height just given to its view.
            BGAImage.display(img,0,model.icon,deviceWidth,w)
        }else{
            //标题显示
            headerTitle.visibility=View.VISIBLE
            img.visibility=View.GONE
        }
    }
}
