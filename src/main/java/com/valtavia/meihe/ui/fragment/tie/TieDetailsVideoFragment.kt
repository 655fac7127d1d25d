/*
 * Shows one post's video together with its author, caption, like and comment counts and an
 * optional linked product, and hands back, delete, follow and like taps to the hosting activity
 * through TieDetailsListener. The post is held in mTieDetails, which is set through the
 * constructor, setData or onRefreshDetails; initView and initData both return early while it is
 * null, so it must be set before the view is built. initView sets up and starts the player, and
 * initData fills the text, icons and visibility from the post. The onRefresh methods redraw parts
 * of the screen after the host reports a change. Screens opened with request code 9999 report back
 * through onActivityResult, which either closes the post or asks TieDetailsAct to reload it.
 */
package com.valtavia.meihe.ui.fragment.tie

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.google.gson.Gson
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.network.NetworkHelper
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.TieDetailsListener
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.TieResp
import com.valtavia.meihe.ui.act.CommentAct
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct
import com.valtavia.meihe.ui.act.tie.TieDetailsAct
import com.valtavia.meihe.ui.act.tie.TiePersonalAct
import com.valtavia.meihe.ui.act.tie.VideoScrollActivity
import com.valtavia.meihe.ui.act.video.controller.DefultVideoController
import com.valtavia.meihe.ui.act.video.view.TieCustomBottomView
import com.yc.video.player.VideoPlayer

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fragment base class ProFragment supplies the layout hook, the init callbacks, showToast and the
 * onIntent helpers used below.
 */
class TieDetailsVideoFragment : ProFragment {

    /**
     * The post being shown. While it is null the screen stays empty, and every tap handler that
     * needs post data returns without doing anything.
     */
    var mTieDetails: TieResp? = null
    /**
     * Created in initVideoPlayer, so it stays null if no video URL can be resolved; the fullscreen
     * button then does nothing because of the ?. call.
     */
    private var mVideoBottomView: TieCustomBottomView? = null

