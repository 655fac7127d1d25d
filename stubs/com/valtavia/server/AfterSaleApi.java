// Stand-in for the app's backend (a local replacement, not the real server): after the sale — tracking a
// shipped order's parcels, reviewing a received order, refunds and returns.
package com.valtavia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static com.valtavia.server.Reply.badToken;
import static com.valtavia.server.Reply.ok;
import static com.valtavia.server.Reply.refuse;

/**
 * A parcel's trace follows from when it was sent (TRACE: hours after, station); a received order shows it
 * signed for. An after-sale application (Store.AfterSale) moves 1 applied → 2 agreed or 3 refused; a
 * return is sent back by courier (4) and received (6); a refund (5) puts a balance payment back on the
 * balance; the user cancels it (0) while it is applied or agreed. Its goods carry its state in
 * OrderItem.after_status, so the order screens show it.
 */
final class AfterSaleApi {
    static final int PAGE_SIZE = 10;
    /** Days to send a return back once it is agreed. */
    static final int SEND_BACK_DAYS = 5;
    static final String[] REASONS = {"不想要了", "商品质量问题", "商品与描述不符", "收到商品破损", "发错货", "其他"};
    static final String[] COURIERS = {"顺丰速运", "中通快递", "圆通速递", "韵达快递", "申通快递", "邮政EMS"};
    static final Object[][] TRACE = {
            {0, "【%s】已揽收，快件正在发往转运中心"},
            {6, "快件已到达【上海转运中心】，正在发往目的地"},
            {24, "快件正在派送中，请保持电话畅通"},
            {26, "快件已签收，感谢使用%s"}};

    private AfterSaleApi() {
    }

    static void register(Backend b) {
        // one parcel's trace, newest first: data.wuliu_info.Traces (wuliu_id 0: the first parcel)
        b.route("/Myorder/logistics_info", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store.Order o = order(req, u);
            if (o == null) return refuse("订单不存在");
            Store.Parcel p = parcel(o, req.getInt("wuliu_id", 0), null);
            JsonArray traces = new JsonArray();
            if (p != null) {
                for (String[] t : trace(o, p)) traces.add(Json.obj("AcceptTime", t[0], "AcceptStation", t[1], "Action", 1, "Location", ""));
            }
            return ok(Json.obj("wuliu_info", Json.obj("Traces", traces, "LogisticCode", p == null ? "" : p.number,
                    "ShipperCode", p == null ? "" : p.code)));
        });

