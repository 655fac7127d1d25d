/*
 * Builds the member tab: a hidden refresh layout around a two-column product grid whose header
 * carries the user's avatar and name, order shortcuts with count badges, and links to many account
 * screens. The header is inflated in setHeaderView and stored in nullable fields, and the
 * listeners and response handlers dereference those fields with `!!`, so setHeaderView must run
 * before them. Each time the tab becomes visible it requests the display mode, which sets header
 * colours, and, while no user info is held, the user info, whose response fills the badges,
 * mUserInfo and the recharge banner. Screens opened with request code 8888 trigger a reload of
 * user info when they return.
 */
package com.valtavia.meihe.ui.fragment.tab

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.badgeview.BGABadgeRelativeLayout
import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.ShopGrideAdapter
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BannerResp
import com.valtavia.meihe.http.resp.ProductResp
import com.valtavia.meihe.http.resp.UserInfoResp
import com.valtavia.meihe.ui.act.customer.CustomerServiceChatAct
import com.valtavia.meihe.ui.act.customer.StaffKefuAct
import com.valtavia.meihe.ui.act.customer.StaffKefuLoginAct
import com.valtavia.meihe.ui.act.customer.StaffKefuSession
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct
import com.valtavia.meihe.ui.act.shop.ShopListAct
import com.valtavia.meihe.ui.act.shop.order.OrderListAct
import com.valtavia.meihe.ui.act.shop.order.OrderRefundAct
import com.valtavia.meihe.ui.act.tie.TiePersonalAct
import com.valtavia.meihe.ui.act.user.AddressListAct
import com.valtavia.meihe.ui.act.user.RechargeAct
import com.valtavia.meihe.ui.act.user.ReservationAct
import com.valtavia.meihe.ui.act.user.UserAct
import com.valtavia.meihe.ui.act.user.UserMessageAct
import com.valtavia.meihe.ui.act.user.UserSettingAct
import com.valtavia.meihe.utils.cache.CacheUtils
import com.valtavia.meihe.utils.helper.BannerHelper
import com.valtavia.meihe.utils.image.ViewSaveToImage
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import org.json.JSONArray
import org.json.JSONObject

class TabMemberFragment : ProFragment() {

