/*
 * Shows one product's detail page: a banner of an optional video plus images, price and sales,
 * gift and coupon chips, comments, a flash-sale countdown, and the description as either HTML in a
 * WebView or a list of images. The init methods set up the views, then initData hides the content,
 * shows whatever the previous page passed as "goodsInfo" JSON, and requests the full details.
 * setGoodsDetails parses that response and passes it to setCouponList, setProductDetails,
 * setCommentInfo and setCollectInfo. mProductDetails is the shared state read by the click
 * handlers, the buy dialog and the countdown, and it stays null until the request succeeds.
 * onDestroy stops the countdown, cancels requests and releases the share API.
 */
package com.valtavia.meihe.ui.act.shop

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.flexbox.FlexboxLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.HeavyTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.ShopCommentAdapter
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
import com.valtavia.meihe.ui.act.shop.order.OrderSubmitAct
import com.valtavia.meihe.ui.act.user.CouponListAct
import com.valtavia.meihe.ui.act.video.shop.ShopVideoPlayerHelper
import com.valtavia.meihe.utils.ProductSpecImageBinder
import com.valtavia.meihe.utils.bga.BGAPhotoPreviewActivity
import com.valtavia.meihe.utils.dialog.ShopDetailsBriefDialog
import com.valtavia.meihe.utils.dialog.ShopDetailsBuyDialog
import com.valtavia.meihe.utils.dialog.ShopDetailsGiftListDialog
import com.valtavia.meihe.utils.image.ViewSaveToImage
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer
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
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ShopDetailsAct : ProAct() {
    //缓存的key
    private val CACHE_KEY = HttpUrls.SHOP_DETAILS_URL

    //二维码view
    var mQrCodeImgView: View? = null

    //商品详情界面的评论列表适配器
    var mAdapter: ShopCommentAdapter? = null

    //商品购买弹窗
    var mBuyDialog: ShopDetailsBuyDialog? = null

    //商品介绍图片适配器
    var mImgAdapter: ShopImgAdapter? = null

    //商品Banner
    private var mBannerList: ArrayList<ImgResp>? = null

    //商品详情
    private var mProductDetails: ProductDetailsResp? = null

    //定时器（秒杀剩余时间）
    private var mTimingThread: TimingThread? = null

    //商品视频播放
    var mVideoHelper: ShopVideoPlayerHelper? = null

    //是否收藏
    private var isCollect = 0

    /**
     * Checked by showPreView before opening the photo preview; onGranted reacts to any grant by
     * trying to save the QR code view.
     */
    private val permissionsGroups =
        arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

    //规格图（覆盖轮播图的第一张图片）
    private var mSpecBannerImageOverride: String = ""

    /**
     * Holds the raw body of the last successful detail request; it is assigned only in
     * onLoadProductDetailsAction.
     */
    var mDetailsObject: String = ""

    /**
     * initBanner must run before any data arrives, because it creates mBannerList, which
     * setProductDetails later dereferences with !!.
     */
    override fun init() {
        //状态栏的view
        findViewById<View>(R.id.title_bar_layout).setPadding(0, getStatusBarHeight(), 0, 0)

        //初始化Banner
        initBanner()
        // Sizes the buy image from the screen width and, when the previous page passed data, loads
        // or hides it at once.
        initImgBuyBanner()

        //评论列表与商品图片
        initCommentList()
        initImgRecyclerView()
        // JavaScript is enabled so that the onload script prepended to the description HTML in
        // setProductDetails can resize its images.
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.setSupportZoom(false)
        findViewById<WebView>(R.id.webView).settings.builtInZoomControls =
            false
        // Wide viewport and overview mode fit the page to the view's width, and textZoom 100 pins
        // the font scale against the system setting.
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView).settings.layoutAlgorithm =
            WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        findViewById<WebView>(R.id.webView).settings.textZoom = 100
        findViewById<WebView>(R.id.webView).webViewClient =
            object : WebViewClient() {
                // Once the page has loaded, the WebView is measured again so that its height
                // follows the loaded content inside the scrolling layout.
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    // Both specs are UNSPECIFIED with size 0, so the measurement is not bounded by
                    // the parent in either direction.
                    val w = View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.UNSPECIFIED
                    )
                    val h = View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.UNSPECIFIED
                    )
                    //重新测量
                    findViewById<WebView>(R.id.webView).measure(
                        w,
                        h
                    )
                }
            }
    }

    override fun initListener() {
        //返回
        findViewById<ImageView>(R.id.img_back).setOnClickListener { finish() }

        //分享
        findViewById<ImageView>(R.id.img_share).setOnClickListener {
            // showDefaultGoodsDetails fills the views but never sets mProductDetails, so this
            // guard, repeated in the other handlers, stays active until the detail request
            // succeeds.
            if (mProductDetails == null) {
                showToast("商品信息有误！")
                return@setOnClickListener
            }
            val title: String = mProductDetails!!.title
            // Takes the first banner entry whatever its type, so when a video leads the list its
            // URL is used as the thumbnail; an empty list gives "".
            val umImage =
                UMImage(context, mBannerList?.firstOrNull()?.imgurl ?: "")
            // The shared link comes from Apps.getShareUrl() and is built here without the product
            // id.
            val web = UMWeb(Apps.getShareUrl())
            web.title = title //标题
            web.setThumb(umImage) //缩略图
            web.description = ""
            val shareAction = ShareAction(this)
                .withMedia(web)
                .setDisplayList(
                    SHARE_MEDIA.SINA, SHARE_MEDIA.QQ,
                    SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE
                )
            // The listener is attached after open(); only errors and cancellations produce a
            // toast, and start and result do nothing.
            shareAction.open()
            shareAction.setCallback(object : UMShareListener {
                override fun onStart(share_media: SHARE_MEDIA) {}
                override fun onResult(share_media: SHARE_MEDIA) {}
                override fun onError(
                    share_media: SHARE_MEDIA,
                    throwable: Throwable
                ) {
                    showToast("分享失败")
                }

                override fun onCancel(share_media: SHARE_MEDIA) {
                    showToast("分享取消")
                }
            })
        }

        //赠品说明
        findViewById<View>(R.id.gift_brief_layout).setOnClickListener {
            if (mProductDetails == null) {
                showToast("商品信息有误！")
                return@setOnClickListener
            }
            val bundle = Bundle()
            // The gift list goes into the Bundle through a Serializable cast, so the list that
            // getGive_info returns must implement Serializable.
            bundle.putSerializable("giftList", mProductDetails!!.getGive_info() as Serializable)
            bundle.putString("giftBrief", mProductDetails!!.give_brief)
            onIntent(
                ShopGiftDetailsAct::class.java,
                bundle
            )
        }

        //赠品
        findViewById<View>(R.id.gift_layout).setOnClickListener {
            if (mProductDetails == null) {
                showToast("商品信息有误！")
                return@setOnClickListener
            }
            // The dialog is shown before its items are set, the same order used for the brief
            // dialog below.
            val dialog = ShopDetailsGiftListDialog(context)
            dialog.show()
            dialog.setItemData(mProductDetails!!.getGift())
        }

        //优惠券
        findViewById<View>(R.id.coupon_layout).setOnClickListener {
            onIntent(
                CouponListAct::class.java
            )
        }

        //服务
        findViewById<View>(R.id.server_layout).setOnClickListener {
            if (mProductDetails == null) {
                showToast("商品信息有误！")
                return@setOnClickListener
            }
            // assure is filled in setGoodsDetails from a separate "assure" key, so it can be null
            // even when the details exist.
            val assure = mProductDetails!!.assure
            if (assure == null) {
                showToast("服务信息有误！")
                return@setOnClickListener
            }
            val bundle = Bundle()
            bundle.putString("title", assure.title)
            bundle.putString("content", assure.content)
            onIntent(
                WebViewAct::class.java,
                bundle
            )
        }

        //使用说明
        findViewById<View>(R.id.instructions_layout).setOnClickListener {
            if (mProductDetails == null) {
                showToast("商品信息有误！")
                return@setOnClickListener
            }
            val dialog = ShopDetailsBriefDialog(context)
            dialog.show()
            dialog.setBriefMessage(mProductDetails!!)
        }

        //购买属性
        findViewById<View>(R.id.attribute_layout).setOnClickListener { showBuyDialog(3) }

        //查看全部评论
        findViewById<MediumTextView>(R.id.text_comment).setOnClickListener {
            val bundle = Bundle()
            // pId is read again from the intent extras on each access, and is -1 when the extra is
            // missing.
            bundle.putInt("pId", pId)
            onIntent(
                ShopCommentAct::class.java,
                bundle
            )
        }
        //客服
        findViewById<View>(R.id.kefuLayout).setOnClickListener {
            // The customer service screen opens even before the details arrive, and every missing
            // field is sent as an empty string.
            val bundle = Bundle()
            bundle.putInt("product_id", pId)
            
            // 商品信息
            val productName = mProductDetails?.title ?: ""
            bundle.putString("product_name", productName)
            
            // The first banner entry may be the video, in which case the video URL is sent as the
            // product image.
            val productImage = if (mBannerList != null && mBannerList!!.isNotEmpty()) {
                mBannerList!![0].imgurl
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
        //收藏
        findViewById<View>(R.id.collectLayout).setOnClickListener { onCollectAction() }

        //立即购买
        findViewById<MediumTextView>(R.id.text_buy).setOnClickListener { showBuyDialog(2) }

        //添加购物车
        findViewById<MediumTextView>(R.id.text_add_card).setOnClickListener { showBuyDialog(1) }

        //立即购买的图片
        findViewById<View>(R.id.img_buy_banner).setOnClickListener { showBuyDialog(4) }
    }

    /**
     * The content, bottom bar and flash-sale block start hidden, and one of the show methods makes
     * them visible.
     */
    override fun initData() {
        findViewById<View>(R.id.nestedScrollView).visibility = View.GONE
        findViewById<View>(R.id.bottom_layout).visibility = View.GONE
        findViewById<View>(R.id.seckill_layout).visibility = View.GONE
        val mPId = pId
        // Without a valid product id the page stays hidden and no request is made.
        if (mPId == -1) {
            showToast("商品id有误")
            return
        }
        // Data from the previous page is shown at once; without it a loading indicator is shown,
        // which onRequestFinish hides.
        if (defaultDetails != null) {
            showDefaultGoodsDetails(defaultDetails!!)
        } else {
            showLoading("")
        }
        // The request runs in both cases, and its result replaces the preliminary data.
        onLoadProductDetailsAction()
    }

    /**
     * 初始化Banner
     */
    private fun initBanner() {
        // The XBanner loader and click callbacks read this list by reference, so it is later
        // cleared and refilled rather than replaced.
        mBannerList = ArrayList()

        //设置banner动画效果
        findViewById<XBanner>(R.id.xbanner).setPageTransformer(Transformer.Default)
        //设置切换时间
        findViewById<XBanner>(R.id.xbanner).setPageChangeDuration(1000)
        //设置切换时间
        findViewById<XBanner>(R.id.xbanner).setAutoPalyTime(3000)
        //设置Banner滚动模式
        findViewById<XBanner>(R.id.xbanner).setSlideScrollMode(1)
        //设置Banner是否允许触摸切换
        findViewById<XBanner>(R.id.xbanner).setAllowUserScrollable(true)
        //设置Banner是否允许自动切换
        findViewById<XBanner>(R.id.xbanner).setAutoPlayAble(true)
        // The page indicator points are hidden, so the position value set next has no visible
        // effect while they stay hidden.
        findViewById<XBanner>(R.id.xbanner).setPointsIsVisible(false)
        findViewById<XBanner>(R.id.xbanner).setPointPosition(1)

        //加载图片
        findViewById<XBanner>(R.id.xbanner).loadImage { _: XBanner?, model: Any, view: View?, position: Int ->
            val resp = model as ImgResp
            val imageView = view!!.findViewById<ImageView>(R.id.iv_banner)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            val pVideoView = view.findViewById<VideoPlayer>(R.id.pVideoView)
            pVideoView.visibility = View.GONE
            val isMute = view.findViewById<ImageView>(R.id.img_video_mute) //视频是否静音
            isMute.visibility = View.GONE
            if (resp.type == 1) {
                //图片
                imageView.visibility = View.VISIBLE
                // A video entry is only ever added at index 0, so the first image sits at position
                // 1 when a video exists and at 0 otherwise. With a video and three images, the
                // spec image replaces position 1.
                val isVideo = mBannerList?.firstOrNull()?.type == 2
                val displayUrl =
                    if (position == (if (isVideo) 1 else 0) && mSpecBannerImageOverride.isNotBlank()) {
                        mSpecBannerImageOverride
                    } else {
                        resp.imgurl
                    }
                ImageUtil.getInstance().loadImage(
                    context, imageView, displayUrl
                )
            } else {
                //视频
                imageView.visibility = View.GONE
                pVideoView.visibility = View.VISIBLE
                isMute.visibility = View.VISIBLE
                isMute.setImageResource(R.mipmap.pic_video_mute_black_icon)
                // A new helper is created each time a video page is bound, and mVideoHelper keeps
                // the most recent one, which the mute button and page changes then use.
                mVideoHelper = ShopVideoPlayerHelper(context, pVideoView)
                mVideoHelper!!.onStartVideo(resp.getImgurl())
            }
            //静音
            isMute.setOnClickListener {
                // The mute button is visible only on video pages, so in practice this toggles the
                // helper of the bound video and swaps the icon to match the new state.
                mVideoHelper!!.setMute(!mVideoHelper!!.isMute)
                if (mVideoHelper!!.isMute) {
                    isMute.setImageResource(R.mipmap.pic_video_mute_black_icon)
                } else {
                    isMute.setImageResource(R.mipmap.pic_video_mute_false_black_icon)
                }
            }
        }
        //Banner的点击事件
        findViewById<XBanner>(R.id.xbanner).setOnItemClickListener { _: XBanner?, model: Any, _: View?, position: Int ->
            val resp = model as ImgResp
            // Only image pages open the preview; taps on the video page are ignored.
            if (resp.type == 1) {
                //预览图片
                val imgList = ArrayList<String>()
                //加入该banner的所有图片
                for (i in mBannerList!!.indices) {
                    val mResp: ImgResp = mBannerList!![i]
                    if (mResp.type == 1) {
                        imgList.add(mResp.getImgurl())
                    }
                }
                // The banner position is shifted past the video and clamped into the image list.
                // With a video and three images, tapping position 2 opens image index 1. An empty
                // image list gives a range of 0..0.
                val isVideo = mBannerList?.firstOrNull()?.type == 2
                showPreView(
                    (position - if (isVideo) 1 else 0).coerceIn(
                        0,
                        (imgList.size - 1).coerceAtLeast(0)
                    ),
                    imgList
                )
            }
        }
        findViewById<XBanner>(R.id.xbanner).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}
            // The video can only be at position 0, so leaving for any other page stops it.
            override fun onPageSelected(position: Int) {
                //暂停视频
                if (position != 0 && mVideoHelper != null) {
                    mVideoHelper!!.onStopVideo()
                }
            }

            override fun onPageScrollStateChanged(i: Int) {}
        })

        //上一页数据是否存在
        if (defaultDetails != null) {
            // The preliminary banner uses "video" and then "imgList[i].imgurl" from the passed
            // JSON, in the same order that setProductDetails uses.
            mBannerList!!.clear()
            val video = defaultDetails!!.optString("video")
            if (video.isNotEmpty()) {
                findViewById<XBanner>(R.id.xbanner).setAutoPlayAble(false)
                val videoResp = ImgResp()
                videoResp.type = 2
                videoResp.imgurl = video
                mBannerList!!.add(videoResp)
            }
            val imgArr = defaultDetails!!.optJSONArray("imgList")
            for (i in 0 until imgArr.length()) {
                val resp = ImgResp()
                resp.type = 1
                resp.imgurl = imgArr.optJSONObject(i).optString("imgurl")
                mBannerList!!.add(resp)
            }
            // Banner data is set here only when goodsInfo exists; setProductDetails then refills
            // mBannerList but skips setBannerData in that case.
            findViewById<XBanner>(R.id.xbanner).setBannerData(R.layout.item_banner_shop, mBannerList)
        }
    }

    /**
     * 切换规格时同步轮播图（以规格图覆盖第一张图片）
     */
    private fun applySpecBannerImage(item: ProductDetailsResp.SonResp) {
        // Blank values and purely numeric values clear the override, so "123" restores the
        // original first image, while a trimmed non-numeric string replaces it.
        val url = item.spec_image_url?.trim().orEmpty()
        mSpecBannerImageOverride = if (url.isBlank() || url.matches(Regex("^\\d+$"))) "" else url
        // Refreshing the ViewPager adapter makes the loader run again for visible pages and read
        // the new override. The refresh is posted to the view's queue, and any exception it throws
        // is swallowed.
        if (mBannerList == null) return
        findViewById<XBanner>(R.id.xbanner).post {
            try {
                findViewById<XBanner>(R.id.xbanner).viewPager.adapter?.notifyDataSetChanged()
            } catch (e: Throwable) {
                // ignore
            }
        }
    }

    /**
     * 购买商品的图片
     */
    private fun initImgBuyBanner() {
        // The height keeps a 375:70.5 ratio to the screen width; a 1080 px width gives 1080 * 70.5
        // / 375 = 203.04, truncated to 203 px.
        val w = Apps.getPhoneWidth()
        val layoutParams =
            findViewById<ImageView>(R.id.img_buy_banner).layoutParams
        //按屏幕宽度等比设置高度
        layoutParams.height = (w * 70.5 / 375).toInt()
        findViewById<ImageView>(R.id.img_buy_banner).layoutParams = layoutParams
        // Without goodsInfo the image is left as it is here and loaded later from details.ad.icon
        // in setProductDetails.
        if (defaultDetails != null) {
            val imgUrl = defaultDetails!!.optString("purchaseIconUrl")
            if (imgUrl.isNotEmpty()) {
                ImageUtil.getInstance().loadImage(
                    context, findViewById<ImageView>(R.id.img_buy_banner), imgUrl
                )
            } else {
                findViewById<ImageView>(R.id.img_buy_banner).visibility = View.GONE
            }
        }
    }

    /**
     * 初始化评论列表
     */
    private fun initCommentList() {
        // Nested scrolling is off, so the list scrolls with the outer scroll view instead of by
        // itself.
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerView).isFocusableInTouchMode = false
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = ShopCommentAdapter(findViewById(R.id.recyclerView))
        mAdapter!!.setIsShowImg(true)
        mAdapter!!.setShowTitle(false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        //点击事件
        mAdapter!!.setOnItemChildClickListener { _: ViewGroup?, _: View?, position: Int ->
            val resp =
                mAdapter!!.data[position]
        }
    }

    /**
     * 商品图片
     */
    private fun initImgRecyclerView() {
        findViewById<RecyclerView>(R.id.imgRecyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.imgRecyclerView).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.imgRecyclerView).isFocusableInTouchMode = false
        findViewById<RecyclerView>(R.id.imgRecyclerView).layoutManager = LinearLayoutManager(context)
        mImgAdapter = ShopImgAdapter(findViewById(R.id.imgRecyclerView))
        findViewById<RecyclerView>(R.id.imgRecyclerView).adapter = mImgAdapter
        findViewById<RecyclerView>(R.id.imgRecyclerView).itemAnimator = DefaultItemAnimator()
        // Tapping a description image previews all of them starting at the tapped one; adapter
        // positions match the URL list because both follow the same order.
        mImgAdapter!!.setOnItemChildClickListener { _: ViewGroup?, view: View, position: Int ->
            val resp = mImgAdapter!!.getItem(position)
            when (view.id) {
                R.id.img -> {
                    val imgList = ArrayList<String>()
                    for (bannerResp in mImgAdapter!!.data) {
                        imgList.add(bannerResp.icon)
                    }
                    showPreView(position, imgList)
                }
            }
        }
    }

    /**
     * 展示预览图片
     */
    private fun showPreView(position: Int, imgUrls: ArrayList<String>) {
        // Without storage permission the preview does not open; after a grant, onGranted runs the
        // QR save rather than this preview, so the user has to tap again.
        if (!isHasPermissions(permissionsGroups)) {
            hasRequestPermissions(permissionsGroups)
            return
        }
        val downloadDir =
            File(BaseSDPath.BASE_ALBUM_IMG_PATH)
        val builder = BGAPhotoPreviewActivity.IntentBuilder(this)
            .saveImgDir(downloadDir)
        // One URL opens a single preview, several open a gallery at the given position, and an
        // empty list builds the intent with neither set.
        if (imgUrls.size == 1) {
            builder.previewPhoto(imgUrls[0])
        } else if (imgUrls.size > 1) {
            builder.previewPhotos(imgUrls)
                .currentPosition(position)
        }
        startActivity(builder.build())
    }

    /**
     * 购买商品的弹窗
     *
     * @param type 1:加入购物车；2：立即购买；3：选择规格；4：立即购买
     */
    private fun showBuyDialog(type: Int) {
        // The dialog is created once and its button callback is reused; each call shows it again
        // with the current details and mode (1 cart, 2 and 4 buy, 3 choose spec).
        if (mProductDetails == null) {
            showToast("商品信息有误！")
            return
        }
        if (mBuyDialog == null) {
            mBuyDialog = ShopDetailsBuyDialog(context
            ) { view, details, specList ->
                if (view.id == R.id.btn_right) { //加入购物车
                    // The cart request uses the spec list that the dialog returns, so only specs
                    // with a positive quantity are sent.
                    onAddCarAction(details, specList)
                } else if (view.id == R.id.btn_center) { //立即兑换
                    val bundle = Bundle()
                    // Only the btn_center path sends orderType 1; the btn_left path opens
                    // ShopExchangeAct with just the id and the spec JSON.
                    bundle.putInt("orderType", 1)
                    bundle.putInt("pId", pId)
                    bundle.putString("orderSpec", getProductAttribute(specList))
                    onIntent(
                        OrderSubmitAct::class.java,
                        bundle
                    )
                } else if (view.id == R.id.btn_left) { //积分兑换
                    val bundle = Bundle()
                    bundle.putInt("pId", pId)
                    bundle.putString("orderSpec", getProductAttribute(specList))
                    onIntent(
                        ShopExchangeAct::class.java,
                        bundle
                    )
                }
                // Any button click closes the dialog, including an id that matches none of the
                // branches.
                mBuyDialog!!.dismiss()
            }
        }
        mBuyDialog!!.show()
        mBuyDialog!!.setProductInfo(mProductDetails!!)
        mBuyDialog!!.setShowType(type)
    }

    override fun onDenied(
        permissions: MutableList<String?>,
        never: Boolean
    ) {
        super.onDenied(permissions, never)
        // The same message is shown for any denied permission, whichever request asked for it.
        showToast("保存二维码失败，请同意图片存储权限")
    }

    /**
     * A grant always triggers saving the QR code view, if there is one, whichever request asked for
     * the permission.
     */
    override fun onGranted(permissions: List<String?>, all: Boolean) {
        super.onGranted(permissions, all)
        onSaveQrCodeViewAction()
    }

    fun onSaveQrCodeViewAction() {
        //保存二维码图片
        if (mQrCodeImgView == null) return
        // Nothing happens while mQrCodeImgView is null; otherwise the view is saved as an image
        // and a success toast follows.
        ViewSaveToImage.viewSaveToImage(context, mQrCodeImgView)
        showToast("保存成功")
    }

    /**
     * 设置商品的信息
     *
     * @param details #
     */
    private fun setProductDetails(details: ProductDetailsResp?) {
        // A null result leaves the sections as initData or showDefaultGoodsDetails left them.
        if (details == null) {
            showToast("商品信息有误")
            return
        }
        findViewById<View>(R.id.nestedScrollView).visibility = View.VISIBLE
        findViewById<View>(R.id.bottom_layout).visibility = View.VISIBLE
        // Must be assigned before setSeckillTimes and the countdown listener run, because both
        // read mProductDetails with !!.
        mProductDetails = details
        // Cleared on each load so that a spec image chosen earlier does not stay on the new
        // banner.
        mSpecBannerImageOverride = ""
        // The spec callback passed here is what routes a chosen spec into applySpecBannerImage.
        ProductSpecImageBinder.bind(context, findViewById(android.R.id.content), details) { spec ->
            applySpecBannerImage(spec)
        }
        //判断是否是秒杀商品
        if (details.is_seckill != 1) {
            findViewById<View>(R.id.seckill_layout).visibility = View.GONE
        } else { //秒杀商品
            findViewById<View>(R.id.seckill_layout).visibility = View.VISIBLE
            findViewById<HeavyTextView>(R.id.text_seckill_price).text =
                stringToFormat(details.seckill_price.toString())
            // Only flash-sale products get the countdown or start time; other products never start
            // the timer.
            setSeckillTimes()
        }

        //显示图片
        mBannerList!!.clear()

        //视频
        val video = details.video
        // Auto-play is turned off when a video exists so the banner does not scroll away from it.
        if (video.isNotEmpty()) {
            //视频不自动播放
            findViewById<XBanner>(R.id.xbanner).setAutoPlayAble(false)
            val pResp = ImgResp()
            pResp.type = 2
            pResp.setImgurl(details.video)
            mBannerList!!.add(pResp)
        }
        val imgArr = details.getImgarr()
        if (imgArr.size > 0) {
            mBannerList!!.addAll(imgArr)
        }
        // When goodsInfo was passed, the banner keeps the data set in initBanner and is not reset
        // here.
        if (defaultDetails == null) {
            findViewById<XBanner>(R.id.xbanner).setBannerData(
                R.layout.item_banner_shop, mBannerList
            )
        }

        //显示商品标题
        findViewById<RegularTextView>(R.id.text_title).text = details.title

        //显示商品价格
        findViewById<BoldTextView>(R.id.text_price).text =
            details.stringToFormat(details.new_price.toString())

        //购买人数
        val saleNum = details.sale_num
        // Counts above 10000 are shown in 万 with one truncated decimal: 12345 gives 12345 / 10000
        // = 1 and 2345 / 1000 = 2, so "1.2万". Exactly 10000 is printed as "10000".
        val num: String = if (saleNum > 10000) {
            "${saleNum / 10000}.${saleNum % 10000 / 1000}万"
        } else {
            saleNum.toString()
        }
        findViewById<MediumTextView>(R.id.text_buy_num).text = "${num}人付款"
        findViewById<MediumTextView>(R.id.text_buy_num).visibility = View.VISIBLE

        //赠品均摊
        if (details.getGive_info().size == 0) {
            findViewById<View>(R.id.gift_brief_layout).visibility = View.GONE
        } else {
            findViewById<View>(R.id.gift_brief_layout).visibility = View.VISIBLE
            // Old chips are removed first so that a reload does not duplicate them.
            findViewById<FlexboxLayout>(R.id.gift_flexbox).removeAllViews()
            for (resp in details.getGive_info()) {
                // Each chip reads as threshold, free amount and unit price, with the unit repeated
                // in each part.
                val view: View = LayoutInflater.from(context)
                    .inflate(R.layout.act_shop_details_gift_item, null)
                (view.findViewById<View>(R.id.text_gift_name) as TextView).text =
                    "满${resp.man_num}${resp.unit}送${resp.give_num}${resp.unit}  ￥${resp.new_price}/${resp.unit}"
                findViewById<FlexboxLayout>(R.id.gift_flexbox).addView(view)
            }
        }

        //赠品
        if (details.getGift_brief().isEmpty()) {
            findViewById<View>(R.id.gift_layout).visibility = View.GONE
        } else {
            findViewById<View>(R.id.gift_layout).visibility = View.VISIBLE
            findViewById<MediumTextView>(R.id.text_gift).text = details.getGift_brief()
        }

        //立即购买的图片
        if (details.ad == null) {
            findViewById<ImageView>(R.id.img_buy_banner).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.img_buy_banner).visibility = View.VISIBLE
            if (defaultDetails == null) {
                ImageUtil.getInstance().loadImage(
                    context, findViewById<ImageView>(R.id.img_buy_banner), details.ad.icon
                )
            }
        }

        //WebView或者RecyclerView 加载内容
        if (details.getContent_imgarr().size == 0) {
            findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.imgRecyclerView).visibility = View.GONE

            //WebView
            findViewById<WebView>(R.id.webView).loadDataWithBaseURL(
                "http://webhost.net",
                "<script type='text/javascript'> window.onload = function(){var \$img = document.getElementsByTagName('img');for(var p in  \$img){\$img[p].style.width = '100%'; \$img[p].style.height ='auto'}}</script>" +
                        details.content,
                "text/html",
                "UTF-8",
                null
            )
        } else {
            findViewById<WebView>(R.id.webView).visibility = View.GONE
            findViewById<RecyclerView>(R.id.imgRecyclerView).visibility = View.VISIBLE

            //RecyclerView
            val detailImgArr = details.getContent_imgarr()
            val bannerList =
                ArrayList<BannerResp>()
            // Each content image is wrapped as a BannerResp carrying its URL and its size
            // converted with toInt(), which the image adapter reads.
            for (i in detailImgArr.indices) {
                val resp = detailImgArr[i]
                val bannerResp = BannerResp()
                bannerResp.icon = resp.imgurl
                bannerResp.icom_h = resp.img_height.toInt()
                bannerResp.icom_w = resp.img_width.toInt()
                bannerList.add(bannerResp)
            }
            mImgAdapter!!.setData(bannerList)
        }
    }

    /**
     * 优惠券列表
     *
     * @param list #
     */
    fun setCouponList(list: ArrayList<CouponResp>) {
        // An empty list hides the coupon row; otherwise one price chip is added per coupon after
        // the old ones are cleared.
        if (list.size == 0) {
            findViewById<View>(R.id.coupon_layout).visibility = View.GONE
        } else {
            findViewById<View>(R.id.coupon_layout).visibility = View.VISIBLE
            findViewById<FlexboxLayout>(R.id.coupon_flexbox).removeAllViews()
            for (resp in list) {
                val view: View = LayoutInflater.from(context)
                    .inflate(R.layout.act_shop_details_coupons_item, null)
                (view.findViewById<View>(R.id.text_coupons_price) as TextView).text =
                    "￥" + stringToFormat(resp.getVal().toString())
                findViewById<FlexboxLayout>(R.id.coupon_flexbox).addView(view)
            }
        }
    }

    /**
     * 评论信息
     *
     * @param count 评论数量
     * @param list  评论数据
     */
    private fun setCommentInfo(
        count: Int,
        list: ArrayList<CommentResp>
    ) {
        // Visibility depends on count alone, so a zero count hides the section even when the list
        // has items.
        if (count == 0) {
            findViewById<View>(R.id.comment_layout).visibility = View.GONE
        } else {
            findViewById<View>(R.id.comment_layout).visibility = View.VISIBLE
            findViewById<BoldTextView>(R.id.text_comment_count).text = "商品评价（$count）"
            mAdapter!!.setData(list)
        }
    }

    /**
     * 是否收藏
     */
    private fun setCollectInfo() {
        // Only 1 means collected; any other value shows the normal icon.
        if (isCollect == 1) {
            findViewById<ImageView>(R.id.img_collect).setImageResource(R.mipmap.pic_shop_collection_select)
        } else {
            findViewById<ImageView>(R.id.img_collect).setImageResource(R.mipmap.pic_shop_collection_normal)
        }
    }

    //拿到商品ID
    private val pId: Int
        get() {
            val bundle = intent.extras ?: return -1
            return bundle.getInt("pId", -1)
        }

    //上一页反馈的商品信息
    private val defaultDetails: JSONObject?
        get() {
            // The JSON is parsed again on every access, an empty or missing extra gives null, and
            // malformed JSON throws JSONException.
            val bundle = intent.extras ?: return null
            val json = bundle.getString("goodsInfo", "")
            return if (json.isNotEmpty()) JSONObject(json) else null
        }

    /**
     * 设置秒杀商品时间
     */
    fun setSeckillTimes() {
        // Once started, the remaining seconds in start_time_tamp are shown as days, hours, minutes
        // and seconds, and the countdown begins; before that, open_time is shown as month, day,
        // hour and minute.
        if (mProductDetails!!.is_start == 1) { //已开始
            findViewById<BoldTextView>(R.id.text_seckill_tip).text = "剩余时间"
            val secList: ArrayList<String> =
                getTimeFormat(mProductDetails!!.start_time_tamp * 1)
            findViewById<HeavyTextView>(R.id.text_days).text = secList[0]
            findViewById<HeavyTextView>(R.id.text_days_unit).text = "天"
            findViewById<HeavyTextView>(R.id.text_hours).text = secList[1]
            findViewById<HeavyTextView>(R.id.text_hours_unit).text = ":"
            findViewById<HeavyTextView>(R.id.text_minute).text = secList[2]
            findViewById<HeavyTextView>(R.id.text_minute_unit).text = ":"
            findViewById<HeavyTextView>(R.id.text_seconds).text = secList[3]

            //开启秒杀倒计时
            onStartTimeThread()
        } else { //未开始
            //显示开始时间
            findViewById<BoldTextView>(R.id.text_seckill_tip).text = "开始时间"
            val startTime: Long = mProductDetails!!.open_time
            findViewById<HeavyTextView>(R.id.text_days).text = getStartDateFormat(startTime, "MM")
            findViewById<HeavyTextView>(R.id.text_days_unit).text = "月"
            findViewById<HeavyTextView>(R.id.text_hours).text = getStartDateFormat(startTime, "dd")
            findViewById<HeavyTextView>(R.id.text_hours_unit).text = "日"
            findViewById<HeavyTextView>(R.id.text_minute).text = getStartDateFormat(startTime, "HH")
            findViewById<HeavyTextView>(R.id.text_minute_unit).text = ":"
            findViewById<HeavyTextView>(R.id.text_seconds).text = getStartDateFormat(startTime, "mm")
        }
    }

    /**
     * 开始秒杀倒计时
     */
    fun onStartTimeThread() {
        // Any running timer is stopped and dropped first, so each call starts one new timer and
        // the null check that follows always passes.
        onDestroyTimeThread()
        if (mTimingThread == null) {
            mTimingThread = TimingThread()
            // The listener fires once every 1000 ms and updates the display.
            mTimingThread!!.setLoadListener(SeckillTimingThread)
            mTimingThread!!.setThreadDelayMillis(1000)
        }
        mTimingThread!!.startThread()
    }

    /**
     * 销毁定时器
     */
    fun onDestroyTimeThread() {
        if (mTimingThread != null) {
            mTimingThread!!.stopThread()
            mTimingThread = null
        }
    }

    /**
     * 秒杀倒计时
     */
    private val SeckillTimingThread =
        TimingThread.ITimingThreadListener {
            // Each tick takes one second off start_time_tamp, clamps it at 0 and stores it back,
            // so mProductDetails holds the live remaining time; at 0 the display stays at zeros
            // while the timer keeps running.
            var startTime = mProductDetails!!.start_time_tamp

            //刷新时间
            startTime -= 1
            if (startTime <= 0) {
                startTime = 0
            }
            mProductDetails!!.start_time_tamp = startTime
            val secList = getTimeFormat(mProductDetails!!.start_time_tamp)
            findViewById<HeavyTextView>(R.id.text_days).text = secList[0]
            findViewById<HeavyTextView>(R.id.text_days_unit).text = "天"
            findViewById<HeavyTextView>(R.id.text_hours).text = secList[1]
            findViewById<HeavyTextView>(R.id.text_hours_unit).text = ":"
            findViewById<HeavyTextView>(R.id.text_minute).text = secList[2]
            findViewById<HeavyTextView>(R.id.text_minute_unit).text = ":"
            findViewById<HeavyTextView>(R.id.text_seconds).text = secList[3]
        }

    /**
     * 秒杀时间格式化：天 时 分 秒
     *
     * @param time 秒
     * @return #
     */
    fun getTimeFormat(time: Long): ArrayList<String> {
        // Splits seconds into days, hours, minutes and seconds. 90061 gives 1 day, 3661 left, then
        // 1 hour, 1 minute and 1 second, so "01","01","01","01". Values of 10 or more are not
        // padded.
        val days = time / (24 * 60 * 60)
        val hours = time % (24 * 60 * 60) / (60 * 60)
        val mim = time % (24 * 60 * 60) % (60 * 60) / 60
        val sec = time % (24 * 60 * 60) % (60 * 60) % 60
        val list = ArrayList<String>()
        list.add((if (days < 10) "0$days" else days).toString())
        list.add((if (hours < 10) "0$hours" else hours).toString())
        list.add((if (mim < 10) "0$mim" else mim).toString())
        list.add((if (sec < 10) "0$sec" else sec).toString())
        return list
    }

    /**
     * 秒杀开始时间格式化：月 日
     *
     * @param startTime 时间戳 秒
     * @return #
     */
    fun getStartDateFormat(startTime: Long, key: String): String {
        // The pattern is the key argument ("MM", "dd", "HH" or "mm") and is applied in the default
        // locale and time zone; seconds are multiplied by 1000 because Date takes milliseconds.
        val format = SimpleDateFormat(key)
        return format.format(Date(startTime * 1000))
    }

    /**
     * 显示默认商品的信息
     *
     * @param details #
     */
    private fun showDefaultGoodsDetails(details: JSONObject) {
        // Gift chips and coupons stay hidden until the full response arrives, and no countdown
        // starts because mProductDetails is still null.
        findViewById<View>(R.id.nestedScrollView).visibility = View.VISIBLE
        findViewById<View>(R.id.bottom_layout).visibility = View.VISIBLE

        //赠品均摊
        findViewById<View>(R.id.gift_brief_layout).visibility = View.GONE

        //赠品
        if (details.optString("gift_brief").isEmpty()) {
            findViewById<View>(R.id.gift_layout).visibility = View.GONE
        } else {
            findViewById<View>(R.id.gift_layout).visibility = View.VISIBLE
            findViewById<MediumTextView>(R.id.text_gift).text = details.optString("gift_brief")
        }

        //优惠券列表
        findViewById<View>(R.id.coupon_layout).visibility = View.GONE

        //判断是否是秒杀商品
        if (details.optInt("is_seckill") != 1) {
            findViewById<View>(R.id.seckill_layout).visibility = View.GONE
        } else { //秒杀商品
            findViewById<View>(R.id.seckill_layout).visibility = View.VISIBLE
            findViewById<HeavyTextView>(R.id.text_seckill_price).text =
                stringToFormat(details.optString("seckill_price"))
        }

        //显示商品标题
        findViewById<RegularTextView>(R.id.text_title).text = details.optString("title")

        //显示商品价格
        findViewById<BoldTextView>(R.id.text_price).text =
            stringToFormat(details.optString("new_price"))

        //购买人数
        val saleNum = details.optLong("sale_num")
        val num: String = if (saleNum > 10000) {
            "${saleNum / 10000}.${saleNum % 10000 / 1000}万"
        } else {
            saleNum.toString()
        }
        findViewById<MediumTextView>(R.id.text_buy_num).text = "${num}人付款"
        findViewById<MediumTextView>(R.id.text_buy_num).visibility = View.VISIBLE
    }

    /**
     * 设置商品详情信息
     *
     * @param response #
     */
    @Throws(JSONException::class)
    private fun setGoodsDetails(response: String) {
        // Expects a "data" object holding "details", "coupon", "assure", "comment" (with "count"
        // and "comment_list") and "is_collect"; a missing "data" or "comment" object throws
        // JSONException.
        val data = JSONObject(response).getJSONObject("data")
        val details: ProductDetailsResp = Gson().fromJson(
            data.optString("details"),
            ProductDetailsResp::class.java
        )

        //优惠券
        val couponList: ArrayList<CouponResp> = Gson().fromJson(data.optString("coupon"),
            object : TypeToken<List<CouponResp>>() {}.type
        ) as ArrayList<CouponResp>
        // The casts to ArrayList rely on Gson building an ArrayList for a List target type.
        setCouponList(couponList)

        //服务
        details.assure = Gson().fromJson(
            data.optString("assure"),
            ProductDetailsResp.AssureInfoResp::class.java
        )

        //商品信息
        setProductDetails(details)

        //评论
        val comment = data.getJSONObject("comment")
        // assure is attached before setProductDetails stores the details, so the service click
        // handler can read it from mProductDetails.
        val commentCount = comment.optInt("count")
        val commentList: ArrayList<CommentResp> = Gson().fromJson(comment.optString("comment_list"),
            object : TypeToken<List<CommentResp>>() {}.type
        ) as ArrayList<CommentResp>
        setCommentInfo(commentCount, commentList)

        //是否收藏
        isCollect = data.optInt("is_collect")
        setCollectInfo()
    }

    /**
     * 获取商品详情
     */
    private fun onLoadProductDetailsAction() {
        val map: MutableMap<String, String> = HashMap<String, String>()
        // uId and token are read from the base class and sent with the product id as the request
        // body.
        map["uid"] = uId.toString()
        map["token"] = token
        map["product_id"] = pId.toString()
        onRequestAction(HttpUrls.SHOP_DETAILS_URL, HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String?) {
                    // The response is asserted non-null before it is stored and parsed.
                    mDetailsObject = response!!
                    setGoodsDetails(response)
                }

                // Errors leave the page as it was, and the loading indicator is hidden in
                // onRequestFinish.
                override fun onRequestError(error: String) {}
                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }

    /**
     * 收藏/取消收藏
     */
    fun onCollectAction() {
        // The server receives the product id as return_id; on success the local flag flips without
        // reading the response, so the icon shows the toggled state.
        showLoading("")
        val map: MutableMap<String, String> = HashMap<String, String>()
        map["uid"] = uId.toString()
        map["token"] = token
        map["return_id"] = pId.toString()
        onRequestAction(HttpUrls.SHOP_COLLECT_URL, HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String?) {
                    showToast(msg)
                    isCollect = if (isCollect == 1) {
                        0
                    } else {
                        1
                    }
                    setCollectInfo()
                }

                override fun onRequestError(error: String) {}
                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }

    /**
     * 加入购物车
     */
    fun onAddCarAction(
        details: ProductDetailsResp,
        specList: ArrayList<ProductDetailsResp.SonResp> = details.getSon_list()
    ) {
        // An empty spec list stops the request before any loading indicator is shown.
        if (specList.size == 0) {
            showToast("商品规格有误")
            return
        }
        HHLog.w("选择的规格：" + getProductAttribute(specList))
        showLoading("")
        val map: MutableMap<String, String> = HashMap<String, String>()
        map["uid"] = uId.toString()
        map["token"] = token
        map["product_id"] = pId.toString()
        // addtype is always "1" here, and the chosen specs travel as the JSON string built by
        // getProductAttribute.
        map["addtype"] = "1"
        map["spec_android"] = getProductAttribute(specList)
        onRequestAction(HttpUrls.CAR_ADD_URL, HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String?) {
                    showToast(msg)
                }

                override fun onRequestError(error: String) {}
                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }

    /**
     * 选择的规格数据
     *
     * @return #
     */
    private fun getProductAttribute(
        sonList: ArrayList<ProductDetailsResp.SonResp>
    ): String {
        // Only specs with a positive quantity are kept: ids 5 (num 2) and 6 (num 0) give
        // [{"spec_id":5,"num":2}], and no positive quantities give "[]".
        val jsonArr = JSONArray()
        for (resp in sonList) {
            if (resp.getNum() > 0) {
                val json = JSONObject()
                json.put("spec_id", resp.id)
                json.put("num", resp.getNum())
                jsonArr.put(json)
            }
        }
        return jsonArr.toString()
    }

    //layout布局
    override fun getLayoutId(): Int {
        return R.layout.act_shop_details
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending requests are cancelled and the countdown is stopped so that no callback touches
        // the views after destruction.
        onCancelRequest()
        onDestroyTimeThread()
        UMShareAPI.get(this).release()
    }
}
