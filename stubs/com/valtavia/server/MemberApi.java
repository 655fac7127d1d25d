// Stand-in for the app's backend (a local replacement, not the real server): the member centre.
package com.valtavia.server;

import com.google.gson.JsonObject;

import java.util.List;

import static com.valtavia.server.Reply.badToken;
import static com.valtavia.server.Reply.ok;

final class MemberApi {
    private MemberApi() {
    }

    static void register(Backend b) {
        // badge counts from the user's orders, the profile, unread messages, texts and the recharge banner
        b.route("/Member/index", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            List<Store.Order> mine = Store.where(s.orders, o -> o.uid == u.uid && o.deleted == 0);
            int dzf = 0, dfh = 0, dsh = 0, dpj = 0, shz = 0;
            for (Store.Order o : mine) {
                if (o.status == 1) dzf++;
                if (o.status == 2) dfh++;
                if (o.status == 3 || o.status == 9) dsh++;
                if (o.status == 4) dpj++;
                int after = o.afterStatus();
                if (after == 1 || after == 2 || after == 4 || after == 6) shz++;
            }
            return ok(Json.obj(
                    "dzf_num", dzf, "dfh_num", dfh, "dsh_num", dsh, "dpj_num", dpj, "shz_num", shz,
                    "userinfo", userInfo(s, u),
                    "unread_msg_num", s.unreadMessages(u),
                    "yqm_rule_desc_app", s.settings.yqm_rule_desc_app,
                    "withdrawal_remark", s.settings.withdrawal_remark,
                    "wallet_remark", s.settings.wallet_remark,
                    "chongzhi_ad", ShopApi.firstAd(s, 3)));
        });
    }

    /** The profile as the app's UserInfoResp (also what the login replies carry). */
    static JsonObject userInfo(Store s, Store.User u) {
        long left = Math.max(0, u.invit_expire_at - System.currentTimeMillis() / 1000);
        return Json.obj(
                "uid", u.uid, "token", u.token, "mobile", u.mobile, "username", u.username, "head_img", u.head_img,
                "sex", u.sex, "birthday", u.birthday, "area", u.area,
                "balance", u.balance, "give_balance", u.give_balance,
                "invit_code", u.invit_code, "invit_expire_second", left, "is_kefu", u.is_kefu,
                "kefu_mobile", s.settings.kefu_mobile,
                "wx_openid", u.wx_openid, "qq_openid", u.qq_openid, "wb_openid", u.wb_openid,
                "yqm_rule_desc", s.settings.yqm_rule_desc_app, "withdrawal_remark", s.settings.withdrawal_remark,
                "wallet_remark", s.settings.wallet_remark, "create_time", u.create_time);
    }
}
