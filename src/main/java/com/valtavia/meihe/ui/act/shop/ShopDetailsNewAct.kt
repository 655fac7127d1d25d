/*
 * Shows one product's detail page. A header view holds the banner, price, promotion rows, brands,
 * comments and detail content, and sits as the header of a scrolling image list; a bottom bar
 * offers cart, buy, collect and chat. Data can arrive in two passes. initData may first draw a
 * JSON preview from the intent extra goodsInfo through showDefaultGoodsDetails. The network
 * response then goes through setGoodsDetails and setProductDetails, which redraw the same views.
 * mProductDetails and mDetailsObject are the shared state read by click handlers, the buy dialog
 * and the countdown.
 */
package com.valtavia.meihe.ui.act.shop

import android.Manifest
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebSettings
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import cn.bingoogolapple.photopicker.imageloader.BGAImage
import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.google.android.flexbox.FlexboxLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.HeavyTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.ShopDetailCommentAdapter
import com.valtavia.meihe.adapter.shop.ShopImgAdapter
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.base.BaseSDPath
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BannerResp
import com.valtavia.meihe.http.resp.CommentResp
import com.valtavia.meihe.http.resp.CouponResp
import com.valtavia.meihe.http.resp.ImgResp
import com.valtavia.meihe.http.resp.ProductDetailsResp
import com.valtavia.meihe.ui.act.WebViewAct
import com.valtavia.meihe.ui.act.customer.CustomerServiceChatAct
import com.valtavia.meihe.ui.act.shop.article.ArticleDetailAct
import com.valtavia.meihe.ui.act.shop.order.OrderSubmitAct
import com.valtavia.meihe.ui.act.tie.TieDetailsAct
import com.valtavia.meihe.ui.act.user.CouponListAct
import com.valtavia.meihe.ui.act.video.shop.ShopVideoPlayerHelper
import com.valtavia.meihe.utils.PriceUtils
import com.valtavia.meihe.utils.ProductSpecImageBinder
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity
import com.valtavia.meihe.utils.dialog.ShopDetailsBriefDialog
import com.valtavia.meihe.utils.dialog.ShopDetailsBuyDialog
import com.valtavia.meihe.utils.dialog.ShopDetailsGiftListDialog
import com.valtavia.meihe.utils.dialog.ShopDetailsParamsDialog
import com.valtavia.meihe.utils.image.ViewSaveToImage
import com.stx.xhb.androidx.XBanner
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.yc.video.player.VideoPlayer

import java.io.File
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

/**
 * 商品详情
 */
class ShopDetailsNewAct : ProAct() {

    private val CACHE_KEY = HttpUrls.SHOP_DETAILS_URL
    var mImgAdapter: ShopImgAdapter? = null
    var mZzImgAdapter: ShopImgAdapter? = null
    /**
     * View that onSaveQrCodeViewAction saves to an image; while it is null that action does
     * nothing.
     */
    var mQrCodeImgView: View? = null

    /**
     * 1 means collected and any other value means not collected. It is set from the response's
     * is_collect, flipped locally after a successful collect request, and drawn by setCollectInfo.
     */
    private var isCollect: Int = 0

    /**
     * Permission that showPreView checks before opening the photo preview, whose builder is given
     * an album save directory.
     */
    private val permissionsGroups = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * Adapter of the comment list inside the header; setCommentInfo replaces its data.
     */
    var mAdapter: ShopDetailCommentAdapter? = null
    private var mHeaderView: View? = null
    private var mFooterView: View? = null
    /**
     * Single buy dialog, created on first use by showBuyDialog and reused for every later opening.
     */
    var mBuyDialog: ShopDetailsBuyDialog? = null
    /**
     * Parsed server details. It stays null until setGoodsDetails runs, so handlers that need it
     * show a toast and return while only the intent preview is on screen.
     */
    private var mProductDetails: ProductDetailsResp? = null
    /**
     * Pages handed to XBanner and rebuilt by rebuildBannerItems: an optional leading collage card
     * (type 3) or video (type 2), followed by one type 1 entry per image URL.
     */
    private var mBannerList: ArrayList<ImgResp>? = null
    /**
     * Image URLs only, without the video or collage entries. They are used for the photo preview,
     * the collage card, the share thumbnail and the chat card image.
     */
    private val mBannerImageUrls = ArrayList<String>()
    /**
     * True when there are at least three images. In that case page 0 is the collage card, and
     * autoplay pauses while that page is shown.
     */
    private var mHasSpecialBanner = false
    /**
     * Page count shown in the banner_text counter; when it is zero the counter falls back to the
     * size of mBannerList.
     */
    private var mBannerDisplayTotal = 0
    private var mCurrentBannerPosition = 0
    /**
     * Created by the first video page the banner binds and reused after that. Back-key and
     * lifecycle handling route through it when it exists.
     */
    var mVideoHelper: ShopVideoPlayerHelper? = null
    /**
     * Spec image URL laid over the first banner page; an empty value means no overlay is active.
     */
    private var mSpecBannerImageOverride = ""
    /**
     * Set while the banner is being moved back to page 0 for a new overlay, so that onPageSelected
     * ignores the pages passed on the way.
     */
    private var mSpecJumpingToFirst = false
    /**
     * Set once the user leaves page 0 while an overlay is active; returning to page 0 after that
     * clears the overlay.
     */
    private var mSpecOverlayLeftFirst = false
    /**
     * Incremented for each new or cleared overlay. Posted runnables compare it with the value they
     * captured and give up when it has moved on.
     */
    private var mSpecOverlayToken = 0
    /**
     * Raw JSON behind the page. It starts as the intent preview object and becomes the response's
     * data object later; the service, video and article clicks read it.
     */
    var mDetailsObject: JSONObject? = null

    /**
     * At most one live timer: onStartTimeThread replaces it and onDestroyTimeThread stops it and
     * sets it to null.
     */
    private var mTimingThread: TimingThread? = null
    /**
     * Timer tick: lowers start_time_tamp by one per tick, clamps it at zero, and redraws the day,
     * hour, minute and second fields through getTimeFormat. It reads mProductDetails on every
     * tick, so it always follows whichever details object is current.
     */
    private var SeckillTimingThread = TimingThread.ITimingThreadListener {
        mProductDetails!!.start_time_tamp = mProductDetails!!.start_time_tamp - 1
        if (mProductDetails!!.start_time_tamp <= 0) {
            mProductDetails!!.start_time_tamp = 0
        }
        var msgList = getTimeFormat(mProductDetails!!.start_time_tamp)
        mHeaderView!!.findViewById<HeavyTextView>(R.id.text_days).text = msgList[0]
        mHeaderView!!.findViewById<HeavyTextView>(R.id.text_days_unit).text = "天"
        mHeaderView!!.findViewById<HeavyTextView>(R.id.text_hours).text = msgList[1]
        mHeaderView!!.findViewById<HeavyTextView>(R.id.text_hours_unit).text = ":"
        mHeaderView!!.findViewById<HeavyTextView>(R.id.text_minute).text = msgList[2]
        mHeaderView!!.findViewById<HeavyTextView>(R.id.text_minute_unit).text = ":"
        mHeaderView!!.findViewById<HeavyTextView>(R.id.text_seconds).text = msgList[3]
    }

