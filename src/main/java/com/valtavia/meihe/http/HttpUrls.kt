/*
 * Builds, once, the catalogue of backend endpoint addresses the app calls, plus one helper that
 * turns a parameter map into a JSON request body. Almost every address is the base IP joined to a
 * fixed path. FILE_IP and the customer-service socket address are the exceptions and are built
 * from the host alone. Because the values are fixed the first time the companion is touched, the
 * meihe.server property must be set before then, or later changes are ignored. Callers pair one of
 * these strings with the body from getRequestBody.
 */
package com.valtavia.meihe.http

import com.valtavia.library.utils.log.HHLog
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * 网络请求地址
 *
 */


class HttpUrls {
    /**
     * Properties here are initialized top to bottom, so server, isDebug and IP must stay above
     * every line that concatenates IP.
     */
    companion object {
        /**
         * Every URL below is built when the companion object first loads. The JVM system property
         * meihe.server (e.g. http://127.0.0.1:8080) then points IP, FILE_IP and
         * CUSTOMER_SERVICE_WS_URL at that host; without it isDebug picks the given hosts.
         */
        private val server: String? = System.getProperty("meihe.server")
        /**
         * Only consulted when server is null, and fixed at false, so without the property the
         * production host is chosen.
         */
        private val isDebug = false
        val IP = if (server != null) "$server/app" else if (isDebug) "http://dev.store.example/app" else "https://www.store.example/app"
        /**
         * Has no "/app" suffix and ignores isDebug. With the property set, it is exactly the
         * server string.
         */
        val FILE_IP = server ?: "https://www.store.example"
        val VERSION_URL = IP + "/appindex/check_version"
        val UPLOAD_IMG_URL = IP + "/Upload/upload"
        val UPLOAD_FILE_URL = IP + "/Upload/upload_file"

        /**
         * 登录接口
         */
        val AUTH_INFO_URL = IP + "/Account/auth_info" // 获取认证信息
        val CODE_URL = IP + "/Account/yzm"
        val CODE_URL_TWO = IP + "/Account/yzmTow"
        val LOGIN_CODE_URL = IP + "/Account/yzm_login"
        val LOGIN_PWD_URL = IP + "/Account/login"
        val LOGIN_OTHER_URL = IP + "/Account/three_login"
        val REGISTER_URL = IP + "/Account/register"
        val USER_SETTING_PWD_URL = IP + "/Account/forgetPass"
        /**
         * Path case is mixed ("/account" here, "/Account" above) and is sent exactly as written.
         */
        val SEARCH_HOT_URL = IP + "/account/hot_keywords"
        val ACCOUNT_DELETE_URL = IP + "/account/logout_usermember"
        val MEMBER_SHOW_MODE_URL = IP + "/account/PersonalDisplayMode"

        /**
         * 个人中心
         */
        val USER_INFO_URL = IP + "/Member/index"
        val USER_INFO_EDIT_URL = IP + "/Member/edit_user"
        val USER_VERIFY_CODE_URL = IP + "/member/editone_mobile"
        val USER_RESET_PHONE_URL = IP + "/Member/edit_mobile"
        val USER_BIND_PLATFORM_URL = IP + "/Member/jiebang_wechat"
        val USER_FRRDBACK_URL = IP + "/Member/fankui_add"
        val USER_FRRDBACK_TYPE_URL = IP + "/Member/fankui_type"
        val USER_FRRDBACK_LIST_URL = IP + "/Member/fankui_list"
        val USER_CUSTOMER_LIST_URL = IP + "/Member/myCustmer"
        val USER_ACHIEVE_LIST_URL = IP + "/Member/myCustmerOrder"
        val USER_CUSTOMER_IMG = IP + "/Member/yqm_picture"

        /**
         * 我的预约
         */
        val RESERVATION_ADD = IP + "/plan_schedule/edit"
        val RESERVATION_LIST = IP + "/plan_schedule/list"
        val RESERVATION_DEL = IP + "/plan_schedule/del"
        val RESERVATION_DATE_LIST = IP + "/plan_schedule/dateList"

        /**
         * 优惠券
         */
        val COUPON_MINE_URL = IP + "/Coupon/my_coupon"
        val COUPON_LIST_URL = IP + "/Coupon/coupon_list"
        val COUPON_RECEIVE_URL = IP + "/Coupon/get_coupon"

        /**
         * 我的地址
         */
        val ZONE_LIST_URL = IP + "/Address/all_zone_list"
        val ADDRESS_LIST_URL = IP + "/Address/lists"
        val ADDRESS_ADD_URL = IP + "/Address/add_address"
        val ADDRESS_DEL_URL = IP + "/Address/delete_address"

        val MEMBER_WITHDRAWAL_RECORD_URL = IP + "/Member/getprice_list"
        val MEMBER_WITHDRAWAL_URL = IP + "/Member/withdrawal"

        /**
         * 充值
         */
        val PAY_RECHARGE_LIST_URL = IP + "/Payup/rechargeList"
        val PAY_RECHARGE_NOW_URL = IP + "/Payup/add_payup"
        val PAY_RECHARGE_DETAILS_LIST_URL = IP + "/Payup/flowater"


        /**
         *商城
         */
        val SHOP_HOME_URL = IP + "/Product/index" // 商城首页
        val SHOP_SECKILL_LIST_URL = IP + "/Product/seckill_index" // 秒杀
        val SHOP_NEW_PRODUCT_URL = IP + "/Product/module_index" // 上新
        /**
         * The path here is identical to SHOP_PRODUCT_URL, so both names produce the same string.
         */
        val SHOP_PRODUCT_LIST_URL = IP + "/product/product"      //商品列表
        val SHOP_DETAILS_URL = IP + "/product/product_details" // 商品详情
        val SHOP_COMMENT_LIST_URL = IP + "/product/comment_list" // 评论列表
        val SHOP_COLLECT_URL = IP + "/product/collect"
        val SHOP_PRODUCT_URL = IP + "/product/product"
        val SHOP_PRODUCT_BRAND_URL = IP + "/product/productType"
        val SHOP_PRODUCT_BRAND_DETAIL = IP + "/product/brandDetail"
        val SHOP_PRODUCT_COLLECTION_URL = IP + "/Product/collect_list"
        val SHOP_PRODUCT_RECORD_URL = IP + "/product/foot_list"
        val SHOP_PRODUCT_DEL_RECORD_URL = IP + "/product/del_foot"
        val SHOP_PRODUCT_EXCHANGE_URL = IP + "/product/exchange_details"
        /**
         * Submitting an exchange goes under /order, while viewing exchange details (the line
         * above) goes under /product.
         */
        val SHOP_PRODUCT_EXCHANGE_SUBMIT_URL = IP + "/order/order_exchange"

        /**
         * 购物车
         */
        val CAR_ADD_URL = IP + "/Car/add_car" // 添加购物车
        val CAR_DEL_URL = IP + "/Car/delete_car" // 删除购物车
        val CAR_LIST_URL = IP + "/Car/car_list" // 购物车列表


        /**
         * 订单
         */
        val ORDER_INFO_URL = IP + "/Order/order_info"  // 下单前订单信息
        val ORDER_ADD_URL = IP + "/Order/add_order" // 添加订单

        /**
         * The refund-amount lookup sits under /order, unlike the list and detail calls below it,
         * which use /Myorder.
         */
        val ORDER_REFUND_PRICE_URL = IP + "/order/get_after_money"
        val ORDER_LIST_URL = IP + "/Myorder/order_list" // 订单列表
        val ORDER_DETAILS_URL = IP + "/Myorder/orderDetails" // 订单详情
        val ORDER_CANCEL_URL = IP + "/Myorder/deleteOrder" // 取消订单
        val ORDER_DELETE_URL = IP + "/Myorder/delOrder" // 删除订单
        val ORDER_ACCEPT_URL = IP + "/Myorder/sure_accept" // 确认收货
        val ORDER_LOGISTICS_URL = IP + "/Myorder/logistics_info" // 物流
        val ORDER_LOGISTICS_PACKAGE_URL = IP + "/order/wuli_by_order_id"  //物流包裹列表
        val ORDER_LOGISTICS_PACKAGE_DETAILS_URL = IP + "/order/wuliu_detail" //物流详情
        val ORDER_REFUND_LIST_URL = IP + "/Myorder/after_order_list"
        val ORDER_REFUND_DETAILS_URL = IP + "/Myorder/after_order_detail"
        /**
         * Creating, cancelling and courier steps of after-sales go under /Buyafter, while listing
         * and reading them use /Myorder.
         */
        val ORDER_REFUND_APPLY_URL = IP + "/Buyafter/add_apply"//申请售后
        val ORDER_REFUND_WHY_URL = IP + "/Buyafter/apply_reason" //售后原因
        val ORDER_REFUND_CANCEL_URL = IP + "/Buyafter/return_refund"
        val ORDER_REFUND_COURIER_URL = IP + "/Buyafter/kuaidi_list" //快递列表
        val ORDER_REFUND_COURIER_SUBMIT_URL = IP + "/Buyafter/add_kuaidi"
        val ORDER_PAY_URL = IP + "/Pay/Pay"


        // 订单评价
        val ORDER_COMMENT_ADD_URL = IP + "/Comment/add_comment"
        val ORDER_COMMENT_LIST_URL = IP + "/Comment/comment_list"


        /**
         * 贴圈
         */
        val TIE_BRAND_URL = IP + "/invitation/get_category" // 品牌列表
        val TIE_LIST_URL = IP + "/invitation/get_invitation" // 动态列表
        val TIE_RELEASE_URL = IP + "/invitation/set_invitation" // 发表帖子
        val TIE_DETAILS_URL = IP + "/invitation/invitation_details" // 帖子详情
        val TIE_DELETE_URL = IP + "/invitation/del_invitation" // 删除帖子
        val TIE_COMMENT_ADD_URL = IP + "/invitation/add_reply" // 帖子评论
        val TIE_COMMENT_LIST_URL = IP + "/invitation/comment_list" // 帖子评论列表
        val TIE_COMMENT_DEL_URL = IP + "/invitation/delmy_comment" // 删除评论

        /**
         *  关注
         */
        val FOLLOW_URL = IP + "/follow/set_follow"


        /**
         * 个人主页
         */
        val PERSONAL_HOME_URL = IP + "/bar_member/home_index" // 个人主页信息
        val PERSONAL_FANS_URL = IP + "/bar_member/get_fans" // 粉丝列表

        /**
         * System messages live under /culture, not with the personal pages above.
         */
        val MESSAGE_URL = IP + "/culture/system_msg" //系统消息

        /**
         * 文章
         */

        val SHOP_ARTICLE_CATE = IP + "/index/categoryList" //分类
        val SHOP_ARTICLE_LIST = IP + "/index/articleList"   //文章列表
        val SHOP_ARTICLE_DETAIL = IP + "/index/articleDetail" //详情
        val SHOP_HOME_ADVENT = IP + "/index/advertisement"//首页广告

        /**
         * deep seek聊天
         */
        val DEEP_SEEK_LIST_URL = IP + "/account/chatHistory" //历史聊天记录
        val DEEP_SEEK_SEND_SAVE = IP + "/account/setDeepseekRecord"//提交deep seek 聊天

        /**
         * 客服系统
         */
        val CUSTOMER_SERVICE_ENSURE = IP + "/CustomerService/ensure"
        val CUSTOMER_SERVICE_CURRENT = IP + "/CustomerService/current"
        val CUSTOMER_SERVICE_MESSAGES = IP + "/CustomerService/messages"
        val CUSTOMER_SERVICE_SEND = IP + "/CustomerService/send"
        val CUSTOMER_SERVICE_READ = IP + "/CustomerService/read"
        val CUSTOMER_SERVICE_UPLOAD_IMAGE = IP + "/CustomerService/uploadImage"
        val CUSTOMER_SERVICE_CARD_REPLIES = IP + "/CustomerService/cardReplies"
        val CUSTOMER_SERVICE_SEND_CARD_REPLY = IP + "/CustomerService/sendCardReply"
        val CUSTOMER_SERVICE_LOGISTICS_ORDERS = IP + "/CustomerService/logisticsOrders"
        val CUSTOMER_SERVICE_ORDERS = IP + "/CustomerService/orders"
        val CUSTOMER_SERVICE_SEND_ORDER = IP + "/CustomerService/sendOrder"

        /**
         * Not built from IP, so isDebug does not switch it; meihe.server does (http → ws, https → wss).
         */
        val CUSTOMER_SERVICE_WS_URL = if (server != null) server.replaceFirst("http", "ws") + "/ws/kefu" else "wss://www.store.example/ws/kefu"

        //客服人员接口
        val KEFU_STAFF_EXCHANGE_URL = IP + "/Kefu/exchange"
        val KEFU_STAFF_LOGIN = IP + "/Kefu/login"
        val KEFU_STAFF_LOGOUT = IP + "/Kefu/logout"
        val KEFU_STAFF_ME = IP + "/Kefu/me"
        val KEFU_STAFF_CONVERSATIONS = IP + "/Kefu/conversations"
        val KEFU_STAFF_CONVERSATION = IP + "/Kefu/conversation"
        val KEFU_STAFF_CLAIM = IP + "/Kefu/claim"
        val KEFU_STAFF_SEND = IP + "/Kefu/send"
        val KEFU_STAFF_PRODUCTS = IP + "/Kefu/products"
        val KEFU_STAFF_READ = IP + "/Kefu/read"
        val KEFU_STAFF_CLOSE = IP + "/Kefu/close"
        val KEFU_STAFF_UPLOAD_IMAGE = IP + "/Kefu/uploadImage"
        val KEFU_STAFF_HEARTBEAT = IP + "/Kefu/heartbeat"

        /**
         * json流请求
         */
        fun getRequestBody(map: Map<*, *>?): RequestBody? {
            // A null map yields a null body, not an empty JSON object, so callers must handle
            // null.
            if (map == null) return null
            val jsonBody = JSONObject()
            // Keys are turned into names with toString(), so a null key becomes "null". Two keys
            // with the same string form collapse into one entry, and the last one visited wins.
            map.keys.forEach {
                try {
                    // In Android's org.json, putting a null value removes the name, so null
                    // entries are absent from the JSON rather than sent as null. A NaN or infinite
                    // number throws JSONException.
                    jsonBody.put(it.toString(), map[it])
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // Logs the full body at warn level on every call, so any passwords or codes in the map
            // appear in the log.
            HHLog.w("jsonBody>>>>>>>>>>>>>>>>" + jsonBody)
            // Uses the okhttp3 create(MediaType, String) form. The content type declares UTF-8,
            // and the text is jsonBody.toString(), with no pretty-printing.
            return RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), jsonBody.toString()
            )
        }
    }


}
