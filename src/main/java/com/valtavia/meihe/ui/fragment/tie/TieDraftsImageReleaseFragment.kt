/*
 * Shows a saved draft post in a host TieDraftsReleaseAct: a header with avatar, name and date, an
 * image banner sized to the draft's largest image, the text, and an optional linked product card.
 * The draft held in mTieDetails feeds initView, which sets up pull-to-refresh and the banner, and
 * initData, which binds every view. onRefreshDetails swaps in new data and binds it again.
 * Pull-to-refresh, the release button and results for request 9999 all call into the host
 * activity, so the fragment casts its context to that activity and must be attached to it.
 */
package com.valtavia.meihe.ui.fragment.tie

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.bigman.wmzx.customcardview.library.CardView
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.base.BaseSDPath
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.http.resp.BannerResp
import com.valtavia.meihe.http.resp.TieResp
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct
import com.valtavia.meihe.ui.act.tie.TieDraftsReleaseAct
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer
import java.io.File

/**
 * Shows a saved draft post as an image banner with its linked product. The draft comes in through
 * the constructor, is kept in the arguments, and is replaced by onRefreshDetails.
 */
class TieDraftsImageReleaseFragment(details: TieResp = TieResp()) : ProFragment() {

    /**
     * Draft being shown. onCreate overwrites it with the copy read from the arguments, and
     * onRefreshDetails replaces it with newer data.
     */
    var mTieDetails: TieResp = details

    init {
        // The key "details" must match the one onCreate reads back.
        arguments = Bundle().apply { putSerializable("details", details) }
    }

    /** A fragment that the system re-creates gets the draft back from its arguments. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mTieDetails = requireArguments().getSerializable("details") as TieResp
    }

    /**
     * Stops the refresh animation, then binds the new draft through initData only. The banner's
     * size and settings from initBanner stay as first set. It needs the view to exist, because it
     * uses view!!.
     */
    fun onRefreshDetails(details: TieResp) {
        if (view!!.findViewById<SmartRefreshLayout?>(R.id.smartRefreshLayout) != null) {
            view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
        }

        mTieDetails = details
        initData()
    }

    override fun initView() {
        if (mTieDetails == null) {
            return
        }

        initRefreshLayout()
        initBanner()
    }

    override fun initListener() {
        // Opens the product page with only the product id, passed as "pId".
        view!!.findViewById<CardView>(R.id.product_layout).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("pId", mTieDetails.product_info.id)
            onIntent(ShopDetailsNewAct::class.java, bundle)
        }

