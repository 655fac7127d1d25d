// Stand-in for the app's backend (a local replacement, not the real server): the assistant chat, and a
// stand-in for the hosted AI model behind it (a service no registry serves). The "model" here is NOT a
// language model: a small rule-based responder that builds each answer from the words of the question it was
// given (topic words; the store's products, brands and categories named in it) and the asker's own orders and plans.
package com.valtavia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static com.valtavia.server.Reply.badToken;
import static com.valtavia.server.Reply.ok;
import static com.valtavia.server.Reply.refuse;

final class AssistantApi {
    /** The quick questions offered above the history. */
    static final String[] QUESTIONS = {"有什么推荐的商品？", "我的订单什么时候发货？", "怎么申请退款？", "我最近有哪些预约？"};

    private AssistantApi() {
    }

    static void register(Backend b) {
        // the user's chat, oldest first, and the quick questions
        b.route("/account/chatHistory", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            JsonArray list = new JsonArray();
            for (Store.ChatRecord r : Store.where(req.store().chat_records, r -> r.uid == u.uid)) list.add(row(req, u, r));
            return ok(Json.obj("list", list, "questions", Json.arr((Object[]) QUESTIONS)));
        });
        // keeps the question and the stand-in's answer; replies both rows
        b.route("/account/setDeepseekRecord", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            String question = req.get("content", "").trim();
            if (question.isEmpty()) return refuse("请输入内容");
            Store s = req.store();
            Store.ChatRecord asked = record(s, u, "user", question);
            Store.ChatRecord answered = record(s, u, "assistant", answer(s, u, question));
            return ok(Json.arr(row(req, u, asked), row(req, u, answered)));
        });
    }

    private static Store.ChatRecord record(Store s, Store.User u, String role, String content) {
        Store.ChatRecord r = new Store.ChatRecord();
        r.id = Store.nextId(s.chat_records);
        r.uid = u.uid;
        r.role = role;
        r.content = content;
        r.create_time = Store.now();
        s.chat_records.add(r);
        return r;
    }

    private static JsonObject row(Request req, Store.User u, Store.ChatRecord r) {
        String icon = !r.role.equals("user") ? "" : u.head_img.startsWith("/") ? req.backend().baseUrl() + u.head_img : u.head_img;
        return Json.obj("id", r.id, "role", r.role, "content", r.content, "head_icon", icon, "create_time", r.create_time);
    }

    // ---------------------------------------------------------------- the model stand-in

    /** The answer built from the question's words; one line per topic the question touches. */
    static String answer(Store s, Store.User u, String question) {
        String q = question.replaceAll("[？?。！!，,\\s]+$", "");
        List<Store.Product> named = named(s, q);
        List<String> lines = new ArrayList<>();
        if (any(q, "你好", "您好", "在吗", "hello", "hi")) lines.add("你好，" + u.username + "！");
        boolean listed = false;
        if (any(q, "价格", "多少钱", "价钱", "贵", "便宜")) {
            lines.add(named.isEmpty() ? "您想问哪件商品的价格？告诉我商品名称或品牌，我来查。" : "价格：" + priced(named) + "。");
            listed = true;
        }
        if (any(q, "推荐", "哪款", "哪个好", "适合", "买什么")) {
            lines.add("为您推荐：" + priced(named.isEmpty() ? Store.where(s.products, p -> p.status == 1 && p.hot == 1) : named) + "。");
            listed = true;
        }
        if (any(q, "发货", "物流", "快递", "到货", "订单")) lines.add(orders(s, u));
        if (any(q, "退款", "退货", "售后", "换货")) lines.add(refunds(s, u));
        if (any(q, "预约", "计划", "日程", "安排")) lines.add(plans(s, u));
        if (any(q, "优惠", "秒杀", "活动", "折扣")) lines.add(seckill(s));
        if (!listed && !named.isEmpty()) lines.add("与「" + q + "」相关的商品有：" + priced(named) + "，可在商城搜索查看详情。");
        if (lines.isEmpty() || lines.size() == 1 && lines.get(0).startsWith("你好")) {
            lines.add("关于「" + q + "」，商城里暂时没有找到相关内容。您可以告诉我商品名称、品牌，或问订单、售后、预约方面的问题。");
        }
        return String.join("\n", lines);
    }

    private static boolean any(String q, String... words) {
        for (String w : words) {
            if (q.toLowerCase().contains(w)) return true;
        }
        return false;
    }

    /** Products the question names: by brand, category, or two characters in a row of a title word. */
    private static List<Store.Product> named(Store s, String q) {
        List<Store.Product> found = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (Store.Product p : s.products) {
            if (p.status != 1) continue;
            int score = 0;
            Store.Brand brand = Store.find(s.brands, p.bid);
            if (brand != null && q.contains(brand.title)) score += 2;
            for (Store.Category c = Store.find(s.categories, p.cid); c != null; c = Store.find(s.categories, c.pid)) {
                if (q.contains(c.title)) score += 2;
                if (c.pid == 0) break;
            }
            for (String word : p.title.split("\\s+")) {
                for (int i = 0; i + 2 <= word.length(); i++) {
                    if (q.contains(word.substring(i, i + 2))) score++;
                }
            }
            if (score >= 2) {
                int at = 0;
                while (at < scores.size() && scores.get(at) >= score) at++;
                found.add(at, p);
                scores.add(at, score);
            }
        }
        return found;
    }

    private static String priced(List<Store.Product> products) {
        List<String> items = new ArrayList<>();
        for (Store.Product p : products.subList(0, Math.min(3, products.size()))) {
            items.add("「" + p.title + "」¥" + Json.money(p.is_seckill == 1 ? p.seckill_price : p.price()));
        }
        return items.isEmpty() ? "暂无在售商品" : String.join("、", items);
    }

    private static String orders(Store s, Store.User u) {
        int unpaid = 0, toShip = 0, shipped = 0;
        for (Store.Order o : Store.where(s.orders, o -> o.uid == u.uid && o.deleted == 0)) {
            if (o.status == 1) unpaid++;
            if (o.status == 2) toShip++;
            if (o.status == 3 || o.status == 9) shipped++;
        }
        if (unpaid + toShip + shipped == 0) return "您目前没有待付款、待发货或运输中的订单；付款后的订单一般在 48 小时内发货。";
        return "您有待付款订单 " + unpaid + " 个、待发货 " + toShip + " 个、已发货 " + shipped
                + " 个；付款后一般 48 小时内发货，发货后可在「我的订单」里查看物流。";
    }

    private static String refunds(Store s, Store.User u) {
        int open = 0;
        for (Store.Order o : Store.where(s.orders, o -> o.uid == u.uid)) {
            int a = o.afterStatus();
            if (a == 1 || a == 2 || a == 4 || a == 6) open++;
        }
        return "申请退款：在「我的订单」里打开订单，点「申请退款」，选择商品和原因后提交；审核通过后按提示寄回。"
                + (open == 0 ? "您目前没有处理中的售后。" : "您有 " + open + " 个订单的售后正在处理。");
    }

    private static String plans(Store s, Store.User u) {
        List<Store.Plan> open = Store.where(s.plans, p -> p.uid == u.uid && p.is_complete == 0);
        open.sort(Comparator.comparing((Store.Plan p) -> p.plan_time));
        if (open.isEmpty()) return "您没有未完成的预约，可以在「我的」-「预约」里添加。";
        List<String> items = new ArrayList<>();
        for (Store.Plan p : open.subList(0, Math.min(3, open.size()))) items.add(p.plan_time + " " + p.content);
        return "您未完成的预约有 " + open.size() + " 个：" + String.join("；", items) + "。";
    }

    private static String seckill(Store s) {
        List<Store.Product> on = Store.where(s.products, p -> p.status == 1 && p.is_seckill == 1);
        return on.isEmpty() ? "当前没有秒杀活动。" : "正在秒杀：" + priced(on) + "。";
    }
}