    /**
     * With the no-argument constructor, the post has to be supplied through setData before
     * initView and initData run, or both return without showing anything.
     */
    constructor()
    constructor(details: TieResp) {
        this.mTieDetails = details
    }

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_tie_details_video
    }

    /**
     * Replaces the post without touching any view; onRefreshDetails also redraws.
     */
    fun setData(details: TieResp) {
        this.mTieDetails = details
    }

    fun getMVideoBottomView(): TieCustomBottomView? {
        return mVideoBottomView
    }

    /**
     * Only swaps the reference. The controller keeps the component added in initVideoPlayer, but
     * the fullscreen button acts on whatever view is stored here.
     */
    fun setMVideoBottomView(mVideoBottomView: TieCustomBottomView?) {
        this.mVideoBottomView = mVideoBottomView
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    override fun initView() {
        // Without a post there is no URL, so the player is not set up.
        if (mTieDetails == null) return
        initVideoPlayer()
    }

    /**
     * The handlers read mTieDetails when tapped rather than when attached, so they act on the
     * latest post after onRefreshDetails.
     */
    override fun initListener() {
        requireView().findViewById<ImageView>(R.id.img_back).setOnClickListener {
            (context as? TieDetailsListener)?.onTieBackAction()
        }
        requireView().findViewById<ImageView>(R.id.img_delete).setOnClickListener {
            (context as? TieDetailsListener)?.onDeleteAction()
        }
        requireView().findViewById<ImageView>(R.id.img_collection).setOnClickListener {
            val tieDetails = mTieDetails ?: return@setOnClickListener
            (context as? TieDetailsListener)?.onFollowAction(1, tieDetails.uid, -1)
        }
        requireView().findViewById<BGAImageView>(R.id.img_header).setOnClickListener {
            val tieDetails = mTieDetails ?: return@setOnClickListener
            val bundle = Bundle()
            bundle.putInt("userId", tieDetails.uid)
            // The author page and the comment screen share request code 9999, and onActivityResult
            // handles both in the same way.
            onIntentForResult(TiePersonalAct::class.java, bundle, 9999)
        }
        requireView().findViewById<LinearLayout>(R.id.fabulous_layout).setOnClickListener {
            val tieDetails = mTieDetails ?: return@setOnClickListener
            (context as? TieDetailsListener)?.onFollowAction(2, tieDetails.id, tieDetails.uid)
        }
        requireView().findViewById<LinearLayout>(R.id.comment_layout).setOnClickListener {
            val tieDetails = mTieDetails ?: return@setOnClickListener
            val bundle = Bundle()
            bundle.putInt("returnId", tieDetails.id)
            bundle.putInt("isSelf", tieDetails.is_self)
            bundle.putInt("replyUid", tieDetails.uid)
            onIntentForResult(CommentAct::class.java, bundle, 9999)
        }
        // Packs the linked product into one JSON string for ShopDetailsNewAct. initData hides this
        // card only when the id is exactly 0, so with a negative id the card is shown but a tap
        // returns here.
        requireView().findViewById<FrameLayout>(R.id.product_layout).setOnClickListener {
            val tiedetails = mTieDetails ?: return@setOnClickListener
            val customerProduct = tiedetails.product_info ?: return@setOnClickListener
            if (customerProduct.id <= 0) return@setOnClickListener
            val bundle = Bundle()
            bundle.putInt("pId", customerProduct.id)
            val jsonObject = JSONObject().apply {
                put("show_content", customerProduct.show_content)
                put("description", customerProduct.description)
                put("is_seckill", customerProduct.`is_seckill`)
                put("seckill_price", customerProduct.seckill_price)
                put("video", customerProduct.video)
                val imageObj = JSONArray()
                for (imageVo in customerProduct.imgList) {
                    val jsonObj = JSONObject().apply {
                        put("imgurl", imageVo.imgurl)
                    }
                    imageObj.put(jsonObj)
                }
                put("imgList", imageObj)
                put("title", customerProduct.title)
                // The detail screen gets new_price_one under the key new_price, while the card in
                // initData shows productVo.new_price.
                put("new_price", customerProduct.new_price_one)
                put("sale_num", customerProduct.sale_num)
                put("recently_purchased_head_icon",customerProduct.recently_purchased_head_icon)
                put("recently_purchased_diff",customerProduct.recently_purchased_diff)
                put("gift_brief",customerProduct.gift_brief)
                put("purchaseIconUrl",customerProduct.purchaseIconUrl)
                val giveObj = JSONArray()
                for (giveVo in customerProduct.give_info) {
                    val jsonObj = JSONObject().apply {
                        put("id", giveVo.id)
                        put("product_id", giveVo.product_id)
                        put("man_num", giveVo.man_num)
                        put("give_num", giveVo.give_num)
                        put("status", giveVo.status)
                        put("new_price", giveVo.new_price)
                        put("unit", giveVo.unit)
                    }
                    giveObj.put(jsonObj)
                }
                put("give_info", giveObj)
                put("article_id", customerProduct.article_id)
                put("explain_id", customerProduct.explain_id)
                put("params", customerProduct.params == null)
                val brandObj = JSONObject().apply {
                    put("id", customerProduct.brand.id)
                    put("title", customerProduct.brand.title)
                    put("icon", customerProduct.brand.icon)
                    put("description", customerProduct.brand.description)
                    put("tags", customerProduct.brand.tags)
                }
                put("brand", brandObj)
                // imageObj1 collects content_imgarr and imageObj2 collects
                // product_attention_notice; the notice array is filled and added first.
                val imageObj1 = JSONArray()
                val imageObj2 = JSONArray()
                for (attention in customerProduct.product_attention_notice) {
                    val jsonObj = JSONObject().apply {
                        put("imgurl", attention.imgurl)
                        put("id", attention.img_id)
                        put("img_width", attention.img_width)
                        put("img_height", attention.img_height)
                    }
                    imageObj2.put(jsonObj)
                }
                put("product_attention_notice", imageObj2)

                for (imgVo in customerProduct.content_imgarr) {
                    val jsonObj = JSONObject().apply {
                        put("imgurl", imgVo.imgurl)
                        put("id", imgVo.img_id)
                        put("img_width", imgVo.img_width)
                        put("img_height", imgVo.img_height)
                    }
                    imageObj1.put(jsonObj)
                }
                put("content_imgarr", imageObj1)
                val commentObj = JSONArray()
                for (commentVo in customerProduct.comment_list) {
                    val jsonObj = JSONObject().apply {
                        put("id", commentVo.id)
                        put("head_img", commentVo.head_img)
                        put("username", commentVo.username)
                        put("create_date_b", commentVo.create_date_b)
                        put("content", commentVo.content)
                        // proinfo and imgarr are stored as JSON text made by Gson, not as nested
                        // objects, so the receiving screen has to parse those two values a second
                        // time.
                        val gson = Gson()
                        put("proinfo", gson.toJson(commentVo.proinfo))
                        put("imgarr", gson.toJson(commentVo.imgarr))
                    }
                    commentObj.put(jsonObj)
                }
                put("comment_list", commentObj)
                put("comment_count", customerProduct.comment_count)
            }
            // The whole product travels as a single string extra next to the plain int pId.
            bundle.putString("goodsInfo", jsonObject.toString())
            onIntent(ShopDetailsNewAct::class.java,bundle)
        }
        requireView().findViewById<ImageView>(R.id.iv_fullscreen)
            .setOnClickListener {
               mVideoBottomView?.toggleFullScreen()
            }
    }

    /**
     * Redraws every post-driven view from mTieDetails; onRefreshDetails calls it again after the
     * post changes.
     */
    override fun initData() {
        val tieDetails = mTieDetails ?: return
        // Any network type other than 1 shows the data-usage warning, and it shows again each time
        // initData runs.
        if (NetworkHelper.getAPNType(context) != 1) {
            showToast("当前为非Wi-Fi环境，请注意流量消耗")
        }

        ImageUtil.getInstance().loadImage(context, requireView().findViewById(R.id.img_header), tieDetails.head_icon_url)
        requireView().findViewById<TextView>(R.id.text_username).text = tieDetails.username
        requireView().findViewById<TextView>(R.id.text_content).text = tieDetails.title
        val productVo = tieDetails.product_info
        // A missing product or an id of 0 hides the product card; any other id shows it.
        if (productVo == null || productVo.id == 0) {
            requireView().findViewById<FrameLayout>(R.id.product_layout).visibility = View.GONE
        } else {
            requireView().findViewById<FrameLayout>(R.id.product_layout).visibility = View.VISIBLE
            ImageUtil.getInstance().loadImage(context, requireView().findViewById(R.id.img_product), productVo.icon_url)
            requireView().findViewById<MediumTextView>(R.id.text_product_titele).text = productVo.title
            // The price is shown with a yuan sign in front of new_price.
            requireView().findViewById<MediumTextView>(R.id.text_product_price).text = "￥" + productVo.new_price
        }
        if (tieDetails.invitation_fabulous_status == 1) {
            requireView().findViewById<ImageView>(R.id.img_fabulous).setImageResource(R.mipmap.pic_fabulous_select)
        } else {
            requireView().findViewById<ImageView>(R.id.img_fabulous).setImageResource(R.mipmap.pic_fabulous_white_normal)
        }
        requireView().findViewById<TextView>(R.id.text_fabulous_num).text = tieDetails.invitation_fabulous_num.toString()
        requireView().findViewById<TextView>(R.id.text_comment_num).text = tieDetails.comment_num.toString()

        // On the user's own post, the delete icon is shown and the follow icon is made INVISIBLE,
        // so it still takes its space. On other posts, delete is GONE and the follow icon follows
        // member_follow_status.
        if (tieDetails.is_self == 1) {
            requireView().findViewById<ImageView>(R.id.img_delete).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.img_collection).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.img_delete).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.img_collection).visibility = View.VISIBLE
            if (tieDetails.member_follow_status == 1) {
                requireView().findViewById<ImageView>(R.id.img_collection).setImageResource(R.mipmap.pic_tie_video_collection_true)
            } else {
                requireView().findViewById<ImageView>(R.id.img_collection).setImageResource(R.mipmap.pic_tie_video_collection_false)
            }
        }
    }

    /**
     * Re-runs initData only, so the player keeps the URL it was started with even if the new post
     * has a different video.
     */
    fun onRefreshDetails(details: TieResp) {
        mTieDetails = details
        initData()
    }

    /**
     * Repeats the follow-icon part of initData for the given post, but leaves img_delete alone and
     * does not store the post in mTieDetails.
     */
    fun onRefreshCollectionStatus(details: TieResp) {
        if (details.is_self == 1) {
            requireView().findViewById<ImageView>(R.id.img_collection).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.img_collection).visibility = View.VISIBLE
            if (details.member_follow_status == 1) {
                requireView().findViewById<ImageView>(R.id.img_collection).setImageResource(R.mipmap.pic_tie_video_collection_true)
            } else {
                requireView().findViewById<ImageView>(R.id.img_collection).setImageResource(R.mipmap.pic_tie_video_collection_false)
            }
        }
    }

    /**
     * Updates only the like icon and count from the given post; mTieDetails keeps its old values
     * until onRefreshDetails is called.
     */
    fun onRefreshFabulousStatus(details: TieResp) {
        if (details.invitation_fabulous_status == 1) {
            requireView().findViewById<ImageView>(R.id.img_fabulous).setImageResource(R.mipmap.pic_fabulous_select)
        } else {
            requireView().findViewById<ImageView>(R.id.img_fabulous).setImageResource(R.mipmap.pic_fabulous_white_normal)
        }
        requireView().findViewById<TextView>(R.id.text_fabulous_num).text = details.invitation_fabulous_num.toString()
    }

    private fun initVideoPlayer() {
        // With no post the URL is empty, and that takes the error-toast path below.
        val videoUrl = mTieDetails?.let { resolveVideoUrl(it) } ?: ""
        if (videoUrl.isEmpty()) {
            showToast("视频地址有误")
            return
        }
        // Inside VideoScrollActivity, the controller always passes false to
        // requestDisallowInterceptTouchEvent, so the parent keeps getting touch events for
        // vertical swiping between videos.
        val controller = if (context is VideoScrollActivity) {
            object : DefultVideoController(context!!) {
                override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
                    super.requestDisallowInterceptTouchEvent(false)
                }
            }
        } else {
            DefultVideoController(context!!)
        }
        controller.setEnableOrientation(false)//重力感应旋转屏幕
        // In the scrolling host, seeking and player gestures are switched off, so vertical swipes
        // are not taken for seeking or player gestures.
        if (context is VideoScrollActivity) {
            controller.setEnableInNormal(false)
            controller.setGestureEnabled(false)//禁用手势
            controller.setCanChangePosition(false)//禁止滑动改变进度
            controller.setVerticalScrollMode(true)//推拉上下滑模式
        }
        // The !! cannot throw here: a non-empty URL is only returned when mTieDetails was
        // non-null.
        controller.getTitleView().setTitle(mTieDetails!!.title)//设置标题
        //用自定义的底部控制器去代替内置的
        controller.removeControlComponent(controller.getBottomView())
        mVideoBottomView = TieCustomBottomView(checkNotNull(context))
        controller.addControlComponent(mVideoBottomView)
        requireView().findViewById<VideoPlayer>(R.id.videoView).setController(controller)//设置控制器
        requireView().findViewById<VideoPlayer>(R.id.videoView).setScreenScaleType(0)//缩放模式
        // Looping plays the clip again and again, and start begins playback as soon as the view is
        // set up.
        requireView().findViewById<VideoPlayer>(R.id.videoView).setLooping(true)
        requireView().findViewById<VideoPlayer>(R.id.videoView).setUrl(videoUrl)
        requireView().findViewById<VideoPlayer>(R.id.videoView).start()
        controller.setProgressListener { duration, currentPosition ->
            if (duration > 0) {
                requireView().findViewById<ProgressBar>(R.id.video_curt_progress).max = duration
                requireView().findViewById<ProgressBar>(R.id.video_curt_progress).progress = currentPosition
            }
        }
    }

    private fun resolveVideoUrl(details: TieResp): String {
        val videoUrl = details.video_url
        if (!videoUrl.isNullOrEmpty()) {
            return videoUrl
        }
        val videoPath = details.video
        if (videoPath.isNullOrEmpty()) {
            return ""
        }
        return when {
            videoPath.startsWith("http://") || videoPath.startsWith("https://") -> {
                videoPath
            }

            videoPath.startsWith("/") -> {
                HttpUrls.FILE_IP + videoPath
            }

            else -> {
                HttpUrls.FILE_IP + "/" + videoPath
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resumes the player that onPause paused. This uses requireView, so it expects the view to
        // exist when the fragment resumes.
        requireView().findViewById<VideoPlayer>(R.id.videoView).resume()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<VideoPlayer>(R.id.videoView)?.pause()
    }

    /**
     * Releases the player before the base class tears down the view, while view can still find it.
     */
    override fun onDestroyView() {
        view?.findViewById<VideoPlayer>(R.id.videoView)?.release()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view is normally gone once onDestroyView has run; the ?. chain then skips the
        // release instead of throwing.
        view?.findViewById<VideoPlayer>(R.id.videoView)?.release()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 9999 comes from the author page or the comment screen. Result 8888 closes the post
        // through onTieBackAction. Any other result, including cancel, asks the host to reload the
        // post, but only when the host is a TieDetailsAct.
        if (requestCode == 9999) {
            if (resultCode == 8888) {
                (context as? TieDetailsListener)?.onTieBackAction()
            } else {
                (context as? TieDetailsAct)?.onRefreshAction()
            }
        }
    }
}
