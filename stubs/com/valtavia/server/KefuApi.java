// Stand-in for the app's backend (a local replacement, not the real server): customer service, the staff
// side (/Kefu/*, the X-Kefu-Token header, 401 when it is wrong) and the /ws/kefu socket both sides keep
// open; each new message and state change is pushed to the other side. The customer side is ServiceApi.
package com.valtavia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import static com.valtavia.server.Reply.ok;
import static com.valtavia.server.Reply.refuse;

final class KefuApi {
    private KefuApi() {
    }

    /** One open socket after its auth frame: a customer (uid) or an agent (staffId). */
    static final class Session {
        final WebSocket ws;
        int uid;
        int staffId;

        Session(WebSocket ws) {
            this.ws = ws;
        }
    }

    /** The open sockets of one backend; frames go out as JSON text. */
    static final class Hub {
        final Backend b;
        final List<Session> sessions = new CopyOnWriteArrayList<>();

        Hub(Backend b) {
            this.b = b;
        }

        void toUser(int uid, JsonObject frame) {
            for (Session s : sessions) if (s.uid == uid) s.ws.send(Json.GSON.toJson(frame));
        }

        void toStaff(JsonObject frame) {
            for (Session s : sessions) if (s.staffId > 0) s.ws.send(Json.GSON.toJson(frame));
        }

        /** Tells both sides about a new message (may be null) and the conversation's state. */
        void changed(Store s, Store.Conversation c, Store.ChatMessage m) {
            if (m != null) {
                JsonObject message = message(b, s, m);
                toUser(c.uid, Json.obj("action", "message", "message", message));
                toStaff(Json.obj("action", "message", "conversation_id", c.id, "message", message));
            }
            JsonObject conversation = conversation(b, s, c);
            toUser(c.uid, Json.obj("action", "conversation", "conversation", conversation));
            toStaff(Json.obj("action", "conversation", "conversation", conversation));
        }
    }

