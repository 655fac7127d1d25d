/*
 * Shows one post as a full-screen video page inside a pager. It fills the title, author, counts,
 * product card and action icons from a TieResp, then builds a VerticalScrollController and plays
 * the post's video on a loop in a VideoPlayer. Playback is gated by hostPageSelected and, when the
 * host is VideoScrollActivity, by shouldPlayTieId, so only the chosen page plays; lifecycle
 * callbacks pause, resume and release the player. If the post has no usable video address,
 * loadDetails fetches the full post, replaces mTieDetails and reruns initView, which rebuilds the
 * player. User actions go to the host context as TieDetailsListener or open other screens, and
 * their results either finish the host or refetch the post.
 */
package com.valtavia.meihe.ui.fragment.tie

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.google.gson.Gson
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.callback.TieDetailsListener
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.TieResp
import com.valtavia.meihe.ui.act.CommentAct
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct
import com.valtavia.meihe.ui.act.tie.TiePersonalAct
import com.valtavia.meihe.ui.act.tie.VideoScrollActivity
import com.valtavia.meihe.ui.act.video.controller.VerticalScrollController
import com.yc.video.player.VideoPlayer

import java.util.HashMap

import kotlin.math.abs

class VerticalVideoFragment : ProFragment() {

    /**
     * Created anew by every initVideoPlayer run that resolves an address, and cleared in
     * onDestroyView; while it is null the fullscreen buttons only notify the host and toggle
     * nothing.
     */
    private var mVideoController: VerticalScrollController? = null
    /**
     * The post being shown. It is replaced by setData, by a successful loadDetails and by both
     * onRefresh methods, and every click handler reads it at click time.
     */
    var mTieDetails: TieResp? = null
    /**
     * Address last given to the player. When it is null or empty nothing is playable, and
     * startVideo, ensureAutoPlay, onResume and onHostPageSelected skip the player.
     */
    private var videoUrl: String? = null
    /**
     * Becomes true only after start() is called; onPause and onStop only pause, and onDestroyView
     * only releases, when it is set.
     */
    private var isVideoStarted = false
    /**
     * True while the user drags the seek bar, so the progress callback does not pull the thumb
     * back under the finger.
     */
    private var isDragging = false
    private var gestureDetector: GestureDetector? = null
    /**
     * Stops overlapping requests; every callback of the request clears it again.
     */
    private var isFetchingDetails = false
    private var hasFetchedDetails = false
    /**
     * Whether the pager shows this page. onHostPageSelected sets it and onResume recomputes it
     * from canPlay; canPlay falls back to it when the host cannot decide by post id.
     */
    private var hostPageSelected = false

