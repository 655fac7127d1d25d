/*
 * Gson type token for reading a JSON array as a list of CouponResp.
 */
package com.valtavia.meihe.ui.act.shop

import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.http.resp.CouponResp

private class GoodsCouponListType : TypeToken<List<CouponResp>>()
