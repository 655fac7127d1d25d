// Stand-in for the app's backend (a local replacement, not the real server): the product page, its
// favourites (per user), its reviews and its add-on offer (超值换购), all read from the shop's catalogue.
package com.valtavia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static com.valtavia.server.Reply.badToken;
import static com.valtavia.server.Reply.ok;
import static com.valtavia.server.Reply.refuse;

final class ProductApi {
    /** Reviews the product page shows before "all reviews". */
    static final int DETAIL_REVIEWS = 2;

    private ProductApi() {
    }

    static void register(Backend b) {
        // data: details (the app's ProductDetailsResp), coupon[] (those on offer), assure, comment {count, comment_list},
        // recently_purchased {diff, head_icon}, is_collect (for the signed-in user)
        b.route("/product/product_details", req -> {
            Store s = req.store();
            Store.User u = req.user();
            Store.Product p = s.product(req.getInt("product_id", 0));
            if (p == null) return refuse("商品不存在");
            if (p.status != 1) return refuse("商品已下架");
            if (u != null) footprint(s, u, p);
            Store.ProductNotes notes = s.settings.product_notes;
            List<Store.Review> reviews = reviews(s, p.id);
            JsonArray comments = new JsonArray();
            for (Store.Review r : reviews.subList(0, Math.min(DETAIL_REVIEWS, reviews.size()))) {
                comments.add(review(s, r, u));
            }
            JsonArray assure = new JsonArray();
            for (Store.Img i : p.assure_images) assure.add(Json.obj("qiniu_path", i.url, "img_width", i.w, "img_height", i.h));
            JsonArray coupons = new JsonArray();
            for (Store.Coupon c : s.coupons) {
                if (!CouponApi.expired(c)) coupons.add(CouponApi.coupon(c, c.id, ""));
            }
            return ok(Json.obj(
                    "details", details(s, p),
                    "coupon", coupons,
                    "assure", Json.obj("id", 1, "icon", "", "icon_url", "", "url", "",
                            "title", notes.assure_title, "content", notes.assure_content, "img_content", assure),
                    "comment", Json.obj("count", reviews.size(), "comment_list", comments),
                    "recently_purchased", lastBuyer(s, p.id),
                    "is_collect", u != null && u.collects.contains(p.id) ? 1 : 0));
        });

        // favourite ↔ not (return_id = product id); the app flips its star on 200 and toasts msg
        b.route("/product/collect", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store.Product p = req.store().product(req.getInt("return_id", 0));
            if (p == null) return refuse("商品不存在");
            if (u.collects.remove(Integer.valueOf(p.id))) return ok("已取消收藏", Json.obj("is_collect", 0));
            u.collects.add(p.id);
            return ok("收藏成功", Json.obj("is_collect", 1));
        });

        // data.list: one page (num per page, 20 when not sent) of the product's reviews, newest first
        b.route("/product/comment_list", req -> {
            Store s = req.store();
            Store.User u = req.user();
            int productId = req.getInt("product_id", 0);
            if (s.product(productId) == null) return refuse("商品不存在");
            JsonArray list = new JsonArray();
            for (Store.Review r : req.page(reviews(s, productId), Math.max(1, req.getInt("num", 20)))) {
                list.add(review(s, r, u));
            }
            return ok(Json.obj("list", list));
        });

