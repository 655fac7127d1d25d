// Stand-in for the app's backend (a local replacement, not the real server): the customer's side of
// customer service (/CustomerService/*, uid + token as everywhere); KefuApi registers it with its socket hub.
package com.valtavia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static com.valtavia.server.Reply.badToken;
import static com.valtavia.server.Reply.ok;
import static com.valtavia.server.Reply.refuse;

final class ServiceApi {
    /** Messages per page of the history; orders per page of the order sheet. */
    static final int PAGE_SIZE = 20;

    private ServiceApi() {
    }

    static void register(Backend b, KefuApi.Hub hub) {
        // the customer's conversation (the latest, whatever its state); a first one is opened and queued
        b.route("/CustomerService/ensure", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Conversation c = latest(s, u);
            if (c == null) {
                c = new Store.Conversation();
                c.id = Store.nextId(s.conversations);
                c.uid = u.uid;
                c.create_time = Store.now();
                c.update_time = c.create_time;
                s.conversations.add(c);
                hub.toStaff(Json.obj("action", "queue_update"));
            }
            return ok(Json.obj("conversation", KefuApi.conversation(b, s, c)));
        });

        b.route("/CustomerService/current", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Conversation c = latest(s, u);
            return ok(Json.obj("conversation", c == null ? Json.nul() : KefuApi.conversation(b, s, c)));
        });

        // a page of the history, oldest first: the newest page, or the one before before_id
        b.route("/CustomerService/messages", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Conversation c = mine(req, u);
            if (c == null) return refuse("会话不存在");
            int before = req.getInt("before_id", Integer.MAX_VALUE);
            List<Store.ChatMessage> all = Store.where(s.chat_messages, m -> m.conversation_id == c.id && m.id < before);
            List<Store.ChatMessage> page = all.subList(Math.max(0, all.size() - PAGE_SIZE), all.size());
            JsonArray list = new JsonArray();
            for (Store.ChatMessage m : page) list.add(KefuApi.message(b, s, m));
            return ok(Json.obj("list", list, "has_more", all.size() > PAGE_SIZE));
        });

        b.route("/CustomerService/send", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Conversation c = mine(req, u);
            if (c == null) return refuse("会话不存在");
            if (!Arrays.asList("text", "image", "product").contains(req.get("message_type", "text"))) return refuse("不支持的消息类型");
            Store.ChatMessage m = KefuApi.compose(req, s, c, "user", u.uid);
            if (m == null) return refuse(KefuApi.composeError(req));
            return sent(b, hub, s, c, m);
        });

        b.route("/CustomerService/read", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store.Conversation c = mine(req, u);
            if (c == null) return refuse("会话不存在");
            c.unread_user = 0;
            return ok(Json.obj("conversation", KefuApi.conversation(b, req.store(), c)));
        });

        // the file part "file"; uid and token come in the query
        b.route("/CustomerService/uploadImage", req -> req.user() == null ? badToken() : KefuApi.upload(b, req));

        b.route("/CustomerService/cardReplies", req -> {
            if (req.user() == null) return badToken();
            int productId = req.getInt("product_id", 0);
            JsonArray list = new JsonArray();
            for (Store.CardReply r : req.store().card_replies) {
                if (r.product_id == 0 || r.product_id == productId) list.add(Json.obj("id", r.id, "title", r.title, "product_id", r.product_id));
            }
            return ok(Json.obj("list", list));
        });

        // the question goes in as the customer's text, the answer right after it
        b.route("/CustomerService/sendCardReply", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Conversation c = mine(req, u);
            if (c == null) return refuse("会话不存在");
            Store.CardReply r = Store.find(s.card_replies, req.getInt("reply_id", 0));
            if (r == null) return refuse("该问题已失效");
            Store.ChatMessage question = KefuApi.add(s, c, "user", u.uid, "text", r.title);
            sent(b, hub, s, c, question);
            Store.ChatMessage answer = KefuApi.add(s, c, "system", 0, "text", r.answer);
            c.unread_user++;
            hub.changed(s, c, answer);
            return ok(Json.obj("list", Json.arr(KefuApi.message(b, s, question), KefuApi.message(b, s, answer)),
                    "conversation", KefuApi.conversation(b, s, c)));
        });

        // the customer's paid orders, newest first, 20 a page; keyword matches the number or a product
        b.route("/CustomerService/orders", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            String keyword = req.get("keyword", "").trim();
            List<Store.Order> rows = Store.where(s.orders, o -> o.uid == u.uid && o.deleted == 0
                    && Arrays.asList(2, 3, 4, 5, 9).contains(o.status)
                    && (o.order_number.contains(keyword) || o.items.stream().anyMatch(i -> i.title.contains(keyword))));
            rows.sort(Comparator.comparing((Store.Order o) -> o.create_time).thenComparingInt(o -> o.id).reversed());
            JsonArray list = new JsonArray();
            for (Store.Order o : req.page(rows, PAGE_SIZE)) list.add(orderRow(b, o));
            return ok(Json.obj("list", list, "has_more", req.page() * PAGE_SIZE < rows.size()));
        });

        b.route("/CustomerService/sendOrder", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Conversation c = mine(req, u);
            if (c == null) return refuse("会话不存在");
            Store.Order o = Store.find(s.orders, req.getInt("order_id", 0));
            if (o == null || o.uid != u.uid || o.status == 1) return refuse("订单不存在或未支付");
            Store.ChatMessage m = KefuApi.add(s, c, "user", u.uid, "order", "", x -> x.order_id = o.id);
            return sent(b, hub, s, c, m);
        });

        // the last month's orders not yet received, for the logistics sheet
        b.route("/CustomerService/logisticsOrders", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            List<Store.Order> rows = Store.where(req.store().orders, o -> o.uid == u.uid && o.deleted == 0
                    && Arrays.asList(2, 3, 9).contains(o.status) && KefuApi.within(o.create_time, 30));
            rows.sort(Comparator.comparing((Store.Order o) -> o.create_time).thenComparingInt(o -> o.id).reversed());
            JsonArray list = new JsonArray();
            for (Store.Order o : rows) {
                JsonObject row = orderRow(b, o);
                row.addProperty("order_id", o.id);
                if (!o.parcels.isEmpty()) {
                    // its latest parcel, which the tracking screen opens
                    Store.Parcel p = o.parcels.get(o.parcels.size() - 1);
                    row.addProperty("wuliu_id", p.id);
                    row.addProperty("logistics_title", p.company);
                    row.addProperty("wuliu_number", p.number);
                }
                list.add(row);
            }
            return ok(Json.obj("list", list));
        });
    }

    /** A customer's message is in: a closed conversation goes back to the queue, the agents hear of it. */
    private static Reply sent(Backend b, KefuApi.Hub hub, Store s, Store.Conversation c, Store.ChatMessage m) {
        if ("closed".equals(c.status)) {
            c.status = "waiting";
            c.current_staff_id = 0;
        }
        c.unread_staff++;
        hub.changed(s, c, m);
        return ok(Json.obj("message", KefuApi.message(b, s, m), "conversation", KefuApi.conversation(b, s, c)));
    }

    private static Store.Conversation latest(Store s, Store.User u) {
        Store.Conversation last = null;
        for (Store.Conversation c : s.conversations) if (c.uid == u.uid && (last == null || c.id > last.id)) last = c;
        return last;
    }

    private static Store.Conversation mine(Request req, Store.User u) {
        Store.Conversation c = Store.find(req.store().conversations, req.getInt("conversation_id", 0));
        return c != null && c.uid == u.uid ? c : null;
    }

    private static JsonObject orderRow(Backend b, Store.Order o) {
        Store.OrderItem first = o.items.isEmpty() ? null : o.items.get(0);
        return Json.obj("id", o.id, "order_number", o.order_number,
                "name", first == null ? "" : first.title, "image", first == null ? "" : KefuApi.url(b, first.imgurl),
                "create_time", o.create_time, "status_text", KefuApi.statusText(o.status), "pay_price", Json.money(o.pay_price));
    }
}
