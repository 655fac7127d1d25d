// Stand-in for the app's backend (a local replacement, not the real server): the signed-in user's cart.
package com.valtavia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

        // spec_android [{spec_id,num}] of one product: addtype 1 adds the nums to what the cart row holds
        // (the buy sheet), addtype 2 sets them (the cart's own counts; 0 drops the spec); one row per product
        b.route("/Car/add_car", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Product p = s.product(req.getInt("product_id", 0));
            if (p == null || p.status != 1) return refuse("商品已下架");
            boolean add = req.getInt("addtype", 1) != 2;
            List<Store.Cart> held = Store.where(s.carts, c -> c.uid == u.uid && c.product_id == p.id);
            Store.Cart cart = held.isEmpty() ? null : held.get(0);
            Map<Integer, Integer> nums = new LinkedHashMap<>();
            for (JsonElement e : req.getJsonArray("spec_android")) {
                JsonObject o = e.getAsJsonObject();
                int num = o.get("num").getAsInt();
                Store.Spec spec = p.spec(o.get("spec_id").getAsInt());
                if (spec == null || num < 0) return refuse("商品规格有误");
                if (add && num == 0) continue;
                Store.CartLine line = cart == null ? null : line(cart, spec.id);
                int total = (add && line != null ? line.num : 0) + num;
                if (total > spec.stock) return refuse("“" + spec.title + "”库存不足");
                nums.put(spec.id, total);
            }
            if (add && nums.isEmpty()) return refuse("请选择商品规格和数量");
            boolean added = cart == null;
            if (added) {
                cart = new Store.Cart();
                cart.id = Store.nextId(s.carts);
                cart.uid = u.uid;
                cart.product_id = p.id;
            }
            for (Map.Entry<Integer, Integer> n : nums.entrySet()) {
                Store.CartLine line = line(cart, n.getKey());
                if (line == null) {
                    line = new Store.CartLine();
                    line.spec_id = n.getKey();
                    line.num = n.getValue();
                    cart.lines.add(line);
                } else {
                    line.num = n.getValue();
                }
            }
            cart.lines.removeIf(l -> l.num <= 0);
            if (cart.lines.isEmpty()) s.carts.remove(cart);
            else if (added) s.carts.add(cart);
            return ok(add ? "加入购物车成功" : "修改成功", Json.obj("car_id", String.valueOf(cart.id)));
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

    static Store.CartLine line(Store.Cart c, int specId) {
        for (Store.CartLine l : c.lines) {
            if (l.spec_id == specId) return l;
        }
        return null;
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
            lines.add(Json.obj("spec_id", spec.id, "gg_title", spec.title, "num", l.num, "price", p.specPrice(spec),
                    "stock", spec.stock, "spec_image_url", spec.image));
        }
        o.add("car_list", lines);
        return o;
    }
}
