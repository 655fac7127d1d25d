// Stand-in for the app's backend (a local replacement, not the real server): the content centre's articles,
// their categories and one article's text (reading it counts a view).
package com.valtavia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

import static com.valtavia.server.Reply.ok;
import static com.valtavia.server.Reply.refuse;

final class ArticleApi {
    private ArticleApi() {
    }

    static void register(Backend b) {
        // data.items [{id, title}]
        b.route("/index/categoryList", req -> {
            JsonArray items = new JsonArray();
            for (Store.ArticleCategory c : req.store().article_categories) items.add(Json.obj("id", c.id, "title", c.title));
            return ok(Json.obj("items", items));
        });

        // newest first, limit per page (20 when not sent); category narrows, recommend 2 keeps the recommended
        b.route("/index/articleList", req -> {
            int category = req.getInt("category", 0);
            int recommend = req.getInt("recommend", 0);
            List<Store.Article> list = Store.where(req.store().articles, a -> (category == 0 || a.category_id == category)
                    && (recommend == 0 || a.recommend == recommend));
            list.sort(Comparator.comparing((Store.Article a) -> a.create_time).reversed().thenComparingInt(a -> a.id));
            JsonArray items = new JsonArray();
            for (Store.Article a : req.page(list, Math.max(1, req.getInt("limit", 20)))) items.add(article(a));
            return ok(Json.obj("items", items, "total", list.size()));
        });

        // data.details {…, details: the HTML}
        b.route("/index/articleDetail", req -> {
            Store.Article a = Store.find(req.store().articles, req.getInt("id", 0));
            if (a == null) return refuse("文章不存在");
            a.views++;
            return ok(Json.obj("details", article(a)));
        });
    }

    static JsonObject article(Store.Article a) {
        return Json.obj("id", a.id, "category_id", a.category_id, "title", a.title, "thumbnail", a.imgurl,
                "imgurl", a.imgurl, "brief", a.brief, "details", a.content, "views", a.views, "create_time", a.create_time);
    }
}
