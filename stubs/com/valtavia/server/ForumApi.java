// Stand-in for the app's backend (a local replacement, not the real server): the forum (帖子) feed and its
// categories.
package com.valtavia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

import static com.valtavia.server.Reply.badToken;
import static com.valtavia.server.Reply.ok;

final class ForumApi {
    static final int PAGE_SIZE = 10;

    private ForumApi() {
    }

    static void register(Backend b) {
        // no body; data = [{id, title}], show_type (0 normal, 1 gray, 2 theme) beside it
        b.route("/invitation/get_category", req -> {
            Store s = req.store();
            List<Store.PostCategory> cats = Store.where(s.post_categories, c -> true);
            cats.sort(Comparator.comparingInt((Store.PostCategory c) -> c.sort).thenComparingInt(c -> c.id));
            JsonArray list = new JsonArray();
            for (Store.PostCategory c : cats) list.add(Json.obj("id", c.id, "title", c.title));
            return ok(list).with("show_type", s.settings.forum_show_type);
        });

        // category_id -2 all, -1 authors the viewer follows, -3 the viewer's drafts, else a category;
        // keywords searches title and text, unique_video "1" keeps videos; newest first, paged by page
        b.route("/invitation/get_invitation", req -> {
            Store s = req.store();
            Store.User viewer = req.user();
            int category = req.getInt("category_id", -2);
            if (category == -3 && viewer == null) return badToken();
            String keywords = req.get("keywords", "");
            boolean videos = "1".equals(req.get("unique_video"));
            List<Store.Post> posts = Store.where(s.posts, p -> {
                if (category == -3) return p.status == 0 && p.uid == viewer.uid;
                if (p.status != 1) return false;
                if (category == -1 && (viewer == null || !viewer.follows.contains(p.uid))) return false;
                if (category > 0 && p.category_id != category) return false;
                if (videos && p.type != 2) return false;
                return keywords.isEmpty() || p.title.contains(keywords) || p.content.contains(keywords);
            });
            posts.sort(Comparator.comparing((Store.Post p) -> p.create_time).thenComparingInt(p -> p.id).reversed());
            JsonArray list = new JsonArray();
            for (Store.Post p : req.page(posts, PAGE_SIZE)) list.add(post(s, p, viewer));
            return ok(Json.obj("list", list, "total", posts.size(),
                    "msg_num", viewer == null ? 0 : s.unreadMessages(viewer),
                    "show_type", s.settings.forum_show_type));
        });
    }

    /** A post as the app's TieResp, seen by viewer (null for a guest). */
    static JsonObject post(Store s, Store.Post p, Store.User viewer) {
        Store.User author = s.user(p.uid);
        JsonArray imgs = new JsonArray();
        int maxW = 0, maxH = 0;
        for (Store.Img i : p.images) {
            imgs.add(Json.obj("id", i.id, "imgurl", i.url, "img_width", i.w, "img_height", i.h));
            maxW = Math.max(maxW, i.w);
            maxH = Math.max(maxH, i.h);
        }
        Store.Img cover = p.images.isEmpty() ? new Store.Img() : p.images.get(0);
        int viewerId = viewer == null ? -1 : viewer.uid;
        Store.Product product = s.product(p.product_id);
        return Json.obj(
                "id", p.id, "uid", p.uid, "category_id", p.category_id,
                "username", author == null ? "" : author.username,
                "head_icon_url", author == null ? "" : author.head_img,
                "title", p.title, "content", p.content, "invitation_type", p.type,
                "icon", cover.url, "icon_url", cover.url,
                "icon_width", cover.w > 0 ? cover.w : 1, "icon_height", cover.h > 0 ? cover.h : 1,
                "imgarr_url", imgs, "max_width", maxW, "max_height", maxH,
                "video", p.video, "video_url", p.video,
                "invitation_fabulous_num", p.likes.size(),
                "invitation_fabulous_status", p.likes.contains(viewerId) ? 1 : 0,
                "comment_num", p.comment_num,
                "member_follow_status", viewer != null && viewer.follows.contains(p.uid) ? 1 : 0,
                "is_self", p.uid == viewerId ? 1 : 0,
                "product_id", p.product_id,
                "product_info", product == null ? Json.nul() : ShopApi.card(s, product),
                "status", p.status, "create_date", p.create_time);
    }
}
