// Stand-in for the app's backend (a local replacement, not the real server): account-level and app-level
// texts and settings (agreements, hot search words, display modes, version check).
package com.valtavia.server;

import com.google.gson.JsonArray;

import static com.valtavia.server.Reply.ok;
import static com.valtavia.server.Reply.refuse;

final class AccountApi {
    private AccountApi() {
    }

    static void register(Backend b) {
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
}
