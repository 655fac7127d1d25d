// Stand-in for the app's backend (a local replacement, not the real server): posting to the forum (帖子) and
// publishing drafts. Drafts are posts with status 0; the feed and the personal pages list status 1 (ForumApi reads
// both, and deletes them: /invitation/del_invitation).
package com.valtavia.server;

import java.util.ArrayList;
import java.util.List;

import static com.valtavia.server.Reply.badToken;
import static com.valtavia.server.Reply.ok;
import static com.valtavia.server.Reply.refuse;

final class ForumPostApi {
    private ForumPostApi() {
    }

    static void register(Backend b) {
        // title, category_id, invitation_type (1 images | 2 video), status (1 publish | 2 draft), icon (the cover's
        // upload id), imgarr (upload ids, comma-joined) or video (upload id), product_id?; invitation_id publishes
        // that draft. data {id, mobile} (the service number the success page shows)
        b.route("/invitation/set_invitation", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Post p = new Store.Post();
            if (req.has("invitation_id")) {
                p = Store.find(s.posts, req.getInt("invitation_id", 0));
                if (p == null || p.uid != u.uid || p.status != 0) return refuse("草稿不存在");
            }
            String title = req.get("title", "").trim();
            if (title.isEmpty()) return refuse("请输入标题");
            int category = req.getInt("category_id", 0);
            if (Store.find(s.post_categories, category) == null) return refuse("请选择分类");
            int type = req.getInt("invitation_type", 1) == 2 ? 2 : 1;
            Store.Upload cover = upload(s, req.get("icon", ""));
            if (cover == null) return refuse(type == 2 ? "请上传封面图片" : "最少上传一张图片");
            List<Store.Img> images = new ArrayList<>();
            String video = "";
            if (type == 2) {
                Store.Upload file = upload(s, req.get("video", ""));
                if (file == null) return refuse("请上传视频");
                images.add(img(cover));
                video = file.url;
            } else {
                for (String id : req.get("imgarr", req.get("icon")).split(",")) {
                    Store.Upload up = upload(s, id);
                    if (up == null) return refuse("图片有误，请重新上传");
                    images.add(img(up));
                }
            }
            int productId = req.getInt("product_id", 0);
            if (productId != 0 && s.product(productId) == null) return refuse("商品不存在");

            p.uid = u.uid;
            p.title = title;
            p.category_id = category;
            p.type = type;
            p.images = images;
            p.video = video;
            p.product_id = productId;
            p.status = "2".equals(req.get("status")) ? 0 : 1;
            p.create_time = Store.now();
            if (p.id == 0) {
                p.id = Store.nextId(s.posts);
                s.posts.add(p);
            }
            return ok(p.status == 1 ? "发布成功" : "已保存到草稿箱", Json.obj("id", p.id, "mobile", s.settings.kefu_mobile));
        });
    }

    /** An upload by the id the app got for it, or by the address a post's reply showed for it (a draft sent back). */
    private static Store.Upload upload(Store s, String idOrUrl) {
        String v = idOrUrl == null ? "" : idOrUrl.trim();
        if (v.matches("\\d{1,9}")) return s.upload(Integer.parseInt(v));
        return v.isEmpty() ? null : s.upload(v);
    }

    private static Store.Img img(Store.Upload up) {
        Store.Img i = new Store.Img();
        i.id = up.id;
        i.url = up.url;
        i.w = up.width > 0 ? up.width : 1;
        i.h = up.height > 0 ? up.height : 1;
        return i;
    }
}
