// Stand-in for the app's backend (a local replacement, not the real server): accounts (SMS codes written to
// the log, logins by code, password or QQ/Weibo/WeChat openid, registration, password and phone changes,
// account deletion) and app-level texts and settings (agreements, hot search words, display modes, version check).
package com.valtavia.server;

import com.google.gson.JsonArray;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import static com.valtavia.server.Reply.badToken;
import static com.valtavia.server.Reply.code;
import static com.valtavia.server.Reply.ok;
import static com.valtavia.server.Reply.refuse;

final class AccountApi {
    private AccountApi() {
    }

    /** The openid fields of the three platforms, in the app's type order (1 WeChat, 2 QQ, 3 Weibo). */
    private static final String[] OPENIDS = {"wx_openid", "qq_openid", "wb_openid"};

    static void register(Backend b) {
        // type 1 login/bind (any number), 3 the account's own number, 4 a new number (not yet registered)
        b.route("/Account/yzm", req -> sendCode(req, req.getInt("type", 1)));

        // the login page's code request, signed: md5(mobile + timestamp + nonce + the app's key)
        b.route("/Account/yzmTow", req -> {
            String sign = md5(req.get("mobile", "") + req.get("timestamp", "") + req.get("nonce", "") + "YOUR_SIGN_SECRET");
            if (!sign.equals(req.get("sign"))) return refuse("签名错误");
            return sendCode(req, 1);
        });

        // 200 logs in; 202 a new number (register next); 203 the number holds another account of the
        // platform being bound; 204 registration refused, resubmit with data.uid. Openids bind on 200.
        b.route("/Account/yzm_login", req -> {
            Store s = req.store();
            String mobile = req.get("mobile", "");
            if (!s.checkCode(mobile, req.get("yzm"))) return refuse("验证码错误或已过期");
            Store.User u = s.userByMobile(mobile);
            String field = openidField(req);
            if (u == null) {
                s.markVerified(mobile);
                return code(202, "请完善注册资料", null);
            }
            if (field != null && !openid(u, field).isEmpty() && !openid(u, field).equals(req.get(field))) {
                return code(203, "该手机号已绑定其他第三方账号", null);
            }
            if (u.audit == 2) {
                s.markVerified(mobile);
                return code(204, "资料审核未通过，请重新提交", Json.obj("uid", u.uid));
            }
            if (field != null) setOpenid(u, field, req.get(field));
            s.login(u);
            return ok("登录成功", MemberApi.userInfo(s, u));
        });

        b.route("/Account/login", req -> {
            Store s = req.store();
            Store.User u = s.userByMobile(req.get("mobile", ""));
            if (u == null) return refuse("该手机号未注册");
            if (u.password.isEmpty()) return refuse("该账号未设置密码，请使用验证码登录");
            if (!u.password.equals(req.get("password"))) return refuse("账号或密码错误");
            s.login(u);
            return ok("登录成功", MemberApi.userInfo(s, u));
        });

        // three_type 1 WeChat, 2 QQ, 3 Weibo; an openid no account holds yet answers 202 (bind a phone)
        b.route("/Account/three_login", req -> {
            Store s = req.store();
            String field = openidField(req);
            if (field == null) return refuse("授权信息有误");
            for (Store.User u : s.users) {
                if (openid(u, field).equals(req.get(field))) {
                    s.login(u);
                    return ok("登录成功", MemberApi.userInfo(s, u));
                }
            }
            return code(202, "请绑定手机号", null);
        });

        // reg_type 1 with an invite code, 2 with shop details (reviewed); id resubmits a refused one.
        // The number must have passed yzm_login (202/204) just before.
        b.route("/Account/register", req -> {
            Store s = req.store();
            String mobile = req.get("mobile", "");
            if (!s.isVerified(mobile)) return refuse("请先验证手机号");
            Store.User u = s.userByMobile(mobile);
            if (req.has("id") ? u == null || u.uid != req.getInt("id", 0) : u != null) return refuse("该手机号已注册");
            Store.User inviter = null;
            if (req.getInt("reg_type", 2) == 1) {
                for (Store.User x : s.users) {
                    if (!x.invit_code.isEmpty() && x.invit_code.equalsIgnoreCase(req.get("invit_code", ""))) inviter = x;
                }
                if (inviter == null) return refuse("邀请码不存在");
                if (inviter.invit_expire_at > 0 && inviter.invit_expire_at < System.currentTimeMillis() / 1000) {
                    return refuse("邀请码已过期");
                }
            } else if (!req.has("store_name") || !req.has("store_address") || !req.has("name")) {
                return refuse("请填写完整的店铺资料");
            } else if (s.upload(req.getInt("business", 0)) == null) {
                return refuse("请上传资料或朋友圈截图");
            }
            if (u == null) u = s.addUser(mobile);
            if (inviter != null) {
                u.inviter = inviter.uid;
                u.audit = 0;
            } else {
                u.store_name = req.get("store_name");
                u.store_address = req.get("store_address");
                u.contact = req.get("name");
                u.business = req.getInt("business", 0);
                u.audit = 1;
            }
            String field = openidField(req);
            if (field != null) {
                setOpenid(u, field, req.get(field));
                if (req.has("nickname")) u.username = req.get("nickname");
            }
            s.useVerified(mobile);
            s.login(u);
            return ok(inviter != null ? "注册成功" : "资料已提交审核", MemberApi.userInfo(s, u));
        });

        // step 1 of a password or phone change: the code sent (type 3) to the account's own number
        b.route("/member/editone_mobile", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            if (!u.mobile.equals(req.get("old_mobile"))) return refuse("手机号与当前账号不一致");
            if (!req.store().checkCode(u.mobile, req.get("yzm"))) return refuse("验证码错误或已过期");
            req.store().markVerified(u.mobile);
            return ok("验证成功", null);
        });