    /**
     * The storage-write permission for saving the QR code view; onGranted saves the view and
     * onDenied shows a toast.
     */
    private val permissionsGroups = arrayOf<String>(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * setShopData parses products only while this is "-1"; with any other value a response leaves
     * the grid unchanged.
     */
    var typeId = "-1"
    /**
     * One-based page number: page 1 replaces the grid data and caches the response, and higher
     * pages append to it.
     */
    var mPage = 1
    /**
     * Set by onPreload and cleared in the shop request's onRequestFinish; while it is true the
     * load-more listener returns early.
     */
    var isAsync = false
    var mListLine: View? = null
    /**
     * Null until a user-info response is parsed. onVisibleToUser requests it only while it is
     * null, and the click listeners put it into bundles as it is, even when still null.
     */
    var mUserInfo: UserInfoResp? = null
    /**
     * The view that onSaveQrCodeViewAction hands to ViewSaveToImage.
     */
    var mQrCodeImgView: View? = null

    /**
     * The cache key is the shop home URL itself, so the cached first page is stored under the
     * address it came from.
     */
    val CACHE_KEY: String = HttpUrls.SHOP_HOME_URL

    /**
     * Holds the grid's items and header view; the RecyclerView is given its headerAndFooterAdapter
     * rather than the adapter itself.
     */
    var mAdapter: ShopGrideAdapter? = null
    /**
     * This field and the header fields below are assigned in setHeaderView from the inflated
     * header layout, not from the fragment root, and stay null until then.
     */
    var imgRechargeBanner: ImageView? = null
    var imageUserHead: BGAImageView? = null
    var textUsername: BoldTextView? = null
    var imgTopRight: ImageView? = null
    var textInvite: TextView? = null
    var couponLayout: LinearLayout? = null
    var addressLayout: LinearLayout? = null
    var walletLayout: LinearLayout? = null
    var personalLayout: LinearLayout? = null
    var imgSetting: ImageView? = null
    var msgLayout: BGABadgeRelativeLayout? = null
    var customerLayout: LinearLayout? = null
    var orderAllLayout: LinearLayout? = null
    var orderDfkLayout: LinearLayout? = null
    var orderDfhLayout: LinearLayout? = null
    var orderDshLayout: LinearLayout? = null
    var orderDpjLayout:LinearLayout? = null
    var orderTkLayout: LinearLayout? = null
    var collectionLayout: LinearLayout? = null
    var recordLayout: LinearLayout? = null
    var chatLayout: LinearLayout? = null
    var staffKefuLayout: LinearLayout? = null
    var memberTypeLayout: LinearLayout? = null

    /**
     * Badge wrappers around the order shortcuts; onLoadUserInfoAction hides each badge on a zero
     * count and shows the count otherwise.
     */
    var dfkLayout: BGABadgeRelativeLayout? = null
    var dfhLayout: BGABadgeRelativeLayout? = null
    var dshLayout: BGABadgeRelativeLayout? = null
    var dpjLayout: BGABadgeRelativeLayout? = null
    var tkLayout: BGABadgeRelativeLayout? = null
    protected override fun getRootLayoutResID(): Int {
        return R.layout.fragment_home_tab_member
    }

    /**
     * initShopRecyclerView calls setHeaderView, which assigns imgRechargeBanner, so the banner can
     * only be resized after it.
     */
    protected override fun initView() {
        initRefreshView()
        initShopRecyclerView()

        val phoneWidth = Apps.getPhoneWidth()
        val layoutParams = imgRechargeBanner!!.layoutParams
        // Keeps the banner at a 1138:290 ratio to the screen width; for a width of 1080 px, 1080 *
        // 290 = 313200 and integer division by 1138 gives a height of 275.
        layoutParams.height = phoneWidth * 290 / 1138
        imgRechargeBanner!!.layoutParams = layoutParams

        // post runs after the next layout pass, so the logged height and width are the measured
        // sizes, not zero.
        imgRechargeBanner!!.post {
            HHLog.w("我的Banner>>>>>>>>>>高度："+requireView().findViewById<ImageView>(R.id.img_recharge_banner).height+">>>>>>>宽度："+requireView().findViewById<ImageView>(R.id.img_recharge_banner).width)
        }
    }

    /**
     * Every view used here with `!!` comes from setHeaderView. UserAct receives a showType that
     * depends on the view tapped: invite 1, avatar or name 2, collection 3, record 4, coupon 5,
     * wallet 7.
     */
    protected override fun initListener() {
        imageUserHead!!.setOnClickListener(onUserInfoListener)
        textUsername!!.setOnClickListener(onUserInfoListener)
        imgTopRight!!.setOnClickListener(onUserInfoListener)
        textInvite!!.setOnClickListener {
            var bundle = Bundle()
            bundle.putInt("showType",1)
            bundle.putSerializable("userInfo",mUserInfo)
            onIntent(UserAct::class.java,bundle)
        }
        couponLayout!!.setOnClickListener {
            var bundle = Bundle()
            bundle.putInt("showType",5)
            bundle.putSerializable("userInfo",mUserInfo)
            onIntent(UserAct::class.java,bundle)
        }
        addressLayout!!.setOnClickListener {
            onIntent(AddressListAct::class.java)
        }
        walletLayout!!.setOnClickListener {
            var bundle = Bundle()
            bundle.putInt("showType",7)
            bundle.putSerializable("userInfo",mUserInfo)
            onIntent(UserAct::class.java,bundle)
        }
        imgRechargeBanner!!.setOnClickListener {
            var bundle = Bundle()
            bundle.putSerializable("userInfo",mUserInfo)
            onIntent(RechargeAct::class.java,bundle)
        }
        personalLayout!!.setOnClickListener {
            var bundle = Bundle()
            bundle.putInt("userId", getUId())
            onIntent(TiePersonalAct::class.java,bundle)
        }
        imgSetting!!.setOnClickListener {
            var bundle = Bundle()
            bundle.putSerializable("userInfo",mUserInfo)
            // Request code 8888 makes onActivityResult reload user info when the settings screen
            // returns.
            onIntentForResult(UserSettingAct::class.java,bundle,8888)
        }
        msgLayout!!.setOnClickListener {
            onIntent(UserMessageAct::class.java)
        }
        customerLayout!!.setOnClickListener {
            onIntent(ReservationAct::class.java)
        }
        // The order shortcuts pass types 0 to 4 to OrderListAct; the refund shortcut opens
        // OrderRefundAct instead.
        orderAllLayout!!.setOnClickListener {
            onIntentOrder(0)
        }
        orderDfkLayout!!.setOnClickListener {
            onIntentOrder(1)
        }
        orderDfhLayout!!.setOnClickListener {
            onIntentOrder(2)
        }
        orderDshLayout!!.setOnClickListener {
            onIntentOrder(3)
        }
        orderDpjLayout!!.setOnClickListener {
            onIntentOrder(4)
        }
        orderTkLayout!!.setOnClickListener {
            onIntent(OrderRefundAct::class.java)
        }
        collectionLayout!!.setOnClickListener {
            var bundle = Bundle()
            bundle.putInt("showType",3)
            onIntent(UserAct::class.java,bundle)
        }
        recordLayout!!.setOnClickListener {
            var bundle = Bundle()
            bundle.putInt("showType",4)
            onIntent(UserAct::class.java,bundle)
        }
        staffKefuLayout!!.setOnClickListener {
            // A blank token, whether empty or only whitespace, sends the user to the staff login
            // screen; otherwise StaffKefuAct opens directly.
            onIntent(if (StaffKefuSession.token().isBlank()) StaffKefuLoginAct::class.java else StaffKefuAct::class.java)
        }
        chatLayout!!.setOnClickListener {
            onIntent(CustomerServiceChatAct::class.java)
        }
        // The smooth scroll is followed 500 ms later by an instant jump, so the list ends at
        // position 0 even if the smooth scroll has not arrived by then.
        requireView().findViewById<ImageView>(R.id.img_return_top).setOnClickListener {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).postDelayed({
                requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
            },500)
        }
    }

