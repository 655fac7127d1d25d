// Stand-in for the app's backend (a local replacement, not the real server): the shop's home, ad slots,
// the category/brand tree, product lists (filter, sort, pages), brand pages, flash sales and new products;
// also the product card every product list shares.
package com.valtavia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static com.valtavia.server.Reply.ok;
import static com.valtavia.server.Reply.refuse;

final class ShopApi {
    /** Hot products per page of the shop home (the app sends no size). */
    static final int HOME_PAGE_SIZE = 10;
    /** Products per page of the other lists (the app sends no size either). */
    static final int PAGE_SIZE = 6;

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

        // a product list: typeid, bid and label take comma-separated ids; ad_pid / flag / is_independent pick a
        // zone (whose ad heads the list), is_seckill the running and coming flash sales; the filter drawer's
        // lists (lable, typelist, brand) and the banners ride along; show_index adds a category's tiles
        b.route("/product/product", req -> {
            Store s = req.store();
            Store.Zone zone = null;
            if (req.has("ad_pid")) zone = zone(s, z -> z.ad_pid == req.getInt("ad_pid", -1));
            if (req.has("flag")) zone = zone(s, z -> z.flag == req.getInt("flag", -1));
            if (req.has("is_independent")) zone = zone(s, z -> z.independent == req.getInt("is_independent", -1));
            boolean zoned = req.has("ad_pid") || req.has("flag") || req.has("is_independent");
            Set<Integer> types = ids(req.get("typeid"));
            Set<Integer> brands = ids(req.get("bid"));
            Set<Integer> labels = ids(req.get("label"));
            String words = req.get("keywords", "").trim().toLowerCase(Locale.ROOT);
            boolean seckill = req.getInt("is_seckill", 0) == 1;
            long now = System.currentTimeMillis() / 1000;
            List<Integer> inZone = zone == null ? new ArrayList<>() : zone.products;
            List<Store.Product> list = Store.where(s.products, p -> p.status == 1
                    && (!zoned || inZone.contains(p.id))
                    && (types.isEmpty() || types.stream().anyMatch(t -> s.inCategory(p, t)))
                    && (brands.isEmpty() || brands.contains(p.bid))
                    && (labels.isEmpty() || p.labels.stream().anyMatch(labels::contains))
                    && (words.isEmpty() || matches(s, p, words))
                    && (!seckill || p.is_seckill == 1 && unix(p.seckill_end) > now));
            sort(list, req.getInt("sort", -1));
            JsonObject data = Json.obj("product_list", cards(s, req.page(list, PAGE_SIZE)), "total", list.size());
            data.add("lable", Json.arr(s.labels));
            List<Store.Category> level1 = Store.where(s.categories, c -> c.level == 1);
            level1.sort(Comparator.comparingInt((Store.Category c) -> c.sort).thenComparingInt(c -> c.id));
            JsonArray typelist = new JsonArray();
            for (Store.Category c : level1) typelist.add(category(c, true));
            data.add("typelist", typelist);
            JsonArray brandList = new JsonArray();
            for (Store.Brand br : s.brands) {
                if (!Store.where(s.products, p -> p.bid == br.id && p.status == 1).isEmpty()) brandList.add(brand(br, true));
            }
            data.add("brand", brandList);
            data.add("bannerType", zone == null || !req.has("ad_pid") ? new JsonArray() : Json.arr(zoneAd(zone)));
            if (zoned) data.add("ad", zone == null ? Json.obj("id", 0, "title", "活动商品", "imgurl", "") : zoneAd(zone));
            if (req.has("show_index")) {
                int typeId = req.getInt("typeid", 0);
                List<Store.Category> subs = Store.where(s.categories, c -> c.pid == typeId);
                subs.sort(Comparator.comparingInt((Store.Category c) -> c.sort).thenComparingInt(c -> c.id));
                JsonArray nav = new JsonArray();
                for (Store.Category c : subs) nav.add(category(c, true));
                data.add("navigation_self", nav);
            }
            return ok(data);
        });

        // a brand's page: logo, tags, product count, description, the categories its products sit in; info is the
        // brand row the product page shows
        b.route("/product/brandDetail", req -> {
            Store s = req.store();
            Store.Brand br = s.brand(req.getInt("id", 0));
            if (br == null) return refuse("品牌不存在");
            List<Store.Product> products = Store.where(s.products, p -> p.bid == br.id && p.status == 1);
            JsonArray types = new JsonArray();
            for (Store.Category c : s.categories) {
                if (products.stream().anyMatch(p -> p.cid == c.id)) types.add(Json.obj("id", c.id, "title", c.title, "icon", c.imgurl));
            }
            JsonArray tags = new JsonArray();
            for (String t : br.tags.split(",")) if (!t.trim().isEmpty()) tags.add(t.trim());
            JsonObject info = Json.obj("id", br.id, "title", br.title, "icon", br.imgurl, "description", br.description, "tags", br.tags);
            JsonObject data = info.deepCopy();
            data.add("tags_list", tags);
            data.addProperty("product_count", products.size());
            data.add("product_type_info", types);
            data.add("info", info);
            return ok(data);
        });

        // flash sales not yet over (running ones first), the sale banner; typeid and sort as in the lists
        b.route("/Product/seckill_index", req -> {
            Store s = req.store();
            long now = System.currentTimeMillis() / 1000;
            int typeId = req.getInt("typeid", 0);
            List<Store.Product> list = Store.where(s.products, p -> p.status == 1 && p.is_seckill == 1
                    && unix(p.seckill_end) > now && (typeId == 0 || s.inCategory(p, typeId)));
            int sort = req.getInt("sort", -1);
            if (sort == -1) {
                list.sort(Comparator.comparingLong((Store.Product p) -> unix(p.seckill_start)).thenComparingInt(p -> p.id));
            } else {
                sort(list, sort);
            }
            return ok(Json.obj("banner", ads(s, s.ads(7)), "hot_flag", cards(s, req.page(list, PAGE_SIZE)), "total", list.size()));
        });

