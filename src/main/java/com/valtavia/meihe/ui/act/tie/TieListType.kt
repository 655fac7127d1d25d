/*
 * Captures List<TieResp> so Gson can parse the draft list's JSON array.
 */
package com.valtavia.meihe.ui.act.tie

import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.http.resp.TieResp

class TieListType : TypeToken<List<TieResp>>()