    /**
     * Shared by the avatar, name and top-right icon; it uses request code 8888, so user info is
     * reloaded on return.
     */
    private var onUserInfoListener = View.OnClickListener {
        val bundle = Bundle()
        bundle.putInt("showType",2)
        bundle.putSerializable("userInfo",mUserInfo)
        onIntentForResult(UserAct::class.java,bundle,8888)
    }

    /**
     * The refresh layout stays hidden until the first user-info request finishes, on success or on
     * error, and onRequestFinish makes it visible.
     */
    protected override fun initData() {
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).visibility = View.GONE
    }

    protected override fun processLogic(savedInstanceState: Bundle?) {

    }

    /**
     * The header is added after the click listener is set, and preloading is configured last; the
     * grid has two columns.
     */
    private fun initShopRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(context, 2)
        mAdapter = ShopGrideAdapter(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter!!.headerAndFooterAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        // position indexes mAdapter.data, and the item is cast to ProductResp. The first item may
        // be the top banner, which setShopData adds as a ProductResp.
        mAdapter!!.setOnItemChildClickListener { parent, view, position ->
            val resp = mAdapter!!.data[position] as ProductResp
            // A product tap flattens the product into one JSON string under "goodsInfo" and passes
            // it with the id "pId"; new_price is taken from new_price_one.
            if (view.id == R.id.itemLayout) {
                var bundle = Bundle()
                bundle.putInt("pId",resp.id)
                var goodsObj = JSONObject()
                goodsObj.put("show_content",resp.show_content)
                goodsObj.put("description",resp.description)
                goodsObj.put("is_seckill",resp.is_seckill)
                goodsObj.put("seckill_price",resp.seckill_price)
                goodsObj.put("video",resp.video)
                var imgArray = JSONArray()
                for (item in resp.imgList){
                    var itemObj = JSONObject()
                    itemObj.put("imgurl",item.imgurl)
                    imgArray.put(itemObj)
                }
                goodsObj.put("imgList",imgArray)
                goodsObj.put("title",resp.title)
                goodsObj.put("new_price",resp.new_price_one)
                goodsObj.put("sale_num",resp.sale_num)
                goodsObj.put("recently_purchased_head_icon",resp.recently_purchased_head_icon)
                goodsObj.put("recently_purchased_diff",resp.recently_purchased_diff)
                goodsObj.put("gift_brief",resp.gift_brief)
                goodsObj.put("purchaseIconUrl",resp.purchaseIconUrl)
                var giveArray = JSONArray()
                for (item in resp.give_info){
                    var itemObj = JSONObject()
                    itemObj.put("id",item.id)
                    itemObj.put("product_id",item.product_id)
                    itemObj.put("man_num",item.man_num)
                    itemObj.put("give_num",item.give_num)
                    itemObj.put("status",item.status)
                    itemObj.put("new_price",item.new_price)
                    itemObj.put("unit",item.unit)
                    giveArray.put(itemObj)
                }
                goodsObj.put("give_info",giveArray)
                goodsObj.put("article_id",resp.article_id)
                goodsObj.put("explain_id",resp.explain_id)

                goodsObj.put("params",if (resp.params != null) false else true)
                var brandObj = JSONObject()
                brandObj.put("id",resp.brand.id)
                brandObj.put("title",resp.brand.title)
                brandObj.put("icon",resp.brand.icon)
                brandObj.put("description",resp.brand.description)
                brandObj.put("tags",resp.brand.tags)
                goodsObj.put("brand",brandObj)

                // In the notice and content image arrays, img_id is written under the key "id".
                var noticeArray = JSONArray()
                for (item in resp.product_attention_notice){
                    var itemObj = JSONObject()
                    itemObj.put("imgurl",item.imgurl)
                    itemObj.put("id",item.img_id)
                    itemObj.put("img_width",item.img_width)
                    itemObj.put("img_height",item.img_height)
                    noticeArray.put(itemObj)
                }
                goodsObj.put("product_attention_notice",noticeArray)

                var contentArray = JSONArray()
                for (item in resp.content_imgarr){
                    var itemObj = JSONObject()
                    itemObj.put("imgurl",item.imgurl)
                    itemObj.put("id",item.img_id)
                    itemObj.put("img_width",item.img_width)
                    itemObj.put("img_height",item.img_height)
                    contentArray.put(itemObj)
                }
                goodsObj.put("content_imgarr",contentArray)

                var commentArray = JSONArray()
                for (item in resp.comment_list){
                    var itemObj = JSONObject()
                    itemObj.put("id",item.id)
                    itemObj.put("head_img",item.head_img)
                    itemObj.put("username",item.username)
                    itemObj.put("create_date_b",item.create_date_b)
                    itemObj.put("content",item.content)
                    // proinfo and imgarr are stored as JSON strings, not nested objects, so a
                    // reader must parse those two values a second time.
                    var gson = Gson()
                    itemObj.put("proinfo",gson.toJson(item.proinfo))
                    itemObj.put("imgarr",gson.toJson(item.imgarr))
                    commentArray.put(itemObj)
                }
                goodsObj.put("comment_list",commentArray)
                goodsObj.put("comment_count",resp.comment_count)
                bundle.putString("goodsInfo",goodsObj.toString())
                onIntent(ShopDetailsNewAct::class.java,bundle)
            } else if (view.id == R.id.ad_layout){
                if (resp.is_ad == 1){
                    var bundle = Bundle()
                    bundle.putInt("adPId",resp.id)
                    bundle.putString("brandTitle",resp.title)
                    onIntent(ShopListAct::class.java,bundle)
                } else if (resp.is_ad == 2){
                    var helper = BannerHelper(context)
                    helper.startAction(resp.linktype,resp.url,0,"","")
                }
            }
        }

        setHeaderView()

        // preloadItemCount is 8, and each onPreload sets isAsync and advances mPage by one.
        mAdapter!!.preloadItemCount = 8
        mAdapter!!.onPreload = {
            isAsync = true
            mPage++
        }
    }

    /**
     * The header is inflated with no parent and handed to the adapter; every header field used
     * elsewhere in the fragment gets its value here.
     */
    private fun setHeaderView() {
        val view = View.inflate(context, R.layout.fragment_home_tab_member_header, null)
        imgRechargeBanner = view.findViewById(R.id.img_recharge_banner)
        imageUserHead = view.findViewById(R.id.image_user_head)
        textUsername = view.findViewById(R.id.text_username)
        imgTopRight = view.findViewById(R.id.img_top_right)
        textInvite = view.findViewById(R.id.text_invite)
        couponLayout = view.findViewById(R.id.coupon_layout)
        addressLayout = view.findViewById(R.id.address_layout)
        walletLayout = view.findViewById(R.id.wallet_layout)
        personalLayout = view.findViewById(R.id.personal_layout)
        imgSetting = view.findViewById(R.id.img_setting)
        msgLayout = view.findViewById(R.id.msg_layout)
        customerLayout = view.findViewById(R.id.customer_layout)
        orderAllLayout = view.findViewById(R.id.order_all_layout)
        orderDfkLayout = view.findViewById(R.id.order_dfk_layout)
        orderDfhLayout = view.findViewById(R.id.order_dfh_layout)
        orderDshLayout = view.findViewById(R.id.order_dsh_layout)
        orderDpjLayout = view.findViewById(R.id.order_dpj_layout)
        orderTkLayout = view.findViewById(R.id.order_tk_layout)
        collectionLayout = view.findViewById(R.id.collection_layout)
        recordLayout = view.findViewById(R.id.record_layout)
        chatLayout = view.findViewById(R.id.chat_layout)
        staffKefuLayout = view.findViewById(R.id.staff_kefu_layout)
        memberTypeLayout = view.findViewById(R.id.memberTypeLayout)

        dfkLayout = view.findViewById(R.id.dfk_layout)
        dfhLayout = view.findViewById(R.id.dfh_layout)
        dshLayout = view.findViewById(R.id.dsh_layout)
        dpjLayout = view.findViewById(R.id.dpj_layout)
        tkLayout = view.findViewById(R.id.tk_layout)
        mAdapter!!.addHeaderView(view)
    }

    /**
     * The display mode is requested on every visit, but user info only while mUserInfo is null.
     * After the first load, pull-to-refresh and code-8888 results keep it current.
     */
    override fun onVisibleToUser() {
        super.onVisibleToUser()

        onLoadShowModeAction()

        if (mUserInfo == null) {
            onLoadUserInfoAction()
        }
    }

    /**
     * Shows a toast asking the user to allow image storage, since the QR code could not be saved.
     */
    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
        super.onDenied(permissions, never)
        showToast("保存二维码失败，请同意图片存储权限")
    }

    /**
     * Saves the QR code view whenever this callback runs, whatever the value of all.
     */
    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
        super.onGranted(permissions, all)
        onSaveQrCodeViewAction()
    }

    /**
     * The success toast follows the save call directly and does not depend on its outcome.
     */
    fun onSaveQrCodeViewAction() {
        ViewSaveToImage.viewSaveToImage(context, mQrCodeImgView)
        showToast("保存成功")
    }

    /**
     * Load-more is switched off, and a pull-to-refresh reloads both the display mode and user
     * info.
     */
    private fun initRefreshView() {
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            onLoadShowModeAction()
            onLoadUserInfoAction()
        }
        // While a preload is running, a load-more event is ignored, so mPage is not advanced
        // twice.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            if (isAsync) {
                return@setOnLoadMoreListener
            }
            mPage++
            if (typeId.isEmpty() || typeId == "-1") {
            }
        }
    }

    /**
     * Sends an empty parameter map. A missing PersonalDisplayMode counts as 1; mode 2 gives a
     * background image with white text, and any other value gives a white background with black
     * text. Errors and the finish callback are ignored.
     */
    private fun onLoadShowModeAction() {
        val requestParams: Map<String, String> = HashMap()
        onRequestAction(HttpUrls.MEMBER_SHOW_MODE_URL, HttpUrls.getRequestBody(requestParams), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val dataObject = JSONObject(response!!).optJSONObject("data")
                // 个人中心展示模式，2 时使用背景图
                val personalDisplayMode = dataObject.optInt("PersonalDisplayMode", 1)
                if (personalDisplayMode == 2){
                    memberTypeLayout!!.setBackgroundResource(R.mipmap.pic_show_type_bg)
                    textUsername!!.setTextColor(Color.parseColor("#FFFFFF"))
                    textInvite!!.setTextColor(Color.parseColor("#FFFFFF"))
                }else{
                    memberTypeLayout!!.setBackgroundColor(Color.parseColor("#FFFFFF"))
                    textUsername!!.setTextColor(Color.parseColor("#000000"))
                    textInvite!!.setTextColor(Color.parseColor("#000000"))
                }
            }

            override fun onRequestError(response: String) {}
            override fun onRequestFinish() {}
        })
    }

    /**
     * Sends uid and token. getJSONObject, getInt and getString throw JSONException when a key is
     * missing, so the whole data object must carry every field read here. Each badge follows one
     * rule: a zero count hides it and any other count is shown as text, so dzf_num 3 shows "3".
     */
    private fun onLoadUserInfoAction() {
        val requestParams: MutableMap<String, String> = HashMap()
        requestParams["uid"] = getUId().toString()
        requestParams["token"] = getToken()
        onRequestAction(HttpUrls.USER_INFO_URL, HttpUrls.getRequestBody(requestParams), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val dataObject = JSONObject(response).getJSONObject("data")
                //待付款
                val dzf_num = dataObject.getInt("dzf_num")
                if (dzf_num == 0) {
                    dfkLayout!!.hiddenBadge()
                } else {
                    dfkLayout!!.showTextBadge(dzf_num.toString())
                }
                //待发货
                val dfh_num = dataObject.getInt("dfh_num")
                if (dfh_num == 0) {
                    dfhLayout!!.hiddenBadge()
                } else {
                    dfhLayout!!.showTextBadge(dfh_num.toString())
                }
                //待收货
                val dsh_num = dataObject.getInt("dsh_num")
                if (dsh_num == 0) {
                    dshLayout!!.hiddenBadge()
                } else {
                    dshLayout!!.showTextBadge(dsh_num.toString())
                }
                //待评论
                dpjLayout!!.hiddenBadge()

                //退款售后
                val fqth_num = dataObject.getInt("shz_num")
                if (fqth_num == 0) {
                    tkLayout!!.hiddenBadge()
                } else {
                    tkLayout!!.showTextBadge(fqth_num.toString())
                }
                //会员信息
                val userInfo = dataObject.getString("userinfo")
                val gson = Gson()
                mUserInfo = gson.fromJson(userInfo, UserInfoResp::class.java)
                showUserInfo(mUserInfo)
                //消息通知
                val msgNum = dataObject.getInt("unread_msg_num")
                if (msgNum == 0) {
                    msgLayout!!.hiddenBadge()
                } else {
                    msgLayout!!.showTextBadge(msgNum.toString())
                }
                //邀请好友规则、余额提现协议
                val inviteDes = dataObject.getString("yqm_rule_desc_app")
                val balanceRemark = dataObject.getString("withdrawal_remark")
                mUserInfo!!.yqm_rule_desc = inviteDes
                mUserInfo!!.withdrawal_remark = balanceRemark
                //充值Banner
                val chongzhiAd = dataObject.getString("chongzhi_ad")
                var bannerResp = gson.fromJson(chongzhiAd, BannerResp::class.java)
                ImageUtil.getInstance().loadImage(context, imgRechargeBanner!!, bannerResp.imgurl)

            }
            override fun onRequestError(response: String) {}
            // Runs after success or error: it hides the loading view, ends any refresh or
            // load-more, and reveals the layout that initData hid.
            override fun onRequestFinish() {
                hideLoading()
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).visibility = View.VISIBLE
            }
        })
    }

    /**
     * uid is sent only when it is not -1 and token only when it is non-empty, while city_name is
     * always sent empty. Only the page-1 response is cached, and onRequestFinish clears isAsync so
     * later loads can run.
     */
    private fun onLoadShopDataAction() {
        val requestParams: MutableMap<String, String> = HashMap()
        if (getUId() != -1) requestParams["uid"] = getUId().toString()
        if (getToken().isNotEmpty()) requestParams["token"] = getToken()
        val cityName = ""
        requestParams["city_name"] = cityName
        requestParams["page"] = mPage.toString()
        onRequestAction(HttpUrls.SHOP_HOME_URL, HttpUrls.getRequestBody(requestParams), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // 缓存数据
                if (mPage == 1) {
                    CacheUtils.setString(CACHE_KEY, response)
                }
                setShopData(response!!)
            }

            override fun onRequestError(response: String) {}
            override fun onRequestFinish() {
                isAsync = false
                hideLoading()
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }
        })
    }

    /**
     * hot_flag becomes the product list, and a null parse falls back to an empty list. A present
     * banner_top is prepended with is_ad set to 2, so a tap on it follows the BannerHelper branch.
     * For example, 10 hot products plus a banner give 11 items, with the banner at index 0.
     */
    private fun setShopData(response: String) {
        val dataObject = JSONObject(response).getJSONObject("data")
        if (typeId == "-1") {
            val hotFlag = dataObject.getString("hot_flag")
            var productList = Gson().fromJson<List<ProductResp>>(hotFlag, object : TypeToken<List<ProductResp>>() {}.type)?.toMutableList()
            if (productList == null) productList = ArrayList<ProductResp>()


            val topAd = dataObject.getString("banner_top")
            // Android's getString returns a JSON null as the text "null", so that text is treated
            // as no banner.
            if (topAd.isNotEmpty() && topAd != null && topAd != "null") {
                val topAdJSONObj = dataObject.getJSONObject("banner_top")
                topAdJSONObj.put("is_ad", 2)
                val topAdObj: ProductResp = Gson().fromJson(topAdJSONObj.toString(), ProductResp::class.java)
                productList.add(0, topAdObj)
            }

            // An empty page, with no products and no banner, marks the refresh layout as having no
            // more data.
            if (productList!!.size == 0) {
                this@TabMemberFragment.requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
            }

            if (mPage == 1) {
                mAdapter!!.setData(productList!!)
            } else {
                mAdapter!!.addMoreData(productList!!)
            }
        }
    }

    /**
     * A null user shows a toast and returns. Otherwise the staff service entry is shown only when
     * is_kefu is 1, and the name and avatar go to both the base class and the header views.
     */
    private fun showUserInfo(userinfo: UserInfoResp?) {
        if (userinfo == null) {
            showToast("会员信息有误")
            return
        }
        staffKefuLayout?.visibility = if (userinfo.is_kefu == 1) View.VISIBLE else View.GONE
        val nickname = userinfo.username
        setNickName(nickname)
        val head = userinfo.head_img
        setUserHeader(head)
        ImageUtil.getInstance().loadImage(context, imageUserHead!!, userinfo.head_img)
        textUsername!!.setText(userinfo.username)
    }

    /**
     * Opens the order list at the given tab with request code 8888, so the badge counts reload
     * when it returns.
     */
    fun onIntentOrder(orderType: Int) {
        val bundle = Bundle()
        bundle.putInt("orderType", orderType)
        onIntentForResult(OrderListAct::class.java, bundle,8888)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result for code 8888, including a cancel, reloads user info.
        if (requestCode == 8888) {
            onLoadUserInfoAction()
        }
    }

    /**
     * The request callbacks call requireView(), which throws once the fragment has no view, so
     * outstanding requests are cancelled through the base class on destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
}
