// Stand-in for the app's backend (a local replacement, not the real server): the shop's home, ad slots and
// the category/brand tree; also the product card every product list shares.
package com.valtavia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

import static com.valtavia.server.Reply.ok;

final class ShopApi {
    /** Hot products per page of the shop home (the app sends no size). */
    static final int HOME_PAGE_SIZE = 10;

    private ShopApi() {
    }

    static void register(Backend b) {
        // the shop home: header blocks + one page of hot products (hot_flag); typeid narrows to a category
        b.route("/Product/index", req -> {
            Store s = req.store();
            Store.User u = req.user();
            int typeId = req.getInt("typeid", 0);
            List<Store.Product> hot = Store.where(s.products, p -> p.status == 1
                    && (typeId > 0 ? s.inCategory(p, typeId) : p.hot == 1));
            hot.sort(Comparator.comparingInt((Store.Product p) -> p.sort).thenComparingInt(p -> p.id));
            List<Store.Ad> banners = s.ads(1);
            List<Store.Ad> top = s.ads(4);
            JsonObject data = new JsonObject();
            data.addProperty("banenr_show", banners.isEmpty() ? 0 : 1);
            data.add("banner", ads(s, banners));
            data.add("navigation_self", Json.arr(s.navigation));
            data.add("rechange_bot_ad", ads(s, s.ads(2)));
            data.add("chongzhi_ad", firstAd(s, 3));
            data.add("new_product_ad", activityAd(s));
            data.add("banner_top", top.isEmpty() ? Json.of("") : ad(s, top.get(0)));
            data.addProperty("msg_num", u == null ? 0 : s.unreadMessages(u));
            data.add("hot_flag", cards(s, req.page(hot, HOME_PAGE_SIZE)));
            data.addProperty("total", hot.size());
            return ok(data);
        });

        // an ad slot by position_id → data.items [{…ad, article?}]
        b.route("/index/advertisement", req -> {
            Store s = req.store();
            return ok(Json.obj("items", ads(s, s.ads(req.getInt("position_id", 0)))));
        });

        // without pid: data = level-1 categories, brand = hot brands (paged by page/limit when sent);
        // with pid: data = its sub-categories, brand = brands with products under it
        b.route("/product/productType", req -> {
            Store s = req.store();
            boolean images = !"1".equals(req.get("no_show_image"));
            int pid = req.getInt("pid", 0);
            List<Store.Category> cats = Store.where(s.categories, c -> pid > 0 ? c.pid == pid : c.level == 1);
            cats.sort(Comparator.comparingInt((Store.Category c) -> c.sort).thenComparingInt(c -> c.id));
            List<Store.Brand> brands = Store.where(s.brands, br -> pid > 0
                    ? !Store.where(s.products, p -> p.bid == br.id && p.status == 1 && s.inCategory(p, pid)).isEmpty()
                    : br.hot == 1);
            brands.sort(Comparator.comparingInt((Store.Brand br) -> br.sort).thenComparingInt(br -> br.id));
            int limit = req.getInt("limit", 30);
            boolean paged = req.has("page");
            JsonArray data = new JsonArray();
            for (Store.Category c : paged && pid > 0 ? req.page(cats, limit) : cats) data.add(category(c, images));
            JsonArray brandList = new JsonArray();
            for (Store.Brand br : paged && pid == 0 ? req.page(brands, limit) : brands) brandList.add(brand(br, images));
            return ok(data).with("brand", brandList);
        });
    }

    /** A product as every list shows it (the app's ProductResp; also the "goodsInfo" prefill of the detail page). */
    static JsonObject card(Store s, Store.Product p) {
        JsonArray imgs = new JsonArray();
        for (String url : p.images.isEmpty() ? java.util.Collections.singletonList(p.imgurl) : p.images) {
            imgs.add(Json.obj("imgurl", url));
        }
        JsonArray params = new JsonArray();
        for (Store.Param pa : p.params) params.add(Json.obj("label", pa.label, "value", pa.value));
        Store.Brand br = s.brand(p.bid);
        double price = p.price();
        return Json.obj(
                "id", p.id, "title", p.title, "imgurl", p.imgurl, "icon_url", p.imgurl, "imgList", imgs,
                "typeid", p.cid, "bid", p.bid,
                "new_price", price, "new_price_one", Json.money(price), "old_price", p.old_price,
                "is_seckill", p.is_seckill, "seckill_price", p.seckill_price,
                "sale_num", p.sale_num, "stock", p.stock(), "status", p.status,
                "price_description", p.price_description, "list_show_content", p.list_show_content,
                "product_tag", p.product_tag, "description", p.description, "show_content", p.show_content,
                "video", p.video, "article_id", p.article_id, "explain_id", 0, "params", params,
                "brand", br == null ? Json.obj("id", 0, "title", "", "icon", "", "description", "", "tags", "")
                        : Json.obj("id", br.id, "title", br.title, "icon", br.imgurl, "description", br.description, "tags", br.tags),
                "give_info", new JsonArray(), "gift_brief", "",
                "product_attention_notice", new JsonArray(), "content_imgarr", new JsonArray(),
                "comment_list", new JsonArray(), "comment_count", 0,
                "recently_purchased_head_icon", "", "recently_purchased_diff", "", "purchaseIconUrl", "",
                "is_ad", 0, "linktype", 0, "url", "", "pid", 0, "pid_title", "", "banner_url", "");
    }

    static JsonArray cards(Store s, List<Store.Product> products) {
        JsonArray a = new JsonArray();
        for (Store.Product p : products) a.add(card(s, p));
        return a;
    }

    /** An ad (the app's BannerResp), with its article {id,title,imgurl,brief} when it links one. */
    static JsonObject ad(Store s, Store.Ad ad) {
        JsonObject o = Json.GSON.toJsonTree(ad).getAsJsonObject();
        o.addProperty("icon", ad.imgurl);
        Store.Article a = Store.find(s.articles, ad.article_id);
        if (a != null) o.add("article", Json.obj("id", a.id, "title", a.title, "imgurl", a.imgurl, "brief", a.brief));
        return o;
    }

    static JsonArray ads(Store s, List<Store.Ad> list) {
        JsonArray a = new JsonArray();
        for (Store.Ad ad : list) a.add(ad(s, ad));
        return a;
    }

    /** The first ad of a slot, or {} (callers read fields of it unguarded). */
    static JsonObject firstAd(Store s, int positionId) {
        List<Store.Ad> list = s.ads(positionId);
        return list.isEmpty() ? new JsonObject() : ad(s, list.get(0));
    }

    /** The activity picture with its tap regions (the app's ShopAdvertiseResp). */
    static JsonObject activityAd(Store s) {
        Store.ActivityAd a = s.settings.activity_ad;
        return Json.obj("is_chongzhi_ad_show", a.show, "img", a.img, "jump", Json.arr(a.jump), "ad_list", ads(s, s.ads(5)));
    }

    /** A category as the app's BrandResp. */
    static JsonObject category(Store.Category c, boolean images) {
        return Json.obj("id", c.id, "pid", c.pid, "level", c.level, "title", c.title, "sub_title", c.sub_title,
                "imgurl", images ? c.imgurl : "", "tabtype", "", "link_type", 0);
    }

    /** A brand as the app's BrandResp. */
    static JsonObject brand(Store.Brand br, boolean images) {
        return Json.obj("id", br.id, "title", br.title, "imgurl", images ? br.imgurl : "", "icon", br.imgurl,
                "description", br.description, "tags", br.tags, "sub_title", "", "tabtype", "", "link_type", 3);
    }
}
