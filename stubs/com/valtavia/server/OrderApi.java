// Stand-in for the app's backend (a local replacement, not the real server): checkout, orders and paying.
package com.valtavia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.valtavia.server.Reply.badToken;
import static com.valtavia.server.Reply.ok;
import static com.valtavia.server.Reply.refuse;

/**
 * An order is built from the cart rows, the bought product or an exchange (main product plus its
 * add-on), priced by spec, with freight under Settings.free_freight and one of the user's coupons.
 * It moves 1 unpaid → 2 paid → 3 shipped (the admin call) → 4 received; an unpaid one is cancelled
 * (7) or closes after PAY_SECONDS (8), which puts its stock and coupon back.
 */
final class OrderApi {
    /** Seconds an unpaid order waits for its payment. */
    static final long PAY_SECONDS = 24 * 3600;
    static final int PAGE_SIZE = 10;

    private OrderApi() {
    }

    /** A refused request (its message is toasted). */
    private static final class Refusal extends RuntimeException {
        Refusal(String msg) {
            super(msg);
        }
    }

    /** The goods of one product: spec → count, at the spec price or at the add-on price. */
    private static final class Pick {
        final Store.Product p;
        final Store.AddOn addOn;
        final Map<Store.Spec, Integer> specs = new LinkedHashMap<>();

        Pick(Store.Product p, Store.AddOn addOn) {
            this.p = p;
            this.addOn = addOn;
        }

        double price(Store.Spec spec) {
            return addOn != null ? addOn.price : p.specPrice(spec);
        }

        int count() {
            int n = 0;
            for (int num : specs.values()) n += num;
            return n;
        }

        double total() {
            double t = 0;
            for (Map.Entry<Store.Spec, Integer> e : specs.entrySet()) t += price(e.getKey()) * e.getValue();
            return round(t);
        }
    }

    static void register(Backend b) {
        // the confirm screen: default_address, product rows (spec_list, totals, the add-on as exchange),
        // the coupons the goods reach, send_price and the gifts whose specs the buyer picks
        b.route("/Order/order_info", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            try {
                List<Pick> picks = new ArrayList<>();
                Map<Integer, Map<Integer, Integer>> addOnNums = new LinkedHashMap<>();
                int enterType = req.getInt("enter_type", 1);
                if (enterType == 1) {
                    picks.add(pick(s, req.getInt("product_id", 0), null, req.getJsonArray("spec_android")));
                } else if (enterType == 2) {
                    for (int carId : ids(req.get("car_id"))) {
                        Store.Cart c = Store.find(s.carts, carId);
                        if (c == null || c.uid != u.uid) throw new Refusal("购物车商品不存在");
                        JsonArray lines = new JsonArray();
                        for (Store.CartLine l : c.lines) lines.add(Json.obj("spec_id", l.spec_id, "num", l.num));
                        picks.add(pick(s, c.product_id, null, lines));
                    }
                } else {
                    // [{product_id, spec:[…]}, …]: the main product, then its add-on when ticked
                    for (JsonElement e : req.getJsonArray("products")) {
                        JsonObject o = e.getAsJsonObject();
                        int pid = o.get("product_id").getAsInt();
                        Store.AddOn addOn = picks.isEmpty() ? null : addOn(s, picks.get(0).p.id, pid);
                        if (addOn != null) {
                            Map<Integer, Integer> nums = new LinkedHashMap<>();
                            for (JsonElement l : o.getAsJsonArray("spec")) {
                                nums.put(l.getAsJsonObject().get("spec_id").getAsInt(), l.getAsJsonObject().get("num").getAsInt());
                            }
                            addOnNums.put(pid, nums);
                        } else {
                            picks.add(pick(s, pid, null, o.getAsJsonArray("spec")));
                        }
                    }
                }
                picks.removeIf(pk -> pk.specs.isEmpty());
                if (picks.isEmpty()) throw new Refusal("商品信息有误");
                double goods = 0;
                JsonArray rows = new JsonArray();
                JsonArray gifts = new JsonArray();
                for (Pick pk : picks) {
                    check(pk);
                    goods += pk.total();
                    rows.add(productRow(s, pk, addOnNums));
                    for (Store.Gift g : Store.where(s.gifts, g -> g.product_id == pk.p.id)) {
                        Store.Product gp = s.product(g.gift_id);
                        if (gp == null) continue;
                        JsonArray specs = new JsonArray();
                        for (Store.Spec sp : gp.specs) {
                            specs.add(Json.obj("id", sp.id, "gg_title", sp.title, "stock", sp.stock, "spec_image_url", sp.image));
                        }
                        gifts.add(Json.obj("product_id", pk.p.id, "gift_num", g.gift_num,
                                "info", Json.obj("id", gp.id, "title", gp.title, "icon", gp.imgurl), "spec", specs));
                    }
                }
                Store.Address addr = defaultAddress(s, u);
                JsonArray coupons = new JsonArray();
                for (Store.UserCoupon uc : usableCoupons(s, u, goods)) coupons.add(coupon(s, uc));
                return ok(Json.obj("default_address", addr == null ? Json.nul() : address(addr),
                        "product", rows, "coupon", coupons, "send_price", freight(s, goods), "gift_list", gifts));
            } catch (Refusal r) {
                return refuse(r.getMessage());
            }
        });