        // the new password for a number verified just before (the app sends no token here)
        b.route("/Account/forgetPass", req -> {
            Store s = req.store();
            Store.User u = s.userByMobile(req.get("mobile", ""));
            if (u == null) return refuse("该手机号未注册");
            String pwd = req.get("password", "");
            if (pwd.length() < 6 || pwd.length() > 20) return refuse("密码长度为6-20位");
            if (!pwd.equals(req.get("re_password"))) return refuse("两次输入的密码不相同");
            if (!s.isVerified(u.mobile)) return refuse("请先验证手机号");
            s.useVerified(u.mobile);
            u.password = pwd;
            return ok("密码修改成功", null);
        });

        // step 2 of a phone change: the code sent (type 4) to the new number
        b.route("/Member/edit_mobile", req -> {
            Store s = req.store();
            Store.User u = req.user();
            if (u == null) return badToken();
            String mobile = req.get("new_mobile", "");
            if (!s.isVerified(u.mobile)) return refuse("请先验证原手机号");
            if (s.userByMobile(mobile) != null) return refuse("该手机号已被注册");
            if (!s.checkCode(mobile, req.get("yzm"))) return refuse("验证码错误或已过期");
            s.useVerified(u.mobile);
            u.mobile = mobile;
            return ok("手机号修改成功", null);
        });

        // account deletion: the number, password, openids and token go (the number may register anew), the cart too
        b.route("/account/logout_usermember", req -> {
            Store s = req.store();
            Store.User u = req.user();
            if (u == null) return badToken();
            u.mobile = "";
            u.password = "";
            u.token = "";
            u.wx_openid = u.qq_openid = u.wb_openid = "";
            u.username = "已注销用户";
            u.invit_code = "";
            s.carts.removeIf(c -> c.uid == u.uid);
            return ok("账号已注销", null);
        });

        // type 1 user agreement, 2 privacy policy, 3 service agreement → data.content (HTML)
        b.route("/Account/auth_info", req -> {
            Store.Settings s = req.store().settings;
            int type = req.getInt("type", 0);
            String content = type == 1 ? s.agreement : type == 2 ? s.privacy : type == 3 ? s.service : null;
            if (content == null) return refuse("协议类型有误");
            String title = type == 1 ? "用户协议" : type == 2 ? "隐私政策" : "服务协议";
            return ok(Json.obj("type", type, "title", title, "content", content));
        });

        // type 1 shop, 2 forum → data: [{id, title}]
        b.route("/account/hot_keywords", req -> {
            int type = req.getInt("type", 1);
            JsonArray list = new JsonArray();
            for (Store.Keyword k : Store.where(req.store().hot_keywords, k -> k.type == type)) {
                list.add(Json.obj("id", k.id, "title", k.title));
            }
            return ok(list);
        });

        // the member tab's look: 2 draws its header on the background picture
        b.route("/account/PersonalDisplayMode", req ->
                ok(Json.obj("PersonalDisplayMode", req.store().settings.personal_display_mode)));

        // the version the server offers; the app prompts only when vsersion_code (sic) is above its own
        b.route("/appindex/check_version", req -> {
            Store.Version v = req.store().settings.version;
            return ok(Json.obj("vsersion_code", v.code, "version_name", v.name, "content", v.content,
                    "file", v.file, "platform", req.getInt("platform", 1)));
        });
    }

    private static Reply sendCode(Request req, int type) {
        String mobile = req.get("mobile", "");
        if (!mobile.matches("1\\d{10}")) return refuse("请输入正确的手机号码");
        Store.User u = req.store().userByMobile(mobile);
        if (type == 3 && u == null) return refuse("该手机号未注册");
        if (type == 4 && u != null) return refuse("该手机号已被注册");
        req.store().issueCode(mobile);
        return ok("验证码已发送", null);
    }

    /** Which openid the request carries (wx_openid, qq_openid or wb_openid), or null. */
    private static String openidField(Request req) {
        for (String f : OPENIDS) {
            if (req.has(f) && !"null".equals(req.get(f))) return f;
        }
        return null;
    }

    private static String openid(Store.User u, String field) {
        return field.equals("wx_openid") ? u.wx_openid : field.equals("qq_openid") ? u.qq_openid : u.wb_openid;
    }

    private static void setOpenid(Store.User u, String field, String value) {
        if (field.equals("wx_openid")) u.wx_openid = value;
        else if (field.equals("qq_openid")) u.qq_openid = value;
        else u.wb_openid = value;
    }

    private static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
