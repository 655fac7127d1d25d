/*
 * Stores the staff login in SPUtils: save writes the token, username and id. clear drops only the
 * token and id, so the username survives to prefill the login form.
 */
package com.valtavia.meihe.ui.act.customer

import com.valtavia.library.utils.SPUtils
import com.valtavia.meihe.config.Configs

object StaffKefuSession {
    fun save(token: String, username: String, staffId: Int) {
        SPUtils.put(Configs.BaseKey.KEFU_STAFF_TOKEN, token)
        SPUtils.put(Configs.BaseKey.KEFU_STAFF_USERNAME, username)
        SPUtils.put(Configs.BaseKey.KEFU_STAFF_ID, staffId)
    }

    fun clear() {
        SPUtils.remove(Configs.BaseKey.KEFU_STAFF_TOKEN)
        SPUtils.remove(Configs.BaseKey.KEFU_STAFF_ID)
    }

    fun token(): String = SPUtils.get(Configs.BaseKey.KEFU_STAFF_TOKEN, "") as String

    fun username(): String = SPUtils.get(Configs.BaseKey.KEFU_STAFF_USERNAME, "") as String

    /**
     * 0 means no staff id has been saved.
     */
    fun staffId(): Int = SPUtils.get(Configs.BaseKey.KEFU_STAFF_ID, 0) as Int
}
