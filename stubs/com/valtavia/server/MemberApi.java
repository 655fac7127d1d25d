// Stand-in for the app's backend (a local replacement, not the real server): the member centre.
package com.valtavia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.valtavia.server.Reply.badToken;
import static com.valtavia.server.Reply.ok;
import static com.valtavia.server.Reply.refuse;

final class MemberApi {
    /** Favourites and notices per page; footprints go by days. */
    static final int PAGE_SIZE = 10;
    static final int FOOT_DAYS_PER_PAGE = 7;

    private MemberApi() {
    }

    static void register(Backend b) {
        // badge counts from the user's orders, the profile, unread messages, texts and the recharge banner
        b.route("/Member/index", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            // the invite code's validity starts when the member centre first shows it
            if (u.invit_expire_at == 0) u.invit_expire_at = System.currentTimeMillis() / 1000 + s.settings.invite_days * 86400L;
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

        // only the fields sent change: head_icon (an upload id), username, sex, birthday (2000年01月02日), region
        // (province_id, city_id, county_id of the zone list), wx_openid
        b.route("/Member/edit_user", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Upload head = null;
            if (req.has("head_icon")) {
                head = s.upload(req.getInt("head_icon", 0));
                if (head == null) return refuse("头像上传失败，请重新选择");
            }
            String name = req.get("username");
            if (name != null && name.trim().isEmpty()) return refuse("昵称不能为空");
            if (name != null && name.trim().length() > 16) return refuse("昵称最多16个字");
            String sex = req.get("sex");
            if (sex != null && !sex.equals("男") && !sex.equals("女")) return refuse("性别有误");
            // the WeChat account a withdrawal goes to
            String wx = req.get("wx_openid");
            if (wx != null && wx.trim().isEmpty()) return refuse("微信授权失败，请重新授权");
            String birthday = null;
            if (req.has("birthday")) {
                birthday = day(req.get("birthday"));
                if (birthday == null || birthday.compareTo(Store.now()) > 0) return refuse("出生日期有误");
            }
            String area = null;
            if (req.has("province_id")) {
                area = AddressApi.zoneTitle(req.getInt("province_id", 0), req.getInt("city_id", 0), req.getInt("county_id", 0));
                if (area == null) return refuse("请选择省市区(县)");
            }
            if (head != null) u.head_img = head.url;
            if (name != null) u.username = name.trim();
            if (sex != null) u.sex = sex;
            if (birthday != null) u.birthday = birthday;
            if (area != null) u.area = area;
            if (wx != null) u.wx_openid = wx.trim();
            return ok("修改成功", userInfo(s, u));
        });

        // type 2: the invite poster of the user's code (a picture made once per code and kept with the uploads)
        b.route("/Member/yqm_picture", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            String path = "/upload/yqm-" + u.invit_code.toLowerCase(Locale.ROOT) + ".png";
            Store.Upload up = req.store().upload(path);
            if (up == null) {
                up = req.store().saveUpload("yqm.png", "image/png", poster(u.invit_code));
                up.url = path;
            }
            return ok(Json.obj("url", up.url, "invit_code", u.invit_code));
        });