        // new products (is_new), newest first: the category tabs they fall in, the banner, one page (typeid, keywords)
        b.route("/Product/module_index", req -> {
            Store s = req.store();
            String words = req.get("keywords", "").trim().toLowerCase(Locale.ROOT);
            int typeId = req.getInt("typeid", 0);
            List<Store.Product> fresh = Store.where(s.products, p -> p.status == 1 && p.is_new == 1);
            JsonArray topnav = new JsonArray();
            for (Store.Category c : s.categories) {
                if (c.level == 1 && fresh.stream().anyMatch(p -> s.inCategory(p, c.id))) topnav.add(category(c, true));
            }
            List<Store.Product> list = Store.where(fresh, p -> (typeId == 0 || s.inCategory(p, typeId))
                    && (words.isEmpty() || matches(s, p, words)));
            sort(list, 6);
            return ok(Json.obj("topnav", topnav, "banner", ads(s, s.ads(6)),
                    "hot_flag", cards(s, req.page(list, PAGE_SIZE)), "total", list.size()));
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
        StringBuilder label = new StringBuilder();
        for (Store.Label l : s.labels) if (p.labels.contains(l.id)) label.append(label.length() > 0 ? "," : "").append(l.title);
        long now = System.currentTimeMillis() / 1000;
        long open = unix(p.seckill_start);
        int started = p.seckillRunning() ? 1 : 0;
        return Json.obj(
                "id", p.id, "title", p.title, "imgurl", p.imgurl, "icon_url", p.imgurl, "imgList", imgs,
                "typeid", p.cid, "bid", p.bid,
                "new_price", price, "new_price_one", Json.money(price), "old_price", p.old_price,
                "is_seckill", p.is_seckill, "seckill_price", p.seckill_price, "label", label.toString(),
                "is_start", started, "start_time_tamp", started == 1 ? unix(p.seckill_end) - now : 0, "open_time", open,
                "sale_num", p.sale_num, "stock", p.stock(), "status", p.status,
                "price_description", p.price_description, "list_show_content", p.list_show_content,
                "product_tag", p.product_tag, "description", p.description, "show_content", p.show_content,
                "video", p.video, "article_id", p.article_id, "explain_id", 0, "params", params,
                "brand", br == null ? Json.obj("id", 0, "title", "", "icon", "", "description", "", "tags", "")
                        : Json.obj("id", br.id, "title", br.title, "icon", br.imgurl, "description", br.description, "tags", br.tags),
                "give_info", ProductApi.giveInfo(s, p), "gift_brief", "",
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

    /** Comma-separated ids ("3,5"); empty when absent. */
    static Set<Integer> ids(String csv) {
        Set<Integer> out = new HashSet<>();
        if (csv == null) return out;
        for (String part : csv.split(",")) {
            try {
                out.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException ignored) {
                // a stray comma or word: no id
            }
        }
        return out;
    }

    /** Whether the words occur in the product's title, description, brand or category. */
    static boolean matches(Store s, Store.Product p, String words) {
        Store.Brand br = s.brand(p.bid);
        Store.Category c = s.category(p.cid);
        String text = p.title + " " + p.description + " " + (br == null ? "" : br.title) + " " + (c == null ? "" : c.title);
        return text.toLowerCase(Locale.ROOT).contains(words);
    }

    /** The lists' sort codes: 1 price up, 2 price down, 3 sales down, 5 sales up, 6 newest; else the shop's order. */
    static void sort(List<Store.Product> list, int sort) {
        Comparator<Store.Product> byShop = Comparator.comparingInt((Store.Product p) -> p.sort).thenComparingInt(p -> p.id);
        switch (sort) {
            case 1: list.sort(Comparator.comparingDouble(Store.Product::price).thenComparing(byShop)); break;
            case 2: list.sort(Comparator.comparingDouble(Store.Product::price).reversed().thenComparing(byShop)); break;
            case 3: list.sort(Comparator.comparingInt((Store.Product p) -> p.sale_num).reversed().thenComparing(byShop)); break;
            case 5: list.sort(Comparator.comparingInt((Store.Product p) -> p.sale_num).thenComparing(byShop)); break;
            case 6: list.sort(Comparator.comparing((Store.Product p) -> p.create_time).reversed().thenComparing(byShop)); break;
            default: list.sort(byShop);
        }
    }

    /** Unix seconds of a "yyyy-MM-dd HH:mm:ss" time (this machine's zone, as the app shows it); 0 when empty. */
    static long unix(String time) {
        if (time == null || time.isEmpty()) return 0;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(time).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    static Store.Zone zone(Store s, java.util.function.Predicate<Store.Zone> test) {
        List<Store.Zone> found = Store.where(s.zones, test);
        return found.isEmpty() ? null : found.get(0);
    }

    /** A zone's heading ad (the app's BannerResp). */
    static JsonObject zoneAd(Store.Zone z) {
        return Json.obj("id", z.id, "title", z.title, "imgurl", z.imgurl, "icon", z.imgurl, "banner_url", z.imgurl,
                "icom_w", 1138, "icom_h", 290, "linktype", 0, "url", "", "pid", 0, "pid_title", "");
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