        // places the order from product_info_android (+ the chosen gifts), takes the stock, uses the coupon
        // and empties the ordered cart rows; data {order_id, order_number, pay_price}, zfend_time and balance
        b.route("/Order/add_order", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            try {
                JsonObject a = req.getJsonObject("address_json_android");
                Store.Address addr = a.has("id") ? Store.find(s.addresses, a.get("id").getAsInt()) : null;
                if (addr == null || addr.uid != u.uid) throw new Refusal("请选择收货地址");
                List<Pick> picks = new ArrayList<>();
                for (JsonElement e : req.getJsonArray("product_info_android")) {
                    JsonObject o = e.getAsJsonObject();
                    int pid = o.get("product_id").getAsInt();
                    Store.AddOn addOn = null;
                    for (Pick pk : picks) {
                        if (addOn == null) addOn = addOn(s, pk.p.id, pid);
                    }
                    picks.add(pick(s, pid, addOn, specArray(o.get("spec_android"))));
                }
                picks.removeIf(pk -> pk.specs.isEmpty());
                if (picks.isEmpty()) throw new Refusal("商品信息有误");
                Store.Order o = new Store.Order();
                double goods = 0;
                for (Pick pk : picks) {
                    check(pk);
                    goods += pk.total();
                    for (Map.Entry<Store.Spec, Integer> e : pk.specs.entrySet()) {
                        o.items.add(item(pk.p, e.getKey(), pk.price(e.getKey()), e.getValue(), 0));
                    }
                }
                o.items.addAll(giftItems(s, picks, req.getJsonArray("gift_list_android")));
                int couponId = req.getInt("coupon_id", 0);
                Store.UserCoupon uc = null;
                if (couponId != 0) {
                    uc = Store.find(s.user_coupons, couponId);
                    if (uc == null || !usableCoupons(s, u, goods).contains(uc)) throw new Refusal("该优惠券不可用");
                }
                o.id = Store.nextId(s.orders);
                o.uid = u.uid;
                o.order_number = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new java.util.Date())
                        + String.format(Locale.ROOT, "%04d", o.id);
                o.status = 1;
                o.total_price = round(goods);
                o.send_price = freight(s, goods);
                o.coupon_price = uc == null ? 0 : Math.min(Store.find(s.coupons, uc.coupon_id).val, o.total_price);
                o.pay_price = round(o.total_price + o.send_price - o.coupon_price);
                o.coupon_id = couponId;
                o.address = addr.pro_zone + " " + addr.address;
                o.order_user = addr.username;
                o.order_mobile = addr.mobile;
                o.remark = req.get("remark", "");
                o.create_time = Store.now();
                o.update_time = o.create_time;
                for (Store.OrderItem i : o.items) s.product(i.product_id).spec(i.spec_id).stock -= i.num;
                if (uc != null) uc.order_id = o.id;
                if (req.getInt("enter_type", 1) == 2) {
                    List<Integer> carIds = ids(req.get("car_id"));
                    s.carts.removeIf(c -> c.uid == u.uid && carIds.contains(c.id));
                }
                s.orders.add(o);
                return ok("下单成功", Json.obj("order_id", o.id, "uid", u.uid, "order_number", o.order_number, "pay_price", o.pay_price))
                        .with("zfend_time", PAY_SECONDS).with("balance", u.balance);
            } catch (Refusal r) {
                return refuse(r.getMessage());
            }
        });

        // pays an unpaid order: pay_type 3 from the balance (paid at once); 1 Alipay / 2 WeChat get the
        // SDK's order string / request, the order stays unpaid until the provider reports it paid
        b.route("/Pay/Pay", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            String number = req.get("order_number", "");
            Store.Order o = null;
            for (Store.Order x : s.orders) {
                if (x.uid == u.uid && x.order_number.equals(number)) o = x;
            }
            if (o == null) return refuse("订单不存在");
            expire(s, o);
            if (o.status == 8) return refuse("订单已超时关闭");
            if (o.status != 1) return refuse("该订单无需支付");
            int payType = req.getInt("pay_type", 0);
            if (payType == 3) {
                if (u.balance < o.pay_price) return refuse("美禾币余额不足");
                u.balance = round(u.balance - o.pay_price);
                s.addFlow(u, 1, 2, "订单支付", o.pay_price);
                o.status = 2;
                o.pay_type = 3;
                o.pay_time = Store.now();
                o.update_time = o.pay_time;
                return ok("支付成功", "");
            }
            if (payType == 1) {
                // The order string built here names a fixed app_id and carries no sign or
                // sign_type parameter, while the Alipay app payment flow expects an order string
                // signed with the merchant key; the Alipay SDK checks that signature and would not
                // take this string as a real payable order.
                return ok("app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&out_trade_no="
                        + o.order_number + "&total_amount=" + Json.money(o.pay_price) + "&subject=order");
            }
            if (payType == 2) {
                // The sign field is the fixed text local rather than a signature computed over
                // appid, partnerid, prepayid, package, noncestr and timestamp, which a WeChat Pay
                // APP payment request needs; prepayid is also made up from the order number
                // instead of coming from WeChat's unified order call, so the WeChat SDK would not
                // open a real payment with it.
                return ok(Json.obj("appid", "wx0000000000000000", "partnerid", "1900000000", "prepayid", "wx" + o.order_number,
                        "package", "Sign=WXPay", "noncestr", o.order_number, "timestamp", String.valueOf(System.currentTimeMillis() / 1000),
                        "sign", "local"));
            }
            return refuse("请选择支付方式");
        });

        // type 0 all, 1 unpaid, 2 to ship, 3 to receive (shipped or partly), 4 to review; balance beside data
        b.route("/Myorder/order_list", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            int type = req.getInt("type", 0);
            List<Store.Order> mine = Store.where(s.orders, o -> o.uid == u.uid && o.deleted == 0);
            mine.forEach(o -> expire(s, o));
            mine.removeIf(o -> type == 1 && o.status != 1 || type == 2 && o.status != 2
                    || type == 3 && o.status != 3 && o.status != 9 || type == 4 && o.status != 4);
            mine.sort(Comparator.comparingInt((Store.Order o) -> o.id).reversed());
            JsonArray rows = new JsonArray();
            for (Store.Order o : req.page(mine, PAGE_SIZE)) rows.add(order(s, o));
            return ok(rows).with("balance", u.balance);
        });

        // one order with product_list, gift_list and its parcels; balance and zfend_time beside data
        b.route("/Myorder/orderDetails", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Order o = mine(s, u, req.getInt("order_id", 0));
            if (o == null) return refuse("订单不存在");
            expire(s, o);
            JsonObject d = order(s, o);
            d.add("product_list", d.remove("son_list"));
            d.add("imgarr", new JsonArray());
            JsonArray gifts = new JsonArray();
            for (Store.OrderItem i : o.items) {
                if (i.is_gift == 1) {
                    gifts.add(Json.obj("product_id", i.product_id, "num", i.num,
                            "info_json", Json.obj("id", i.product_id, "title", i.title, "icon", i.imgurl),
                            "spec_info", Json.obj("id", i.spec_id, "gg_title", i.spec_title)));
                }
            }
            d.add("gift_list", gifts);
            d.addProperty("update_date", o.status == 4 || o.status == 5 || o.status == 7 || o.status == 8 ? o.update_time : "");
            d.addProperty("sure_time", o.status == 4 || o.status == 5 ? o.update_time : "");
            d.addProperty("pay_type_title", o.pay_type == 3 ? "美禾币" : o.pay_type == 1 ? "支付宝" : o.pay_type == 2 ? "微信" : "");
            d.addProperty("wuliu_info", "");
            return ok(d).with("balance", u.balance).with("zfend_time", left(o));
        });

        // cancel an unpaid order: its stock and coupon come back
        b.route("/Myorder/deleteOrder", req -> act(req, new int[]{1}, "当前订单不可取消", (s, o) -> {
            o.status = 7;
            restore(s, o);
            return "订单已取消";
        }));

        // delete a finished or closed order from the user's lists
        b.route("/Myorder/delOrder", req -> act(req, new int[]{4, 5, 6, 7, 8}, "当前订单不可删除", (s, o) -> {
            o.deleted = 1;
            return "订单已删除";
        }));

        // confirm receipt of a shipped order: it waits for the review
        b.route("/Myorder/sure_accept", req -> act(req, new int[]{3}, "当前订单不可确认收货", (s, o) -> {
            o.status = 4;
            return "确认收货成功";
        }));

        // the replacement's own admin: ship a paid order {order_id, company?, number?}
        b.route("/Admin/ship_order", req -> {
            Store s = req.store();
            Store.Order o = Store.find(s.orders, req.getInt("order_id", 0));
            if (o == null || o.status != 2) return refuse("订单不是待发货状态");
            Store.Parcel p = new Store.Parcel();
            p.id = o.parcels.size() + 1;
            p.company = req.get("company", "顺丰速运");
            p.code = "SF";
            p.number = req.get("number", "SF" + o.order_number);
            p.create_time = Store.now();
            o.parcels.add(p);
            o.status = 3;
            o.update_time = p.create_time;
            s.notice(o.uid, 4, "", "您的订单 " + o.order_number + " 已发货，" + p.company + " " + p.number, o.id, 0);
            return ok("已发货", parcel(o, p));
        });
    }

    private interface Change {
        String apply(Store s, Store.Order o);
    }

    /** A state change of one of the user's orders, allowed from the given states. */
    private static Reply act(Request req, int[] from, String refusal, Change change) {
        Store.User u = req.user();
        if (u == null) return badToken();
        Store s = req.store();
        Store.Order o = mine(s, u, req.getInt("order_id", 0));
        if (o == null) return refuse("订单不存在");
        expire(s, o);
        if (Arrays.stream(from).noneMatch(st -> st == o.status)) return refuse(refusal);
        String msg = change.apply(s, o);
        o.update_time = Store.now();
        return ok(msg, "");
    }

    private static Store.Order mine(Store s, Store.User u, int orderId) {
        Store.Order o = Store.find(s.orders, orderId);
        return o != null && o.uid == u.uid && o.deleted == 0 ? o : null;
    }

    /** One product's spec lines from [{spec_id, num}] (lines with no count are left out). */
    private static Pick pick(Store s, int productId, Store.AddOn addOn, JsonArray lines) {
        Store.Product p = s.product(productId);
        if (p == null) throw new Refusal("商品信息有误");
        Pick pk = new Pick(p, addOn);
        for (JsonElement e : lines) {
            JsonObject l = e.getAsJsonObject();
            int num = l.get("num").getAsInt();
            if (num <= 0) continue;
            Store.Spec spec = p.spec(l.get("spec_id").getAsInt());
            if (spec == null) throw new Refusal("商品规格有误");
            pk.specs.merge(spec, num, Integer::sum);
        }
        return pk;
    }

    private static void check(Pick pk) {
        if (pk.p.status != 1) throw new Refusal("「" + pk.p.title + "」已下架");
        for (Map.Entry<Store.Spec, Integer> e : pk.specs.entrySet()) {
            if (e.getValue() > e.getKey().stock) throw new Refusal("「" + pk.p.title + " " + e.getKey().title + "」库存不足");
        }
    }

    /** JSON text sent inside the JSON (spec_android, a gift's spec_list), or the array itself. */
    private static JsonArray specArray(JsonElement e) {
        if (e == null || e.isJsonNull()) return new JsonArray();
        return e.isJsonArray() ? e.getAsJsonArray() : JsonParser.parseString(e.getAsString()).getAsJsonArray();
    }

    private static Store.AddOn addOn(Store s, int productId, int addOnId) {
        for (Store.AddOn a : s.add_ons) {
            if (a.product_id == productId && a.addon_id == addOnId) return a;
        }
        return null;
    }

    /** Each gift of the bought products, with exactly gift_num pieces over the specs the buyer picked. */
    private static List<Store.OrderItem> giftItems(Store s, List<Pick> picks, JsonArray chosen) {
        List<Store.OrderItem> items = new ArrayList<>();
        for (Pick pk : picks) {
            if (pk.addOn != null) continue;
            for (Store.Gift g : Store.where(s.gifts, g -> g.product_id == pk.p.id)) {
                Store.Product gp = s.product(g.gift_id);
                if (gp == null) continue;
                JsonArray lines = null;
                for (JsonElement e : chosen) {
                    JsonObject c = e.getAsJsonObject();
                    if (c.get("product_id").getAsInt() == pk.p.id && c.get("id").getAsInt() == gp.id) lines = specArray(c.get("spec_list"));
                }
                Pick gift = lines == null ? null : pick(s, gp.id, null, lines);
                if (gift == null || gift.count() != g.gift_num) throw new Refusal("请选择" + gp.title + "赠品规格");
                for (Map.Entry<Store.Spec, Integer> e : gift.specs.entrySet()) {
                    if (e.getValue() > e.getKey().stock) throw new Refusal("赠品「" + gp.title + " " + e.getKey().title + "」库存不足");
                    items.add(item(gp, e.getKey(), 0, e.getValue(), 1));
                }
            }
        }
        return items;
    }

    private static Store.OrderItem item(Store.Product p, Store.Spec spec, double price, int num, int gift) {
        Store.OrderItem i = new Store.OrderItem();
        i.product_id = p.id;
        i.spec_id = spec.id;
        i.title = p.title;
        i.spec_title = spec.title;
        i.imgurl = spec.image.isEmpty() ? p.imgurl : spec.image;
        i.price = price;
        i.num = num;
        i.is_gift = gift;
        return i;
    }

    /** A confirm-screen row (the app's ProductResp): the card, spec_list, totals and the add-on offer. */
    private static JsonObject productRow(Store s, Pick pk, Map<Integer, Map<Integer, Integer>> addOnNums) {
        JsonObject row = ShopApi.card(s, pk.p);
        JsonArray specs = new JsonArray();
        for (Map.Entry<Store.Spec, Integer> e : pk.specs.entrySet()) {
            specs.add(Json.obj("spec_id", e.getKey().id, "spec_title", e.getKey().title, "num", e.getValue()));
        }
        row.add("spec_list", specs);
        row.addProperty("total_num", pk.count());
        row.addProperty("total_price", pk.total());
        row.addProperty("give_num", 0);
        for (Store.AddOn a : Store.where(s.add_ons, a -> a.product_id == pk.p.id)) {
            Store.Product x = s.product(a.addon_id);
            if (x == null || x.status != 1) continue;
            Map<Integer, Integer> nums = addOnNums.getOrDefault(x.id, new LinkedHashMap<>());
            JsonArray sons = new JsonArray();
            for (Store.Spec sp : x.specs) {
                sons.add(Json.obj("id", sp.id, "product_id", x.id, "gg_title", sp.title, "stock", sp.stock,
                        "spec_image_url", sp.image, "num", nums.getOrDefault(sp.id, 0)));
            }
            row.add("exchange", Json.obj("id", x.id, "title", x.title, "imgurl", x.imgurl, "new_price", a.price,
                    "old_price", x.price(), "son_list", sons));
        }
        return row;
    }

    static double freight(Store s, double goods) {
        return goods >= s.settings.free_freight ? 0 : s.settings.freight;
    }

    static Store.Address defaultAddress(Store s, Store.User u) {
        List<Store.Address> mine = Store.where(s.addresses, a -> a.uid == u.uid);
        for (Store.Address a : mine) {
            if (a.is_default == 1) return a;
        }
        return mine.isEmpty() ? null : mine.get(0);
    }

    /** An address as the app's AddressResp. */
    static JsonObject address(Store.Address a) {
        return Json.obj("id", a.id, "uid", a.uid, "username", a.username, "mobile", a.mobile,
                "province_id", a.province_id, "city_id", a.city_id, "county_id", a.county_id,
                "pro_zone", a.pro_zone, "zone_title", a.pro_zone, "address", a.address,
                "xx_address", a.pro_zone + " " + a.address, "is_default", a.is_default, "status", 1,
                "create_time", a.create_time, "update_time", a.update_time);
    }

    /** The user's unused, unexpired coupons whose threshold the goods reach. */
    static List<Store.UserCoupon> usableCoupons(Store s, Store.User u, double goods) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new java.util.Date());
        return Store.where(s.user_coupons, uc -> {
            Store.Coupon c = Store.find(s.coupons, uc.coupon_id);
            return uc.uid == u.uid && uc.order_id == 0 && c != null && c.end_date.compareTo(today) >= 0 && goods >= c.man;
        });
    }

    /** A held coupon as the app's CouponResp (id is the held coupon's). */
    static JsonObject coupon(Store s, Store.UserCoupon uc) {
        Store.Coupon c = Store.find(s.coupons, uc.coupon_id);
        return Json.obj("id", uc.id, "title", c.title, "mj_title", c.man > 0 ? "满" + Json.money(c.man) + "可用" : "无门槛",
                "val", c.val, "end_time", c.end_date + " 23:59:59", "end_date", c.end_date, "get_time", uc.get_time);
    }

    /** Seconds left to pay an unpaid order (0 once the time is up or it is no longer unpaid). */
    static long left(Store.Order o) {
        if (o.status != 1) return 0;
        try {
            long created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(o.create_time).getTime();
            return Math.max(0, PAY_SECONDS - (System.currentTimeMillis() - created) / 1000);
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Closes an unpaid order whose time to pay is up. */
    static void expire(Store s, Store.Order o) {
        if (o.status == 1 && left(o) == 0) {
            o.status = 8;
            o.update_time = Store.now();
            restore(s, o);
        }
    }

    /** Puts back the stock an order took and frees its coupon. */
    static void restore(Store s, Store.Order o) {
        for (Store.OrderItem i : o.items) {
            Store.Product p = s.product(i.product_id);
            Store.Spec spec = p == null ? null : p.spec(i.spec_id);
            if (spec != null) spec.stock += i.num;
        }
        for (Store.UserCoupon uc : s.user_coupons) {
            if (uc.order_id == o.id) uc.order_id = 0;
        }
    }

    static String statusMsg(int status) {
        switch (status) {
            case 1: return "待付款";
            case 2: return "待发货";
            case 9: return "部分发货";
            case 3: return "待收货";
            case 4: return "待评价";
            case 5: return "已完成";
            case 6: return "退款成功";
            case 7: return "已取消";
            default: return "已关闭";
        }
    }

    /** An order as the app's OrderResp (the details add their own fields to it). */
    static JsonObject order(Store s, Store.Order o) {
        Store.Parcel first = o.parcels.isEmpty() ? null : o.parcels.get(0);
        JsonArray wuliu = new JsonArray();
        for (Store.Parcel p : o.parcels) wuliu.add(parcel(o, p));
        return Json.obj("id", o.id, "uid", o.uid, "order_number", o.order_number, "status", o.status, "order_status", o.status,
                "pay_status", o.status == 1 || o.status == 7 || o.status == 8 ? 0 : 1, "after_status", o.afterStatus(),
                "user_status", 0, "is_ready", 0, "order_type", 1, "screen_type", 2, "is_freeze", 0,
                "pay_type", o.pay_type, "coupon_id", o.coupon_id, "total_price", o.total_price, "send_price", o.send_price,
                "coupon_price", o.coupon_price, "pay_price", o.pay_price, "remark", o.remark, "address", o.address,
                "order_user", o.order_user, "order_mobile", o.order_mobile, "pay_time", o.pay_time, "end_time", "",
                "wuliu_code", first == null ? "" : first.code, "wuliu_number", first == null ? "" : first.number,
                "trade_no", "", "trade_log", "", "create_time", o.create_time, "create_date", o.create_time,
                "update_time", o.update_time, "zfend_time", left(o), "imgarr", "", "son_list", sons(o), "wuliu", wuliu,
                "status_info", Json.obj("orderStatus", o.status, "after_status", o.afterStatus(), "msg", statusMsg(o.status)));
    }

    /** The bought goods per product (gifts are listed apart): spec_info and the product's info_json. */
    static JsonArray sons(Store.Order o) {
        Map<Integer, List<Store.OrderItem>> byProduct = new LinkedHashMap<>();
        for (Store.OrderItem i : o.items) {
            if (i.is_gift == 0) byProduct.computeIfAbsent(i.product_id, k -> new ArrayList<>()).add(i);
        }
        boolean shipped = o.status == 3 || o.status == 4 || o.status == 5;
        JsonArray sons = new JsonArray();
        for (List<Store.OrderItem> items : byProduct.values()) {
            Store.OrderItem head = items.get(0);
            JsonArray specs = new JsonArray();
            int num = 0, after = 0;
            double total = 0;
            for (Store.OrderItem i : items) {
                specs.add(Json.obj("spec_id", i.spec_id, "spec_title", i.spec_title, "num", i.num));
                num += i.num;
                total += i.price * i.num;
                if (after == 0) after = i.after_status;
            }
            sons.add(Json.obj("id", head.product_id, "order_id", o.id, "product_id", head.product_id, "buyafter_id", head.buyafter_id,
                    "num", num, "order_list_status", shipped ? 1 : 0, "apply_type", head.apply_type, "after_status", after, "give_num", 0,
                    "new_price", head.price, "update_time", o.update_time, "spec_info", specs,
                    "info_json", Json.obj("id", head.product_id, "title", head.title, "icon", head.imgurl, "imgurl", head.imgurl,
                            "new_price", head.price, "total_num", num, "total_price", round(total), "give_num", 0, "spec_list", specs)));
        }
        return sons;
    }

    /** A parcel as the app's LogisticsResp. */
    static JsonObject parcel(Store.Order o, Store.Parcel p) {
        return Json.obj("id", p.id, "order_id", o.id, "logistics_title", p.company, "wuliu_number", p.number,
                "wuliu_code", p.code, "AcceptTime", p.create_time, "AcceptStation", "已发货", "Action", 1, "Location", "");
    }

    private static List<Integer> ids(String text) {
        List<Integer> ids = new ArrayList<>();
        for (String part : (text == null ? "" : text).split(",")) {
            if (!part.trim().isEmpty()) ids.add(Integer.parseInt(part.trim()));
        }
        return ids;
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }
}
