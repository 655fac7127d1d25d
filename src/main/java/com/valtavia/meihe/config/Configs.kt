/*
 * Groups string key constants in the companion object BaseKey, so callers can refer to them as
 * Configs.UID and similar.
 */
package com.valtavia.meihe.config

class Configs {

  companion object BaseKey {

    /**
     * Every key here is a var, not a const, so any code can reassign it, and readers get whatever
     * value was set last.
     */
    var isFirstInstall = "isFirstInstall"//是否第一次安装

    var isLogin = "isLogin" //是否登录
    var UID = "uid"
    var TOKEN = "token"
    var USER_NAME = "userName"
    var USER_PHONE = "userPhone"
    var USER_HEADER = "userHeader"
    var INVITE_CODE = "invit_code" //邀请码

    var KEFU_PHONE = "kefuPhone"
    var KEFU_STAFF_TOKEN = "kefuStaffToken"
    var KEFU_STAFF_USERNAME = "kefuStaffUsername"
    var KEFU_STAFF_ID = "kefuStaffId"
    var CITY_NAME = "cityName"

    var SHOP_SEARCH_RECORD = "shopSearchRecord" //商品分类—搜索记录
    var TIE_SEARCH_RECORD = "tieSearchRecord" //论坛—搜索记录

    var UNREAD_NUM = "unread_num" //未读消息数量

    var SHOP_TAB_REFRESH_AFTER_LOGIN = "shopTabRefreshAfterLogin" //登录后是否刷新 散客-热卖商品 页面

  }
}