        // Hands the current draft, including any refreshed copy, to the host activity for release.
        view!!.findViewById<MediumTextView>(R.id.btn_release).setOnClickListener {
            (context as TieDraftsReleaseAct).onReleaseAction(mTieDetails)
        }
    }

    override fun initData() {
        if (mTieDetails == null) {
            return
        }

        ImageUtil.getInstance().loadImage(context, view!!.findViewById<BGAImageView>(R.id.img_header), mTieDetails.head_icon_url)
        view!!.findViewById<MediumTextView>(R.id.text_nickname).text = mTieDetails.username
        view!!.findViewById<MediumTextView>(R.id.text_create_time).text = mTieDetails.create_date
        // Each entry becomes one banner page. The loadImage callback in initBanner reads each
        // entry as a BannerResp.
        view!!.findViewById<XBanner>(R.id.xbanner).setBannerData(mTieDetails.imgarr_url)
        view!!.findViewById<TextView>(R.id.text_content).text = mTieDetails.title

        val product = mTieDetails.product_info
        // A missing product or an id of 0 hides the whole card, so none of the product's fields
        // are read.
        if (product == null || product.id == 0) {
            view!!.findViewById<CardView>(R.id.product_layout).visibility = View.GONE
        } else {
            view!!.findViewById<CardView>(R.id.product_layout).visibility = View.VISIBLE
            ImageUtil.getInstance().loadImage(context, view!!.findViewById<ImageView>(R.id.img_icon), product.icon_url)
            view!!.findViewById<TextView>(R.id.text_title).text = product.title
            // The price gets a yuan sign in front, e.g. a new_price of 99 reads ￥99.
            view!!.findViewById<MediumTextView>(R.id.text_price).text = "￥" + product.new_price
        }
    }

    private fun initRefreshLayout() {
        view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(false)
        // A pull only asks the host activity to reload. The spinner is stopped in
        // onRefreshDetails, not here.
        view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            (context as TieDraftsReleaseAct).onRefreshAction()
        }
    }

    private fun initBanner() {
        val width = mTieDetails.max_width
        val height = mTieDetails.max_height

        //设定banner固定高度
        val params = view!!.findViewById<XBanner>(R.id.xbanner).layoutParams as ViewGroup.LayoutParams
        params.width = Apps.getPhoneWidth()
        // Fixes the banner to full screen width and scales its height by the ratio of the draft's
        // largest image. Multiplying before dividing keeps integer precision, e.g. width 1080 with
        // a 750x1000 image gives 1080*1000/750 = 1440.
        params.height = Apps.getPhoneWidth() * height / width
        view!!.findViewById<XBanner>(R.id.xbanner).layoutParams = params
        view!!.findViewById<XBanner>(R.id.xbanner).setPageTransformer(Transformer.Default) //切换效果
        view!!.findViewById<XBanner>(R.id.xbanner).setPageChangeDuration(1000)
        view!!.findViewById<XBanner>(R.id.xbanner).setAutoPalyTime(3000)
        view!!.findViewById<XBanner>(R.id.xbanner).setSlideScrollMode(1) //设定滑动模式
        view!!.findViewById<XBanner>(R.id.xbanner).setAllowUserScrollable(true)
        view!!.findViewById<XBanner>(R.id.xbanner).setAutoPlayAble(true) //设定自动轮播
        view!!.findViewById<XBanner>(R.id.xbanner).setPointsIsVisible(true) //设定角标
        view!!.findViewById<XBanner>(R.id.xbanner).setPointPosition(1) //设定角标位置

        // Loads each page's image from the model set in initData. The model must be a BannerResp,
        // or the cast throws.
        view!!.findViewById<XBanner>(R.id.xbanner).loadImage { banner, model, view, position ->
            //在此处使用图片加载框架加载图片
            val imgResp = model as BannerResp

            ImageUtil.getInstance().loadImage(context, view as ImageView?, imgResp.imgurl)
        }

        // Tapping a page opens a full-screen preview over every image URL of the draft.
        view!!.findViewById<XBanner>(R.id.xbanner).setOnItemClickListener { banner, model, view, position ->
            val imgList = ArrayList<String>()
            for (img in mTieDetails.imgarr_url) {
                imgList.add(img.imgurl)
            }

            val storageDir: File = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val intentBuilder: BGAPhotoPreviewActivity.IntentBuilder = BGAPhotoPreviewActivity.IntentBuilder(context).saveImgDir(storageDir)

            // One image uses the single-photo preview, and more than one uses the list with the
            // tapped page as the start position. With no images neither branch runs, and the
            // intent is still built and started.
            if (imgList.size == 1) {
                intentBuilder.previewPhoto(imgList.get(0))
            } else if (imgList.size > 1) {
                intentBuilder.previewPhotos(imgList).currentPosition(position)
            }

            startActivity(intentBuilder.build())
        }
    }

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_tie_drafts_image_release
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // For request code 9999, result 8888 closes the host activity, and any other result asks
        // it to reload the draft.
        if (requestCode == 9999) {
            if (resultCode == 8888) {
                (context as TieDraftsReleaseAct).finish()
            } else {
                (context as TieDraftsReleaseAct).onRefreshAction()
            }
        }
    }
}