    /**
     * Order matters here. initImgRecyclerView inflates mHeaderView through setHeaderView, and
     * initBanner, initImgBuyBanner, initCommentList and the WebView setup below all dereference
     * it; initListener and initData rely on it as well.
     */
    override fun init() {
        isInterceptBack(true)
        // Top padding equal to the status bar height keeps the title bar's content below the
        // status bar.
        findViewById<LinearLayout>(R.id.title_bar_layout).setPadding(0, getStatusBarHeight(), 0, 0)
        initImgRecyclerView()
        initBanner()
        initImgBuyBanner()
        initCommentList()
        mHeaderView!!.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true //设置webView可以执行JS代码
        mHeaderView!!.findViewById<WebView>(R.id.webView).settings.setSupportZoom(false)
        mHeaderView!!.findViewById<WebView>(R.id.webView).settings.builtInZoomControls = false
        mHeaderView!!.findViewById<WebView>(R.id.webView).settings.useWideViewPort = true  //将图片调整到适合webView大小
        mHeaderView!!.findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true // 缩放至屏幕大小
        mHeaderView!!.findViewById<WebView>(R.id.webView).settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING //支持内容重新布局
        mHeaderView!!.findViewById<WebView>(R.id.webView).settings.textZoom = 100
        // The WebView sits inside the list header, so its height has to follow its content once
        // loading ends.
        mHeaderView!!.findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // 页面加载完成后重新测量 WebView
                val width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                val height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                // UNSPECIFIED on both axes places no bound, so the measured size reflects the
                // loaded page rather than the current layout.
                mHeaderView!!.findViewById<WebView>(R.id.webView).measure(width, height)
            }
        }
    }

    /**
     * Wires the title bar, the header rows and the bottom bar. Handlers that use product data
     * check mProductDetails or mDetailsObject first, because a tap can come before the response
     * arrives or while only the preview is shown.
     */
    override fun initListener() {

        findViewById<ImageView>(R.id.img_back).setOnClickListener { finish() }

        mHeaderView!!.findViewById<ImageView>(R.id.img_share).setOnClickListener {
            if (mProductDetails == null) {
                showToast("商品信息有误！")
                return@setOnClickListener
            }

            val title = mProductDetails!!.title
            // The thumbnail is the first gallery image. It falls back to the first banner item's
            // URL, or to an empty string when neither exists.
            val image = UMImage(context, getPrimaryBannerImageUrl())
            val web = UMWeb(Apps.getShareUrl())
            web.title = title
            web.setThumb(image)
            web.description = ""
            val shareAction = ShareAction(this)
            shareAction.withMedia(web)
            shareAction.setDisplayList(
                SHARE_MEDIA.SINA,
                SHARE_MEDIA.QQ,
                SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE
            )
            shareAction.open()
            // The listener is attached after open(). Its callbacks are all empty, so share results
            // are not reported to the user.
            shareAction.setCallback(object : UMShareListener {
                override fun onStart(platform: SHARE_MEDIA?) {}

                override fun onResult(platform: SHARE_MEDIA?) {}

                override fun onError(platform: SHARE_MEDIA?, t: Throwable?) {}

                override fun onCancel(platform: SHARE_MEDIA?) {}
            })
        }
        // 组合活动行：直接打开组合购买弹窗
        mHeaderView!!.findViewById<LinearLayout>(R.id.combination_activity_layout).setOnClickListener {
            if (mProductDetails == null) {
                showToast("商品信息有误！")
                return@setOnClickListener
            }
            // Without package options the combination dialog has nothing to offer, so this row
            // only shows a toast.
            if (mProductDetails!!.getPackage_list().isEmpty()) {
                showToast("暂无可选活动规格")
                return@setOnClickListener
            }
            // Uses type 2 with combinationActivity forced on, the same pair the bottom buy button
            // uses when packages exist.
            showBuyDialog(2, true)
        }

        // 规格行：打开购买弹窗
        mHeaderView!!.findViewById<View>(R.id.spec_image_count_layout)?.setOnClickListener {
            if (mProductDetails == null) {
                showToast("\u935f\u55d7\u6427\u6dc7\u2103\u4f05\u93c8\u590e\ue1e4")
                return@setOnClickListener
            }
            // Opens in type 1, like the add-to-cart button, and switches to the combination form
            // only when the product has packages.
            showBuyDialog(1, shouldOpenCombinationBuyDialog())
        }

        mHeaderView!!.findViewById<LinearLayout>(R.id.gift_brief_layout).setOnClickListener {
            if (mProductDetails == null) {
                showToast("商品信息有误！")
                return@setOnClickListener
            }
            // Passes the give_info list and the brief text to ShopGiftDetailsAct.
            val bundle = Bundle()
            bundle.putSerializable("giftList", mProductDetails!!.getGive_info() as Serializable)
            bundle.putString("giftBrief", mProductDetails!!.give_brief)
            onIntent(ShopGiftDetailsAct::class.java, bundle)
        }

        mHeaderView!!.findViewById<RelativeLayout>(R.id.gift_layout).setOnClickListener {
            if (mProductDetails == null) {
                showToast("商品信息有误！")
                return@setOnClickListener
            }
            // Each tap creates a new dialog and fills it after show().
            val mDialog = ShopDetailsGiftListDialog(context)
            mDialog.show()
            mDialog.setItemData(mProductDetails!!.getGift())
        }

        mHeaderView!!.findViewById<RelativeLayout>(R.id.coupon_layout).setOnClickListener {
            onIntent(CouponListAct::class.java)
        }

        mHeaderView!!.findViewById<RelativeLayout>(R.id.server_layout).setOnClickListener {

            // The service data comes from the raw JSON's assure object. If it has no img_content
            // images, its title and content open in WebViewAct. Otherwise the whole object is
            // passed as JSON text to ShopServiceAct.
            if (mDetailsObject == null) {
                showToast("商品信息有误！")
                return@setOnClickListener
            }

            val assure = mDetailsObject!!.optJSONObject("assure")
            if (assure == null) {
                showToast("服务信息有误！")
                return@setOnClickListener
            }

            val arr: JSONArray? = assure.optJSONArray("img_content")
            if (arr == null || arr.length() == 0) {
                val bundle = Bundle()
                bundle.putString("title", assure.optString("title"))
                bundle.putString("content", assure.optString("content"))
                onIntent(WebViewAct::class.java, bundle)
            } else {
                val bundle = Bundle()
                bundle.putString("assure", assure.toString())
                onIntent(ShopServiceAct::class.java, bundle)
            }
        }

        mHeaderView!!.findViewById<RelativeLayout>(R.id.instructions_layout).setOnClickListener {
            if (mProductDetails == null) {
                showToast("商品信息有误！")
                return@setOnClickListener
            }
            val mDialog = ShopDetailsBriefDialog(context)
            mDialog.show()
            mDialog.setBriefMessage(mProductDetails!!)
        }

        mHeaderView!!.findViewById<RelativeLayout>(R.id.params_layout).setOnClickListener {
            if (mProductDetails == null) {
                showToast("商品信息有误！")
                return@setOnClickListener
            }
            val mDialog = ShopDetailsParamsDialog(context)
            mDialog.show()
            mDialog.setBriefMessage(mProductDetails!!.params)
        }

        // Opens the full comment list for the pId extra, even before any details have loaded.
        mHeaderView!!.findViewById<MediumTextView>(R.id.text_comment).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("pId", getPId())
            onIntent(ShopCommentAct::class.java, bundle)
        }

        // The chat screen gets the id, title, first image, price and sales count as strings. Each
        // falls back to an empty string while details are missing, so chat can open during the
        // preview.
        findViewById<LinearLayout>(R.id.kefuLayout).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("product_id", getPId())
            val productTitle = mProductDetails?.title ?: ""
            bundle.putString("product_name", productTitle)
            // The chat card shows the first banner image.
            val productImage = if (mBannerList != null && mBannerList!!.isNotEmpty()) {
                getPrimaryBannerImageUrl()
            } else {
                ""
            }
            bundle.putString("product_image", productImage)
            val productPrice = mProductDetails?.new_price?.toString() ?: ""
            bundle.putString("product_price", productPrice)
            val productSales = mProductDetails?.sale_num?.toString() ?: ""
            bundle.putString("product_sales", productSales)
            onIntent(CustomerServiceChatAct::class.java, bundle)
        }

        findViewById<LinearLayout>(R.id.collectLayout).setOnClickListener {
            onCollectAction()
        }

        findViewById<MediumTextView>(R.id.text_buy).setOnClickListener {
            // Both bottom buttons open the shared buy dialog: buy uses type 2 and add-to-cart uses
            // type 1. Each switches to the combination form when packages exist.
            val cb = shouldOpenCombinationBuyDialog()
            showBuyDialog(2, cb)
        }

        findViewById<MediumTextView>(R.id.text_add_card).setOnClickListener {
            val cb = shouldOpenCombinationBuyDialog()
            showBuyDialog(1, cb)
        }

        // Type 4 is reached only from the buy banner image.
        mHeaderView!!.findViewById<ImageView>(R.id.img_buy_banner).setOnClickListener {
            showBuyDialog(4)
        }

        // The response data holds explain_id inside its details object, while the intent preview
        // is flat, so both shapes are tried. A missing key yields 0.
        mHeaderView!!.findViewById<LinearLayout>(R.id.proVideo).setOnClickListener {
            if (mDetailsObject != null) {
                val obj: JSONObject = mDetailsObject!!
                val explainId = (obj.optJSONObject("details") ?: obj).optInt("explain_id")
                val bundle = Bundle()
                bundle.putInt("tieId", explainId)
                onIntent(TieDetailsAct::class.java, bundle)
            }
        }

        mHeaderView!!.findViewById<LinearLayout>(R.id.proDesc).setOnClickListener {
            if (mDetailsObject != null) {
                val obj: JSONObject = mDetailsObject!!
                // Same lookup for article_id; a missing key yields an empty string.
                val articleId = (obj.optJSONObject("details") ?: obj).optString("article_id")
                val bundle = Bundle()
                bundle.putString("articleId", articleId)
                onIntent(ArticleDetailAct::class.java, bundle)
            }
        }
    }

    /**
     * The bottom bar and the seckill block stay hidden until data is drawn. A missing pId extra
     * gives -1 and stops here with a toast, so no request is sent.
     */
    override fun initData() {
        findViewById<RelativeLayout>(R.id.bottom_layout).visibility = View.GONE
        mHeaderView!!.findViewById<RelativeLayout>(R.id.seckill_layout).visibility = View.GONE

        if (getPId() == -1) {
            showToast("商品id有误")
            return
        }

        // The request goes out first. When a preview exists, it fills the screen while the request
        // is pending, and setGoodsDetails overwrites it on success.
        onLoadProductDetailsAction()

        // The preview JSON serves as mDetailsObject until setGoodsDetails replaces it with the
        // response data.
        mDetailsObject = getDefaultDetails()

        if (mDetailsObject != null) {
            showDefaultGoodsDetails(getDefaultDetails()!!)
        }
    }

    /**
     * 初始化banner
     */
    private fun initBanner() {
        // A page change takes 1000 ms and autoplay moves every 3000 ms. Indicator points are
        // hidden because banner_text shows the position as text.
        mHeaderView!!.findViewById<XBanner>(R.id.xbanner)!!.setPageChangeDuration(1000)
        mHeaderView!!.findViewById<XBanner>(R.id.xbanner).setAutoPalyTime(3000)
        mHeaderView!!.findViewById<XBanner>(R.id.xbanner).setSlideScrollMode(1)
        mHeaderView!!.findViewById<XBanner>(R.id.xbanner).setAllowUserScrollable(true)
        mHeaderView!!.findViewById<XBanner>(R.id.xbanner).setAutoPlayAble(true)
        mHeaderView!!.findViewById<XBanner>(R.id.xbanner).setPointsIsVisible(false)
        mHeaderView!!.findViewById<XBanner>(R.id.xbanner).setPointPosition(1)
        // Binds each page. XBanner reuses page views, so each bind first hides the collage, video,
        // mask and mute views, then shows only those needed for this item's type.
        mHeaderView!!.findViewById<XBanner>(R.id.xbanner).loadImage { _, model, view, _ ->
            val resp = model as ImgResp
            val img_banner = view.findViewById<ImageView>(R.id.iv_banner)
            img_banner.scaleType = ImageView.ScaleType.CENTER_CROP
            val specialBannerLayout = view.findViewById<View>(R.id.special_banner_layout)
            val specialMainImage = view.findViewById<ImageView>(R.id.special_main_image)
            val specialTopImage = view.findViewById<ImageView>(R.id.special_top_image)
            val specialBottomImage = view.findViewById<ImageView>(R.id.special_bottom_image)
            specialBannerLayout.visibility = View.GONE
            val pVideoView = view.findViewById<VideoPlayer>(R.id.pVideoView)
            pVideoView.visibility = View.GONE
            val maskView = view.findViewById<View>(R.id.maskView)
            maskView.visibility = View.GONE
            val img_video_mute = view.findViewById<ImageView>(R.id.img_video_mute)
            img_video_mute.visibility = View.GONE

            // Type 3 is the collage card. It shows up to the first three gallery images, and each
            // opens the preview at its own index. The listeners are cleared first so a reused view
            // keeps no stale click.
            if (resp.getType() == 3) {
                specialBannerLayout.visibility = View.VISIBLE
                img_banner.visibility = View.GONE
                specialMainImage.setOnClickListener(null)
                specialTopImage.setOnClickListener(null)
                specialBottomImage.setOnClickListener(null)
                if (mBannerImageUrls.isNotEmpty()) {
                    ImageUtil.getInstance().loadImage(context, specialMainImage, mBannerImageUrls[0])
                    specialMainImage.setOnClickListener { showPreView(0, ArrayList(mBannerImageUrls)) }
                }
                if (mBannerImageUrls.size > 1) {
                    ImageUtil.getInstance().loadImage(context, specialTopImage, mBannerImageUrls[1])
                    specialTopImage.setOnClickListener { showPreView(1, ArrayList(mBannerImageUrls)) }
                }
                if (mBannerImageUrls.size > 2) {
                    ImageUtil.getInstance().loadImage(context, specialBottomImage, mBannerImageUrls[2])
                    specialBottomImage.setOnClickListener { showPreView(2, ArrayList(mBannerImageUrls)) }
                }
            } else if (resp.getType() == 1) {
                //图片
                img_banner.visibility = View.VISIBLE
                ImageUtil.getInstance().loadImage(context, img_banner, resp.getImgurl())
            } else { //视频类型
                img_banner.visibility = View.GONE
                pVideoView.visibility = View.VISIBLE
                maskView.visibility = View.VISIBLE
                img_video_mute.visibility = View.VISIBLE
                img_video_mute.setImageResource(R.mipmap.pic_video_mute_false_black_icon)
                if (mVideoHelper == null) {
                    mVideoHelper = ShopVideoPlayerHelper(context, pVideoView)
                }
                mVideoHelper?.onStartVideo(resp.getImgurl())
            }

            // 切换视频静音
            img_video_mute.setOnClickListener {
                // Flips the mute state and then sets the icon from the helper's new state, so icon
                // and sound stay in step.
                mVideoHelper?.let {
                    it.setMute(it.isMute() == false)
                    if (it.isMute()) {
                        img_video_mute.setImageResource(R.mipmap.pic_video_mute_black_icon) //显示静音图片
                    } else {
                        img_video_mute.setImageResource(R.mipmap.pic_video_mute_false_black_icon) //不显示静音图片
                    }
                }
            }

            // Tapping the mask over the video enters full screen through the helper's player.
            maskView.setOnClickListener {
                mVideoHelper?.let {
                    it.mVideoPlayer?.startFullScreen()
                }
            }
        }

        // Only image pages open the preview; getBannerPreviewPosition turns the page index into an
        // index in mBannerImageUrls.
        mHeaderView!!.findViewById<XBanner>(R.id.xbanner).setOnItemClickListener { _, model, _, position ->
            val resp = model as ImgResp
            if (resp.getType() == 1) {
                showPreView(getBannerPreviewPosition(position), ArrayList(mBannerImageUrls))
            }
        }
        mHeaderView!!.findViewById<XBanner>(R.id.xbanner).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}
            // Runs on each page change while a spec overlay is set. During a jump back to page 0,
            // other indices are ignored, and reaching 0 ends the jump. Otherwise, leaving page 0
            // only hides the overlay, and coming back to 0 after leaving clears it completely.
            override fun onPageSelected(index: Int) {
                val wasJumping = mSpecJumpingToFirst
                when {
                    mSpecBannerImageOverride.isNotBlank() && mSpecJumpingToFirst -> {
                        if (index == 0) {
                            mSpecJumpingToFirst = false
                        }
                    }
                    mSpecBannerImageOverride.isNotBlank() -> {
                        when {
                            index == 0 && mSpecOverlayLeftFirst -> {
                                clearSpecBannerOverlay()
                            }
                            index != 0 -> {
                                mSpecOverlayLeftFirst = true
                                hideSpecBannerOverlay()
                            }
                        }
                    }
                }
                mCurrentBannerPosition = index
                // Counter example: four images plus the collage card give a total of 5, so page
                // index 2 reads 商品3/5.
                val total = if (mBannerDisplayTotal > 0) mBannerDisplayTotal else (mBannerList?.size ?: 0)
                mHeaderView!!.findViewById<MediumTextView>(R.id.banner_text).text = "商品${index + 1}/$total"

                // With a collage card, autoplay stops on page 0 so the card stays in view. It
                // restarts on other pages, unless this selection belonged to a jump back to page
                // 0.
                if (mHasSpecialBanner) {
                    if (index == 0) {
                        mHeaderView!!.findViewById<XBanner>(R.id.xbanner).stopAutoPlay()
                    } else if (!wasJumping) {
                        mHeaderView!!.findViewById<XBanner>(R.id.xbanner).startAutoPlay()
                    }
                }

                // The video plays only while its own page is selected and is stopped on any other
                // page.
                val currentItem = mBannerList?.getOrNull(index)
                if (currentItem?.getType() == 2) {
                    mVideoHelper?.onStartVideo(currentItem.getImgurl())
                } else {
                    mVideoHelper?.onStopVideo()
                }
            }

            override fun onPageScrollStateChanged(i: Int) {}
        })
    }

    /**
     * 设置购买广告图高度
     */
    private fun initImgBuyBanner() {
        // Keeps a 375 : 70.5 width-to-height ratio. A 1080 px wide screen gives 1080 * 70.5 / 375
        // = 203.04, which is truncated to 203 px.
        val phoneWidth = Apps.getPhoneWidth()
        val layoutParams = mHeaderView!!.findViewById<ImageView>(R.id.img_buy_banner).layoutParams
        val realHeight = phoneWidth * 70.5 / 375
        layoutParams.height = realHeight.toInt()
        mHeaderView!!.findViewById<ImageView>(R.id.img_buy_banner).setLayoutParams(layoutParams)
    }


    /**
     * This recyclerView is looked up inside mHeaderView. It is a different view from the
     * activity-level list with the same id used in initImgRecyclerView. Nested scrolling is turned
     * off so the comments scroll with the outer list.
     */
    private fun initCommentList() {
        mHeaderView!!.findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        mHeaderView!!.findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        mHeaderView!!.findViewById<RecyclerView>(R.id.recyclerView).isFocusableInTouchMode = false
        mHeaderView!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = ShopDetailCommentAdapter(mHeaderView!!.findViewById<RecyclerView>(R.id.recyclerView))
        mAdapter!!.setIsShowImg(true)
        mAdapter!!.isShowTitle = false
        mHeaderView!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        mHeaderView!!.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener { _, _, position ->
            val resp = mAdapter!!.data[position] as CommentResp
        }
    }

    /**
     * The activity's main list shows the detail images. Its header-and-footer adapter hosts
     * mHeaderView, so the whole header scrolls together with the images. Tapping an image previews
     * the icons of all adapter items, starting at the tapped position.
     */
    private fun initImgRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mImgAdapter = ShopImgAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mImgAdapter!!.headerAndFooterAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mImgAdapter!!.setOnItemChildClickListener { _, view, position ->
            val resp = mImgAdapter!!.getItem(position)
            if (view.id == R.id.img) {
                val mImageList = ArrayList<String>()
                for (item in mImgAdapter!!.data) {
                    mImageList.add(item.getIcon())
                }
                showPreView(position, mImageList)
            }
        }
        setHeaderView()
    }

    /**
     * 设置头部
     */
    private fun setHeaderView() {
        // The comment section starts hidden; setCommentInfo, or the preview, shows it when there
        // are comments.
        mHeaderView = View.inflate(context, R.layout.act_shop_details_header, null)
        mHeaderView!!.findViewById<LinearLayout>(R.id.comment_layout).visibility = View.GONE
        mImgAdapter!!.addHeaderView(mHeaderView!!)
    }

    /**
     * Prefers the image list. Before that list is filled, it falls back to the first banner item,
     * which may be a video URL, or returns an empty string.
     */
    private fun getPrimaryBannerImageUrl(): String {
        if (mBannerImageUrls.isNotEmpty()) return mBannerImageUrls[0]
        return mBannerList?.firstOrNull()?.getImgurl() ?: ""
    }

    /**
     * When page 0 holds a collage or video card, later pages sit one index after their image. For
     * example, with a collage and four images, page 3 maps to image 2. The result is clamped into
     * the image list, so page 0 maps to image 0.
     */
    private fun getBannerPreviewPosition(position: Int): Int {
        if (mBannerImageUrls.isEmpty()) return 0
        val firstItem = if (mHasSpecialBanner) position - 1 else if (mBannerList?.firstOrNull()?.getType() == 2) position - 1 else position
        return firstItem.coerceIn(0, mBannerImageUrls.lastIndex)
    }

    /**
     * Rebuilds the pages from mBannerImageUrls, which callers fill first. Three or more images get
     * a leading collage card. Otherwise a non-empty video comes first and autoplay is off.
     * Otherwise there are only images, and autoplay is on when there is more than one.
     */
    private fun rebuildBannerItems(video: String) {
        if (mBannerList == null) {
            mBannerList = ArrayList()
        }
        mBannerList!!.clear()
        mHasSpecialBanner = mBannerImageUrls.size >= 3
        if (mHasSpecialBanner) {
            mHeaderView!!.findViewById<XBanner>(R.id.xbanner).setAutoPlayAble(mBannerImageUrls.size > 1)
            val specialCard = ImgResp().apply {
                type = 3
                setImgurl(mBannerImageUrls[0])
            }
            mBannerList!!.add(specialCard)
        } else if (video.isNotEmpty()) {
            mHeaderView!!.findViewById<XBanner>(R.id.xbanner).setAutoPlayAble(false)
            val resp0 = ImgResp().apply {
                type = 2
                setImgurl(video)
            }
            mBannerList!!.add(resp0)
        } else {
            mHeaderView!!.findViewById<XBanner>(R.id.xbanner).setAutoPlayAble(mBannerImageUrls.size > 1)
        }

        for (item in mBannerImageUrls) {
            val resp = ImgResp().apply {
                type = 1
                setImgurl(item)
            }
            mBannerList!!.add(resp)
        }

        // With a collage card the total is images + 1, which also equals the list size. For
        // example, three images give 4 pages, and the counter starts at 商品1/4.
        mBannerDisplayTotal = if (mHasSpecialBanner) mBannerImageUrls.size + 1 else mBannerList!!.size
        mHeaderView!!.findViewById<MediumTextView>(R.id.banner_text).text = "商品1/$mBannerDisplayTotal"
        mHeaderView!!.findViewById<XBanner>(R.id.xbanner).setBannerData(R.layout.item_banner_shop, mBannerList!!)
        // Autoplay is stopped after the data is set because page 0 is the collage card;
        // onPageSelected restarts it once another page is selected.
        if (mHasSpecialBanner) {
            mHeaderView!!.findViewById<XBanner>(R.id.xbanner).stopAutoPlay()
        }
    }

    /**
     * 套餐项带 spec_image_url 时，优先覆盖首个 Banner 图片（External URL）
     */
    private fun applySpecBannerImage(son: ProductDetailsResp.SonResp) {
        // A trimmed value made only of digits is not treated as a URL and clears the overlay: 15
        // clears it, while an address becomes the override. Any earlier overlay was already
        // cleared by setProductDetails before binding.
        val raw = son.spec_image_url?.trim().orEmpty()
        mSpecBannerImageOverride = if (raw.isNotBlank() && !raw.matches(Regex("^\\d+$"))) raw else ""
        val overlay = mHeaderView?.findViewById<ImageView>(R.id.spec_banner_overlay) ?: return
        if (mSpecBannerImageOverride.isBlank()) {
            clearSpecBannerOverlay()
            return
        }

        val xbanner = mHeaderView?.findViewById<XBanner>(R.id.xbanner) ?: return
        // The new token invalidates runnables posted for an earlier spec. The jumping flag is set
        // before the image loads, so page changes caused by the move to page 0 do not hide the
        // overlay.
        val token = ++mSpecOverlayToken
        mSpecOverlayLeftFirst = false
        mSpecJumpingToFirst = true
        overlay.visibility = View.VISIBLE
        ImageUtil.getInstance().loadImage(context, overlay, mSpecBannerImageOverride)
        val expectedUrl = mSpecBannerImageOverride

        // Posted so the jump runs after pending layout work. It gives up if another spec was
        // applied or cleared in the meantime, or if the activity is finishing or destroyed. A
        // failure inside XBanner only resets the jumping flag.
        xbanner.post {
            if (mSpecOverlayToken != token || mSpecBannerImageOverride != expectedUrl || isFinishing || isDestroyed) return@post
            runCatching {
                val firstPos = xbanner.bannerCurrentItem
                val atFirst = firstPos == 0
                if (!atFirst) {
                    mSpecJumpingToFirst = true
                    xbanner.stopAutoPlay()
                    // Autoplay is stopped first so it cannot carry the banner off page 0; the jump
                    // itself is not animated.
                    xbanner.setBannerCurrentItem(0, false)
                } else {
                    mSpecJumpingToFirst = false
                }
                if (mBannerDisplayTotal > 1) {
                    // A second post checks that the banner really sits on page 0 before it ends
                    // the jump and resumes autoplay. With a single page there is nothing to
                    // autoplay, so the jump simply ends.
                    xbanner.post {
                        val still = runCatching { xbanner.bannerCurrentItem == 0 }.getOrDefault(false)
                        if (mSpecOverlayToken == token && mSpecBannerImageOverride == expectedUrl
                            && !isFinishing && !isDestroyed && still
                        ) {
                            mSpecJumpingToFirst = false
                            runCatching { xbanner.startAutoPlay() }
                        }
                    }
                } else {
                    mSpecJumpingToFirst = false
                }
            }.onFailure {
                mSpecJumpingToFirst = false
            }
        }
    }

    /** 用户轮播到后续套餐图时仅隐藏叠层，不清除 override */
    private fun hideSpecBannerOverlay() {
        // Keeps the override and the token, so that returning to page 0 can still clear the
        // overlay through onPageSelected.
        mHeaderView?.findViewById<ImageView>(R.id.spec_banner_overlay)?.visibility = View.GONE
    }

    /** 完全退出套餐叠层（切换商品/清空） */
    private fun clearSpecBannerOverlay() {
        // Bumping the token cancels any jump callbacks still posted by applySpecBannerImage.
        mSpecOverlayToken++
        mSpecBannerImageOverride = ""
        mSpecOverlayLeftFirst = false
        mSpecJumpingToFirst = false
        val overlay = mHeaderView?.findViewById<ImageView>(R.id.spec_banner_overlay) ?: return
        overlay.visibility = View.GONE
        overlay.setImageDrawable(null)
    }

    /**
     * 查看图片
     */
    private fun showPreView(position: Int, imgUrls: ArrayList<String>) {
        // Without storage permission this only asks for it and returns; the grant is then handled
        // by onGranted, which runs onSaveQrCodeViewAction.
        if (!isHasPermissions(permissionsGroups)) {
            hasRequestPermissions(permissionsGroups)
            return
        }

        val saveImgDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
        val photoPreviewIntentBuilder =
            BGAPhotoPreviewActivity.IntentBuilder(this).saveImgDir(saveImgDir)
        // One URL opens the single-photo mode. Several URLs open at the given position. An empty
        // list builds the intent with neither set.
        if (imgUrls.size == 1) {
            photoPreviewIntentBuilder.previewPhoto(imgUrls[0])
        } else if (imgUrls.size > 1) {
            photoPreviewIntentBuilder
                .previewPhotos(imgUrls)
                .currentPosition(position)
        }
        startActivity(photoPreviewIntentBuilder.build())
    }

    /**
     * Needs mProductDetails. The dialog's callback routes by the tapped button: add to cart, buy
     * now through OrderSubmitAct with orderType 1, or the add-purchase button to ShopExchangeAct.
     * Each passes the chosen specs from getProductAttribute, and the dialog is then dismissed.
     */
    private fun showBuyDialog(type: Int, combinationActivity: Boolean = false) {
        if (mProductDetails == null) {
            showToast("商品信息有误！")
            return
        }
        if (mBuyDialog == null) {
            mBuyDialog = ShopDetailsBuyDialog(context, object : ShopDetailsBuyDialog.OnClick {
                override fun click(view: View, details: ProductDetailsResp, specList: ArrayList<ProductDetailsResp.SonResp>) {
                    if (view.id == R.id.btn_add_card) {
                        onAddCarAction(details, specList)
                    } else if (view.id == R.id.btn_buy) {
                        val bundle = Bundle()
                        bundle.putInt("orderType", 1)
                        bundle.putInt("pId", getPId())
                        bundle.putString("orderSpec", getProductAttribute(specList))
                        onIntent(OrderSubmitAct::class.java, bundle)
                    } else if (view.id == R.id.btn_buy_add) {
                        val bundle = Bundle()
                        bundle.putInt("pId", getPId())
                        bundle.putString("orderSpec", getProductAttribute(specList))
                        onIntent(ShopExchangeAct::class.java, bundle)
                    }
                    mBuyDialog!!.dismiss()
                }
            })
        }
        // The dialog is shown before the product and the display type are set on it.
        mBuyDialog!!.show()
        mBuyDialog!!.setProductInfo(mProductDetails!!, combinationActivity)
        mBuyDialog!!.setShowType(type)
    }

    /**
     * Any denial shows the save-failed toast.
     */
    override fun onDenied(permissions: List<String>, never: Boolean) {
        super.onDenied(permissions, never)
        showToast("保存二维码失败，请同意图片存储权限")
    }

    /**
     * Any grant from a permission request runs the QR-code save.
     */
    override fun onGranted(permissions: List<String>, all: Boolean) {
        super.onGranted(permissions, all)
        onSaveQrCodeViewAction()
    }

    fun onSaveQrCodeViewAction() {
        if (mQrCodeImgView == null) return
        ViewSaveToImage.viewSaveToImage(context, mQrCodeImgView)
        showToast("保存成功")
    }

    /**
     * True only when the package list is present and non-empty, so it is false while details are
     * missing.
     */
    private fun shouldOpenCombinationBuyDialog(): Boolean {
        val arr = mProductDetails?.getPackage_list()
        return !arr.isNullOrEmpty()
    }

    /**
     * Fills area_time only when the parsed model has none. It tries the nested details object
     * first, then the top level of the data object, accepting either area_time or areaTime. If
     * details is not an object, getJSONObject throws and the top-level lookup still runs.
     */
    private fun patchProductDetailsAreaTime(p: ProductDetailsResp, dataObj: JSONObject) {
        if (p.getArea_time().isNotBlank()) return
        try {
            dataObj.getJSONObject("details").let { d ->
                val s = jsonPickString(d, "area_time", "areaTime")
                if (s.isNotBlank()) {
                    p.area_time = s
                    return
                }
            }
        } catch (_: Exception) {}
        val s2 = jsonPickString(dataObj, "area_time", "areaTime")
        if (s2.isNotBlank()) p.area_time = s2
    }

    /**
     * Returns the first key whose value is present, is not JSON null, and after trimming is
     * neither empty nor the text null. Example: area_time "null" and areaTime " 9-18 " give 9-18.
     * Numbers come back in their string form.
     */
    private fun jsonPickString(jo: JSONObject, vararg keys: String): String {
        for (k in keys) {
            if (!jo.has(k)) continue
            val v = jo.opt(k)
            if (v == null || v == JSONObject.NULL) continue
            val st = v.toString().trim()
            if (st.isNotEmpty() && !st.equals("null", ignoreCase = true)) {
                return st
            }
        }
        return ""
    }

    /**
     * Shows one chip per label, reusing the gift item layout, and hides the row when the list is
     * empty. Old chips are removed first, so the preview call and the response call do not pile
     * up.
     */
    private fun bindCombinationDisplayRow(labels: List<String>) {
        if (labels.isNotEmpty()) {
            mHeaderView!!.findViewById<LinearLayout>(R.id.combination_activity_layout).visibility =
                View.VISIBLE
            mHeaderView!!.findViewById<FlexboxLayout>(R.id.combination_flexbox).removeAllViews()
            for (item in labels) {
                val view: View =
                    LayoutInflater.from(context).inflate(R.layout.act_shop_details_gift_item, null)
                view.findViewById<TextView>(R.id.text_gift_name).text = item
                mHeaderView!!.findViewById<FlexboxLayout>(R.id.combination_flexbox).addView(view)
            }
        } else {
            mHeaderView!!.findViewById<LinearLayout>(R.id.combination_activity_layout).visibility =
                View.GONE
        }
    }

    /**
     * 设置商品信息
     */
    private fun setProductDetails(details: ProductDetailsResp?) {
        // Draws the server model over whatever the preview showed. Null details stop with a toast
        // and leave the preview as it is. Any earlier spec overlay is cleared before
        // ProductSpecImageBinder binds the spec images, and its callback may set a new overlay.
        if (details == null) {
            showToast("商品信息有误")
            return
        }
        if (mBannerList == null) {
            mBannerList = ArrayList()
        }
        findViewById<RelativeLayout>(R.id.bottom_layout).visibility = View.VISIBLE

        mProductDetails = details
        mCurrentBannerPosition = 0
        clearSpecBannerOverlay()
        ProductSpecImageBinder.bind(context, mHeaderView!!, details) { son ->
            applySpecBannerImage(son)
        }

        if (details.show_goods_detail_bg == 1) {
            mHeaderView!!.findViewById<LinearLayout>(R.id.detail_title_bg_layout)
                .setBackgroundResource(R.drawable.base_white_top_bg)
        } else {
            mHeaderView!!.findViewById<LinearLayout>(R.id.detail_title_bg_layout)
                .setBackgroundColor(Color.WHITE)
        }

        // The parameters row is only ever hidden here, never shown.
        if (details.params == null) {
            mHeaderView!!.findViewById<RelativeLayout>(R.id.params_layout).visibility = View.GONE
        }
        if (details.is_seckill == 1) {
            mHeaderView!!.findViewById<RelativeLayout>(R.id.seckill_layout).visibility = View.VISIBLE
            mHeaderView!!.findViewById<HeavyTextView>(R.id.text_seckill_price)
                .text = stringToFormat(details.seckill_price.toString())
            // Shows either the running countdown or the start date, depending on is_start; see
            // setSeckillTimes.
            setSeckillTimes()
        } else {
            mHeaderView!!.findViewById<RelativeLayout>(R.id.seckill_layout).visibility = View.GONE
        }
        mHeaderView!!.findViewById<MediumTextView>(R.id.showContent).text = details.show_content

        if (details.description != "") {
            mHeaderView!!.findViewById<MediumTextView>(R.id.showDescription).visibility = View.VISIBLE
            mHeaderView!!.findViewById<MediumTextView>(R.id.showDescription).text = details.description
            mHeaderView!!.findViewById<LinearLayout>(R.id.descriptionLayout)
                .setPadding(Apps.dp2px(11f), 0, Apps.dp2px(15f), Apps.dp2px(15f))
        } else {
            mHeaderView!!.findViewById<MediumTextView>(R.id.showDescription).visibility = View.GONE
            mHeaderView!!.findViewById<LinearLayout>(R.id.descriptionLayout)
                .setPadding(Apps.dp2px(11f), 0, Apps.dp2px(15f), Apps.dp2px(10f))
        }

        // Only non-empty URLs are kept, so the gallery indices used by the preview and the collage
        // skip blank entries.
        mBannerImageUrls.clear()
        for (item in details.getImgarr()) {
            if (item.getImgurl().isNotEmpty()) {
                mBannerImageUrls.add(item.getImgurl())
            }
        }
        rebuildBannerItems(details.video)

        // These two rows are only made visible here, never hidden.
        if (details.explain_id > 0) {
            mHeaderView!!.findViewById<LinearLayout>(R.id.proVideo).visibility = View.VISIBLE
        }
        if (details.article_id > 0) {
            mHeaderView!!.findViewById<LinearLayout>(R.id.proDesc).visibility = View.VISIBLE
        }

        var title = details.title
        val s = "+"
        title = title.replace(s, "＋")
        mHeaderView!!.findViewById<MediumTextView>(R.id.text_title).text = title

        mHeaderView!!.findViewById<BoldTextView>(R.id.text_price).text = PriceUtils.formatPrice(details.stringToFormat(details.new_price.toString()))
        // Counts above 10000 are shown in 万 with one truncated decimal. For 12345: 12345 / 10000 =
        // 1 and 2345 / 1000 = 2, so 1.2万. Exactly 10000 prints as 10000.
        val buyNum = if (details.sale_num > 10000) "${details.sale_num / 10000}.${details.sale_num % 10000 / 1000}万" else details.sale_num.toString()
        mHeaderView!!.findViewById<MediumTextView>(R.id.text_buy_num).text = "已售${buyNum}"
        mHeaderView!!.findViewById<MediumTextView>(R.id.text_buy_num).visibility = View.VISIBLE

        val combinationDisplay = details.getCombination_display()
        bindCombinationDisplayRow(combinationDisplay)

        if (details.getGift_brief().isEmpty()) {
            mHeaderView!!.findViewById<RelativeLayout>(R.id.gift_layout).visibility = View.GONE
        } else {
            mHeaderView!!.findViewById<RelativeLayout>(R.id.gift_layout).visibility = View.VISIBLE
            mHeaderView!!.findViewById<MediumTextView>(R.id.text_gift).text = details.gift_brief
        }

        val adResp = details.ad
        if (adResp == null) {
            mHeaderView!!.findViewById<ImageView>(R.id.img_buy_banner).visibility = View.GONE
        } else {
            mHeaderView!!.findViewById<ImageView>(R.id.img_buy_banner).visibility = View.VISIBLE
            // If the intent preview supplied a purchaseIconUrl, that image stays and the ad icon
            // is not loaded; otherwise the ad icon is used.
            if (getDefaultDetails() != null) {
                val purchaseIconUrl = getDefaultDetails()!!.optString("purchaseIconUrl")
                if (purchaseIconUrl.isEmpty()) {
                    ImageUtil.getInstance().loadImage(context, mHeaderView!!.findViewById(R.id.img_buy_banner), adResp.getIcon())
                }
            } else {
                ImageUtil.getInstance().loadImage(context, mHeaderView!!.findViewById(R.id.img_buy_banner), adResp.getIcon())
            }
        }

        val attentionNoticeArr = details.getProduct_attention_notice()
        if (attentionNoticeArr.size > 0) {
            val resp = attentionNoticeArr[0]
            val phoneWidth = Apps.getPhoneWidth()
            // Scales the first notice image to the screen width, keeping its aspect ratio in
            // integer math by multiplying before dividing. A 750 x 300 image on a 1080 px screen
            // gets 300 * 1080 / 750 = 432 px.
            val imgHeight = resp.getImg_height().toInt() * phoneWidth / resp.getImg_width().toInt()
            val layoutParams = mHeaderView!!.findViewById<ImageView>(R.id.attentionNotice).layoutParams
            layoutParams.width = phoneWidth
            layoutParams.height = imgHeight
            mHeaderView!!.findViewById<ImageView>(R.id.attentionNotice).layoutParams = layoutParams
            BGAImage.display(mHeaderView!!.findViewById<ImageView>(R.id.attentionNotice), 0, resp.getImgurl(), phoneWidth, imgHeight)
        }

        // Without content images, the HTML content goes to the WebView, prefixed with a script
        // that stretches every img to full width once loaded. With content images, the WebView is
        // hidden and the images feed the outer list adapter.
        if (details.getContent_imgarr().size == 0) {
            mHeaderView!!.findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
            val htmlImg =
                "<script type='text/javascript'> " +
                        "window.onload = function(){var \$img = document.getElementsByTagName('img');" +
                        "for(var p in  \$img){" +
                        "\$img[p].style.width = '100%'; " +
                        "\$img[p].style.height ='auto'" +
                        "}}" +
                        "</script>"
            mHeaderView!!.findViewById<WebView>(R.id.webView).loadDataWithBaseURL("http://webhost.net",
                htmlImg + details.content, "text/html", "UTF-8", null)
        } else {
            mHeaderView!!.findViewById<WebView>(R.id.webView).visibility = View.GONE
            // Each content image carries its URL and pixel size into a BannerResp for the image
            // adapter.
            val mImageList = details.getContent_imgarr()
            val mList = ArrayList<BannerResp>()
            for (i in 0 until mImageList.size) {
                val item = mImageList[i]
                val resp = BannerResp()
                resp.setTitle("图片")
                resp.setIcon(item.getImgurl())
                resp.icom_h = item.getImg_height().toInt()
                resp.icom_w = item.getImg_width().toInt()
                mList.add(resp)
            }

            // A title-only item with no icon is inserted before the qualification images to
            // separate them from the content images.
            if (details.getQualifications_image().size > 0) {
                val resp = BannerResp()
                resp.setTitle("商品资质")
                mList.add(resp)

                val mImageList2 = details.getQualifications_image()
                for (i in 0 until mImageList2.size) {
                    val item = mImageList2[i]
                    val resp = BannerResp()
                    resp.setTitle("图片")
                    resp.setIcon(item.getImgurl())
                    resp.icom_h = item.getImg_height().toInt()
                    resp.icom_w = item.getImg_width().toInt()
                    mList.add(resp)
                }
            }
            mImgAdapter!!.setData(mList)
        }
    }

    /**
     * Rebuilds the coupon chips from scratch each time, and an empty list hides the row. Each chip
     * shows only the formatted value after a currency sign.
     */
    fun setCouponList(couponList: ArrayList<CouponResp>) {
        if (couponList.size == 0) {
            mHeaderView!!.findViewById<RelativeLayout>(R.id.coupon_layout).visibility = View.GONE
        } else {
            mHeaderView!!.findViewById<RelativeLayout>(R.id.coupon_layout).visibility = View.VISIBLE
            mHeaderView!!.findViewById<FlexboxLayout>(R.id.coupon_flexbox).removeAllViews()
            for (item in couponList) {
                val view: View = LayoutInflater.from(context).inflate(R.layout.act_shop_details_coupons_item, null)
                view.findViewById<TextView>(R.id.text_coupons_price).text = "￥" + stringToFormat(item.getVal().toString())
                mHeaderView!!.findViewById<FlexboxLayout>(R.id.coupon_flexbox).addView(view)
            }
        }
    }

    /**
     * A zero count hides the section and leaves the adapter's earlier list untouched.
     */
    private fun setCommentInfo(count: Int, list: ArrayList<CommentResp>) {

        if (count == 0) {
            mHeaderView!!.findViewById<LinearLayout>(R.id.comment_layout).visibility = View.GONE
        } else {
            mHeaderView!!.findViewById<LinearLayout>(R.id.comment_layout).visibility = View.VISIBLE
            mHeaderView!!.findViewById<BoldTextView>(R.id.text_comment_count).text = "商品评价（$count）"
            mAdapter!!.setData(list)
        }
    }

    /**
     * Chooses the selected or normal icon from isCollect.
     */
    private fun setCollectInfo() {
        if (isCollect == 1) {
            findViewById<ImageView>(R.id.img_collect).setImageResource(R.mipmap.pic_shop_collection_select)
        } else {
            findViewById<ImageView>(R.id.img_collect).setImageResource(R.mipmap.pic_shop_collection_normal)
        }
    }

    /**
     * Returns -1 when there are no extras or no pId key.
     */
    private fun getPId(): Int {
        return if (intent.extras != null) intent.extras!!.getInt("pId", -1) else -1
    }

    /**
     * Parses the goodsInfo extra as JSON. It returns null when there are no extras or the string
     * is empty. A malformed string makes the JSONObject constructor throw.
     */
    private fun getDefaultDetails(): JSONObject? {
        if (intent.extras == null) return null
        val demo = intent.extras!!.getString("goodsInfo", "")
        if (demo.isNotEmpty()) return JSONObject(demo)
        return null
    }

    /**
     * Branches on is_start. When it is 1, shows a countdown of start_time_tamp seconds and starts
     * the ticking thread. Otherwise it shows open_time as month, day and hour:minute and starts no
     * timer. Needs mProductDetails and mHeaderView.
     */
    fun setSeckillTimes() {
        if (mProductDetails!!.is_start == 1) {

            mHeaderView!!.findViewById<BoldTextView>(R.id.text_seckill_tip).text = "剩余时间"
            var msgList = getTimeFormat(mProductDetails!!.start_time_tamp)
            mHeaderView!!.findViewById<HeavyTextView>(R.id.text_days).text = msgList[0]
            mHeaderView!!.findViewById<HeavyTextView>(R.id.text_days_unit).text = "天"
            mHeaderView!!.findViewById<HeavyTextView>(R.id.text_hours).text = msgList[1]
            mHeaderView!!.findViewById<HeavyTextView>(R.id.text_hours_unit).text = ":"
            mHeaderView!!.findViewById<HeavyTextView>(R.id.text_minute).text = msgList[2]
            mHeaderView!!.findViewById<HeavyTextView>(R.id.text_minute_unit).text = ":"
            mHeaderView!!.findViewById<HeavyTextView>(R.id.text_seconds).text = msgList[3]
            onStartTimeThread()
        } else {
            mHeaderView!!.findViewById<BoldTextView>(R.id.text_seckill_tip).text = "开始时间"
            mHeaderView!!.findViewById<HeavyTextView>(R.id.text_days).text =
                getStartDateFormat(mProductDetails!!.open_time, "MM")
            mHeaderView!!.findViewById<HeavyTextView>(R.id.text_days_unit).text = "月"
            mHeaderView!!.findViewById<HeavyTextView>(R.id.text_hours).text =
                getStartDateFormat(mProductDetails!!.open_time, "dd")
            mHeaderView!!.findViewById<HeavyTextView>(R.id.text_hours_unit).text = "日"
            mHeaderView!!.findViewById<HeavyTextView>(R.id.text_minute).text =
                getStartDateFormat(mProductDetails!!.open_time, "HH")
            mHeaderView!!.findViewById<HeavyTextView>(R.id.text_minute_unit).text = ":"
            mHeaderView!!.findViewById<HeavyTextView>(R.id.text_seconds).text =
                getStartDateFormat(mProductDetails!!.open_time, "mm")
        }
    }

    /**
     * Stops and drops any running thread first, so a fresh instance is always created and only one
     * timer ticks. The instance drives SeckillTimingThread with a 1000 ms delay.
     */
    fun onStartTimeThread() {
        onDestroyTimeThread()
        if (mTimingThread == null) {
            mTimingThread = TimingThread()
            mTimingThread!!.setLoadListener(SeckillTimingThread)
            mTimingThread!!.setThreadDelayMillis(1000)
        }
        mTimingThread!!.startThread()
    }

    fun onDestroyTimeThread() {
        if (mTimingThread != null) {
            mTimingThread!!.stopThread()
            mTimingThread = null
        }
    }

    /**
     * Splits a count of seconds into zero-padded days, hours, minutes and seconds. Example: 90061
     * s gives 1 day (86400 s), 1 hour, 1 minute and 1 second, so 01, 01, 01, 01. Padding only adds
     * a leading zero, so 100 days print as 100.
     */
    fun getTimeFormat(time: Long): ArrayList<String> {
        var times = time
        val days = times / (60 * 60 * 24)
        val hours = (times % (60 * 60 * 24)) / (60 * 60)
        val minute = (times % (60 * 60)) / 60
        val second = times % 60
        val mList = ArrayList<String>()
        mList.add(if (days < 10) "0$days" else days.toString())
        mList.add(if (hours < 10) "0$hours" else hours.toString())
        mList.add(if (minute < 10) "0$minute" else minute.toString())
        mList.add(if (second < 10) "0$second" else second.toString())
        return mList
    }

    /**
     * 格式化时间戳
     */
    fun getStartDateFormat(startTime: Long, key: String): String {
        // startTime is in seconds and is multiplied to milliseconds. The pattern is applied in the
        // device's default time zone and locale.
        val simpleDateFormat = SimpleDateFormat(key)
        val date = Date(startTime * 1000)
        return simpleDateFormat.format(date)
    }

    /** 与商品详情实体一致的 JSON 数组字段字符串；缺失时返回可被 Gson 解析的 `[]` */
    private fun defaultGoodsInfoJsonArrayString(d: JSONObject, key: String): String {
        // Always returns text for Gson. A missing key or an empty value gives [], an array value
        // gives its JSON, another string is returned as is, and any exception also gives []. A
        // string that is not an array is left for the caller's try to catch.
        return try {
            when {
                !d.has(key) -> "[]"
                d.get(key) is JSONArray -> d.getJSONArray(key).toString()
                else -> d.optString(key).ifEmpty { "[]" }
            }
        } catch (_: Exception) {
            "[]"
        }
    }

    /**
     * Collects brand objects by fallback: brand_list first, then brand if that gave nothing, then
     * a placeholder from a bid other than 0. The placeholder has only an id, with empty title,
     * icon, description and tags, so the content filter in bindDetailBrands drops it. Its id is
     * left for bindDetailBrandsWithCompatibility to fetch.
     */
    private fun parseDetailBrands(details: JSONObject): List<JSONObject> {
        val result = ArrayList<JSONObject>()
        when (val brandList = details.opt("brand_list")) {
            is JSONArray -> {
                for (i in 0 until brandList.length()) appendBrand(result, brandList.opt(i))
            }
            is JSONObject, is String -> appendBrand(result, brandList)
        }
        if (result.isEmpty()) {
            when (val brand = details.opt("brand")) {
                is JSONArray -> {
                    for (i in 0 until brand.length()) appendBrand(result, brand.opt(i))
                }
                is JSONObject, is String -> {
                    // A brand string that holds an array is parsed here; other strings go to
                    // appendBrand, which also reads object text.
                    if (brand is String && brand.trim().startsWith("[")) {
                        try {
                            val brandArray = JSONArray(brand.trim())
                            for (i in 0 until brandArray.length()) appendBrand(result, brandArray.opt(i))
                        } catch (_: Exception) {
                        }
                    } else {
                        appendBrand(result, brand)
                    }
                }
            }
        }
        if (result.isEmpty()) {
            // An empty bid or 0 means there is no brand.
            val bid = details.optString("bid").trim()
            if (bid.isNotEmpty() && bid != "0") {
                result.add(
                    JSONObject().apply {
                        put("id", bid)
                        put("title", "")
                        put("icon", "")
                        put("description", "")
                        put("tags", "")
                    },
                )
            }
        }
        return result
    }

    /**
     * Objects are kept as they are. A string holding an array is parsed, and each element is
     * handled recursively. A string holding an object is parsed. Other strings, other types and
     * parse failures add nothing.
     */
    private fun appendBrand(result: ArrayList<JSONObject>, item: Any?) {
        when (item) {
            is JSONObject -> result.add(item)
            is String -> {
                val raw = item.trim()
                when {
                    raw.startsWith("[") -> try {
                        val arr = JSONArray(raw)
                        for (i in 0 until arr.length()) appendBrand(result, arr.opt(i))
                    } catch (_: Exception) {
                    }
                    raw.startsWith("{") -> try {
                        result.add(JSONObject(raw))
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Gathers each brand id found in the details: brand_ids, brand_list, brand, bid, and then the
     * ids of the parsed brand objects. appendId keeps the order of first appearance and drops
     * duplicates.
     */
    private fun detailBrandIds(details: JSONObject): List<String> {
        val ids = ArrayList<String>()
        appendValue(ids, details.opt("brand_ids"))
        appendValue(ids, details.opt("brand_list"))
        appendValue(ids, details.opt("brand"))
        appendValue(ids, details.opt("bid"))
        parseDetailBrands(details).forEach { brand ->
            appendId(ids, brand.optString("id").ifEmpty { brand.optString("brand_id") })
        }
        return ids
    }

    /**
     * Accepts only plain digit strings other than 0 that are not already in the list: 12 is added,
     * but 0, 12a and a second 12 are not.
     */
    private fun appendId(ids: ArrayList<String>, value: Any?) {
        val id = value?.toString()?.trim().orEmpty()
        if (id.matches(Regex("\\d+")) && id != "0" && !ids.contains(id)) ids.add(id)
    }

    /**
     * Handles any shape. Arrays recurse per element, objects give id or else brand_id, and JSON
     * text is parsed and walked. Plain strings are split on commas and whitespace, and other
     * values such as numbers use their string form. Example: "12, 34 0" adds 12 and 34.
     */
    private fun appendValue(ids: ArrayList<String>, value: Any?) {
        when (value) {
            is JSONArray -> {
                for (i in 0 until value.length()) appendValue(ids, value.opt(i))
            }
            is JSONObject -> {
                appendId(ids, value.optString("id").ifEmpty { value.optString("brand_id") })
            }
            is String -> {
                val raw = value.trim()
                if (raw.startsWith("[") || raw.startsWith("{")) {
                    try {
                        when {
                            raw.startsWith("[") -> appendValue(ids, JSONArray(raw))
                            else -> appendValue(ids, JSONObject(raw))
                        }
                    } catch (_: Exception) {
                    }
                } else {
                    value.split(Regex("[,\\s]+")).forEach { appendId(ids, it) }
                }
            }
            else -> appendId(ids, value)
        }
    }

    /**
     * Uses tags when it is a non-blank string or a non-empty array, and tags_list otherwise.
     * Arrays keep their trimmed, non-empty entries. Strings are split on whitespace and commas, so
     * "a, b c" gives a, b and c. Any other value gives no tags.
     */
    private fun detailBrandTags(brand: JSONObject): List<String> {
        var tags = brand.opt("tags")
        if ((tags !is String || tags.trim().isEmpty()) && (tags !is JSONArray || tags.length() <= 0)) {
            tags = brand.opt("tags_list")
        }
        return when (tags) {
            is JSONArray -> {
                val tagArray: JSONArray = tags
                (0 until tagArray.length())
                    .map { tagArray.optString(it).trim() }
                    .filter { it.isNotEmpty() }
            }
            is String -> tags.split(Regex("[\\s,]+")).map { it.trim() }.filter { it.isNotEmpty() }
            else -> emptyList()
        }
    }

    /**
     * Returns quietly when the header or its brand views are missing. Keeps brands whose id is not
     * 0 and that have at least one display field; an empty id still passes. The container is
     * cleared first, so repeated calls replace the rows instead of adding to them.
     */
    internal fun bindDetailBrands(details: JSONObject) {
        val header = mHeaderView ?: return
        val section = header.findViewById<LinearLayout?>(R.id.brand_section) ?: return
        val listLayout = header.findViewById<LinearLayout?>(R.id.brand_list_container) ?: return
        val brands = parseDetailBrands(details).filter {
            val id = it.optString("id").ifEmpty { it.optString("brand_id") }
            val hasContent = listOf("title", "name", "icon", "imgurl", "logo", "description", "tags", "tags_list")
                .any { key -> it.optString(key).isNotBlank() }
            id != "0" && hasContent
        }
        listLayout.removeAllViews()
        section.visibility = if (brands.isEmpty()) View.GONE else View.VISIBLE
        if (brands.isEmpty()) return
        brands.forEachIndexed { index, brand ->
            val view = LayoutInflater.from(context).inflate(R.layout.item_shop_detail_brand, listLayout, false)
            view.findViewById<View>(R.id.detail_brand_divider).visibility =
                if (index == 0) View.GONE else View.VISIBLE
            // The image falls back from icon to imgurl to logo, and the title below from title to
            // name.
            val icon = brand.optString("icon").ifEmpty {
                brand.optString("imgurl").ifEmpty { brand.optString("logo") }
            }
            ImageUtil.getInstance().loadImage(context, view.findViewById(R.id.detail_brand_image), icon)
            view.findViewById<TextView>(R.id.detail_brand_title).text =
                brand.optString("title").ifEmpty { brand.optString("name") }
            view.findViewById<TextView>(R.id.detail_brand_description).text =
                brand.optString("description")
            val tags = view.findViewById<LinearLayout>(R.id.detail_brand_tags)
            val detailTags = detailBrandTags(brand)
            detailTags.forEachIndexed { tagIndex, label ->
                val tagView = LayoutInflater.from(context)
                    .inflate(R.layout.act_shop_brand_label_item, tags, false)
                tagView.findViewById<TextView>(R.id.showBrandLabel).text = label
                // Puts a 6 dp end margin between tags and none after the last one.
                val margin = if (tagIndex < detailTags.lastIndex) Apps.dp2px(6f) else 0
                val tagParams = tagView.layoutParams as? ViewGroup.MarginLayoutParams
                if (tagParams != null) {
                    tagParams.setMarginEnd(margin)
                    tagView.layoutParams = tagParams
                }
                tags.addView(tagView)
            }
            // Opens the brand page with the id and the title as displayed; a row without a usable
            // id ignores the tap.
            view.setOnClickListener {
                val brandId = brand.optString("id").ifEmpty {
                    brand.optString("brand_id")
                }
                if (brandId.isEmpty() || brandId == "0") return@setOnClickListener
                val params = Bundle()
                params.putString("brandId", brandId)
                params.putString("brandTitle", view.findViewById<TextView>(R.id.detail_brand_title).text.toString())
                onIntent(ShopBrandHomeActNew::class.java, params)
            }
            listLayout.addView(view)
        }
    }

    /**
     * Binds brands in stages. Local data is bound at once. Brands with a display field form the
     * list, and here tags alone do not count. Each id from detailBrandIds missing from that list
     * is then fetched with one request at a time. Each success adds the returned info and rebinds
     * the whole list before the next request; an error ends the chain.
     */
    private fun bindDetailBrandsWithCompatibility(details: JSONObject) {
        val brandIds = detailBrandIds(details)
        val localBrands = parseDetailBrands(details)
        bindDetailBrands(details)
        val brands = localBrands.filter { brand ->
            listOf("title", "name", "icon", "imgurl", "logo", "description")
                .any { brand.optString(it).isNotBlank() }
        }.toMutableList()
        val loadedBrandIds = brands
            .map { brand ->
                brand.optString("id").ifEmpty { brand.optString("brand_id") }.trim()
            }
            .filter { it.isNotEmpty() && it != "0" }
            .toMutableSet()
        val missingBrandIds = brandIds.filter { it !in loadedBrandIds }
        if (missingBrandIds.isEmpty()) {
            // Nothing is missing, so the local data is bound again and no request is made.
            bindDetailBrands(details)
            return
        }
        if (brands.isNotEmpty()) {
            // A copy is patched, so the caller's details object keeps its original brand fields.
            val patchedDetails = JSONObject(details.toString()).apply {
                val arr = JSONArray()
                brands.forEach { arr.put(it) }
                put("brand_list", arr)
            }
            bindDetailBrands(patchedDetails)
        }
        // 逐个请求缺失的品牌详情
        fun loadBrand(index: Int) {
            // Requests run one after another: the next index starts only from the previous success
            // callback.
            if (index >= missingBrandIds.size) return
            val body = HashMap<String, String>()
            body["id"] = missingBrandIds[index]
            body["form"] = "1"
            onRequestAction(HttpUrls.SHOP_PRODUCT_BRAND_DETAIL, HttpUrls.getRequestBody(body), object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // Example: bid 7 with no brand object. The placeholder is filtered out, so 7
                    // is missing. The response's info object, or a stub with id 7 and data.title,
                    // becomes the only row.
                    val data = JSONObject(response).optJSONObject("data") ?: JSONObject()
                    brands.add(data.optJSONObject("info") ?: JSONObject().apply {
                        put("id", missingBrandIds[index])
                        put("title", data.optString("title"))
                    })
                    val merged = JSONArray()
                    brands.forEach { merged.put(it) }
                    val patchedDetails = JSONObject(details.toString()).apply {
                        put("brand_list", merged)
                    }
                    bindDetailBrands(patchedDetails)
                    loadBrand(index + 1)
                }

                override fun onRequestError(response: String) {}

                override fun onRequestFinish() {}
            })
        }
        // Starts the chain with the first missing id.
        loadBrand(0)
    }

    /**
     * 使用传入的商品信息预先展示详情
     */
    private fun showDefaultGoodsDetails(obj: JSONObject) {

        // Draws the intent preview from flat JSON keys into the same views that setProductDetails
        // overwrites later. It does not set mProductDetails, so dialogs and most taps still wait
        // for the response, and coupons stay hidden until then.
        findViewById<RelativeLayout>(R.id.bottom_layout).visibility = View.VISIBLE

        if (mBannerList == null) {
            mBannerList = ArrayList()
        }

        if (obj.optInt("show_goods_detail_bg") == 1) {
            mHeaderView!!.findViewById<LinearLayout>(R.id.detail_title_bg_layout)
                .setBackgroundResource(R.drawable.base_white_top_bg)
        } else {
            mHeaderView!!.findViewById<LinearLayout>(R.id.detail_title_bg_layout)
                .setBackgroundColor(Color.WHITE)
        }

        val video = obj.optString("video")
        val mImgList = obj.optJSONArray("imgList") ?: JSONArray()

        mBannerImageUrls.clear()
        for (i in 0 until mImgList.length()) {
            // Entries with an empty imgurl are skipped, as in setProductDetails.
            if (mImgList.optJSONObject(i).optString("imgurl").length > 0) {
                mBannerImageUrls.add(mImgList.optJSONObject(i).optString("imgurl"))
            }
        }
        rebuildBannerItems(video)

        mHeaderView!!.findViewById<MediumTextView>(R.id.showContent)
            .text = obj.optString("show_content")

        if (obj.optString("description") != "") {
            mHeaderView!!.findViewById<MediumTextView>(R.id.showDescription).visibility =
                View.VISIBLE
            mHeaderView!!.findViewById<MediumTextView>(R.id.showDescription)
                .text = obj.optString("description")
            mHeaderView!!.findViewById<LinearLayout>(R.id.descriptionLayout)
                .setPadding(Apps.dp2px(11f), 0, Apps.dp2px(15f), Apps.dp2px(15f))
        } else {
            mHeaderView!!.findViewById<MediumTextView>(R.id.showDescription).visibility =
                View.GONE
            mHeaderView!!.findViewById<LinearLayout>(R.id.descriptionLayout)
                .setPadding(Apps.dp2px(11f), 0, Apps.dp2px(15f), Apps.dp2px(10f))
        }

        // The main price shows seckill_price during a seckill and new_price otherwise.
        val price: String
        if (obj.optInt("is_seckill") == 1) {
            mHeaderView!!.findViewById<RelativeLayout>(R.id.seckill_layout).visibility = View.VISIBLE
            price = obj.optString("seckill_price")
            mHeaderView!!.findViewById<HeavyTextView>(R.id.text_seckill_price).text =
                stringToFormat(price)
        } else {
            mHeaderView!!.findViewById<RelativeLayout>(R.id.seckill_layout).visibility = View.GONE
            price = obj.optString("new_price")
        }
        mHeaderView!!.findViewById<BoldTextView>(R.id.text_price).text = stringToFormat(price)

        var title = obj.optString("title")
        title = title.replace("+", "＋")
        mHeaderView!!.findViewById<MediumTextView>(R.id.text_title).text = title

        if (obj.optInt("explain_id") > 0) {
            mHeaderView!!.findViewById<LinearLayout>(R.id.proVideo).visibility = View.VISIBLE
        }
        if (obj.optInt("article_id") > 0) {
            mHeaderView!!.findViewById<LinearLayout>(R.id.proDesc).visibility = View.VISIBLE
        }
        if (obj.optBoolean("params")) {
            mHeaderView!!.findViewById<RelativeLayout>(R.id.params_layout).visibility = View.GONE
        }

        val buyTotal = obj.optLong("sale_num")
        // Same 万 formatting as setProductDetails: 25000 gives 2.5万.
        val buyNum = if (buyTotal > 10000) "${buyTotal / 10000}.${buyTotal % 10000 / 1000}万" else buyTotal.toString()
        mHeaderView!!.findViewById<MediumTextView>(R.id.text_buy_num).text = "已售${buyNum}"
        mHeaderView!!.findViewById<MediumTextView>(R.id.text_buy_num).visibility = View.VISIBLE

        val recentlyPurchasedHeadIcon = obj.optString("recently_purchased_head_icon")
        val recentlyPurchasedDiff = obj.optString("recently_purchased_diff")
        // The last-buyer row appears whenever a time text exists, and the avatar loads only when
        // an icon URL is also given.
        if (recentlyPurchasedDiff.isNotEmpty()) {
            mHeaderView!!.findViewById<LinearLayout>(R.id.last_buy_layout).visibility = View.VISIBLE
            if (recentlyPurchasedHeadIcon.isNotEmpty()) {
                ImageUtil.getInstance().loadImage(mContext, mHeaderView!!.findViewById<BGAImageView>(R.id.userIcon), recentlyPurchasedHeadIcon)
            }
            mHeaderView!!.findViewById<MediumTextView>(R.id.last_buy_time).text = "${recentlyPurchasedDiff}购买"
        } else {
            mHeaderView!!.findViewById<LinearLayout>(R.id.last_buy_layout).visibility = View.GONE
        }

        mHeaderView!!.findViewById<LinearLayout>(R.id.gift_brief_layout).visibility = View.GONE
        val giveInfoArr = obj.optJSONArray("give_info") ?: JSONArray()
        if (giveInfoArr.length() > 0) {
            mHeaderView!!.findViewById<LinearLayout>(R.id.gift_brief_layout).visibility = View.VISIBLE
            mHeaderView!!.findViewById<FlexboxLayout>(R.id.gift_flexbox).removeAllViews()
            // Each give_info entry becomes a chip such as 满2盒送1盒  ￥99/盒, for man_num 2, unit 盒,
            // give_num 1 and new_price 99. getString needs all four keys.
            for (i in 0 until giveInfoArr.length()) {
                val item = giveInfoArr.optJSONObject(i)
                val view: View = LayoutInflater.from(context).inflate(R.layout.act_shop_details_gift_item, null)
                view.findViewById<TextView>(R.id.text_gift_name).text = "满"+item.getString("man_num")+item.getString("unit") +
                        "送"+item.getString("give_num")+item.getString("unit") +
                        "  ￥"+ item.getString("new_price") +"/"+ item.getString("unit")
                mHeaderView!!.findViewById<FlexboxLayout>(R.id.gift_flexbox).addView(view)
            }
        }

        val combinationDisplayArr = obj.optJSONArray("combination_display")
        val combinationLabels = ArrayList<String>()
        combinationDisplayArr?.let { arr ->
            for (i in 0 until arr.length()) {
                combinationLabels.add(arr.optString(i))
            }
        }
        bindCombinationDisplayRow(combinationLabels)

        if (obj.optString("gift_brief").length == 0) {
            mHeaderView!!.findViewById<RelativeLayout>(R.id.gift_layout).visibility = View.GONE
        } else {
            mHeaderView!!.findViewById<RelativeLayout>(R.id.gift_layout).visibility = View.VISIBLE
            mHeaderView!!.findViewById<MediumTextView>(R.id.text_gift).text = obj.optString("gift_brief")
        }

        // Coupons come only from the server response, so the row stays hidden during the preview.
        mHeaderView!!.findViewById<RelativeLayout>(R.id.coupon_layout).visibility = View.GONE

        // setProductDetails checks this same key later to keep this image instead of the ad icon.
        val purchaseIconUrl = obj.optString("purchaseIconUrl")
        if (purchaseIconUrl.isNotEmpty()) {
            ImageUtil.getInstance().loadImage(context, mHeaderView!!.findViewById(R.id.img_buy_banner), purchaseIconUrl)
        } else {
            mHeaderView!!.findViewById<ImageView>(R.id.img_buy_banner).visibility = View.GONE
        }

        bindDetailBrandsWithCompatibility(obj)

        val mCommentCount = obj.optInt("comment_count")
        val mCommentList = obj.optJSONArray("comment_list") ?: JSONArray()

        // comment_list entries carry proinfo and imgarr as JSON text. They are parsed in place
        // into an object and an array so that Gson can map them onto CommentResp. The comment
        // section is touched only when the list is non-empty.
        if (mCommentList.length() > 0) {
            for (i in 0 until mCommentList.length()) {
                val item = mCommentList.optJSONObject(i)
                item.put("proinfo", JSONObject(item.optString("proinfo")))
                item.put("imgarr", JSONArray(item.optString("imgarr")))
            }
            val list: ArrayList<CommentResp> = Gson().fromJson(mCommentList.toString(), object : TypeToken<ArrayList<CommentResp>>() {}.type)
            setCommentInfo(mCommentCount, list)
        }

        // A missing or unparsable array becomes an empty list, and the block below then does
        // nothing.
        val attentionNoticeList: ArrayList<ImgResp> = try {
            Gson().fromJson(defaultGoodsInfoJsonArrayString(obj, "product_attention_notice"), object : TypeToken<ArrayList<ImgResp>>() {}.type)
        } catch (_: Exception) {
            ArrayList()
        }
        if (attentionNoticeList.size > 0) {
            val resp = attentionNoticeList[0]
            val phoneWidth = Apps.getPhoneWidth()
            val imgHeight = resp.getImg_height().toInt() * phoneWidth / resp.getImg_width().toInt()
            val layoutParams = mHeaderView!!.findViewById<ImageView>(R.id.attentionNotice)
                .findViewById<ImageView>(R.id.attentionNotice).layoutParams
            layoutParams.width = phoneWidth
            layoutParams.height = imgHeight
            mHeaderView!!.findViewById<ImageView>(R.id.attentionNotice)
                .findViewById<ImageView>(R.id.attentionNotice).layoutParams = layoutParams
            BGAImage.display(mHeaderView!!.findViewById<ImageView>(R.id.attentionNotice), 0,
                resp.getImgurl(), phoneWidth, imgHeight)
        }

        val contentImgarrList: ArrayList<ImgResp> = try {
            Gson().fromJson(defaultGoodsInfoJsonArrayString(obj, "content_imgarr"), object : TypeToken<ArrayList<ImgResp>>() {}.type)
        } catch (_: Exception) {
            ArrayList()
        }
        // The preview never uses the WebView. Content images go straight to the outer list,
        // without the title items the response path adds.
        mHeaderView!!.findViewById<WebView>(R.id.webView).visibility = View.GONE
        val mList = ArrayList<BannerResp>()
        for (i in 0 until contentImgarrList.size) {
            val item = contentImgarrList[i]
            val resp = BannerResp()
            resp.setIcon(item.getImgurl())
            resp.icom_h = item.getImg_height().toInt()
            resp.icom_w = item.getImg_width().toInt()
            mList.add(resp)
        }
        mImgAdapter!!.setData(mList)
    }

    /**
     * Applies the response in order: data becomes mDetailsObject, details is parsed into
     * ProductDetailsResp, then come coupons, assure, the main drawing, comments, brands, the last
     * buyer and the collect state. data, comment and recently_purchased must be objects, and diff
     * and head_icon must exist, or the getters throw.
     */
    private fun setGoodsDetails(response: String) {
        val dataObj = JSONObject(response).getJSONObject("data")
        mDetailsObject = dataObj
        // details may arrive as a nested object or as JSON text. optString gives JSON text either
        // way when the key exists, and the fallback covers the remaining case.
        val detailsStr = dataObj.optString("details").trim()
        val bodyForGson = if (detailsStr.isNotEmpty() && detailsStr != "null") detailsStr
        else (try {
            dataObj.getJSONObject("details").toString()
        } catch (_: Exception) {
            detailsStr
        })
        val details: ProductDetailsResp = Gson().fromJson(bodyForGson, ProductDetailsResp::class.java)
        patchProductDetailsAreaTime(details, dataObj)
        val mList: ArrayList<CouponResp> = Gson().fromJson(dataObj.optString("coupon"), object : TypeToken<ArrayList<CouponResp>>() {}.type)
        setCouponList(mList)
        // assure is attached after parsing because it sits beside details in data, not inside it.
        details.setAssure(Gson().fromJson(dataObj.optString("assure"), ProductDetailsResp.AssureInfoResp::class.java))
        setProductDetails(details)

        val mComment = dataObj.getJSONObject("comment")
        val comment_count = mComment.optInt("count")
        val comment_list: ArrayList<CommentResp> = Gson().fromJson(mComment.optString("comment_list"), object : TypeToken<ArrayList<CommentResp>>() {}.type)
        setCommentInfo(comment_count, comment_list)
        // Brands are read from the nested object, or from the parsed text when details arrived as
        // a string.
        val detailsObj = try {
            dataObj.getJSONObject("details")
        } catch (_: Exception) {
            JSONObject(bodyForGson)
        }
        bindDetailBrandsWithCompatibility(detailsObj)

        val mPurchased = dataObj.getJSONObject("recently_purchased")
        // 近期购买 商品详情
        val recentlyPurchasedDiff = mPurchased.getString("diff")
        // The row is made visible only when a head icon exists, while the time text is set
        // whenever diff is non-empty.
        if (recentlyPurchasedDiff.isNotEmpty()) {
            val recentlyPurchasedHeadIcon = mPurchased.getString("head_icon")
            if (recentlyPurchasedHeadIcon.isNotEmpty()) {
                mHeaderView!!.findViewById<LinearLayout>(R.id.last_buy_layout).visibility =
                    View.VISIBLE
                ImageUtil.getInstance().loadImage(
                    mContext,
                    mHeaderView!!.findViewById<BGAImageView>(R.id.userIcon),
                    mPurchased.getString("head_icon")
                )
            }

            mHeaderView!!.findViewById<MediumTextView>(R.id.last_buy_time)
                .text = "${mPurchased.getString("diff")}购买"
        } else {
            mHeaderView!!.findViewById<LinearLayout>(R.id.last_buy_layout).visibility = View.GONE
        }

        // A missing is_collect reads as 0 and is shown as not collected.
        isCollect = dataObj.optInt("is_collect")
        setCollectInfo()
    }

    /**
     * Sends uid, token and product_id. On success the response is drawn. Errors are ignored, so
     * any preview stays on screen. hideLoading runs on finish in both cases.
     */
    private fun onLoadProductDetailsAction() {
        val params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["product_id"] = getPId().toString()
        onRequestAction(HttpUrls.SHOP_DETAILS_URL, HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    setGoodsDetails(response)
                }

                override fun onRequestError(response: String) {}

                override fun onRequestFinish() {
                    hideLoading()
                }

            })
    }

    /**
     * 收藏/取消收藏
     */
    fun onCollectAction() {
        // Inverts the local flag only after the server reports success, instead of reading the new
        // state from the response. The product id is sent as return_id.
        showLoading("")
        val params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["return_id"] = getPId().toString()
        onRequestAction(HttpUrls.SHOP_COLLECT_URL, HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    showToast(msg)
                    isCollect = if (isCollect == 1) {
                        0
                    } else {
                        1
                    }
                    setCollectInfo()
                }

                override fun onRequestError(response: String) {}

                override fun onRequestFinish() {
                    hideLoading()
                }

            })
    }

    /**
     * 加入购物车
     */
    fun onAddCarAction(details: ProductDetailsResp, specList:ArrayList<ProductDetailsResp.SonResp> = details.getSon_list()) {
        // Rejects an empty spec list with a toast; by default the list is the product's own
        // son_list. The chosen specs go to the server as the JSON built by getProductAttribute,
        // with addtype 1.
        if (specList.size == 0) {
            showToast("商品规格有误")
            return
        }
        HHLog.w("选择的规格："+getProductAttribute(specList))
        showLoading("")
        val params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["product_id"] = getPId().toString()
        params["addtype"] = "1"
        params["spec_android"] = getProductAttribute(specList)
        onRequestAction(HttpUrls.CAR_ADD_URL, HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    showToast(msg)
                }

                override fun onRequestError(response: String) {}

                override fun onRequestFinish() {
                    hideLoading()
                }

            })
    }

    /**
     * Encodes only specs with a positive count, as spec_id and num pairs. Id 11 with num 2 and id
     * 12 with num 0 give [{"spec_id":11,"num":2}]. When nothing is chosen the result is [].
     */
    private fun getProductAttribute(sonList: ArrayList<ProductDetailsResp.SonResp>): String {
        val mList = JSONArray()
        for (item in sonList) {
            if (item.getNum() > 0) {
                val mObj = JSONObject()
                mObj.put("spec_id", item.id)
                mObj.put("num", item.getNum())
                mList.put(mObj)
            }
        }
        return mList.toString()
    }

    /**
     * 返回键
     */
    override fun onBackAction() {
        // When a video helper exists, the back key goes to its controller instead of finishing the
        // activity.
        super.onBackAction()
        if (mVideoHelper == null) {
            finish()
        } else {
            mVideoHelper!!.mVideoController?.onBackPressed()
        }
    }

    /**
     * The video follows the activity lifecycle through the helper's player, if one was created.
     */
    override fun onResume() {
        super.onResume()
        mVideoHelper?.mVideoPlayer?.resume()
    }

    override fun onPause() {
        super.onPause()
        mVideoHelper?.mVideoPlayer?.pause()
    }

    /**
     * Cancels pending requests, stops the countdown thread and the video, and releases the share
     * API held for this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
        onDestroyTimeThread()
        mVideoHelper?.onStopVideo()
        UMShareAPI.get(this).release()
    }

    override fun getLayoutId(): Int {
        return R.layout.act_shop_details_new
    }
}