        // data: one page of the user's favourites, the latest first (product cards)
        b.route("/Product/collect_list", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            List<Store.Product> list = new ArrayList<>();
            for (int i = u.collects.size() - 1; i >= 0; i--) {
                Store.Product p = s.product(u.collects.get(i));
                if (p != null) list.add(p);
            }
            return ok(ShopApi.cards(s, req.page(list, PAGE_SIZE)));
        });

        // data: [{add_date, son_list: product cards}], the latest day first, a page holding FOOT_DAYS_PER_PAGE days
        b.route("/product/foot_list", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Map<String, JsonArray> days = new LinkedHashMap<>();
            List<Store.Footprint> mine = Store.where(s.footprints, f -> f.uid == u.uid);
            mine.sort(Comparator.comparing((Store.Footprint f) -> f.create_time).thenComparingInt(f -> f.id).reversed());
            for (Store.Footprint f : mine) {
                Store.Product p = s.product(f.product_id);
                if (p != null) days.computeIfAbsent(f.create_time.substring(0, 10), d -> new JsonArray()).add(ShopApi.card(s, p));
            }
            JsonArray data = new JsonArray();
            for (String day : req.page(new ArrayList<>(days.keySet()), FOOT_DAYS_PER_PAGE)) {
                data.add(Json.obj("add_date", day, "son_list", days.get(day)));
            }
            return ok(data);
        });

        // foot_id: the product id the footprint list shows (its looks on every day go)
        b.route("/product/del_foot", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            int productId = req.getInt("foot_id", 0);
            if (!req.store().footprints.removeIf(f -> f.uid == u.uid && f.product_id == productId)) return refuse("该记录不存在");
            return ok("删除成功", "");
        });

        b.route("/Member/fankui_type", req -> {
            if (req.user() == null) return badToken();
            JsonArray list = new JsonArray();
            for (Store.FeedbackType t : req.store().feedback_types) list.add(Json.obj("id", t.id, "title", t.title));
            return ok(list);
        });

        // type (a feedback type id), content, imgarr (upload ids, comma-joined, up to 3)
        b.route("/Member/fankui_add", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            if (Store.find(s.feedback_types, req.getInt("type", 0)) == null) return refuse("请选择问题类型");
            if (req.get("content", "").trim().isEmpty()) return refuse("请输入问题描述");
            List<String> images = new ArrayList<>();
            for (String id : req.get("imgarr", "").split(",")) {
                if (id.trim().isEmpty()) continue;
                Store.Upload up = id.trim().matches("\\d{1,9}") ? s.upload(Integer.parseInt(id.trim())) : null;
                if (up == null) return refuse("图片上传失败，请重新选择");
                images.add(up.url);
            }
            if (images.size() > 3) return refuse("最多上传3张图片");
            Store.Feedback f = new Store.Feedback();
            f.id = Store.nextId(s.feedbacks);
            f.uid = u.uid;
            f.type = req.getInt("type", 0);
            f.content = req.get("content").trim();
            f.images = images;
            f.create_time = Store.now();
            s.feedbacks.add(f);
            return ok("提交成功，感谢您的反馈", Json.obj("id", f.id));
        });

        // data: the user's feedback, the latest first, with the reply once handled
        b.route("/Member/fankui_list", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            JsonArray list = new JsonArray();
            List<Store.Feedback> mine = Store.where(s.feedbacks, f -> f.uid == u.uid);
            Collections.reverse(mine);
            for (Store.Feedback f : mine) {
                Store.FeedbackType t = Store.find(s.feedback_types, f.type);
                JsonArray imgs = new JsonArray();
                for (String url : f.images) {
                    Store.Upload up = s.upload(url);
                    imgs.add(Json.obj("imgurl", url, "img_width", up == null ? "" : String.valueOf(up.width),
                            "img_height", up == null ? "" : String.valueOf(up.height), "img_id", up == null ? "" : String.valueOf(up.id)));
                }
                list.add(Json.obj("id", f.id, "type_name", t == null ? "" : t.title, "content", f.content,
                        "create_date", f.create_time, "is_deal", f.is_deal, "deal_content", f.deal_content, "imgarr_url", imgs));
            }
            return ok(list);
        });

        // the back office answers a feedback (id, content): it shows as handled and the user gets a notice
        b.route("/Admin/fankui_reply", req -> {
            Store s = req.store();
            Store.Feedback f = Store.find(s.feedbacks, req.getInt("id", 0));
            if (f == null) return refuse("反馈不存在");
            if (req.get("content", "").trim().isEmpty()) return refuse("请输入回复内容");
            f.is_deal = 1;
            f.deal_content = req.get("content").trim();
            s.notice(f.uid, 1, "您的反馈已处理", f.deal_content, 0, 0);
            return ok("回复成功", "");
        });

        // data.count and data.list: the customers my invite code brought in
        b.route("/Member/myCustmer", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            JsonArray list = new JsonArray();
            for (Store.User c : customers(req.store(), u)) {
                list.add(Json.obj("id", c.uid, "username", c.username, "sex", c.sex, "head_icon_path", c.head_img,
                        "head_icon_url", c.head_img, "create_date", c.create_time));
            }
            return ok(Json.obj("count", list.size(), "list", list));
        });

        // data.total_price and data.list: my customers' paid orders, the latest first, with my share (income) of each
        b.route("/Member/myCustmerOrder", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            List<Store.Order> orders = new ArrayList<>();
            for (Store.User c : customers(s, u)) {
                orders.addAll(Store.where(s.orders, o -> o.uid == c.uid && !o.pay_time.isEmpty() && o.status != 6));
            }
            orders.sort((a, c) -> c.pay_time.compareTo(a.pay_time));
            double total = 0;
            JsonArray list = new JsonArray();
            for (Store.Order o : orders) {
                Store.User c = s.user(o.uid);
                total += o.pay_price;
                list.add(Json.obj("order_number", o.order_number, "head_icon_url", c.head_img, "username", c.username,
                        "create_date", o.pay_time, "total_price", o.pay_price,
                        "income", Double.valueOf(Json.money(o.pay_price * s.settings.commission_rate))));
            }
            return ok(Json.obj("total_price", Json.money(total), "list", list));
        });

        // type 1: platform and order notices (no_see beside data counts the unread comments and likes);
        // type 3: comments on my posts, 2: likes; a page shown is read from then on
        b.route("/culture/system_msg", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            int type = req.getInt("type", 1);
            List<Store.Message> mine = Store.where(s.messages, m -> m.uid == u.uid
                    && (type == 1 ? m.type == 1 || m.type == 4 : m.type == type));
            Collections.reverse(mine);
            List<Store.Message> page = req.page(mine, PAGE_SIZE);
            JsonArray list = new JsonArray();
            for (Store.Message m : page) list.add(type == 1 ? notice(m) : postMessage(s, m));
            for (Store.Message m : page) m.is_read = 1;
            if (type != 1) return ok(list);
            int comments = Store.where(s.messages, m -> m.uid == u.uid && m.type == 3 && m.is_read == 0).size();
            int likes = Store.where(s.messages, m -> m.uid == u.uid && m.type == 2 && m.is_read == 0).size();
            return ok(list).with("no_see", Json.obj("comment", comments, "zan", likes));
        });
    }

    /** The customers who registered with this user's invite code, the latest first. */
    static List<Store.User> customers(Store s, Store.User u) {
        List<Store.User> list = Store.where(s.users, c -> c.inviter == u.uid);
        list.sort((a, c) -> Integer.compare(c.uid, a.uid));
        return list;
    }

    /** A platform (pt_type 3) or order notice as the app's MessageResp. */
    static JsonObject notice(Store.Message m) {
        boolean platform = m.type == 1;
        return Json.obj("id", m.id, "pt_type", platform ? 3 : 1, "is_see", m.is_read, "title", m.title,
                "subtitle", m.title, "content", m.content, "create_date", m.create_time, "message_url", m.message_url,
                "return_id", platform ? (m.message_url.isEmpty() ? m.id : 0) : m.return_id,
                "return_type", m.return_type, "after_type", m.return_type == 9 ? 1 : 0);
    }

    /** A like or comment on my post as the app's MessageCommentResp (type 2 on the post, 1 answering a comment). */
    static JsonObject postMessage(Store s, Store.Message m) {
        Store.User from = s.user(m.from_uid);
        Store.Post post = Store.find(s.posts, m.post_id);
        Store.User author = post == null ? null : s.user(post.uid);
        return Json.obj("id", m.id, "type", m.reply_content.isEmpty() ? 2 : 1,
                "user_info", Json.obj("uid", m.from_uid, "username", from == null ? "" : from.username,
                        "headimg", from == null ? "" : from.head_img, "content", m.content, "create_date", m.create_time),
                "comment_info", Json.obj("name", m.reply_name, "content", m.reply_content),
                "tie_info", Json.obj("id", m.post_id, "title", post == null ? "" : post.title,
                        "name", author == null ? "" : author.username,
                        "icon_url", post == null || post.images.isEmpty() ? "" : post.images.get(0).url));
    }

    /** "2000年01月02日" or "2000-01-02" as 2000-01-02, else null. */
    private static String day(String text) {
        for (String pattern : new String[]{"yyyy年MM月dd日", "yyyy-MM-dd"}) {
            SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.ROOT);
            in.setLenient(false);
            try {
                Date d = in.parse(text.trim());
                return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(d);
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        return null;
    }

    /** A plain poster: one solid colour, told apart by the code. */
    private static byte[] poster(String code) {
        BufferedImage img = new BufferedImage(300, 450, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x16CFD0 ^ (code.hashCode() & 0x3F3F3F);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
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