        // the order's parcels: name, number and the goods in each
        b.route("/order/wuli_by_order_id", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Order o = order(req, u);
            if (o == null) return refuse("订单不存在");
            JsonArray rows = new JsonArray();
            for (int i = 0; i < o.parcels.size(); i++) {
                Store.Parcel p = o.parcels.get(i);
                rows.add(Json.obj("id", p.id, "order_id", o.id, "name", "包裹" + (i + 1), "logistics_title", p.company,
                        "wuliu_number", p.number, "son_list", goods(s, o, p.product_ids)));
            }
            return ok(rows);
        });

        // one parcel by its number: its goods, a photo, the company and the trace (ftime, context)
        b.route("/order/wuliu_detail", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Order o = order(req, u);
            if (o == null) return refuse("订单不存在");
            Store.Parcel p = parcel(o, 0, req.get("wuliu_number", ""));
            if (p == null) return refuse("暂无该包裹的物流信息");
            JsonArray sons = goods(s, o, p.product_ids);
            JsonArray list = new JsonArray();
            for (String[] t : trace(o, p)) list.add(Json.obj("ftime", t[0], "context", t[1]));
            String photo = sons.size() == 0 ? "" : sons.get(0).getAsJsonObject().getAsJsonObject("info_json").get("imgurl").getAsString();
            return ok(Json.obj("id", p.id, "order_id", o.id, "wuliu_number", p.number, "logistics_title", p.company,
                    "imgarr", photo, "son_list", sons, "wuliu_list", list));
        });

        // reviews of a received order, one per product: [{return_id, product_id, content, imgarr "1,2", comment_type}]
        b.route("/Comment/add_comment", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Order o = order(req, u);
            if (o == null) return refuse("订单不存在");
            if (o.status != 4) return refuse("该订单不可评价");
            JsonArray entries = req.getJsonArray("arrinfo_android");
            if (entries.size() == 0) return refuse("请填写评价内容");
            List<Store.Review> reviews = new ArrayList<>();
            for (JsonElement e : entries) {
                JsonObject c = e.getAsJsonObject();
                int productId = c.get("product_id").getAsInt();
                int type = c.has("comment_type") ? c.get("comment_type").getAsInt() : 0;
                String content = c.has("content") ? c.get("content").getAsString().trim() : "";
                List<Store.OrderItem> items = items(o, productId);
                if (items.isEmpty()) return refuse("评价的商品不在该订单中");
                if (type < 1 || type > 3 || content.isEmpty()) return refuse("请选择评价类型并填写评价内容");
                Store.Review r = new Store.Review();
                r.uid = u.uid;
                r.product_id = productId;
                r.order_id = o.id;
                r.spec_title = String.join(" ", specs(items));
                r.content = content;
                r.comment_type = type;
                r.images = urls(s, c.has("imgarr") ? c.get("imgarr").getAsString() : "");
                r.create_time = Store.now();
                reviews.add(r);
            }
            for (Store.Review r : reviews) {
                r.id = Store.nextId(s.reviews);
                s.reviews.add(r);
            }
            o.status = 5;
            o.update_time = Store.now();
            return ok("评价成功", "");
        });

        // the user's reviews of one order (the app's CommentResp with the bought goods in productInfo)
        b.route("/Comment/comment_list", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Order o = order(req, u);
            if (o == null) return refuse("订单不存在");
            JsonArray list = new JsonArray();
            for (Store.Review r : Store.where(s.reviews, r -> r.order_id == o.id && r.uid == u.uid)) {
                List<Store.OrderItem> items = items(o, r.product_id);
                Store.Product p = s.product(r.product_id);
                int num = 0;
                for (Store.OrderItem i : items) num += i.num;
                Store.OrderItem head = items.isEmpty() ? null : items.get(0);
                String title = head != null ? head.title : p != null ? p.title : "";
                String img = head != null ? head.imgurl : p != null ? p.imgurl : "";
                JsonArray imgs = new JsonArray();
                for (String url : r.images) imgs.add(Json.obj("type", 1, "imgurl", url));
                list.add(Json.obj("id", r.id, "uid", r.uid, "return_id", r.product_id, "product_id", r.product_id,
                        "content", r.content, "comment_type", r.comment_type, "imgarr", imgs, "create_date_b", r.create_time,
                        "productInfo", Json.obj("title", title, "new_price", head == null ? 0 : head.price, "num", num,
                                "info_json_android", Json.obj("title", title, "imgurl", img))));
            }
            return ok(Json.obj("list", list));
        });

        // what an application for these goods gives back, and whether a return is possible (apply_type 1: refund only)
        b.route("/order/get_after_money", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Order o = order(req, u);
            if (o == null) return refuse("订单不存在");
            String why = check(o, ids(req.get("product_id")), null);
            if (why != null) return refuse(why);
            return ok(Json.obj("total_price", amount(s, o, ids(req.get("product_id")), req.getInt("is_part", 2), 0),
                    "apply_type", o.status == 2 ? 1 : 2));
        });

        b.route("/Buyafter/apply_reason", req -> {
            if (req.user() == null) return badToken();
            return ok(options(REASONS));
        });

        // applies (or applies again with buyafter_id): data.refund_id
        b.route("/Buyafter/add_apply", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Order o = order(req, u);
            if (o == null) return refuse("订单不存在");
            Store.AfterSale a = null;
            if (req.getInt("buyafter_id", 0) != 0) {
                a = mine(s, u, req.getInt("buyafter_id", 0));
                if (a == null || a.order_id != o.id || a.status != 0 && a.status != 3) return refuse("该售后申请不可修改");
            }
            List<Integer> products = ids(req.get("order_list_id"));
            String why = check(o, products, a);
            if (why != null) return refuse(why);
            int type = req.getInt("apply_type", 0);
            if (type != 1 && type != 2) return refuse("请选择售后类型");
            if (type == 2 && o.status == 2) return refuse("待发货订单只能选择仅退款");
            int reason = req.getInt("reason_id", 0);
            if (reason < 1 || reason > REASONS.length) return refuse("请选择退款原因");
            if (req.get("content", "").trim().isEmpty()) return refuse("请输入退款说明");
            boolean added = a == null;
            if (added) {
                a = new Store.AfterSale();
                a.id = Store.nextId(s.after_sales);
                a.uid = u.uid;
                a.order_id = o.id;
            } else {
                for (int pid : a.product_ids) setItems(o, pid, 0, 0);
            }
            a.product_ids = products;
            a.apply_type = type;
            a.is_part = req.getInt("is_part", 2);
            a.reason_id = reason;
            a.content = req.get("content").trim();
            a.images = urls(s, req.get("imgarr"));
            a.refund_price = amount(s, o, products, a.is_part, a.id);
            a.status = 1;
            a.create_time = Store.now();
            a.update_time = a.create_time;
            a.check_time = "";
            if (added) s.after_sales.add(a);
            for (int pid : products) setItems(o, pid, 1, a.id);
            return ok("提交成功", Json.obj("refund_id", a.id));
        });

        // the user cancels an application that is waiting or agreed: its goods are free again
        b.route("/Buyafter/return_refund", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.AfterSale a = mine(s, u, req.getInt("buyafter_id", 0));
            if (a == null) return refuse("售后申请不存在");
            if (a.status != 1 && a.status != 2) return refuse("当前状态不可撤销");
            a.status = 0;
            a.update_time = Store.now();
            Store.Order o = Store.find(s.orders, a.order_id);
            for (int pid : a.product_ids) setItems(o, pid, 0, a.id);
            return ok("已撤销退款申请", "");
        });

        b.route("/Buyafter/kuaidi_list", req -> {
            if (req.user() == null) return badToken();
            return ok(options(COURIERS));
        });

        // the courier and number of an agreed return: the goods are on their way back
        b.route("/Buyafter/add_kuaidi", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.AfterSale a = mine(s, u, req.getInt("buyafter_id", 0));
            if (a == null) return refuse("售后申请不存在");
            if (a.status != 2 || a.apply_type != 2) return refuse("当前状态不可填写快递单号");
            if (req.get("kuaidi_company", "").trim().isEmpty()) return refuse("请选择快递公司");
            if (req.get("kuaidi_hao", "").trim().isEmpty()) return refuse("请输入快递单号");
            a.kuaidi_company = req.get("kuaidi_company").trim();
            a.kuaidi_hao = req.get("kuaidi_hao").trim();
            a.kuaidi_time = Store.now();
            a.update_time = a.kuaidi_time;
            a.status = 4;
            for (int pid : a.product_ids) setItems(Store.find(s.orders, a.order_id), pid, 4, a.id);
            return ok("提交成功", "");
        });

        // the user's applications, newest first, a page at a time
        b.route("/Myorder/after_order_list", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            List<Store.AfterSale> mine = Store.where(s.after_sales, a -> a.uid == u.uid);
            mine.sort(Comparator.comparingInt((Store.AfterSale a) -> a.id).reversed());
            JsonArray rows = new JsonArray();
            for (Store.AfterSale a : req.page(mine, PAGE_SIZE)) rows.add(application(s, a));
            return ok(rows);
        });

        b.route("/Myorder/after_order_detail", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.AfterSale a = mine(s, u, req.getInt("id", 0));
            if (a == null) return refuse("售后申请不存在");
            return ok(application(s, a));
        });

        // the replacement's own admin: {id, action agree|refuse|receive|refund}
        b.route("/Admin/after_handle", req -> {
            Store s = req.store();
            Store.AfterSale a = Store.find(s.after_sales, req.getInt("id", 0));
            if (a == null) return refuse("售后申请不存在");
            Store.Order o = Store.find(s.orders, a.order_id);
            String action = req.get("action", "");
            int to;
            if (action.equals("agree") && a.status == 1) to = 2;
            else if (action.equals("refuse") && a.status == 1) to = 3;
            else if (action.equals("receive") && a.status == 4) to = 6;
            else if (action.equals("refund") && (a.status == 2 && a.apply_type == 1 || a.status == 6)) to = 5;
            else return refuse("当前状态不可操作");
            a.status = to;
            a.update_time = Store.now();
            if (to == 2 || to == 3) a.check_time = a.update_time;
            if (to == 2) s.notice(a.uid, 4, "", "您的退款申请已同意", a.id, 9);
            if (to == 6) a.receive_time = a.update_time;
            for (int pid : a.product_ids) setItems(o, pid, to, a.id);
            if (to == 5) {
                a.refund_time = a.update_time;
                Store.User owner = s.user(a.uid);
                if (o.pay_type == 3) {
                    owner.balance = OrderApi.round(owner.balance + a.refund_price);
                    s.addFlow(owner, 1, 1, "售后退款", a.refund_price);
                }
                if (o.items.stream().allMatch(i -> i.is_gift == 1 || i.after_status == 5)) o.status = 6;
                o.update_time = a.update_time;
            }
            return ok(application(s, a));
        });
    }

    private static Store.Order order(Request req, Store.User u) {
        Store.Order o = Store.find(req.store().orders, req.getInt("order_id", 0));
        return o != null && o.uid == u.uid && o.deleted == 0 ? o : null;
    }

    private static Store.AfterSale mine(Store s, Store.User u, int id) {
        Store.AfterSale a = Store.find(s.after_sales, id);
        return a != null && a.uid == u.uid ? a : null;
    }

    /** By its id within the order, else by its number, else the first one (null when nothing was sent). */
    private static Store.Parcel parcel(Store.Order o, int id, String number) {
        for (Store.Parcel p : o.parcels) {
            if (id != 0 ? p.id == id : number != null && !number.isEmpty() && p.number.equals(number)) return p;
        }
        return id == 0 && (number == null || number.isEmpty()) && !o.parcels.isEmpty() ? o.parcels.get(0) : null;
    }

    /** [time, station] newest first: the stations reached by now, all of them once the order is received. */
    static List<String[]> trace(Store.Order o, Store.Parcel p) {
        List<String[]> out = new ArrayList<>();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        long sent;
        try {
            sent = f.parse(p.create_time).getTime();
        } catch (ParseException e) {
            return out;
        }
        boolean received = o.status == 4 || o.status == 5;
        for (Object[] t : TRACE) {
            long at = sent + (int) t[0] * 3600_000L;
            if (!received && at > System.currentTimeMillis()) break;
            out.add(0, new String[]{f.format(new Date(at)), String.format((String) t[1], p.company)});
        }
        return out;
    }

    /** The bought goods (no gifts) of these products, one row per product as the order screens list them. */
    private static JsonArray goods(Store s, Store.Order o, List<Integer> productIds) {
        Store.Order part = new Store.Order();
        part.id = o.id;
        part.status = o.status;
        part.update_time = o.update_time;
        for (Store.OrderItem i : o.items) {
            if (productIds.isEmpty() || productIds.contains(i.product_id)) part.items.add(i);
        }
        return OrderApi.sons(part);
    }

    private static List<Store.OrderItem> items(Store.Order o, int productId) {
        return Store.where(o.items, i -> i.product_id == productId && i.is_gift == 0);
    }

    private static List<String> specs(List<Store.OrderItem> items) {
        List<String> out = new ArrayList<>();
        for (Store.OrderItem i : items) out.add(i.spec_title);
        return out;
    }

    private static void setItems(Store.Order o, int productId, int afterStatus, int applicationId) {
        for (Store.OrderItem i : items(o, productId)) {
            i.after_status = afterStatus;
            i.buyafter_id = applicationId;
        }
    }

    /** Why these goods can't go to after-sale (null: they can); goods of the re-applied application are free for it. */
    private static String check(Store.Order o, List<Integer> productIds, Store.AfterSale again) {
        if (o.status != 2 && o.status != 3 && o.status != 9) return "该订单不可申请售后";
        if (productIds.isEmpty()) return "请选择需要售后的商品";
        for (int pid : productIds) {
            List<Store.OrderItem> items = items(o, pid);
            if (items.isEmpty()) return "售后商品不在该订单中";
            int st = items.get(0).after_status;
            boolean ownAgain = again != null && items.get(0).buyafter_id == again.id;
            if (st != 0 && st != 3 && !ownAgain) return "「" + items.get(0).title + "」已在售后中";
        }
        return null;
    }

    /** The whole order gives back what was paid; part of it its goods, up to what is left after other refunds. */
    private static double amount(Store s, Store.Order o, List<Integer> productIds, int isPart, int applicationId) {
        double left = o.pay_price;
        for (Store.AfterSale a : s.after_sales) {
            if (a.order_id == o.id && a.id != applicationId && a.status != 0 && a.status != 3) left -= a.refund_price;
        }
        if (isPart == 1) return OrderApi.round(Math.max(0, left));
        double goods = 0;
        for (int pid : productIds) {
            for (Store.OrderItem i : items(o, pid)) goods += i.price * i.num;
        }
        return OrderApi.round(Math.max(0, Math.min(goods, left)));
    }

    /** Upload ids "3,4" as the urls they are served at. */
    private static List<String> urls(Store s, String ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids(ids)) {
            Store.Upload up = s.upload(id);
            if (up != null) out.add(up.url);
        }
        return out;
    }

    private static JsonArray options(String[] titles) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < titles.length; i++) a.add(Json.obj("id", i + 1, "title", titles[i]));
        return a;
    }

    static String statusMsg(int status) {
        switch (status) {
            case 0: return "已撤销";
            case 1: return "待审核";
            case 2: return "已同意";
            case 3: return "已拒绝";
            case 4: return "待商家收货";
            case 5: return "退款成功";
            default: return "商家已收货";
        }
    }

    /** An application as the list rows and the details screen read it. */
    private static JsonObject application(Store s, Store.AfterSale a) {
        Store.Order o = Store.find(s.orders, a.order_id);
        JsonArray imgs = new JsonArray();
        for (String url : a.images) imgs.add(Json.obj("type", 1, "imgurl", url));
        StringBuilder ids = new StringBuilder();
        for (int pid : a.product_ids) ids.append(ids.length() > 0 ? "," : "").append(pid);
        return Json.obj("id", a.id, "uid", a.uid, "order_id", a.order_id, "order_number", o.order_number,
                "product_id", ids.toString(), "is_part", a.is_part, "apply_type", a.apply_type, "reason_id", a.reason_id,
                "apply_reason", REASONS[a.reason_id - 1], "content", a.content, "imgarr", imgs,
                "refund_price", a.refund_price, "coupon_price", o.coupon_price, "send_price", o.send_price,
                "order_status", Json.obj("orderStatus", a.status, "msg", statusMsg(a.status)),
                "WEB_ACCEPT_PERSON", s.settings.return_person, "WEB_ACCEPT_MOBILE", s.settings.return_mobile,
                "WEB_ACCEPT_ADDRESS", s.settings.return_address, "order_jh_out_time", sendBackLeft(a),
                "kuaidi_company", a.kuaidi_company, "kuaidi_hao", a.kuaidi_hao,
                "create_date", a.create_time, "update_date", a.update_time, "check_date", a.check_time,
                "kuaidi_date", a.kuaidi_time, "sh_date", a.receive_time, "refund_date", a.refund_time,
                "son_list", goods(s, o, a.product_ids));
    }

    /** Seconds left to send an agreed return back (0 for anything else). */
    private static long sendBackLeft(Store.AfterSale a) {
        if (a.status != 2 || a.apply_type != 2) return 0;
        try {
            long agreed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(a.check_time).getTime();
            return Math.max(0, SEND_BACK_DAYS * 86400L - (System.currentTimeMillis() - agreed) / 1000);
        } catch (ParseException e) {
            return 0;
        }
    }

    private static List<Integer> ids(String text) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (String part : (text == null ? "" : text).split(",")) {
            try {
                if (!part.trim().isEmpty()) ids.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                // not an id: left out
            }
        }
        return new ArrayList<>(ids);
    }
}
