/*
 * Shows a saved draft video post in a host TieDraftsReleaseAct: a looping video with a custom
 * bottom control and a progress bar, the draft's text, and an optional linked product card.
 * initView starts the player from the draft's URL. initData binds the text and product, and shows
 * the delete button only for the author's own draft. The lifecycle overrides pause, resume and
 * release that same player. The product card packs the product into a JSON string for the product
 * page, and the back, delete, release and result handlers call into the host activity, so the
 * fragment must be attached to it.
 */
package com.valtavia.meihe.ui.fragment.tie

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.gson.Gson
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.network.NetworkHelper
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.http.resp.TieResp
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct
import com.valtavia.meihe.ui.act.tie.TieDraftsReleaseAct
import com.valtavia.meihe.ui.act.video.controller.DefultVideoController
import com.valtavia.meihe.ui.act.video.view.TieCustomBottomView
import com.yc.video.player.VideoPlayer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows a saved draft post as a looping video with its linked product. The draft comes in through
 * the constructor and is kept in the arguments.
 */
class TieDraftsVideoReleaseFragment(details: TieResp = TieResp()) : ProFragment() {

    /**
     * Draft being shown. onCreate overwrites it with the copy read from the arguments.
     */
    var mTieDetails: TieResp = details

    init {
        arguments = Bundle().apply { putSerializable("details", details) }
    }

    /** A fragment that the system re-creates gets the draft back from its arguments. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mTieDetails = requireArguments().getSerializable("details") as TieResp
    }

    override fun initView() {
        if (mTieDetails == null) {
            return
        }

        initVideoPlayer()
    }

    /**
     * Back, delete and release are all handled by the host activity, and only release receives the
     * draft.
     */
    override fun initListener() {
        // 获取返回按钮
        view!!.findViewById<ImageView>(R.id.img_back).setOnClickListener {
            (context as TieDraftsReleaseAct).onBackAction()
        }

        // 获取删除按钮
        view!!.findViewById<ImageView>(R.id.img_delete).setOnClickListener {
            (context as TieDraftsReleaseAct).onDeleteAction()
        }

        // Opens the product page with the id as "pId" and the product's details as a JSON string
        // under "goodsInfo". It does nothing without a product or with an id of 0 or less.
        // initData already hides the card for id 0.
        view!!.findViewById<FrameLayout>(R.id.product_layout).setOnClickListener {
            val product = mTieDetails.product_info ?: return@setOnClickListener

            if (product.id <= 0) {
                return@setOnClickListener
            }

            val bundle = Bundle()
            bundle.putInt("pId", product.id)

            val jsonObject = JSONObject()
            jsonObject.put("show_content", product.show_content)
            jsonObject.put("description", product.description)
            jsonObject.put("is_seckill", product.is_seckill)
            jsonObject.put("seckill_price", product.seckill_price)
            jsonObject.put("video", product.video)

            val jsonImgList = JSONArray()
            product.imgList.forEach {
                val imgObj = JSONObject()
                imgObj.put("imgurl", it.imgurl)

                jsonImgList.put(imgObj)
            }
            jsonObject.put("imgList", jsonImgList)

            jsonObject.put("title", product.title)
            // The "new_price" key is filled from new_price_one, not from the new_price shown on
            // the card.
            jsonObject.put("new_price", product.new_price_one)
            jsonObject.put("sale_num", product.sale_num)
            jsonObject.put("recently_purchased_head_icon", product.recently_purchased_head_icon)
            jsonObject.put("recently_purchased_diff", product.recently_purchased_diff)
            jsonObject.put("gift_brief", product.gift_brief)
            jsonObject.put("purchaseIconUrl", product.purchaseIconUrl)

            val give_info_jsonArr = JSONArray()
            product.give_info.forEach {
                val giveInfoObj = JSONObject()
                giveInfoObj.put("id", it.id)
                giveInfoObj.put("product_id", it.product_id)
                giveInfoObj.put("man_num", it.man_num)
                giveInfoObj.put("give_num", it.give_num)
                giveInfoObj.put("status", it.status)
                giveInfoObj.put("new_price", it.new_price)
                giveInfoObj.put("unit", it.unit)
                give_info_jsonArr.put(giveInfoObj)
            }
            jsonObject.put("give_info", give_info_jsonArr)

            jsonObject.put("article_id", product.article_id)
            jsonObject.put("explain_id", product.explain_id)
            jsonObject.put("params", product.params == null)

            val brandObj = JSONObject()
            brandObj.put("id", product.brand.id)
            brandObj.put("title", product.brand.title)
            brandObj.put("icon", product.brand.icon)
            brandObj.put("description", product.brand.description)
            brandObj.put("tags", product.brand.tags)
            jsonObject.put("brand", brandObj)

            val jsonArr_imgarr = JSONArray()
            val jsonArr_noticeArr = JSONArray()

            product.product_attention_notice.forEach { noticeObj ->
                val jsonObj = JSONObject()
                jsonObj.put("imgurl", noticeObj.imgurl)
                // img_id goes out under the key "id", both here and for the content images below.
                jsonObj.put("id", noticeObj.img_id)
                jsonObj.put("img_width", noticeObj.img_width)
                jsonObj.put("img_height", noticeObj.img_height)
                jsonArr_noticeArr.put(jsonObj)
            }
            jsonObject.put("product_attention_notice", jsonArr_noticeArr)

            product.content_imgarr.forEach { imgObj ->
                val jsonObj = JSONObject()
                jsonObj.put("imgurl", imgObj.imgurl)
                jsonObj.put("id", imgObj.img_id)
                jsonObj.put("img_width", imgObj.img_width)
                jsonObj.put("img_height", imgObj.img_height)
                jsonArr_imgarr.put(jsonObj)
            }
            jsonObject.put("content_imgarr", jsonArr_imgarr)

            val jsonArr_comment_list = JSONArray()
            product.comment_list.forEach { commentObj ->
                val jsonObj = JSONObject()

                jsonObj.put("id", commentObj.id)
                jsonObj.put("head_img", commentObj.head_img)
                jsonObj.put("username", commentObj.username)
                jsonObj.put("create_date_b", commentObj.create_date_b)
                jsonObj.put("content", commentObj.content)

                // proinfo and imgarr are stored as JSON-encoded strings inside the object, not as
                // nested objects. The reader has to parse them a second time.
                val gson = Gson()
                jsonObj.put("proinfo", gson.toJson(commentObj.proinfo))
                jsonObj.put("imgarr", gson.toJson(commentObj.imgarr))

                jsonArr_comment_list.put(jsonObj)
            }
            jsonObject.put("comment_list", jsonArr_comment_list)

            jsonObject.put("comment_count", product.comment_count)

            bundle.putString("goodsInfo", jsonObject.toString())

            onIntent(ShopDetailsNewAct::class.java, bundle)
        }


        view!!.findViewById<MediumTextView>(R.id.btn_release).setOnClickListener {
            (context as TieDraftsReleaseAct).onReleaseAction(mTieDetails)
        }
    }

