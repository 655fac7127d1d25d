/*
 * Shows a single image post: a banner of its pictures, the author, the text, an optional linked
 * product, like and follow state and a preview of up to three comments, with pull-to-refresh. The
 * post arrives as a TieResp through the fragment arguments or onRefreshDetails, and initData
 * copies it into the views. User actions are not handled here; each is forwarded to the hosting
 * TieDetailsAct by casting the context, which is also what reloads the post. initData dereferences
 * mAdapter with !!, so it relies on initView having already created the comment list.
 */
package com.valtavia.meihe.ui.fragment.tie

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.CommentAdapter
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.base.BaseSDPath
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.http.resp.BannerResp
import com.valtavia.meihe.http.resp.CommentResp
import com.valtavia.meihe.http.resp.TieResp
import com.valtavia.meihe.ui.act.CommentAct
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct
import com.valtavia.meihe.ui.act.tie.TieDetailsAct
import com.valtavia.meihe.ui.act.tie.TiePersonalAct
import com.valtavia.meihe.utils.dialog.CommentReplyDialog
import com.valtavia.meihe.utils.dialog.InputDialog
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer
import kotlinx.android.synthetic.main.fragment_tie_details_image.*
import java.io.File

/**
 * The default argument gives the class a no-argument constructor, so the system can re-create it;
 * onCreate then reads the real post back from the arguments.
 */
class TieDetailsImageFragment(details: TieResp = TieResp()) : ProFragment() {

    /**
     * Replaced by onRefreshDetails, but the arguments still hold the post given at construction,
     * so a re-created fragment restores that earlier copy.
     */
    var mTieDetails: TieResp = details
    /**
     * Null until initCommentRecyclerView runs.
     */
    var mAdapter: CommentAdapter? = null
    /**
     * Created lazily on the first "write comment" tap and reused after that.
     */
    var mInputDialog: InputDialog? = null

    init {
        // putSerializable only compiles if TieResp is Serializable; the key "details" must match
        // the one read in onCreate.
        arguments = Bundle().apply { putSerializable("details", details) }
    }

