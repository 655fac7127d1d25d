/*
 * Supplies Gson with the generic List<TieResp> type for deserializing post arrays.
 */
package com.valtavia.meihe.ui.act.tie

import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.http.resp.TieResp

class TieListTypeToken : TypeToken<List<TieResp>>()
