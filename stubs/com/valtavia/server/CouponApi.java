// Stand-in for the app's backend (a local replacement, not the real server): the coupon centre and the
// user's coupons. A coupon kind is claimed once per user until its end_date; an order that uses a held
// coupon sets its order_id (the order side does that), which moves it to the used list.
package com.valtavia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.valtavia.server.Reply.badToken;
import static com.valtavia.server.Reply.ok;
import static com.valtavia.server.Reply.refuse;

final class CouponApi {
    private CouponApi() {
    }

    static void register(Backend b) {
        // the coupons on offer (not expired); get_time is the signed-in user's claim time, "" when not claimed
        b.route("/Coupon/coupon_list", req -> {
            Store s = req.store();
            Store.User u = req.user();
            JsonArray list = new JsonArray();
            for (Store.Coupon c : s.coupons) {
                if (expired(c)) continue;
                Store.UserCoupon held = u == null ? null : held(s, u, c);
                list.add(coupon(c, c.id, held == null ? "" : held.get_time));
            }
            return ok(list);
        });

        b.route("/Coupon/get_coupon", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Coupon c = Store.find(s.coupons, req.getInt("coupon_id", 0));
            if (c == null) return refuse("优惠券不存在");
            if (expired(c)) return refuse("优惠券已过期");
            if (held(s, u, c) != null) return refuse("您已领取过该优惠券");
            Store.UserCoupon uc = new Store.UserCoupon();
            uc.id = Store.nextId(s.user_coupons);
            uc.uid = u.uid;
            uc.coupon_id = c.id;
            uc.get_time = Store.now();
            s.user_coupons.add(uc);
            return ok("领取成功", "");
        });

        // type 1 unused (not expired), grouped by the day claimed; type 2 used, grouped by the day of the
        // order that used it; newest day first (the app's CouponMineResp list)
        b.route("/Coupon/my_coupon", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            boolean used = req.getInt("type", 1) == 2;
            Map<String, JsonArray> days = new LinkedHashMap<>();
            List<Store.UserCoupon> mine = Store.where(s.user_coupons, uc -> uc.uid == u.uid);
            mine.sort((x, y) -> Integer.compare(y.id, x.id));
            for (Store.UserCoupon uc : mine) {
                Store.Coupon c = Store.find(s.coupons, uc.coupon_id);
                if (c == null || (uc.order_id != 0) != used || (!used && expired(c))) continue;
                Store.Order o = used ? Store.find(s.orders, uc.order_id) : null;
                String when = used ? (o == null ? "" : o.create_time) : uc.get_time;
                days.computeIfAbsent(day(when), k -> new JsonArray()).add(coupon(c, uc.id, uc.get_time));
            }
            JsonArray list = new JsonArray();
            days.entrySet().stream().sorted((x, y) -> y.getKey().compareTo(x.getKey()))
                    .forEach(e -> list.add(Json.obj("get_time", e.getKey(), "son_list", e.getValue())));
            return ok(list);
        });
    }

    private static Store.UserCoupon held(Store s, Store.User u, Store.Coupon c) {
        for (Store.UserCoupon uc : s.user_coupons) {
            if (uc.uid == u.uid && uc.coupon_id == c.id) return uc;
        }
        return null;
    }

    static boolean expired(Store.Coupon c) {
        return c.end_date.compareTo(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date())) < 0;
    }

    private static String day(String time) {
        return time.length() >= 10 ? time.substring(0, 10) : time;
    }

    /** A coupon as the app's CouponResp; id is the kind's in the centre, the held coupon's in the user's lists. */
    static JsonObject coupon(Store.Coupon c, int id, String getTime) {
        return Json.obj("id", id, "title", c.title, "mj_title", c.man > 0 ? "满" + Json.money(c.man) + "可用" : "无门槛",
                "val", c.val, "end_time", c.end_date + " 23:59:59", "end_date", c.end_date, "get_time", getTime);
    }
}
