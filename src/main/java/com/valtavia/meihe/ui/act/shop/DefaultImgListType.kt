/*
 * Gson type token for reading a JSON array as a list of ImgResp.
 */
package com.valtavia.meihe.ui.act.shop

import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.http.resp.ImgResp

private class DefaultImgListType : TypeToken<List<ImgResp>>()