        // data.details: the add-on offered with the product at its exchange price, with its specs
        b.route("/product/exchange_details", req -> {
            Store s = req.store();
            Store.Product p = s.product(req.getInt("product_id", 0));
            if (p == null) return refuse("商品不存在");
            Store.AddOn offer = addOn(s, p);
            if (offer == null) return refuse("该商品暂无换购活动");
            Store.Product add = s.product(offer.addon_id);
            JsonArray sons = new JsonArray();
            for (Store.Spec sp : add.specs) {
                sons.add(Json.obj("id", sp.id, "product_id", add.id, "gg_title", sp.title, "stock", sp.stock,
                        "status", 1, "sort", 0, "sale_num", 0, "freeze_stock", 0, "update_time", ""));
            }
            return ok(Json.obj("details", Json.obj("id", add.id, "title", add.title, "icon", add.imgurl,
                    "imgurl", add.imgurl, "new_price", offer.price, "old_price", add.price(),
                    "status", add.status, "danwei", "件", "video", "", "son_list", sons)));
        });
    }

    /** The product as the app's ProductDetailsResp. */
    static JsonObject details(Store s, Store.Product p) {
        Store.ProductNotes notes = s.settings.product_notes;
        JsonArray imgs = new JsonArray();
        for (String url : p.images.isEmpty() ? java.util.Collections.singletonList(p.imgurl) : p.images) {
            imgs.add(Json.obj("type", 1, "imgurl", url));
        }
        JsonArray sons = new JsonArray();
        JsonArray packages = new JsonArray();
        JsonArray sets = new JsonArray();
        for (Store.Spec sp : p.specs) {
            sons.add(Json.obj("id", sp.id, "product_id", p.id, "gg_title", sp.title, "spec_image_url", sp.image,
                    "stock", sp.stock, "status", 1, "sort", 0, "sale_num", 0, "freeze_stock", 0, "update_time", ""));
            if (sp.pack > 0) {
                packages.add(Json.obj("id", sp.id, "product_id", p.id, "gg_title", sp.title, "spec_image_url", sp.image,
                        "unit", "件", "price", sp.price, "unit_price", Double.valueOf(Json.money(sp.price / sp.pack))));
                sets.add(sp.title);
            }
        }
        JsonArray params = new JsonArray();
        for (Store.Param pa : p.params) params.add(Json.obj("label", pa.label, "value", pa.value));
        // the gifts that come with it (the order side has the buyer pick their specs)
        JsonArray gifts = new JsonArray();
        for (Store.Gift g : Store.where(s.gifts, g -> g.product_id == p.id)) {
            Store.Product gp = s.product(g.gift_id);
            if (gp != null) gifts.add(gp.title + " ×" + g.gift_num);
        }
        String giftBrief = gifts.size() == 0 ? "" : "赠 " + gifts.get(0).getAsString() + (gifts.size() > 1 ? " 等" : "");
        Store.Brand br = s.brand(p.bid);
        long now = System.currentTimeMillis() / 1000;
        long open = ShopApi.unix(p.seckill_start);
        int started = p.seckillRunning() ? 1 : 0;
        JsonObject o = Json.obj(
                "id", p.id, "title", p.title, "brief", p.description, "icon", p.imgurl, "imgurl", p.imgurl,
                "label", p.product_tag, "description", p.description, "show_content", p.list_show_content,
                "content", p.show_content, "flag", "", "params", params,
                "status", p.status, "new_price", p.price(), "old_price", p.old_price,
                "is_seckill", p.is_seckill, "seckill_price", p.seckill_price, "is_start", started,
                "start_time_tamp", started == 1 ? ShopApi.unix(p.seckill_end) - now : 0, "open_time", open, "second_kill_num", 0,
                "postage", 0, "sort", p.sort, "sale_num", p.sale_num, "rise_num", 1, "danwei", "件",
                "video", p.video, "imgarr", imgs, "content_imgarr", new JsonArray(), "qualifications_image", new JsonArray(),
                "product_attention_notice", new JsonArray(), "son_list", sons, "package_list", packages,
                "combination_display", sets, "create_time", p.create_time, "update_time", p.create_time,
                "article_id", p.article_id, "explain_id", p.explain_id,
                "postage_brief", notes.postage_brief, "deliver_brief", notes.deliver_brief, "after_brief", notes.after_brief,
                "other_brief", notes.other_brief, "shop_city", notes.shop_city, "give_brief", giftBrief,
                "gift_brief", giftBrief, "give_away", gifts, "give_info", giveInfo(s, p),
                "bid", p.bid, "area_time", "", "show_goods_detail_bg", 0);
        if (br != null) {
            o.add("brand", Json.obj("id", br.id, "title", br.title, "icon", br.imgurl, "description", br.description,
                    "tags", br.tags));
        }
        Store.AddOn offer = addOn(s, p);
        if (offer != null) {
            Store.Product add = s.product(offer.addon_id);
            // the buy banner: tapping it opens the buy dialog that leads to the add-on offer
            o.add("ad", Json.obj("id", add.id, "title", "超值换购", "icon", add.imgurl, "imgurl", add.imgurl));
        }
        return o;
    }

    /** The product's 满赠 tiers, fewest units first. */
    static JsonArray giveInfo(Store s, Store.Product p) {
        List<Store.GiveInfo> tiers = Store.where(s.give_infos, g -> g.product_id == p.id);
        tiers.sort(Comparator.comparingInt(g -> g.man_num));
        JsonArray a = new JsonArray();
        for (Store.GiveInfo g : tiers) {
            a.add(Json.obj("id", g.id, "product_id", p.id, "man_num", g.man_num, "give_num", g.give_num,
                    "status", 1, "new_price", g.new_price, "unit", g.unit));
        }
        return a;
    }

    /** Keeps the view among the user's footprints: one per product and day, at the latest time. */
    static void footprint(Store s, Store.User u, Store.Product p) {
        String now = Store.now();
        s.footprints.removeIf(f -> f.uid == u.uid && f.product_id == p.id && f.create_time.startsWith(now.substring(0, 10)));
        Store.Footprint f = new Store.Footprint();
        f.id = Store.nextId(s.footprints);
        f.uid = u.uid;
        f.product_id = p.id;
        f.create_time = now;
        s.footprints.add(f);
    }

    /** The add-on (换购) offered with the product, when it is on sale. */
    static Store.AddOn addOn(Store s, Store.Product p) {
        for (Store.AddOn a : s.add_ons) {
            Store.Product add = s.product(a.addon_id);
            if (a.product_id == p.id && add != null && add.status == 1) return a;
        }
        return null;
    }

    /** The product's reviews, newest first. */
    static List<Store.Review> reviews(Store s, int productId) {
        List<Store.Review> list = Store.where(s.reviews, r -> r.product_id == productId);
        list.sort(Comparator.comparing((Store.Review r) -> r.create_time).reversed());
        return list;
    }

    /** A review as the app's CommentResp (the reviewer, the text, its photos, the spec bought). */
    static JsonObject review(Store s, Store.Review r, Store.User viewer) {
        Store.User by = s.user(r.uid);
        Store.Product p = s.product(r.product_id);
        JsonArray imgs = new JsonArray();
        for (String url : r.images) imgs.add(Json.obj("type", 1, "imgurl", url));
        JsonObject info = Json.obj("title", p == null ? "" : p.title, "new_price", p == null ? 0 : p.price(), "num", 1,
                "info_json_android", Json.obj("title", r.spec_title, "imgurl", p == null ? "" : p.imgurl));
        return Json.obj("id", r.id, "uid", r.uid, "product_id", r.product_id, "return_id", r.product_id,
                "is_self", viewer != null && viewer.uid == r.uid ? 1 : 0,
                "username", by == null ? "" : by.username, "head_img", by == null ? "" : by.head_img,
                "content", r.content, "create_date_b", r.create_time.length() >= 10 ? r.create_time.substring(0, 10) : r.create_time,
                "reply_name", "", "click_count", 0, "click_status", 0, "recomment_count", 0,
                "comment_type", r.comment_type, "imgarr", imgs, "productInfo", info, "proinfo", info);
    }

    /** Who bought it last (a paid order holding it) and how long ago; diff "" when nobody has. */
    static JsonObject lastBuyer(Store s, int productId) {
        Store.Order last = null;
        for (Store.Order o : s.orders) {
            boolean paid = o.status == 2 || o.status == 3 || o.status == 4 || o.status == 5 || o.status == 9;
            boolean holds = o.items.stream().anyMatch(i -> i.product_id == productId);
            if (paid && holds && (last == null || o.create_time.compareTo(last.create_time) > 0)) last = o;
        }
        Store.User by = last == null ? null : s.user(last.uid);
        if (by == null) return Json.obj("diff", "", "head_icon", "");
        return Json.obj("diff", ago(last.create_time), "head_icon", by.head_img);
    }

    static String ago(String time) {
        long then;
        try {
            then = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(time).getTime();
        } catch (ParseException e) {
            return "不久前";
        }
        long minutes = Math.max(0, (System.currentTimeMillis() - then) / 60000);
        if (minutes < 60) return Math.max(1, minutes) + "分钟前";
        if (minutes < 60 * 24) return minutes / 60 + "小时前";
        if (minutes < 60 * 24 * 30) return minutes / (60 * 24) + "天前";
        if (minutes < 60 * 24 * 365) return minutes / (60 * 24 * 30) + "个月前";
        return minutes / (60 * 24 * 365) + "年前";
    }
}