    /** A fragment that the system re-creates gets the post back from its arguments. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mTieDetails = requireArguments().getSerializable("details") as TieResp
    }

    /**
     * Called after a reload. The synthetic view can be null if the layout is not created yet,
     * hence the check. The refresh spinner started in initRefreshLayout is stopped here, and
     * initData then rebinds every view.
     */
    fun onRefreshDetails(details: TieResp) {
        if (smartRefreshLayout != null) {
            smartRefreshLayout!!.finishRefresh()
        }
        mTieDetails = details
        initData()
    }

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_tie_details_image
    }

    override fun initView() {
        /** title bar */
        title_bar_layout.setPadding(0, statusBarHeight, 0, 0)

        if (mTieDetails == null)
            return

        // The banner is sized from the post's max_width and max_height, so the details must be in
        // place before this runs.
        initRefreshLayout()
        initBanner()
        initCommentRecyclerView()
    }

    override fun initListener() {
        // Every handler here casts context to TieDetailsAct, so this fragment only works inside
        // that activity.
        img_back.setOnClickListener {
            (context as TieDetailsAct).onTieBackAction()
        }

        /** 关注 **/
        text_collection.setOnClickListener {
            (context as TieDetailsAct).onFollowAction(1, mTieDetails.uid, -1)
        }

        /** 个人帖子主页 **/
        img_header.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("userId", mTieDetails.uid)
            // Opened with request code 9999 so that onActivityResult handles a deleted post or a
            // needed reload on return.
            onIntentForResult(TiePersonalAct::class.java, bundle, 9999)
        }

        /** 帖子点赞 */
        fabulous_layout.setOnClickListener {
            (context as TieDetailsAct).onFollowAction(2, mTieDetails.id, mTieDetails.uid)
        }

        /** 跳转到下方评论模块 */
        commnet_layout.setOnClickListener {
            // Fires the all-comments handler, so tapping the comment count opens CommentAct just
            // as the "all comments" text does.
            text_comment_total.callOnClick()
        }

        /** 写评论 */
        text_add_comment.setOnClickListener {
            initEditView()
            mInputDialog!!.show()
            // Any previous draft is cleared each time the dialog opens.
            mInputDialog!!.setInitContent("")
        }

        /** 所有评论 */
        text_comment_total.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("returnId", mTieDetails.id)
            bundle.putInt("isSelf", mTieDetails.is_self)
            bundle.putInt("replyUid", mTieDetails.uid)
            // Shares request code 9999 with the personal page, so both returns go through the same
            // onActivityResult branch.
            onIntentForResult(CommentAct::class.java, bundle, 9999)
        }

        /** 跳转商品 */
        product_layout.setOnClickListener {
            val bundle = Bundle()
            // product_layout is GONE unless product_info is non-null with a nonzero id, so this
            // tap only happens for a real product.
            bundle.putInt("pId", mTieDetails.product_info.id)
            onIntent(ShopDetailsNewAct::class.java, bundle)
        }

        /** 复制 */
        text_content.setOnClickListener {
            val cmb = (context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            // Tapping the text copies it whole as plain text with no label.
            val mClipData = ClipData.newPlainText(null, text_content.text.toString())
            cmb.setPrimaryClip(mClipData)
            showToast("复制成功")
        }
    }

    override fun processLogic(savedInstanceState: Bundle?) {}

    override fun initData() {
        if (mTieDetails == null)
            return

        /** 主贴信息 */
        /** 用户信息 */
        ImageUtil.getInstance().loadImage(context, img_header, mTieDetails.head_icon_url)
        text_nickname.text = mTieDetails.username

        text_create_time.text = mTieDetails.create_date

        // The banner's loadImage callback casts each model to BannerResp, so imgarr_url must hold
        // BannerResp items.
        xbanner.setBannerData(mTieDetails.imgarr_url)

        /** 主贴内容 */
        text_content.text = mTieDetails.title
        /** 关联商品 */
        val productInfo = mTieDetails.product_info
        // A missing product and an id of 0 are treated the same and hide the product row.
        if (productInfo != null && productInfo.id != 0) {
            product_layout.visibility = View.VISIBLE
            ImageUtil.getInstance().loadImage(context, img_icon, productInfo.icon_url)
            text_title.text = productInfo.title
            text_price.text = "￥" + productInfo.new_price
        } else {
            product_layout.visibility = View.GONE
        }
        /** 点赞状态 */
        onRefreshFabulousStatus(mTieDetails)

        /** 评论数量 */
        text_commnet_num.text = mTieDetails.comment_num.toString() + ""
        // For example, comment_num 12 gives "全部12条评论".
        text_comment_total.text = "全部" + mTieDetails.comment_num + "条评论"
        /** 关注状态 */
        onRefreshCollectionStatus(mTieDetails)

        if (mTieDetails.comment.size == 0) {
            tie_comment_empty.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            comment_total_layout.visibility = View.GONE
        } else {
            tie_comment_empty.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            comment_total_layout.visibility = View.VISIBLE
            val commentRespList = ArrayList<CommentResp>()
            // Only a preview is shown. With 5 comments, indices 0, 1 and 2 are copied; with 2
            // comments, both are copied. CommentAct lists the rest.
            if (mTieDetails.comment.size > 3) {
                for (i in 0..2) {
                    commentRespList.add(mTieDetails.comment[i])
                }
            } else {
                commentRespList.addAll(mTieDetails.comment)
            }

            mAdapter!!.setData(commentRespList)
        }
    }

    /**
     * INVISIBLE, not GONE, hides the follow button on one's own post while keeping its space in
     * the title bar.
     */
    fun onRefreshCollectionStatus(details: TieResp) {
        if (details.is_self == 1) {
            text_collection.visibility = View.INVISIBLE
        } else {
            text_collection.visibility = View.VISIBLE
            if (details.member_follow_status == 1) {
                text_collection.text = "已关注"
            } else {
                text_collection.text = "+ 关注"
            }
        }
    }

    /**
     * Status 1 means liked; the count is shown as given, with no local adjustment.
     */
    fun onRefreshFabulousStatus(details: TieResp) {
        if (details.invitation_fabulous_status == 1) {
            img_fabulous.setImageResource(R.mipmap.pic_fabulous_select)
        } else {
            img_fabulous.setImageResource(R.mipmap.pic_fabulous_normal)
        }
        text_fabulous_num.text = details.invitation_fabulous_num.toString() + ""
    }

    /**
     * 初始化刷新组建
     */
    private fun initRefreshLayout() {
        /** 下拉刷新监听，禁用上拉加载 */
        smartRefreshLayout.setEnableLoadMore(false)
        // The host reloads the post, and the spinner stops when onRefreshDetails is called.
        smartRefreshLayout.setOnRefreshListener {
            (context as TieDetailsAct).onRefreshAction()
        }
    }

    /**
     * 初始化轮播图
     */
    private fun initBanner() {
        val max_width = mTieDetails.max_width
        val max_height = mTieDetails.max_height

        val layoutParams = xbanner.layoutParams
        layoutParams.width = Apps.getPhoneWidth()
        // The banner keeps the image aspect ratio at full screen width. For a 1080 px screen and
        // an 800x600 image, 1080 * 600 / 800 = 810 px. Multiplying first keeps integer precision,
        // and max_width must be nonzero.
        layoutParams.height = Apps.getPhoneWidth() * max_height / max_width

        xbanner.layoutParams = layoutParams
        xbanner.setPageTransformer(Transformer.Default) //设置页面切换效果
        xbanner.setPageChangeDuration(1000)   //设置页签切换时间
        xbanner.setAutoPalyTime(3000)  //设置自动播放时间
        xbanner.setSlideScrollMode(1)   //设置页签滑动模式
        xbanner.setAllowUserScrollable(true) //设置页签是否可滚动
        xbanner.setAutoPlayAble(true) //设置页签是否自动滚动
        xbanner.setPointsIsVisible(true) //设置页签轮播指示器是否显示
        xbanner.setPointPosition(1) //设置指示器位置,支持左,中右
        xbanner.loadImage { banner, model, view, position ->
            val resp = model as BannerResp
            val imageView = view as ImageView
            // FIT_CENTER shows each picture whole inside the banner, without cropping.
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            ImageUtil.getInstance().loadImage(context, imageView, resp.imgurl)
        }
        xbanner.setOnItemClickListener(XBanner.OnItemClickListener { banner, model, view, position ->
            if (!isHasPermissions(permissionsGroups)) {
                hasRequestPermissions(permissionsGroups)
                // Without storage permission the tap only requests it and is dropped; the user has
                // to tap again after granting.
                return@OnItemClickListener
            }

            // The list is rebuilt from the current details on every tap, so a refreshed post
            // previews its new images.
            val photoList = ArrayList<String>()
            for (resp in mTieDetails.imgarr_url) {
                photoList.add(resp.imgurl)
            }

            // The preview can save images into this album directory, which is why write permission
            // is checked first.
            val savedDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val builder = BGAPhotoPreviewActivity.IntentBuilder(context)
                    .saveImgDir(savedDir) // 保存图片的目录，如果传 null，则没有保存图片功能

            // A single image uses the single preview; several images open at the tapped banner
            // position.
            if (photoList.size == 1) {
                // 预览单张图片
                builder.previewPhoto(photoList[0])
            } else if (photoList.size > 1) {
                // 预览多张图片
                builder.previewPhotos(photoList) // 所有要预览的图片
                        .currentPosition(position) // 当前预览图片的索引
            }
            startActivity(builder.build())
        })

    }

    /************** 评论 */

    /**
     * 初始化评论RecyclerView
     */
    private fun initCommentRecyclerView() {
        recyclerView.setHasFixedSize(true)
        // Nested scrolling is off so the short comment list scrolls with the outer page, not on
        // its own.
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = CommentAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        mAdapter!!.setOnItemChildClickListener { parent, view, position ->
            val commentResp = mAdapter!!.data[position] as CommentResp
            when (view.id) {
                // Action code 4 with the comment id and author likes a comment; the post uses 2
                // and following uses 1.
                R.id.img_good -> (context as TieDetailsAct).onFollowAction(4, commentResp.id, commentResp.uid)
                R.id.text_reply_num -> {
                    /** 点击回复 */
                    val dialog = CommentReplyDialog(context)
                    //点击外部不可取消
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.show()
                    dialog.setInitContent("")
                    dialog.setSelectCommentInfo(commentResp)
                }
                R.id.img_del -> {
                    /** 删除评论 */
                    (context as TieDetailsAct).onDeleteCommentAction(commentResp.id, mAdapter!!, position)
                }
            }
        }
    }

    /**
     * 写评论
     */
    private fun initEditView() {
        if (mInputDialog == null) {
            // Null content is ignored. Otherwise the dialog closes and the comment is sent with
            // the post's author uid and post id.
            mInputDialog = InputDialog(context, InputDialog.OnClick { content ->
                if (content != null) {
                    mInputDialog!!.dismiss()
                    (context as TieDetailsAct).onAddCommentAction(0, mTieDetails.uid, 0, mTieDetails.id, content)
                }
            })
        }
        mInputDialog!!.setCanceledOnTouchOutside(true)
        val window = mInputDialog!!.window
        // Asks for the keyboard to show as soon as the dialog appears.
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the personal page and the comment list open with request code 9999. Result 8888
        // (post deleted) closes the host activity with the 9999 result that drops the post from the
        // list; any other result reloads the post.
        if (requestCode == 9999) {
            if (resultCode == 8888) {
                (context as TieDetailsAct).setResult(9999, Intent().putExtra("tieId", mTieDetails.id))
                (context as TieDetailsAct).finish()
            } else {
                (context as TieDetailsAct).onRefreshAction()
            }
        }
    }

    /**
     * Read by the banner click handler; it is initialized at construction, before any click can
     * happen.
     */
    private val permissionsGroups = arrayOf(
            "android.permission.WRITE_EXTERNAL_STORAGE")
}
