// Stand-in for the app's backend (a local replacement, not the real server): the wallet. Recharges are
// started here and stay unpaid until the payment provider reports them paid (which never happens here);
// withdrawals take the balance at once and wait to be paid out; every movement is a Store.Flow.
package com.valtavia.server;

import com.google.gson.JsonArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.valtavia.server.Reply.badToken;
import static com.valtavia.server.Reply.ok;
import static com.valtavia.server.Reply.refuse;

final class WalletApi {
    private static final int RECORD_PAGE_SIZE = 20;

    private WalletApi() {
    }

    static void register(Backend b) {
        // the recharge offers and the recharge banner: data {ad, list}
        b.route("/Payup/rechargeList", req -> {
            Store s = req.store();
            JsonArray list = new JsonArray();
            for (Store.Recharge r : s.recharges) {
                list.add(Json.obj("id", r.id, "title", r.title, "price", r.price, "pay_price", r.pay_price));
            }
            return ok(Json.obj("ad", ShopApi.firstAd(s, 3), "list", list));
        });

        // starts a recharge of an offer (rid) or a typed amount (price); data is what the payment SDK takes:
        // Alipay's order string (pay_type 1) or WeChat's request (pay_type 2)
        b.route("/Payup/add_payup", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            Store s = req.store();
            Store.Payup p = new Store.Payup();
            if (req.has("rid")) {
                Store.Recharge r = Store.find(s.recharges, req.getInt("rid", 0));
                if (r == null) return refuse("充值选项不存在");
                p.price = r.price;
                p.give = r.give;
                p.pay_price = r.pay_price;
            } else {
                double price = round(req.getDouble("price", 0));
                if (price <= 0) return refuse("请输入正确的充值金额");
                p.price = price;
                p.pay_price = price;
            }
            int payType = req.getInt("pay_type", 0);
            if (payType != 1 && payType != 2) return refuse("请选择支付方式");
            p.id = Store.nextId(s.payups);
            p.uid = u.uid;
            p.pay_type = payType;
            p.order_number = "CZ" + new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date()) + String.format(Locale.ROOT, "%04d", p.id);
            p.create_time = Store.now();
            s.payups.add(p);
            if (payType == 1) {
                return ok("app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&out_trade_no="
                        + p.order_number + "&total_amount=" + Json.money(p.pay_price) + "&subject=recharge");
            }
            return ok(Json.obj("appid", "wx0000000000000000", "partnerid", "1900000000", "prepayid", "wx" + p.order_number,
                    "package", "Sign=WXPay", "noncestr", p.order_number, "timestamp", String.valueOf(System.currentTimeMillis() / 1000),
                    "sign", "local"));
        });

        // the history of the balance (zh_type 1) or the gift balance (2); type 1 income, 2 spending, none: all;
        // newest first, num a page
        b.route("/Payup/flowater", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            int zhType = req.getInt("zh_type", 1);
            int type = req.getInt("type", 0);
            List<Store.Flow> rows = Store.where(req.store().flows,
                    f -> f.uid == u.uid && f.zh_type == zhType && (type == 0 || f.type == type));
            rows.sort((x, y) -> x.create_time.equals(y.create_time) ? Integer.compare(y.id, x.id) : y.create_time.compareTo(x.create_time));
            JsonArray list = new JsonArray();
            for (Store.Flow f : req.page(rows, Math.max(1, req.getInt("num", 30)))) {
                list.add(Json.obj("id", f.id, "type", f.type, "title", f.title, "create_date", f.create_time,
                        "price", f.price, "pay_price", f.price));
            }
            return ok(list);
        });

        // withdraws tx_price of the balance to the bound WeChat: taken at once, paid out later
        b.route("/Member/withdrawal", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            if (u.wx_openid.isEmpty()) return refuse("请先绑定微信");
            double price = round(req.getDouble("tx_price", 0));
            if (price <= 0) return refuse("请输入正确的提现金额");
            if (price > u.balance) return refuse("可提现余额不足");
            Store s = req.store();
            u.balance = round(u.balance - price);
            Store.Withdrawal w = new Store.Withdrawal();
            w.id = Store.nextId(s.withdrawals);
            w.uid = u.uid;
            w.price = price;
            w.create_time = Store.now();
            s.withdrawals.add(w);
            s.addFlow(u, 1, 2, "提现", price);
            return ok("提现申请已提交", "");
        });

        // the user's withdrawals, newest first, with the totals waiting (wxt_price) and paid out (ytx_price)
        b.route("/Member/getprice_list", req -> {
            Store.User u = req.user();
            if (u == null) return badToken();
            List<Store.Withdrawal> mine = Store.where(req.store().withdrawals, w -> w.uid == u.uid);
            mine.sort((x, y) -> Integer.compare(y.id, x.id));
            double waiting = 0, paid = 0;
            for (Store.Withdrawal w : mine) {
                if (w.dk_status == 1) waiting += w.price;
                else paid += w.price;
            }
            JsonArray list = new JsonArray();
            for (Store.Withdrawal w : req.page(mine, RECORD_PAGE_SIZE)) {
                list.add(Json.obj("id", w.id, "create_date", w.create_time, "tx_num", w.price, "dk_status", w.dk_status));
            }
            return ok(Json.obj("wxt_price", Json.money(waiting), "ytx_price", Json.money(paid), "list", list));
        });
    }

    static double round(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
