/*
 * Reports share outcomes to the user through the activity. An error shows a "share failed" toast
 * and a cancel shows a "share cancelled" toast, while start and result events do nothing.
 */
package com.valtavia.meihe.ui.act.shop

import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

private class ShareResultListener(
    private val act: ShopDetailsNewAct
) : UMShareListener {
    override fun onResult(p0: SHARE_MEDIA?) {
    }

    override fun onError(p0: SHARE_MEDIA?, p1: Throwable?) {
        act.showToast("分享失败")
    }

    override fun onCancel(p0: SHARE_MEDIA?) {
        act.showToast("分享取消")
    }

    override fun onStart(p0: SHARE_MEDIA?) {
    }
}
