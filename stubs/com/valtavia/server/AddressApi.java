// Stand-in for the app's backend (a local replacement, not the real server): the address book and the
// region tree (province → city → county) from zones.json beside this file.
package com.valtavia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static com.valtavia.server.Reply.badToken;
import static com.valtavia.server.Reply.ok;
import static com.valtavia.server.Reply.refuse;

final class AddressApi {
    /** The region tree as the app's PCACodePO list (read-only, so kept once for every store). */
    private static final JsonArray ZONES = JsonParser.parseReader(new InputStreamReader(
            AddressApi.class.getResourceAsStream("zones.json"), StandardCharsets.UTF_8)).getAsJsonArray();

    private AddressApi() {
    }

    static void register(Backend b) {
        // the region tree; the app posts no body
        b.route("/Address/all_zone_list", req -> ok(ZONES));

        // the user's addresses, the default first, then the newest
        b.route("/Address/lists", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            List<Store.Address> mine = Store.where(req.store().addresses, a -> a.uid == u.uid);
            mine.sort((x, y) -> (x.is_default == 1) != (y.is_default == 1) ? (x.is_default == 1 ? -1 : 1) : Integer.compare(y.id, x.id));
            JsonArray list = new JsonArray();
            for (Store.Address a : mine) list.add(address(a));
            return ok(list);
        });

        // adds (no id) or changes (id) an address; is_default 1 makes it the only default, 2 not default.
        // The first address of a user is the default.
        b.route("/Address/add_address", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Address a = null;
            if (req.has("id")) {
                a = Store.find(s.addresses, req.getInt("id", 0));
                if (a == null || a.uid != u.uid) return refuse("地址不存在");
            }
            String username = req.get("username", "").trim();
            String mobile = req.get("mobile", "").trim();
            String address = req.get("address", "").trim();
            if (username.isEmpty()) return refuse("请输入收货人姓名");
            if (!mobile.matches("1\\d{10}")) return refuse("请输入正确的手机号码");
            if (address.isEmpty()) return refuse("请输入街道、门牌号");
            String zone = zoneTitle(req.getInt("province_id", 0), req.getInt("city_id", 0), req.getInt("county_id", 0));
            if (zone == null) return refuse("请选择省市区(县)");
            boolean added = a == null;
            if (added) {
                a = new Store.Address();
                a.id = Store.nextId(s.addresses);
                a.uid = u.uid;
                a.create_time = Store.now();
            }
            a.username = username;
            a.mobile = mobile;
            a.province_id = req.getInt("province_id", 0);
            a.city_id = req.getInt("city_id", 0);
            a.county_id = req.getInt("county_id", 0);
            a.pro_zone = zone;
            a.address = address;
            a.update_time = Store.now();
            boolean only = Store.where(s.addresses, x -> x.uid == u.uid && x.id != req.getInt("id", 0)).isEmpty();
            a.is_default = only || req.getInt("is_default", 2) == 1 ? 1 : 2;
            if (a.is_default == 1) {
                for (Store.Address x : s.addresses) {
                    if (x.uid == u.uid && x != a) x.is_default = 2;
                }
            }
            if (added) s.addresses.add(a);
            return ok(added ? "添加成功" : "修改成功", address(a));
        });

        // deletes one of the user's addresses; when it was the default, the newest left becomes it
        b.route("/Address/delete_address", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Address a = Store.find(s.addresses, req.getInt("address_id", 0));
            if (a == null || a.uid != u.uid) return refuse("地址不存在");
            s.addresses.remove(a);
            List<Store.Address> left = Store.where(s.addresses, x -> x.uid == u.uid);
            if (a.is_default == 1 && !left.isEmpty()) left.get(left.size() - 1).is_default = 1;
            return ok("删除成功", "");
        });
    }

    /** "省 市 区" for ids that form a path in the tree (the county may be 0 where the city has none), else null. */
    static String zoneTitle(int provinceId, int cityId, int countyId) {
        JsonObject province = child(ZONES, provinceId);
        JsonObject city = province == null ? null : child(province.getAsJsonArray("two_list"), cityId);
        if (city == null) return null;
        JsonArray counties = city.getAsJsonArray("three_list");
        JsonObject county = child(counties, countyId);
        if (county == null && (countyId != 0 || counties.size() > 0)) return null;
        String title = province.get("title").getAsString() + " " + city.get("title").getAsString();
        return county == null ? title : title + " " + county.get("title").getAsString();
    }

    private static JsonObject child(JsonArray list, int id) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** An address as the app's AddressResp; is_default 1 or 2 as the address screen toggles it. */
    static JsonObject address(Store.Address a) {
        return Json.obj("id", a.id, "uid", a.uid, "username", a.username, "mobile", a.mobile,
                "province_id", a.province_id, "city_id", a.city_id, "county_id", a.county_id,
                "pro_zone", a.pro_zone, "zone_title", a.pro_zone, "address", a.address,
                "xx_address", a.pro_zone + " " + a.address, "is_default", a.is_default == 1 ? 1 : 2, "status", 1,
                "create_time", a.create_time, "update_time", a.update_time);
    }
}