    static void register(Backend b) {
        Hub hub = new Hub(b);

        b.route("/Kefu/login", req -> {
            Store.Staff st = null;
            for (Store.Staff x : req.store().staff) {
                if (x.account.equals(req.get("username", "").trim()) && x.password.equals(req.get("password"))) st = x;
            }
            if (st == null) return refuse("账号或密码错误");
            st.token = UUID.randomUUID().toString().replace("-", "");
            return ok("登录成功", Json.obj("token", st.token, "staff", staff(b, st)));
        });

        b.route("/Kefu/logout", req -> {
            Store.Staff st = staff(req);
            if (st == null) return expired();
            st.token = "";
            return ok("已退出", null);
        });

        b.route("/Kefu/me", req -> {
            Store.Staff st = staff(req);
            return st == null ? expired() : ok(Json.obj("staff", staff(b, st)));
        });

        // the workbench's 30-second check that its token still holds
        b.route("/Kefu/heartbeat", req -> staff(req) == null ? expired() : ok(Json.obj("server_time", Store.now())));

        // the queue, newest activity first; status all|waiting|active|closed
        b.route("/Kefu/conversations", req -> {
            if (staff(req) == null) return expired();
            Store s = req.store();
            String status = req.get("status", "all");
            List<Store.Conversation> rows = Store.where(s.conversations, c -> "all".equals(status) || c.status.equals(status));
            rows.sort(Comparator.comparing((Store.Conversation c) -> c.update_time).thenComparingInt(c -> c.id).reversed());
            JsonArray list = new JsonArray();
            for (Store.Conversation c : rows) list.add(conversation(b, s, c));
            return ok(Json.obj("list", list));
        });

        b.route("/Kefu/conversation", req -> {
            if (staff(req) == null) return expired();
            Store s = req.store();
            Store.Conversation c = Store.find(s.conversations, req.getInt("conversation_id", 0));
            if (c == null) return refuse("会话不存在");
            JsonArray list = new JsonArray();
            for (Store.ChatMessage m : Store.where(s.chat_messages, m -> m.conversation_id == c.id)) list.add(message(b, s, m));
            return ok(Json.obj("conversation", conversation(b, s, c), "list", list));
        });

        b.route("/Kefu/claim", req -> {
            Store.Staff st = staff(req);
            if (st == null) return expired();
            Store s = req.store();
            Store.Conversation c = Store.find(s.conversations, req.getInt("conversation_id", 0));
            if (c == null) return refuse("会话不存在");
            if ("closed".equals(c.status)) return refuse("会话已结束");
            if ("active".equals(c.status) && c.current_staff_id != st.id) return refuse("会话已被其他客服接入");
            Store.ChatMessage m = null;
            if ("waiting".equals(c.status)) {
                c.status = "active";
                c.current_staff_id = st.id;
                m = add(s, c, "system", 0, "system", st.name + "已接入，为您服务");
                hub.changed(s, c, m);
            }
            return ok(Json.obj("conversation", conversation(b, s, c), "message", m == null ? Json.nul() : message(b, s, m)));
        });

        b.route("/Kefu/send", req -> {
            Store.Staff st = staff(req);
            if (st == null) return expired();
            Store s = req.store();
            Store.Conversation c = Store.find(s.conversations, req.getInt("conversation_id", 0));
            if (c == null) return refuse("会话不存在");
            if (!"active".equals(c.status) || c.current_staff_id != st.id) return refuse("请先接入该会话");
            Store.ChatMessage m = compose(req, s, c, "staff", st.id);
            if (m == null) return refuse(composeError(req));
            c.unread_user++;
            hub.changed(s, c, m);
            return ok(Json.obj("message", message(b, s, m), "conversation", conversation(b, s, c)));
        });

        b.route("/Kefu/read", req -> {
            if (staff(req) == null) return expired();
            Store s = req.store();
            Store.Conversation c = Store.find(s.conversations, req.getInt("conversation_id", 0));
            if (c == null) return refuse("会话不存在");
            if (c.unread_staff > 0) {
                c.unread_staff = 0;
                hub.toStaff(Json.obj("action", "queue_update"));
            }
            return ok(Json.obj("conversation", conversation(b, s, c)));
        });

        // hands the conversation back to the queue for another agent to claim
        b.route("/Kefu/exchange", req -> endOrHandBack(b, hub, req, "waiting", "客服已为您转接，正在重新接入"));

        b.route("/Kefu/close", req -> endOrHandBack(b, hub, req, "closed", "本次会话已结束，感谢您的咨询"));

        b.route("/Kefu/products", req -> {
            if (staff(req) == null) return expired();
            Store s = req.store();
            String keyword = req.get("keyword", "").trim();
            JsonArray list = new JsonArray();
            for (Store.Product p : s.products) {
                if (p.status != 1 || !p.title.contains(keyword)) continue;
                list.add(Json.obj("id", p.id, "name", p.title, "image", url(b, p.imgurl), "price", Json.money(p.price())));
            }
            return ok(Json.obj("list", list));
        });

        b.route("/Kefu/uploadImage", req -> staff(req) == null ? expired() : upload(b, req));

        b.socket("/ws/kefu", req -> new WebSocketListener() {
            private Session session;

            @Override
            public void onMessage(WebSocket ws, String text) {
                JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
                String action = frame.has("action") ? frame.get("action").getAsString() : "";
                if ("ping".equals(action)) {
                    ws.send(Json.GSON.toJson(Json.obj("action", "pong")));
                } else if ("auth".equals(action)) {
                    synchronized (b) {
                        auth(ws, frame);
                    }
                }
            }

            private void auth(WebSocket ws, JsonObject frame) {
                Store s = b.store();
                String token = frame.has("token") ? frame.get("token").getAsString() : "";
                Session next = new Session(ws);
                if ("staff".equals(text(frame, "actor_type"))) {
                    Store.Staff st = token.isEmpty() ? null : staffByToken(s, token);
                    if (st == null) {
                        ws.send(Json.GSON.toJson(Json.obj("action", "error", "code", "KEFU_SESSION_EXPIRED", "message", "客服登录已失效")));
                        return;
                    }
                    next.staffId = st.id;
                } else {
                    Store.User u = s.userByToken(text(frame, "user_id"), token);
                    Store.Conversation c = Store.find(s.conversations, number(frame, "conversation_id"));
                    if (u == null || c == null || c.uid != u.uid) {
                        ws.send(Json.GSON.toJson(Json.obj("action", "error", "code", "AUTH_FAILED", "message", "连接客服失败，请重新登录")));
                        return;
                    }
                    next.uid = u.uid;
                }
                if (session != null) hub.sessions.remove(session);
                session = next;
                hub.sessions.add(session);
                ws.send(Json.GSON.toJson(Json.obj("action", "ready")));
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                hub.sessions.remove(session);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, okhttp3.Response response) {
                hub.sessions.remove(session);
            }
        });

        ServiceApi.register(b, hub);
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int number(JsonObject o, String key) {
        try {
            return (int) Double.parseDouble(text(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Reply expired() {
        return Reply.code(401, "客服登录已失效，请重新登录", null);
    }

    /** The agent whose token the request carries in X-Kefu-Token, else null. */
    private static Store.Staff staff(Request req) {
        String token = req.header("X-Kefu-Token");
        return token == null || token.isEmpty() ? null : staffByToken(req.store(), token);
    }

    private static Store.Staff staffByToken(Store s, String token) {
        for (Store.Staff st : s.staff) if (token.equals(st.token)) return st;
        return null;
    }

    private static Reply endOrHandBack(Backend b, Hub hub, Request req, String status, String notice) {
        Store.Staff st = staff(req);
        if (st == null) return expired();
        Store s = req.store();
        Store.Conversation c = Store.find(s.conversations, req.getInt("conversation_id", 0));
        if (c == null) return refuse("会话不存在");
        if (!"active".equals(c.status) || c.current_staff_id != st.id) return refuse("只能处理自己接待中的会话");
        c.status = status;
        c.current_staff_id = 0;
        Store.ChatMessage m = add(s, c, "system", 0, "system", notice);
        hub.changed(s, c, m);
        return ok(Json.obj("conversation", conversation(b, s, c), "message", message(b, s, m)));
    }

    /** A text, image or product message from the request's fields, or null when they do not make one. */
    static Store.ChatMessage compose(Request req, Store s, Store.Conversation c, String senderType, int senderId) {
        String type = req.get("message_type", "text");
        Store.ChatMessage m;
        if ("text".equals(type) && req.has("content") && !req.get("content").trim().isEmpty()) {
            m = add(s, c, senderType, senderId, type, req.get("content").trim());
        } else if ("image".equals(type) && req.has("media_url")) {
            m = add(s, c, senderType, senderId, type, "", x -> x.media_url = req.get("media_url"));
        } else if ("product".equals(type) && s.product(req.getInt("product_id", 0)) != null) {
            m = add(s, c, senderType, senderId, type, "", x -> x.product_id = req.getInt("product_id", 0));
        } else {
            return null;
        }
        return m;
    }

    static String composeError(Request req) {
        String type = req.get("message_type", "text");
        return "product".equals(type) ? "商品不存在" : "image".equals(type) ? "请选择图片" : "请输入消息内容";
    }

    static Store.ChatMessage add(Store s, Store.Conversation c, String senderType, int senderId, String type, String content) {
        return add(s, c, senderType, senderId, type, content, m -> { });
    }

    /** Stores the message once fill has set the rest of its fields, so no reader sees it half filled. */
    static Store.ChatMessage add(Store s, Store.Conversation c, String senderType, int senderId, String type, String content,
                                 Consumer<Store.ChatMessage> fill) {
        Store.ChatMessage m = new Store.ChatMessage();
        m.id = Store.nextId(s.chat_messages);
        m.conversation_id = c.id;
        m.sender_type = senderType;
        m.sender_id = senderId;
        m.message_type = type;
        m.content = content;
        m.create_time = Store.now();
        fill.accept(m);
        s.chat_messages.add(m);
        c.update_time = m.create_time;
        return m;
    }

    static Reply upload(Backend b, Request req) {
        Request.Part part = req.file("file");
        if (part == null) return refuse("请选择图片");
        Store.Upload up = req.store().saveUpload(part.filename, part.contentType, part.bytes);
        return ok("上传成功", Json.obj("id", up.id, "url", url(b, up.url)));
    }

    /** Media as the chat screens load them: absolute on this server. */
    static String url(Backend b, String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) return path == null ? "" : path;
        return b.baseUrl() + (path.startsWith("/") ? "" : "/") + path;
    }

    static JsonObject staff(Backend b, Store.Staff st) {
        return Json.obj("id", st.id, "name", st.name, "avatar", url(b, st.avatar), "account", st.account);
    }

    static JsonObject conversation(Backend b, Store s, Store.Conversation c) {
        Store.User u = s.user(c.uid);
        Store.Staff st = Store.find(s.staff, c.current_staff_id);
        List<Store.ChatMessage> mine = Store.where(s.chat_messages, m -> m.conversation_id == c.id);
        return Json.obj("id", c.id, "status", c.status, "current_staff_id", c.current_staff_id,
                "unread_staff", c.unread_staff, "unread_user", c.unread_user,
                "create_time", c.create_time, "update_time", c.update_time,
                "user", u == null ? new JsonObject() : Json.obj("id", u.uid, "name", u.username, "avatar", url(b, u.head_img)),
                "staff", st == null ? new JsonObject() : staff(b, st),
                "last_message", mine.isEmpty() ? new JsonObject() : message(b, s, mine.get(mine.size() - 1)));
    }

    static JsonObject message(Backend b, Store s, Store.ChatMessage m) {
        String name = "智能客服";
        String avatar = "";
        if ("user".equals(m.sender_type)) {
            Store.Conversation c = Store.find(s.conversations, m.conversation_id);
            Store.User u = c == null ? null : s.user(c.uid);
            name = u == null ? "" : u.username;
            avatar = u == null ? "" : url(b, u.head_img);
        } else if ("staff".equals(m.sender_type)) {
            Store.Staff st = Store.find(s.staff, m.sender_id);
            name = st == null ? "客服" : st.name;
            avatar = st == null ? "" : url(b, st.avatar);
        }
        JsonObject o = Json.obj("id", m.id, "conversation_id", m.conversation_id, "sender_type", m.sender_type,
                "sender_name", name, "sender_avatar", avatar, "message_type", m.message_type, "content", m.content,
                "media_url", url(b, m.media_url), "create_time", m.create_time);
        Store.Product p = m.product_id > 0 ? s.product(m.product_id) : null;
        if (p != null) o.add("product", product(b, p));
        Store.Order order = m.order_id > 0 ? Store.find(s.orders, m.order_id) : null;
        if (order != null) {
            JsonObject card = Json.obj("id", order.id, "order_number", order.order_number, "pay_price", Json.money(order.pay_price),
                    "create_time", order.create_time, "status_text", statusText(order.status));
            Store.Product first = order.items.isEmpty() ? null : s.product(order.items.get(0).product_id);
            if (first != null) card.add("product", product(b, first));
            o.add("order", card);
        }
        return o;
    }

    static JsonObject product(Backend b, Store.Product p) {
        return Json.obj("id", p.id, "name", p.title, "image", url(b, p.imgurl), "price", Json.money(p.price()),
                "original_price", Json.money(p.old_price), "sales", String.valueOf(p.sale_num), "service", "");
    }

    static String statusText(int status) {
        switch (status) {
            case 1: return "待付款";
            case 2: return "待发货";
            case 9: return "部分发货";
            case 3: return "待收货";
            case 4: return "待评价";
            case 5: return "已完成";
            case 6: return "已退款";
            case 7: return "已取消";
            default: return "已超时";
        }
    }

    /** Whether the "yyyy-MM-dd HH:mm:ss" time lies within the last days. */
    static boolean within(String time, int days) {
        try {
            long at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(time).getTime();
            return System.currentTimeMillis() - at <= days * 24L * 3600 * 1000;
        } catch (ParseException e) {
            return false;
        }
    }
}