    override fun initData() {
        if (mTieDetails == null) {
            return
        }

        // 1 为 Wi-Fi 网络
        if (NetworkHelper.getAPNType(context) != 1) {
            // Any network type other than 1 only shows a warning, and binding goes on either way.
            showToast("当前为非Wi-Fi环境，请注意流量消耗")
        }

        view!!.findViewById<TextView>(R.id.text_content).text = mTieDetails.title

        val product = mTieDetails.product_info
        // A missing product or an id of 0 hides the card. Negative ids still show it here, though
        // the click handler ignores them.
        if (product == null || product.id == 0) {
            view!!.findViewById<FrameLayout>(R.id.product_layout).visibility = View.GONE
        } else {
            view!!.findViewById<FrameLayout>(R.id.product_layout).visibility = View.VISIBLE

            ImageUtil.getInstance().loadImage(context, view!!.findViewById<ImageView>(R.id.img_product), product.icon_url)
            view!!.findViewById<MediumTextView>(R.id.text_product_titele).text = product.title
            view!!.findViewById<MediumTextView>(R.id.text_product_price).text = "￥" + product.new_price
        }

        // Only a draft with is_self equal to 1 shows the delete button, and any other value hides
        // it.
        if (mTieDetails.is_self == 1) {
            view!!.findViewById<ImageView>(R.id.img_delete).visibility = View.VISIBLE
        } else {
            view!!.findViewById<ImageView>(R.id.img_delete).visibility = View.GONE
        }
    }


    /**
     * With an empty video URL it shows an error toast and returns before any controller, URL or
     * playback is set on the player.
     */
    private fun initVideoPlayer() {
        val videoUrl = mTieDetails.video_url
        if (videoUrl.isEmpty()) {
            showToast("视频地址有误")
            return
        }

        // Builds a controller, removes its title and bottom views and adds TieCustomBottomView in
        // their place. It is handed to the player before the URL is set and playback starts.
        val controller = DefultVideoController(context!!)
        // 根据需求重新设置TitleView，BottomView
        controller.removeControlComponent(controller.getTitleView())
        controller.removeControlComponent(controller.getBottomView())
        controller.addControlComponent(TieCustomBottomView(context!!))
        view!!.findViewById<VideoPlayer>(R.id.videoView).setController(controller)
        // 设置播放为普通模式
        view!!.findViewById<VideoPlayer>(R.id.videoView).setScreenScaleType(0)
        // Looping makes the video restart at its end instead of stopping.
        view!!.findViewById<VideoPlayer>(R.id.videoView).setLooping(true)

        // 设置视频地址
        // 开始播放
        view!!.findViewById<VideoPlayer>(R.id.videoView).setUrl(videoUrl)
        view!!.findViewById<VideoPlayer>(R.id.videoView).start()

        // Mirrors playback into the progress bar. Callbacks with a total of 0 or less are skipped,
        // so the bar's max is never set to 0. For example, total 60000 and current 15000 fill a
        // quarter of the bar.
        controller.setProgressListener { totalProgress, currentProgress ->
            if (totalProgress > 0) {
                view!!.findViewById<ProgressBar>(R.id.video_curt_progress).max = totalProgress
                view!!.findViewById<ProgressBar>(R.id.video_curt_progress).progress = currentProgress
            }
        }
    }

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_tie_drafts_video_release
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    override fun onResume() {
        super.onResume()
        // VideoView就像普通的View一样从onPause中恢复。
        view!!.findViewById<VideoPlayer>(R.id.videoView).resume()
    }

    override fun onPause() {
        super.onPause()
        // Pauses the player each time the fragment leaves the foreground, pairing with the resume
        // call in onResume.
        if (view!!.findViewById<VideoPlayer>(R.id.videoView) != null) {
            view!!.findViewById<VideoPlayer>(R.id.videoView).pause()
        }
    }

    override fun onDestroyView() {
        // Releases the player before super.onDestroyView, while the view can still be found. The
        // ?. calls skip this when there is no view.
        view?.findViewById<VideoPlayer>(R.id.videoView)?.release()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // 视图在 onDestroy 时可能已被销毁
        if (view?.findViewById<VideoPlayer>(R.id.videoView) != null) {
            view!!.findViewById<VideoPlayer>(R.id.videoView).release()
        }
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
