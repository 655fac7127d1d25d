// Stand-in for the app's backend (a local replacement, not the real server): the planner (预约), plans per user and date.
package com.valtavia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import static com.valtavia.server.Reply.badToken;
import static com.valtavia.server.Reply.ok;
import static com.valtavia.server.Reply.refuse;

final class PlannerApi {
    private PlannerApi() {
    }

    static void register(Backend b) {
        // the plans of the day plan_time ("yyyy-MM-dd"), by time
        b.route("/plan_schedule/list", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            String day = day(req.get("plan_time", ""));
            List<Store.Plan> plans = Store.where(req.store().plans, p -> p.uid == u.uid && p.plan_time.startsWith(day));
            plans.sort(Comparator.comparing((Store.Plan p) -> p.plan_time).thenComparingInt(p -> p.id));
            JsonArray list = new JsonArray();
            for (Store.Plan p : plans) list.add(row(p));
            return ok(Json.obj("list", list));
        });
        // the days ("yyyy-MM-dd") of plan_time's month that hold a plan
        b.route("/plan_schedule/dateList", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            String day = day(req.get("plan_time", ""));
            String month = day.length() >= 7 ? day.substring(0, 7) : day;
            TreeSet<String> days = new TreeSet<>();
            for (Store.Plan p : req.store().plans) {
                if (p.uid == u.uid && p.plan_time.startsWith(month)) days.add(p.plan_time.substring(0, 10));
            }
            return ok(Json.arr(days));
        });
        // without id: a new plan (content and plan_time); with id: new content/plan_time and/or is_complete
        b.route("/plan_schedule/edit", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Plan p;
            if (req.has("id")) {
                p = Store.find(s.plans, req.getInt("id", 0));
                if (p == null || p.uid != u.uid) return refuse("预约不存在");
            } else {
                p = new Store.Plan();
                p.uid = u.uid;
            }
            boolean isNew = p.id == 0;
            if (isNew || req.has("content") || req.has("plan_time")) {
                String content = req.get("content", "").trim();
                if (content.isEmpty()) return refuse("请填写预约详情");
                String time = time(req.get("plan_time", ""));
                if (time == null) return refuse("请选择预约时间");
                p.content = content;
                p.plan_time = time;
            }
            if (req.has("is_complete")) p.is_complete = req.getInt("is_complete", 0) == 1 ? 1 : 0;
            if (isNew) {
                p.id = Store.nextId(s.plans);
                p.create_time = Store.now();
                s.plans.add(p);
                return ok("添加成功", row(p));
            }
            return ok("修改成功", row(p));
        });
        b.route("/plan_schedule/del", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store.Plan p = Store.find(req.store().plans, req.getInt("id", 0));
            if (p == null || p.uid != u.uid) return refuse("预约不存在");
            req.store().plans.remove(p);
            return ok("删除成功", null);
        });
    }

    static JsonObject row(Store.Plan p) {
        return Json.obj("id", p.id, "content", p.content, "plan_time", p.plan_time, "plan_time_text", p.plan_time,
                "is_complete", p.is_complete, "create_time", p.create_time);
    }

    /** The "yyyy-MM-dd" the value starts with (the app sends the day shown over its calendar). */
    private static String day(String value) {
        return value.trim().length() >= 10 ? value.trim().substring(0, 10) : value.trim();
    }

    /** "yyyy-MM-dd HH:mm" from what the dialog sends ("2024-03-05 09:05", or unpadded "2024-03-05 9:5"); null if it is none. */
    static String time(String value) {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd H:m", Locale.ROOT);
        in.setLenient(false);
        try {
            Date d = in.parse(value.trim());
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(d);
        } catch (ParseException e) {
            return null;
        }
    }
}