    /**
     * Only stores the post and redraws nothing, so initView must run afterwards because initView
     * does nothing while mTieDetails is null.
     */
    fun setData(details: TieResp) {
        this.mTieDetails = details
    }

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_vertical_video
    }

    override fun initData() {
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    @SuppressLint("SetTextI18n", "ClickableViewAccessibility")
    override fun initView() {
        // With no post, no view is filled and no player is set up.
        val details = mTieDetails ?: return
        
        requireView().findViewById<BoldTextView>(R.id.toolbar_title).text = details.title ?: ""
        requireView().findViewById<TextView>(R.id.text_video_title).text = details.title ?: ""
        requireView().findViewById<TextView>(R.id.text_content).text = details.content ?: ""
        requireView().findViewById<TextView>(R.id.text_username).text = details.username ?: ""
        requireView().findViewById<TextView>(R.id.text_comment_num).text = details.comment_num.toString()
        requireView().findViewById<TextView>(R.id.text_fabulous_num).text = details.invitation_fabulous_num.toString()

        // Equal sides count as horizontal. A cover of width 1080 and height 1920 is vertical (1920
        // > 1080), so the fullscreen button is hidden; initVideoPlayer uses the strict opposite
        // test, so the two decisions always agree.
        val isHorizontalVideo = details.icon_height <= details.icon_width

        requireView().findViewById<TextView>(R.id.btn_fullscreen_watch).visibility =
            if (isHorizontalVideo) View.VISIBLE else View.GONE
        if (isHorizontalVideo) {
            val density = resources.displayMetrics.density
            // Rounded background with a white border, sized in dp through the screen density: at
            // density 3 the corners are 24 px and the stroke is 3 px.
            val bg = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                setColor(android.graphics.Color.parseColor("#66000000"))
                cornerRadius = 8f * density
                setStroke((1f * density).toInt(), android.graphics.Color.WHITE)
            }
            requireView().findViewById<TextView>(R.id.btn_fullscreen_watch).background = bg
        }
        
        val product = details.product_info
        // The card appears only for a product id above 0. Otherwise horizontal videos keep it
        // INVISIBLE, so it still holds its space, while vertical videos remove it with GONE.
        if (product != null && product.id > 0) {
            requireView().findViewById<FrameLayout>(R.id.product_layout).visibility = View.VISIBLE
            requireView().findViewById<MediumTextView>(R.id.text_product_price).text = "￥${product.new_price}"
            requireView().findViewById<MediumTextView>(R.id.text_product_titele).text = product.title ?: ""
            ImageUtil.getInstance().loadImage(context, requireView().findViewById(R.id.img_product), product.icon_url)
        } else {
            requireView().findViewById<FrameLayout>(R.id.product_layout).visibility =
                if (isHorizontalVideo) View.INVISIBLE else View.GONE
        }
        
        ImageUtil.getInstance().loadImage(context, requireView().findViewById(R.id.img_header), details.head_icon_url)
        
        // When is_self is 1 the delete icon takes the follow icon's place; the follow icon turns
        // INVISIBLE rather than GONE, so the row keeps its spacing.
        if (details.is_self == 1) {
            requireView().findViewById<ImageView>(R.id.img_delete).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.img_collection).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.img_delete).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.img_collection).visibility = View.VISIBLE
            if (details.member_follow_status == 1) {
                requireView().findViewById<ImageView>(R.id.img_collection).setImageResource(R.mipmap.pic_tie_video_collection_true)
            } else {
                requireView().findViewById<ImageView>(R.id.img_collection).setImageResource(R.mipmap.pic_tie_video_collection_false)
            }
        }
        
        if (details.invitation_fabulous_status == 1) {
            requireView().findViewById<ImageView>(R.id.img_fabulous).setImageResource(R.mipmap.pic_fabulous_select)
        } else {
            requireView().findViewById<ImageView>(R.id.img_fabulous).setImageResource(R.mipmap.pic_fabulous_white_normal)
        }

        // Every initView run ends here, so a rerun after loadDetails builds a new controller and
        // hands the player a new address.
        initVideoPlayer()
    }

    /**
     * Chooses between fetching and playing. A post with neither video_url nor a dotted video value
     * is fetched first. Otherwise the resolved address goes to a fresh controller and player, and
     * playback starts only if the fragment is resumed and its page is selected.
     */
    private fun initVideoPlayer() {
        val details = mTieDetails ?: return
        
        val videoField = details.video
        val hasVideoUrl = !details.video_url.isNullOrEmpty()
        // A video value without any dot is treated the same as a missing one.
        val rawVideoInvalid = videoField.isNullOrEmpty() || !videoField.contains(".")

        // Returns right after requesting; the success callback calls initView, which comes back
        // here with the new post. If loadDetails has already run, it returns without sending and
        // no player is set up.
        if (!hasVideoUrl && rawVideoInvalid && !isFetchingDetails) {
            loadDetails(details.id)
            return
        }

        val videoUrlTemp = resolveVideoUrl(details)
        if (videoUrlTemp.isEmpty()) {
            if (!hasVideoUrl && !isFetchingDetails) {
                loadDetails(details.id)
                return
            }
            // Reaching this point with an empty address means both fields were empty while a fetch
            // was already running. The toast is shown and the player stays unset until that fetch
            // reruns initView.
            showToast("视频地址有误")
            return
        }
        videoUrl = videoUrlTemp
        
        val ctx = context ?: return
        mVideoController = VerticalScrollController(ctx)
        val isVerticalVideo = details.icon_height > details.icon_width

        // 始终显示封面图
        val thumb = mVideoController!!.thumb
        // Cropping fills the screen with a vertical cover, while a horizontal cover is fitted
        // whole inside the frame.
        if (isVerticalVideo) {
            thumb.scaleType = ImageView.ScaleType.CENTER_CROP
        } else {
            thumb.scaleType = ImageView.ScaleType.FIT_CENTER
        }
        ImageUtil.getInstance().loadImage(context, thumb, details.icon_url)
        thumb.visibility = View.VISIBLE

        // Entering fullscreen tells the host the post id, but only when it is above 0. Leaving
        // posts the layout reset so it runs after this callback returns, then tells the host.
        mVideoController?.setFullScreenListener(object : VerticalScrollController.FullScreenListener {
            override fun onFullScreenChanged(isFullScreen: Boolean) {
                if (isFullScreen) {
                    val id = mTieDetails?.id ?: 0
                    if (id > 0) {
                        (activity as? VideoScrollActivity)?.onBeforeToggleFullScreen(id)
                    }
                } else {
                    view?.post { restoreNormalLayout() }
                    (activity as? VideoScrollActivity)?.onExitFullScreen()
                }
            }
        })
        mVideoController?.setIsVerticalVideo(isVerticalVideo)

        mVideoController?.titleView?.setTitle(details.title)
        // The controller's bottom bar is removed; progress is shown instead on the fragment's own
        // SeekBar through the progress listener below.
        mVideoController?.removeControlComponent(mVideoController?.bottomView)

        val videoView = requireView().findViewById<VideoPlayer>(R.id.videoView)
        videoView.setController(mVideoController)

        val screenScaleType = if (isVerticalVideo) 5 else 0
        videoView.setScreenScaleType(screenScaleType)
        
        videoView.setLooping(true)
        videoView.setUrl(videoUrlTemp)

        // Copies the duration into max and the position into progress, so duration 30000 and
        // position 12000 put the thumb at 40%. It skips updates while the user drags or while the
        // duration is 0.
        mVideoController?.setProgressListener({ duration, position ->
            if (duration > 0 && !isDragging) {
                val seekBar = requireView().findViewById<SeekBar>(R.id.video_curt_progress)
                seekBar.max = duration
                seekBar.progress = position
            }
        })

        // 仅当 Fragment 真正可见且已被选中时才播放
        if (isResumed && hostPageSelected) {
            startVideo()
        } else {
            // A page built off-screen is paused so it stays silent; any failure is ignored.
            try { videoView.pause() } catch (ignored: Throwable) {}
        }
    }

    /**
     * 告知当前 Fragment 是否为 ViewPager 中选中的页面
     */
    fun onHostPageSelected(selected: Boolean) {
        // Stored even before the view exists, so initVideoPlayer and canPlay see the latest
        // selection.
        hostPageSelected = selected
        if (view == null) return
        if (selected) {
            // 切回该页时恢复视频
            if (!videoUrl.isNullOrEmpty()) {
                try { requireView().findViewById<VideoPlayer>(R.id.videoView).resume() } catch (ignored: Throwable) {}
                // After resume, ensureAutoPlay checks canPlay again before starting.
                ensureAutoPlay()
            }
        } else {
            try { requireView().findViewById<VideoPlayer>(R.id.videoView).pause() } catch (ignored: Throwable) {}
        }
    }

    /**
     * Runs the same reset on the next frame and again after 400 ms. It does nothing when the root
     * or the toolbar cannot be found.
     */
    private fun restoreNormalLayout() {
        val root = content_layout ?: return
        val toolbar = root.findViewById<android.view.View>(R.id.toolbar) ?: return
        root.post { applyLayout(toolbar, root) }
        root.postDelayed({ applyLayout(toolbar, root) }, 400L)
    }

    /**
     * Gives the video full-parent params above user_bar with a bottom margin, and resets the
     * toolbar's height and top margin. The toolbar gets LinearLayout or RelativeLayout params to
     * match its actual parent, because a parent needs params of its own type. Any exception is
     * swallowed, and the steps after the failing one do not run.
     */
    private fun applyLayout(toolbar: android.view.View, root: android.view.View) {
        try {
            // 恢复视频区域
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            params.addRule(RelativeLayout.ABOVE, R.id.user_bar)
            params.bottomMargin = resources.getDimensionPixelSize(R.dimen.qb_px_10)
            requireView().findViewById<VideoPlayer>(R.id.videoView).layoutParams = params

            // 恢复 toolbar
            if (toolbar.parent is LinearLayout) {
                // 恢复 LinearLayout 布局
                val lp = LinearLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    resources.getDimensionPixelSize(R.dimen.qb_px_88)
                )
                lp.topMargin = resources.getDimensionPixelSize(R.dimen.qb_px_48)
                toolbar.layoutParams = lp
            } else {
                // 恢复顶部对齐布局
                val lp = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    resources.getDimensionPixelSize(R.dimen.qb_px_88)
                )
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                lp.topMargin = resources.getDimensionPixelSize(R.dimen.qb_px_48)
                toolbar.layoutParams = lp
            }
            toolbar.visibility = View.VISIBLE
            // Moves the toolbar to the end of its parent's child order, so it draws above the
            // video.
            toolbar.bringToFront()

            // 确保标题单行显示
            val toolbarTitle = requireView().findViewById<BoldTextView>(R.id.toolbar_title)
            // Keeps a long title on a single line that ends in an ellipsis.
            toolbarTitle.setSingleLine(true)
            toolbarTitle.ellipsize = android.text.TextUtils.TruncateAt.END

            root.requestLayout()
            root.invalidate()
        } catch (ignored: Throwable) {}
    }

    /**
     * When hosted by VideoScrollActivity with a post, the activity decides by post id and
     * hostPageSelected is ignored. Every other case uses hostPageSelected.
     */
    private fun canPlay(): Boolean {
        val act = activity
        if (act is VideoScrollActivity) {
            val details = mTieDetails
            if (details != null) {
                return act.shouldPlayTieId(details.id)
            }
        }
        return hostPageSelected
    }

    /**
     * Check and start are posted to the player's queue, and canPlay is read again when the task
     * runs, so a page deselected in between is paused, not started.
     */
    private fun startVideo() {
        if (videoUrl.isNullOrEmpty()) return
        requireView().findViewById<VideoPlayer>(R.id.videoView).post {
            try {
                if (canPlay()) {
                    requireView().findViewById<VideoPlayer>(R.id.videoView).start()
                    isVideoStarted = true
                } else {
                    requireView().findViewById<VideoPlayer>(R.id.videoView).pause()
                }
            } catch (ignored: Throwable) {}
        }
    }

    /**
     * Runs the same start-or-pause check on the next frame and again 250 ms later. Each run
     * follows canPlay at that moment, so a page deselected before the second run ends up paused.
     */
    private fun ensureAutoPlay() {
        if (videoUrl.isNullOrEmpty()) return
        requireView().findViewById<VideoPlayer>(R.id.videoView).post {
            try {
                // isVideoStarted is set only on a real start() call and never on a pause.
                if (canPlay()) { requireView().findViewById<VideoPlayer>(R.id.videoView).start(); isVideoStarted = true }
                else { requireView().findViewById<VideoPlayer>(R.id.videoView).pause() }
            } catch (ignored: Throwable) {}
        }
        requireView().findViewById<VideoPlayer>(R.id.videoView).postDelayed({ 
            try {
                if (canPlay()) { requireView().findViewById<VideoPlayer>(R.id.videoView).start(); isVideoStarted = true }
                else { requireView().findViewById<VideoPlayer>(R.id.videoView).pause() }
            } catch (ignored: Throwable) {}
        }, 250)
    }

    /**
     * One request per fragment and one more each time a screen opened from it returns:
     * hasFetchedDetails is set before sending and cleared only by onActivityResult, so a failed
     * request is not repeated.
     */
    private fun loadDetails(id: Int) {
        if (isFetchingDetails || hasFetchedDetails) return
        isFetchingDetails = true
        hasFetchedDetails = true
        // uid, token and post id are all sent as strings.
        val params: MutableMap<String, String> = HashMap()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["id"] = id.toString()
        onRequestAction(HttpUrls.TIE_DETAILS_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                isFetchingDetails = false
                try {
                    val dataObj = org.json.JSONObject(response)
                    // Reads the post from the response's data field. A missing field or bad JSON
                    // throws, the error is only printed, and the old post stays.
                    val dataStr = dataObj.getString("data")
                    val newDetails = Gson().fromJson(dataStr, TieResp::class.java)
                    if (newDetails != null) {
                        mTieDetails = newDetails
                        // initView redraws every view and calls initVideoPlayer again.
                        // hasFetchedDetails is still true then, so a post that is still unplayable
                        // does not start another request.
                        initView()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onRequestError(response: String) {
                isFetchingDetails = false
                // 不重置 hasFetchedDetails，避免重复请求
            }

            // Finish also clears the flag, which covers both success and error.
            override fun onRequestFinish() {
                isFetchingDetails = false
            }
        })
    }

    /**
     * A non-empty video_url is returned unchanged. Otherwise an absolute http or https video value
     * is kept, and a relative one is joined to FILE_IP with exactly one slash: "/v/a.mp4" and
     * "v/a.mp4" both become FILE_IP + "/v/a.mp4". An empty video value gives "".
     */
    private fun resolveVideoUrl(details: TieResp): String {
        var url = details.video_url
        if (!url.isNullOrEmpty()) {
            return url
        }
        val videoField = details.video
        if (videoField.isNullOrEmpty()) {
            return ""
        }
        url = videoField
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = if (url.startsWith("/")) {
                HttpUrls.FILE_IP + url
            } else {
                HttpUrls.FILE_IP + "/" + url
            }
        }
        return url
    }

    /**
     * Replaces the post but redraws only the like icon and count; requireView throws when the view
     * does not exist.
     */
    fun onRefreshFabulousStatus(details: TieResp) {
        this.mTieDetails = details
        if (details.invitation_fabulous_status == 1) {
            requireView().findViewById<ImageView>(R.id.img_fabulous).setImageResource(R.mipmap.pic_fabulous_select)
        } else {
            requireView().findViewById<ImageView>(R.id.img_fabulous).setImageResource(R.mipmap.pic_fabulous_white_normal)
        }
        requireView().findViewById<TextView>(R.id.text_fabulous_num).text = details.invitation_fabulous_num.toString()
    }

    /**
     * For the viewer's own post this only hides the follow icon; it does not show the delete icon.
     */
    fun onRefreshCollectionStatus(details: TieResp) {
        this.mTieDetails = details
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

    @SuppressLint("ClickableViewAccessibility")
    override fun initListener() {
        // A fling counts as back when the horizontal travel is over 100 px, the vertical travel is
        // under 100 px, and the horizontal speed is over 100. For example, diffX -150, diffY 40
        // and velocityX -800 pass, since only absolute values are compared, so either direction
        // goes back.
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                if (e1 == null || e2 == null) return false
                val diffX = e2.x - e1.x
                val diffY = e2.y - e1.y
                
                if (abs(diffX) > 100 && abs(diffY) < 100 && abs(velocityX) > 100) {
                    (context as? TieDetailsListener)?.onTieBackAction()
                    return true
                }
                return false
            }
            
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }
        })

        // Both listeners feed the detector and return false, so the views still handle the touches
        // themselves.
        content_layout?.setOnTouchListener { _, event -> 
            gestureDetector?.onTouchEvent(event)
            false 
        }

        requireView().findViewById<VideoPlayer>(R.id.videoView).setOnTouchListener { _, event -> 
            gestureDetector?.onTouchEvent(event)
            false 
        }

        requireView().findViewById<ImageView>(R.id.img_back).setOnClickListener {
            (context as? TieDetailsListener)?.onTieBackAction()
        }

        requireView().findViewById<ImageView>(R.id.img_delete).setOnClickListener {
            (context as? TieDetailsListener)?.onDeleteAction()
        }

        // The follow icon sends 1, the author's uid and -1; the like row below sends 2, the post
        // id and the author's uid.
        requireView().findViewById<ImageView>(R.id.img_collection).setOnClickListener {
            val details = mTieDetails ?: return@setOnClickListener
            (context as? TieDetailsListener)?.onFollowAction(1, details.uid, -1)
        }

        requireView().findViewById<BGAImageView>(R.id.img_header).setOnClickListener {
            val details = mTieDetails ?: return@setOnClickListener
            val bundle = Bundle()
            bundle.putInt("userId", details.uid)
            // Request code 9999 sends the result to onActivityResult.
            onIntentForResult(TiePersonalAct::class.java, bundle, 9999)
        }

        requireView().findViewById<LinearLayout>(R.id.fabulous_layout).setOnClickListener {
            val details = mTieDetails ?: return@setOnClickListener
            (context as? TieDetailsListener)?.onFollowAction(2, details.id, details.uid)
        }

        requireView().findViewById<LinearLayout>(R.id.comment_layout).setOnClickListener {
            val details = mTieDetails ?: return@setOnClickListener
            val bundle = Bundle()
            bundle.putInt("returnId", details.id)
            bundle.putInt("isSelf", details.is_self)
            bundle.putInt("replyUid", details.uid)
            onIntentForResult(CommentAct::class.java, bundle, 9999)
        }

        // Rebuilds the goods JSON from product_info field by field and passes it as the goodsInfo
        // string along with pId. The price is taken from new_price_one, while the card shows
        // new_price; the comment list is empty and the count 0.
        requireView().findViewById<FrameLayout>(R.id.product_layout).setOnClickListener {
            val details = mTieDetails ?: return@setOnClickListener
            val product = details.product_info
            if (product != null && product.id > 0) {
                val bundle = Bundle()
                bundle.putInt("pId", product.id)
                
                val goodsInfo = org.json.JSONObject()
                goodsInfo.put("show_content", product.show_content)
                goodsInfo.put("description", product.description)
                goodsInfo.put("is_seckill", product.is_seckill)
                goodsInfo.put("seckill_price", product.seckill_price)
                goodsInfo.put("video", product.video)
                
                val imgList = org.json.JSONArray()
                // Each list becomes an array of objects, and an empty list gives an empty array.
                product.imgList.forEach {
                    val imgObj = org.json.JSONObject()
                    imgObj.put("imgurl", it.imgurl)
                    imgList.put(imgObj)
                }
                goodsInfo.put("imgList", imgList)
                
                goodsInfo.put("title", product.title)
                goodsInfo.put("new_price", product.new_price_one)
                goodsInfo.put("sale_num", product.sale_num)
                goodsInfo.put("recently_purchased_head_icon", product.recently_purchased_head_icon)
                goodsInfo.put("recently_purchased_diff", product.recently_purchased_diff)
                goodsInfo.put("gift_brief", product.gift_brief)
                goodsInfo.put("purchaseIconUrl", product.purchaseIconUrl)
                
                val giveInfoList = org.json.JSONArray()
                product.give_info.forEach {
                    val giveObj = org.json.JSONObject()
                    giveObj.put("id", it.id)
                    giveObj.put("product_id", it.product_id)
                    giveObj.put("man_num", it.man_num)
                    giveObj.put("give_num", it.give_num)
                    giveObj.put("status", it.status)
                    giveObj.put("new_price", it.new_price)
                    giveObj.put("unit", it.unit)
                    giveInfoList.put(giveObj)
                }
                goodsInfo.put("give_info", giveInfoList)
                goodsInfo.put("article_id", product.article_id)
                goodsInfo.put("explain_id", product.explain_id)
                goodsInfo.put("params", product.params == null)
                
                val brandObj = org.json.JSONObject()
                brandObj.put("id", product.brand.id)
                brandObj.put("title", product.brand.title)
                brandObj.put("icon", product.brand.icon)
                brandObj.put("description", product.brand.description)
                brandObj.put("tags", product.brand.tags)
                goodsInfo.put("brand", brandObj)
                
                val contentArr = org.json.JSONArray()
                val noticeArr = org.json.JSONArray()

                product.product_attention_notice.forEach {
                    val noticeObj = org.json.JSONObject()
                    noticeObj.put("imgurl", it.imgurl)
                    // img_id is written under the key "id", in both the notice list and the
                    // content list.
                    noticeObj.put("id", it.img_id)
                    noticeObj.put("img_width", it.img_width)
                    noticeObj.put("img_height", it.img_height)
                    noticeArr.put(noticeObj)
                }
                goodsInfo.put("product_attention_notice", noticeArr)

                product.content_imgarr.forEach {
                    val imgObj = org.json.JSONObject()
                    imgObj.put("imgurl", it.imgurl)
                    imgObj.put("id", it.img_id)
                    imgObj.put("img_width", it.img_width)
                    imgObj.put("img_height", it.img_height)
                    contentArr.put(imgObj)
                }
                goodsInfo.put("content_imgarr", contentArr)
                goodsInfo.put("comment_list", org.json.JSONArray())
                goodsInfo.put("comment_count", 0)
                
                bundle.putString("goodsInfo", goodsInfo.toString())
                onIntent(ShopDetailsNewAct::class.java, bundle)
            }
        }

        // Both fullscreen controls tell the host the post id first, then toggle the controller.
        requireView().findViewById<ImageView>(R.id.iv_fullscreen).setOnClickListener {
            val details = mTieDetails
            if (details != null) (activity as? VideoScrollActivity)?.onBeforeToggleFullScreen(details.id)
            mVideoController?.toggleFullScreen()
        }

        requireView().findViewById<TextView>(R.id.btn_fullscreen_watch).setOnClickListener {
            val details = mTieDetails
            if (details != null) (activity as? VideoScrollActivity)?.onBeforeToggleFullScreen(details.id)
            mVideoController?.toggleFullScreen()
        }

        requireView().findViewById<SeekBar>(R.id.video_curt_progress).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}
            
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isDragging = true
            }
            
            // Seeks once, on release, to the final thumb position; during the drag, isDragging
            // only blocks progress updates.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isDragging = false
                if (seekBar != null) {
                    requireView().findViewById<VideoPlayer>(R.id.videoView).seekTo(seekBar.progress)
                }
            }
        })
    }

    /**
     * hostPageSelected is recomputed, so under VideoScrollActivity the activity's choice replaces
     * the last value from onHostPageSelected. A page that is not selected is paused and stops
     * here.
     */
    override fun onResume() {
        super.onResume()
        hostPageSelected = canPlay()
        if (!hostPageSelected) {
            try { requireView().findViewById<VideoPlayer>(R.id.videoView).pause() } catch (ignored: Throwable) {}
            return
        }
        if (videoUrl.isNullOrEmpty()) return
        try { requireView().findViewById<VideoPlayer>(R.id.videoView).resume() } catch (ignored: Throwable) {}
        ensureAutoPlay()
    }

    /**
     * The pause happens only after a real start; onStop repeats it.
     */
    override fun onPause() {
        super.onPause()
        if (isVideoStarted) {
            requireView().findViewById<VideoPlayer>(R.id.videoView).pause()
        }
    }

    override fun onStop() {
        super.onStop()
        if (isVideoStarted) {
            requireView().findViewById<VideoPlayer>(R.id.videoView).pause()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the personal page and the comment list open with request code 9999. Result 8888
        // (post deleted) closes the host activity with the 9999 result that drops the post from the
        // list; any other result reloads the post.
        if (requestCode == 9999) {
            // Without a post, the result is ignored.
            val details = mTieDetails ?: return
            if (resultCode == 8888) {
                requireActivity().setResult(9999, Intent().putExtra("tieId", details.id))
                requireActivity().finish()
            } else {
                // The flag is cleared so loadDetails really sends again.
                hasFetchedDetails = false
                loadDetails(details.id)
            }
        }
    }

    /**
     * The player is released before super.onDestroyView(). Clearing videoUrl and the controller
     * makes later onHostPageSelected and onResume calls skip the player until initView builds it
     * again.
     */
    override fun onDestroyView() {
        if (isVideoStarted) {
            try { requireView().findViewById<VideoPlayer>(R.id.videoView).release() } catch (ignored: Throwable) {}
            isVideoStarted = false
        }
        videoUrl = null
        mVideoController = null
        super.onDestroyView()
    }
}
