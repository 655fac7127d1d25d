// Stand-in for the app's backend (a local replacement, not the real server): a handler's reply.
package com.valtavia.server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * The app's envelope {"code":…,"msg":"…","data":…} plus top-level siblings (with), or raw bytes
 * for served files.
 */
public final class Reply {
    final int httpStatus;
    final JsonObject body;
    final byte[] bytes;
    final String contentType;

    private Reply(int httpStatus, JsonObject body, byte[] bytes, String contentType) {
        this.httpStatus = httpStatus;
        this.body = body;
        this.bytes = bytes;
        this.contentType = contentType;
    }

    /** Any app code with any data (the login screens branch on 202/203/204, staff calls on 1/401). */
    public static Reply code(int code, String msg, Object data) {
        JsonObject o = Json.obj("code", code, "msg", msg);
        if (data != null) o.add("data", Json.of(data));
        return new Reply(200, o, null, null);
    }

    public static Reply ok(Object data) {
        return code(200, "操作成功", data);
    }

    public static Reply ok(String msg, Object data) {
        return code(200, msg, data);
    }

    /** A refused request: the app toasts msg and does not call back. */
    public static Reply refuse(String msg) {
        return code(201, msg, null);
    }

    /** Bad or missing token: the app logs out and opens the login screen. */
    public static Reply badToken() {
        return code(205, "登录已失效，请重新登录", null);
    }

    public static Reply notFound(String what) {
        return new Reply(404, Json.obj("code", 404, "msg", "no such endpoint: " + what), null, null);
    }

    public static Reply error(String msg) {
        return new Reply(500, Json.obj("code", 500, "msg", msg), null, null);
    }

    public static Reply file(byte[] bytes, String contentType) {
        return new Reply(200, null, bytes, contentType);
    }

    /** A top-level sibling of data, e.g. ok(list).with("show_type", 1). */
    public Reply with(String key, Object value) {
        body.add(key, Json.of(value));
        return this;
    }

    public JsonObject json() {
        return body;
    }

    byte[] bytes() {
        return bytes != null ? bytes : Json.GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
    }

    String contentType() {
        return contentType != null ? contentType : "application/json; charset=utf-8";
    }
}
