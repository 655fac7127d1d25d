/*
 * Gson type token for reading a JSON array as a list of CommentResp.
 */
package com.valtavia.meihe.ui.act.shop

import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.http.resp.CommentResp

private class DefaultCommentListType : TypeToken<List<CommentResp>>()
