/*
 * Hosts one user-section fragment chosen by the int extra showType. initData reads that value, and
 * for types 1, 2 and 10 it also reads a serialized UserInfoResp from the userInfo extra, then puts
 * the fragment into content_container. For types 1 and 2, missing user info shows a toast and
 * finishes the activity one second later, while type 10 assumes the extra is present. Any other
 * value, including 0 when showType is absent, matches no branch and leaves the container empty.
 */
package com.valtavia.meihe.ui.act.user

import android.os.Handler

import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.http.resp.UserInfoResp
import com.valtavia.meihe.ui.fragment.user.SettingVerifyFragment
import com.valtavia.meihe.ui.fragment.user.UserCollectionFragment
import com.valtavia.meihe.ui.fragment.user.UserCouponFragment
import com.valtavia.meihe.ui.fragment.user.UserInfoFragment
import com.valtavia.meihe.ui.fragment.user.UserInviteCodeFragment
import com.valtavia.meihe.ui.fragment.user.UserRecordFragment
import com.valtavia.meihe.ui.fragment.user.UserWalletFragment

class UserAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_login
    }

    override fun init() {
        hideToolbar()
    }

    override fun initListener() {

    }

    override fun initData() {
        // Values 6, 8 and 9 have no branch, so for example showType 6 leaves the screen blank.
        when (getShowFragmentType()) {
            1 -> {
                val userInfo = getUserInfo()
                if (userInfo == null) {
                    showToast("邀请码信息有误")
                    // The early return means no fragment is added, and the 1000 ms delay keeps the
                    // activity open long enough for the toast to appear before finish.
                    Handler().postDelayed({
                        finish()
                    }, 1000)
                    return
                }
                replaceContainerFragement(
                    R.id.content_container, UserInviteCodeFragment(userInfo)
                )
            }
            2 -> {
                val userInfo = getUserInfo()
                if (userInfo == null) {
                    showToast("个人信息有误")
                    Handler().postDelayed({
                        finish()
                    }, 1000)
                    return
                }
                replaceContainerFragement(
                    R.id.content_container, UserInfoFragment(userInfo)
                )
            }
            3 -> {
                replaceContainerFragement(
                    R.id.content_container, UserCollectionFragment()
                )
            }
            4 -> {
                replaceContainerFragement(
                    R.id.content_container, UserRecordFragment()
                )
            }
            5 -> {
                replaceContainerFragement(
                    R.id.content_container, UserCouponFragment()
                )
            }
            7 -> {
                replaceContainerFragement(
                    R.id.content_container, UserWalletFragment()
                )
            }
            10 -> {
                // This branch has no null guard: the !! throws NullPointerException when the
                // userInfo extra is missing.
                val userInfo = getUserInfo()!!
                replaceContainerFragement(
                    R.id.content_container, SettingVerifyFragment(userInfo)
                )
            }
        }
    }

    private fun getShowFragmentType(): Int {
        // extras!! throws if the intent carries no extras at all; getInt returns 0 when the key is
        // missing, and no branch handles 0.
        return intent.extras!!.getInt("showType")
    }

    /**
     * Returns null when the extras or the key are absent; a Serializable of another type makes the
     * cast throw ClassCastException.
     */
    private fun getUserInfo(): UserInfoResp? {
        val extras = intent.extras ?: return null
        val serializable = extras.getSerializable("userInfo") ?: return null
        return serializable as UserInfoResp
    }

}
