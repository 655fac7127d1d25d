// Stand-in for the app's backend (a local replacement, not the real server): the signed-in user's cart.
package com.valtavia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import static com.valtavia.server.Reply.badToken;
import static com.valtavia.server.Reply.ok;
import static com.valtavia.server.Reply.refuse;

final class CartApi {
    private CartApi() {
    }

    static void register(Backend b) {
        // data.product_list: one row per product (car_id) with its chosen specs in car_list
        b.route("/Car/car_list", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            JsonArray rows = new JsonArray();
            int count = 0;
            for (Store.Cart c : Store.where(s.carts, c -> c.uid == u.uid)) {
                Store.Product p = s.product(c.product_id);
                if (p == null) continue;
                rows.add(row(s, c, p));
                for (Store.CartLine l : c.lines) count += l.num;
            }
            return ok(Json.obj("product_list", rows, "total_num", count));
        });

        // removes one cart row (a product with all its specs)
        b.route("/Car/delete_car", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Cart c = Store.find(s.carts, req.getInt("car_id", 0));
            if (c == null || c.uid != u.uid) return refuse("购物车商品不存在");
            s.carts.remove(c);
            return ok("删除成功", "");
        });
    }

    /** A cart row (the app's CarResp): the product card plus car_id, product_id, give_num and car_list. */
    static JsonObject row(Store s, Store.Cart c, Store.Product p) {
        JsonObject o = ShopApi.card(s, p);
        o.addProperty("car_id", String.valueOf(c.id));
        o.addProperty("product_id", p.id);
        o.addProperty("give_num", 0);
        JsonArray lines = new JsonArray();
        for (Store.CartLine l : c.lines) {
            Store.Spec spec = p.spec(l.spec_id);
            if (spec == null) continue;
            lines.add(Json.obj("spec_id", spec.id, "gg_title", spec.title, "num", l.num, "price", spec.price,
                    "stock", spec.stock, "spec_image_url", spec.image));
        }
        o.add("car_list", lines);
        return o;
    }
}
