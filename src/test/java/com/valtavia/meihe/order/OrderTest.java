/*
 * Drives the shop's order screens under Robolectric against an in-process backend whose state
 * store() exposes, and checks both what the screens show and what changed in that state. The cart,
 * confirm, pay, list and details flows are covered, along with refusals, timeouts and a stale
 * login. Each test calls loginAs first. It then seeds rows straight into the store, or places
 * orders through post and placeOrder, which call the backend without the UI. Only after that does
 * it start a screen, click its views and wait on the store or on screen text. The helpers hold no
 * state of their own, and everything they touch lives in the shared store.
 */
package com.valtavia.meihe.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.androidkun.xtablayout.XTabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lzy.okgo.OkGo;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.valtavia.library.utils.SPUtils;
import com.valtavia.meihe.AppTest;
import com.valtavia.meihe.R;
import com.valtavia.meihe.adapter.shop.order.OrderListAdapter;
import com.valtavia.meihe.config.Configs;
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.valtavia.meihe.http.resp.AddressResp;
import com.valtavia.meihe.http.resp.OrderPrepayResp;
import com.valtavia.meihe.ui.act.shop.order.OrderDetailsAct;
import com.valtavia.meihe.ui.act.shop.order.OrderListAct;
import com.valtavia.meihe.ui.act.shop.order.OrderLogisticsDetailsAct;
import com.valtavia.meihe.ui.act.shop.order.OrderPayAct;
import com.valtavia.meihe.ui.act.shop.order.OrderSubmitAct;
import com.valtavia.meihe.ui.act.shop.order.OrderSubmitRemarkAct;
import com.valtavia.meihe.ui.act.tab.HomeTabAct;
import com.valtavia.meihe.wxapi.WXPayEntryActivity;
import com.valtavia.server.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The cart tab, confirming an order, paying, the order list and an order's details. */
public class OrderTest extends AppTest {

    /** A cart row of user 2 as add-to-cart leaves it: product → (spec, num)…. */
    private Store.Cart cart(int productId, int... specAndNum) {
        // Builds the row directly in the backend's store, so the app sees it on its next cart
        // load. The varargs are read in pairs: cart(1, 101, 1, 102, 1) gives product 1 two lines,
        // spec 101 with one unit and spec 102 with one unit.
        Store.Cart c = new Store.Cart();
        c.id = Store.nextId(store().carts);
        c.uid = 2;
        c.product_id = productId;
        // Steps by two, so the array must hold whole spec and count pairs; an odd length reaches
        // past its end at i + 1.
        for (int i = 0; i < specAndNum.length; i += 2) {
            Store.CartLine l = new Store.CartLine();
            l.spec_id = specAndNum[i];
            l.num = specAndNum[i + 1];
            c.lines.add(l);
        }
        store().carts.add(c);
        return c;
    }

    /**
     * Returns the text of the latest toast Robolectric recorded, so each check compares against
     * whatever message appeared last, not one tied to a particular click.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Worked sums: the cream row at two units shows 318, and ticking all rows adds the shampoo
     * row's two units for 436, so those two units count 118. Deleting the shampoo row brings the
     * total back to 318.
     */
    @Test
    public void cartTabChangesCountsSelectsDeletesAndSettles() {
        loginAs(2);
        Store.Cart cream = cart(1, 101, 1, 102, 1);
        Store.Cart shampoo = cart(5, 501, 2);
        // Spec 102 may hold only the one unit it already has, which is why its plus button below
        // is refused while spec 101's goes through.
        store().product(1).spec(102).stock = 1;
        HomeTabAct home = start(HomeTabAct.class, null);
        home.findViewById(R.id.tab_car).performClick();
        idle();
        // The cart tab's fragment is looked up by the tag "3".
        View tab = home.getSupportFragmentManager().findFragmentByTag("3").requireView();
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        // Also waits for OkGo's dispatcher to be empty, so no load still in flight can rebuild the
        // list under the clicks that follow.
        waitFor("cart rows, both loads answered", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2
                && com.lzy.okgo.OkGo.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);
        idle();
        View root = tab.findViewById(R.id.bottom_layout);

        // settling with nothing ticked is refused
        tab.findViewById(R.id.btn_settlement).performClick();
        // Nothing is ticked yet, so settling is refused with a toast and no screen starts.
        assertEquals("请勾选购买商品", toast());

        RecyclerView specs = (RecyclerView) row(list, 0, R.id.child_recyclerView);
        row(specs, 1, R.id.btn_add).performClick();
        assertEquals("该商品数量不可再增加了哦", toast());
        row(specs, 0, R.id.btn_add).performClick();
        waitFor("plus", () -> cream.lines.get(0).num == 2);
        assertEquals(1, cream.lines.get(1).num);
        // The child list is fetched again because the plus reply may have rebound it. Spec 102 at
        // one unit is removed by the minus, not kept at zero, leaving one kind with two pieces.
        row((RecyclerView) row(list, 0, R.id.child_recyclerView), 1, R.id.img_jian).performClick();
        waitFor("minus drops the spec", () -> cream.lines.size() == 1 && shows(row(list, 0, 0), "共1种，2件"));

        // Ticking the cream row alone totals its two units; the all control then ticks the shampoo
        // row too.
        row(list, 0, R.id.img_select).performClick();
        idle();
        assertTrue(shows(root, "318"));
        tab.findViewById(R.id.all_layout).performClick();
        idle();
        assertTrue(shows(root, "436"));

        // The shampoo row's delete control; afterwards only the cream row remains in the store,
        // and the ticked total falls back to the cream's.
        row(list, 1, R.id.editchecknum).performClick();
        waitFor("row deleted", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, store().carts.size());
        assertEquals(cream.id, store().carts.get(0).id);
        assertTrue(shows(root, "318"));

        tab.findViewById(R.id.btn_settlement).performClick();
        // Settling passes order type 2 for a cart order and the ticked cart ids as a comma list,
        // here the single cream id.
        Intent settle = nextStarted(home, OrderSubmitAct.class);
        assertEquals(2, settle.getIntExtra("orderType", 0));
        assertEquals(String.valueOf(cream.id), settle.getStringExtra("orderCarIds"));

        // Tapping the row body opens the product by its id.
        row(list, 0, 0).performClick();
        Intent open = nextStarted(home, ShopDetailsNewAct.class);
        assertEquals(1, open.getIntExtra("pId", 0));
    }

    /**
     * A second delete tapped while the first delete's reply is still unhandled on the main looper
     * must not be lost: both rows leave the store and the list.
     */
    @Test
    public void twoCartRowsDeletedQuicklyBothGo() {
        loginAs(2);
        cart(1, 101, 1);
        cart(5, 501, 2);
        HomeTabAct home = start(HomeTabAct.class, null);
        home.findViewById(R.id.tab_car).performClick();
        idle();
        RecyclerView list = home.getSupportFragmentManager().findFragmentByTag("3").requireView().findViewById(R.id.recyclerView);
        waitFor("cart rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        answered();
        // the second row's delete tapped before the first one's reply is handled
        row(list, 0, R.id.editchecknum).performClick();
        while (OkGo.getInstance().getOkHttpClient().dispatcher().runningCallsCount() > 0) Thread.yield(); // its reply waits, unhandled
        // The busy-wait above ends once OkHttp has finished the first call. The looper is not
        // idled, so the app has not yet handled that reply when row 1's delete is tapped.
        row(list, 1, R.id.editchecknum).performClick();
        waitFor("both deleted", () -> store().carts.isEmpty() && list.getAdapter().getItemCount() == 0);
    }

    /**
     * The activity's content root, used as the base view for the screen text checks.
     */
    private static View content(Activity a) {
        return a.findViewById(android.R.id.content);
    }

    /** Waits until the activity has asked for a screen of this class and starts it with that intent. */
    private <T extends Activity> T follow(Activity from, Class<T> cls) {
        return open(cls, awaitStart(from, cls));
    }

    /** Hands a child screen's result back to the screen that started it for a result. */
    private static void answer(Activity opener, Activity child) {
        // Reading the next for-result start removes it from the opener's record, so this must run
        // once for each such start.
        Intent asked = shadowOf(opener).getNextStartedActivityForResult().intent;
        // Passes the child's setResult code and data back, then idles so the opener's result
        // handling runs before the next check.
        shadowOf(opener).receiveResult(asked, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /**
     * Worked sums: cream at 159 plus two shampoo units at 118 gives 277. The add-on at 39 brings
     * it to 316, the 20 coupon leaves 296, and shipping is 0.
     */
    @Test
    public void confirmOrderFromCartWithAddOnAddressCouponAndRemark() {
        loginAs(2);
        Store.Cart cream = cart(1, 101, 1);
        Store.Cart shampoo = cart(5, 501, 2);
        Bundle extras = new Bundle();
        extras.putInt("orderType", 2);
        // Two cart ids are joined with a comma, the same form the cart tab passes when settling.
        extras.putString("orderCarIds", cream.id + "," + shampoo.id);
        OrderSubmitAct act = start(OrderSubmitAct.class, extras);
        View screen = content(act);
        waitFor("order info", () -> shows(screen, "漕溪北路 88 号"));
        assertTrue(shows(screen, "可用2张优惠券"));
        assertTrue(shows(screen, "277"));

        // the add-on offered with the cream: tick it and take one
        RecyclerView rows = act.findViewById(R.id.recyclerView);
        row(rows, 0, R.id.img_exchange).performClick();
        idle();
        row((RecyclerView) row(rows, 0, R.id.exchange_recyclerView), 0, R.id.img_jia).performClick();
        idle();
        assertTrue(shows(screen, "316"));

        // another address from the list in choose mode
        act.findViewById(R.id.address_layout).performClick();
        // Choosing an address starts the address screen for a result and passes the current
        // address id, 1.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(1, pick.getIntExtra("id", -1));
        Store.Address office = Store.find(store().addresses, 2);
        AddressResp chosen = new AddressResp();
        chosen.id = office.id;
        chosen.username = office.username;
        chosen.zone_title = office.pro_zone;
        chosen.address = office.address;
        // Delivers the chosen address under the key "address" with result code 8888, copied field
        // by field from store address 2.
        shadowOf(act).receiveResult(pick, 8888, new Intent().putExtra("address", chosen));
        idle();
        assertTrue(shows(screen, "世纪大道 100 号 12 楼"));

        act.findViewById(R.id.text_coupon).performClick();
        idle();
        // The coupon picker is a dialog; picking its first row takes 20 off.
        RecyclerView coupons = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        row(coupons, 0, R.id.itemLayout).performClick();
        idle();
        assertTrue(shows(screen, "-￥20"));
        assertTrue(shows(screen, "296"));

        act.findViewById(R.id.text_remark).performClick();
        // The remark screen is a child started for a result, so its text reaches the confirm
        // screen only once answer hands back its result.
        OrderSubmitRemarkAct remark = follow(act, OrderSubmitRemarkAct.class);
        ((EditText) remark.findViewById(R.id.edit_remark)).setText("工作日送达");
        remark.findViewById(R.id.btn_submit).performClick();
        answer(act, remark);
        assertTrue(shows(screen, "工作日送达"));

        // Submitting places the order in the store, after the seeded one so it is second, and then
        // opens the pay screen.
        act.findViewById(R.id.btn_pay).performClick();
        waitFor("order placed", () -> store().orders.size() == 2);
        Store.Order o = store().orders.get(1);
        assertEquals(1, o.status);
        // Three items in order: cream, the ticked add-on as spec 701 at 39, then shampoo.
        assertEquals(3, o.items.size());
        assertEquals(701, o.items.get(1).spec_id);
        assertEquals(39, o.items.get(1).price, 0.001);
        assertEquals(316, o.total_price, 0.001);
        assertEquals(0, o.send_price, 0.001);
        assertEquals(20, o.coupon_price, 0.001);
        assertEquals(296, o.pay_price, 0.001);
        assertEquals("演示同事", o.order_user);
        assertEquals("工作日送达", o.remark);
        // The used coupon now points at the new order, and shampoo stock fell by its two units
        // from 500 to 498. Both cart rows are gone.
        assertEquals(o.id, Store.find(store().user_coupons, 1).order_id);
        assertEquals(498, store().product(5).spec(501).stock);
        assertTrue(store().carts.isEmpty());
        OrderPayAct pay = follow(act, OrderPayAct.class);
        assertTrue(shows(content(pay), "296"));
        // The pay screen shows the 296 due and user 2's balance of 88.5.
        assertTrue(shows(content(pay), "可用美禾币：88.5"));
    }

    /**
     * Product 2 bought directly, with order type 1, pId and a one-spec JSON list, brings a gift
     * from product 3. The order is held back until the gift's spec is picked.
     */
    @Test
    public void aGiftNeedsItsSpecBeforeTheOrderGoesIn() {
        loginAs(2);
        Bundle extras = new Bundle();
        extras.putInt("orderType", 1);
        extras.putInt("pId", 2);
        extras.putString("orderSpec", "[{\"spec_id\":201,\"num\":1}]");
        OrderSubmitAct act = start(OrderSubmitAct.class, extras);
        // The gift sheet opens by itself once the order info has arrived.
        waitFor("gift sheet", () -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.btn_buy) != null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btn_buy).performClick();
        // Buying before any gift unit is added is refused. The sheet is then closed so that paying
        // can be tried without a gift spec.
        assertEquals("还未达到赠送数量", toast());
        sheet.findViewById(R.id.img_close).performClick();
        act.findViewById(R.id.btn_pay).performClick();
        assertEquals("请选择露屿 丝绒口红 #01赠品规格", toast());

        // The gift row's control brings the sheet back, and the test goes on using the dialog it
        // holds in sheet.
        row(act.findViewById(R.id.giftRecyclerView), 0, R.id.check_gift_spec).performClick();
        idle();
        row(sheet.findViewById(R.id.recyclerView), 0, R.id.img_add).performClick();
        idle();
        sheet.findViewById(R.id.btn_buy).performClick();
        idle();
        assertTrue(shows(content(act), "规格：#01 正红"));
        act.findViewById(R.id.btn_pay).performClick();
        waitFor("order placed", () -> store().orders.size() == 2);
        Store.Order o = store().orders.get(1);
        assertEquals(2, o.items.size());
        // The gift is the second item, flagged is_gift 1 with spec 301, and takes one unit of that
        // spec's stock, leaving 299. Only 189.9 is charged.
        assertEquals(1, o.items.get(1).is_gift);
        assertEquals(301, o.items.get(1).spec_id);
        assertEquals(189.9, o.pay_price, 0.001);
        assertEquals(299, store().product(3).spec(301).stock);
    }

    /** Posts to the replacement as the app does (a flat JSON body), as user 2. */
    private JsonObject post(String path, String... keysAndValues) {
        // uid and token go into every body, so the call runs as user 2 with that user's current
        // token.
        JsonObject body = new JsonObject();
        body.addProperty("uid", "2");
        body.addProperty("token", store().user(2).token);
        // The remaining arguments are key and value pairs added as string properties, so numbers
        // are passed as text, for example "3".
        for (int i = 0; i < keysAndValues.length; i += 2) body.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        // Calls the backend under /app with a fresh OkHttpClient rather than OkGo's, so these
        // calls never appear in the dispatcher counts the UI waits check.
        Request r = new Request.Builder().url(backend.baseUrl() + "/app" + path)
                .post(RequestBody.create(MediaType.get("application/json"), body.toString())).build();
        try (Response resp = new OkHttpClient().newCall(r).execute()) {
            return json(resp.body().string());
        } catch (IOException e) {
            // An I/O failure fails the test instead of returning a partial object.
            throw new AssertionError(e);
        }
    }

    /** An unpaid order of user 2 for num of one spec, to the default address. */
    private Store.Order placeOrder(int productId, int specId, int num) {
        JsonObject item = new JsonObject();
        item.addProperty("product_id", productId);
        // The spec list is itself a JSON string nested inside the item, which is the shape the
        // order call reads.
        item.addProperty("spec_android", "[{\"spec_id\":" + specId + ",\"num\":" + num + "}]");
        JsonArray items = new JsonArray();
        items.add(item);
        // Entry type 1 with coupon 0, an empty remark and address 1 makes a plain direct purchase.
        JsonObject r = post("/Order/add_order", "enter_type", "1", "coupon_id", "0", "remark", "",
                "address_json_android", "{\"id\":1}", "product_info_android", items.toString());
        // A code other than 200 fails the test with the whole reply as the message. The order is
        // then found in the store by the returned id, so tests assert on the live record.
        assertEquals(r.toString(), 200, r.get("code").getAsInt());
        return Store.find(store().orders, r.getAsJsonObject("data").get("order_id").getAsInt());
    }

    /** The pay screen as the confirm screen opens it. */
    private OrderPayAct payScreen(Store.Order o, double balance) {
        OrderPrepayResp prepay = new OrderPrepayResp();
        prepay.order_id = o.id;
        prepay.uid = o.uid;
        prepay.order_number = o.order_number;
        prepay.pay_price = o.pay_price;
        prepay.balance = balance;
        // 86400 seconds is the 24 hours quoted by the pay screen's notice.
        prepay.zfend_time = 86400;
        Bundle extras = new Bundle();
        extras.putSerializable("prepayOrder", prepay);
        extras.putInt("dataType", 1);
        return start(OrderPayAct.class, extras);
    }

    /**
     * Worked balance pay: 88.5 less the 69 order leaves 19.5. The order moves to status 2 with pay
     * type 3, and a flow of 69 is recorded.
     */
    @Test
    public void payWithTheBalanceThenViewTheOrder() {
        loginAs(2);
        Store.Order o = placeOrder(5, 501, 1);
        assertEquals(69, o.pay_price, 0.001);
        OrderPayAct pay = payScreen(o, 88.5);
        assertTrue(shows(content(pay), "下单后请在24小时内付款"));
        pay.findViewById(R.id.btn_pay).performClick();
        // No payment method is picked yet, so the click is refused without any backend call.
        assertEquals("请选择支付方式", toast());

        pay.findViewById(R.id.meihe_layout).performClick();
        pay.findViewById(R.id.btn_pay).performClick();
        // By the time the result screen has started the payment is already in the store, so the
        // checks below need no wait.
        WXPayEntryActivity result = follow(pay, WXPayEntryActivity.class);
        assertEquals(2, o.status);
        assertEquals(3, o.pay_type);
        assertEquals(19.5, store().user(2).balance, 0.001);
        assertEquals(69, store().flows.get(store().flows.size() - 1).price, 0.001);
        assertTrue(shows(content(result), "支付成功"));
        result.findViewById(R.id.text_order).performClick();
        Intent details = nextStarted(result, OrderDetailsAct.class);
        assertEquals(o.id, details.getIntExtra("orderId", 0));
    }

    /**
     * Alipay reports the payment as not completed and starts nothing. WeChat with no account shows
     * a download prompt. With WeChat faked as present and the user cancelling, the result screen
     * toasts and finishes. Status and balance never change.
     */
    @Test
    public void thirdPartyPaymentsThatDoNotCompleteLeaveTheOrderUnpaid() {
        loginAs(2);
        Store.Order o = placeOrder(5, 501, 1);
        OrderPayAct pay = payScreen(o, 88.5);
        pay.findViewById(R.id.zfb_layout).performClick();
        pay.findViewById(R.id.btn_pay).performClick();
        waitFor("Alipay answer", () -> "支付未完成，订单未支付".equals(toast()));
        assertNull(shadowOf(pay).peekNextStartedActivity());

        pay.findViewById(R.id.wx_layout).performClick();
        pay.findViewById(R.id.btn_pay).performClick();
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "请先下载微信APP"));

        // Test hooks fake a WeChat account and an installed app that answers with a user cancel.
        // The finally block undoes both even if an assertion fails, so later tests see no WeChat.
        UMShareAPI.setAccountForTests(SHARE_MEDIA.WEIXIN, new java.util.HashMap<>());
        WXAPIFactory.setWeChatForTests(true, BaseResp.ErrCode.ERR_USER_CANCEL);
        try {
            pay.findViewById(R.id.btn_pay).performClick();
            WXPayEntryActivity result = follow(pay, WXPayEntryActivity.class);
            assertEquals("取消支付", toast());
            assertTrue(result.isFinishing());
        } finally {
            UMShareAPI.setAccountForTests(SHARE_MEDIA.WEIXIN, null);
            WXAPIFactory.setWeChatForTests(false, BaseResp.ErrCode.ERR_USER_CANCEL);
        }
        assertEquals(1, o.status);
        assertEquals(88.5, store().user(2).balance, 0.001);
    }

    /** The order list page of one status, as the member tab's shortcut opens OrderListAct. */
    private static RecyclerView orderList(OrderListAct act, int type) {
        // Pages are indexed by list type: 0 lists all orders and 1 the unpaid ones.
        return act.getFragments().get(type).requireView().findViewById(R.id.recyclerView);
    }

    private static int orderRows(OrderListAct act, int type) {
        // Returns -1 while the page has no view, list or adapter yet, so waitFor can poll before
        // the page is built without a null failure.
        View page = act.getFragments().get(type).getView();
        RecyclerView list = page == null ? null : page.findViewById(R.id.recyclerView);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private static void confirm() {
        // Presses confirm on the most recent dialog, which is the one the last row action opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
    }

    /**
     * Status codes as the store records them: 1 unpaid, 2 paid, 3 shipped, 4 received, 7
     * cancelled.
     */
    @Test
    public void orderListByStatusWithItsRowActions() {
        loginAs(2);
        Store.Order unpaid = placeOrder(5, 501, 1);
        Store.Order shipped = placeOrder(6, 601, 1);
        // The second order is paid from the balance and shipped through direct backend calls. The
        // third is cancelled by the delete call.
        post("/Pay/Pay", "order_number", shipped.order_number, "pay_type", "3", "data_type", "1", "screen_type", "2");
        post("/Admin/ship_order", "order_id", String.valueOf(shipped.id));
        Store.Order cancelled = placeOrder(7, 701, 1);
        post("/Myorder/deleteOrder", "order_id", String.valueOf(cancelled.id));
        assertEquals(3, shipped.status);
        assertEquals(7, cancelled.status);

        Bundle extras = new Bundle();
        extras.putInt("orderType", 1);
        OrderListAct act = start(OrderListAct.class, extras);
        waitFor("unpaid orders", () -> orderRows(act, 1) == 1);
        RecyclerView list = orderList(act, 1);
        assertTrue(shows(row(list, 0, 0), "待付款"));
        row(list, 0, R.id.text_q_r).performClick();
        Intent pay = shadowOf(act).getNextStartedActivityForResult().intent;
        OrderPrepayResp prepay = (OrderPrepayResp) pay.getSerializableExtra("prepayOrder");
        assertEquals(unpaid.order_number, prepay.order_number);
        // The prepay balance of 9.5 is what remains of 88.5 after the shipped order was paid from
        // it.
        assertEquals(9.5, prepay.balance, 0.001);

        ((XTabLayout) act.findViewById(R.id.xTabLayout)).getTabAt(0).select();
        // Four rows: the three placed here plus the seeded paid order.
        waitFor("all orders", () -> orderRows(act, 0) == 4);
        RecyclerView all = orderList(act, 0);
        // newest first: cancelled, shipped, unpaid, then the seeded paid order
        assertTrue(shows(row(all, 0, 0), "已取消"));
        assertTrue(shows(row(all, 1, 0), "待收货"));
        row(all, 1, R.id.text_wl).performClick();
        Intent track = nextStarted(act, OrderLogisticsDetailsAct.class);
        // Tracking is opened with the shipped order's first parcel number.
        assertEquals(shipped.parcels.get(0).number, track.getStringExtra("wuliu_number"));
        row(all, 1, R.id.text_repay).performClick();
        confirm();
        waitFor("received", () -> shipped.status == 4);
        // Cancelling the unpaid order returns its unit to stock, back to 500.
        row(all, 2, R.id.text_two_action).performClick();
        confirm();
        waitFor("cancelled", () -> unpaid.status == 7);
        assertEquals(500, store().product(5).spec(501).stock);
        row(all, 0, R.id.text_one_action).performClick();
        confirm();
        // Deleting the cancelled order marks it deleted and drops it from the list, so the
        // received order moves up to row 0.
        waitFor("deleted", () -> cancelled.deleted == 1 && all.getAdapter().getItemCount() == 3);
        row(all, 0, R.id.text_after).performClick();
        Intent details = nextStarted(act, OrderDetailsAct.class);
        assertEquals(shipped.id, details.getIntExtra("orderId", 0));

        // an after-sale opened on the received order: refreshed, its row offers only the order itself
        shipped.items.get(0).after_status = 1;
        answered();
        ((SmartRefreshLayout) act.getFragments().get(0).requireView().findViewById(R.id.smartRefreshLayout)).autoRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("refreshed", () -> ((OrderListAdapter) all.getAdapter()).getData().get(0).after_status == 1);
        assertEquals(View.GONE, row(all, 0, R.id.text_wl).getVisibility());
        assertEquals(View.VISIBLE, row(all, 0, R.id.text_after).getVisibility());
    }

    /**
     * Opens the details screen for one order by its id, with afterType set to 2.
     */
    private OrderDetailsAct details(Store.Order o) {
        Bundle extras = new Bundle();
        extras.putInt("afterType", 2);
        extras.putInt("orderId", o.id);
        return start(OrderDetailsAct.class, extras);
    }

    @Test
    public void orderDetailsShowTheStateAndTakeTheSameActions() {
        loginAs(2);
        // Two shampoo units, so the details show 118.
        Store.Order o = placeOrder(5, 501, 2);
        OrderDetailsAct act = details(o);
        View screen = content(act);
        waitFor("details", () -> shows(screen, o.order_number));
        assertTrue(shows(screen, "待付款"));
        assertTrue(shows(screen, "演示用户 13900000002"));
        assertTrue(shows(screen, "118"));
        assertTrue(shows(screen, "去支付"));
        // Cancelling from the details closes the order with the user-cancel reason at status 7,
        // and only after that is delete offered and taken.
        act.findViewById(R.id.text_cancel).performClick();
        confirm();
        waitFor("closed", () -> shows(screen, "关闭原因：用户取消"));
        assertEquals(7, o.status);
        act.findViewById(R.id.text_delete).performClick();
        confirm();
        waitFor("deleted", () -> o.deleted == 1);

        // Order 1 is the seeded paid one; shipping it with a company and a number moves it to
        // status 3.
        Store.Order paid = Store.find(store().orders, 1);
        post("/Admin/ship_order", "order_id", "1", "company", "中通快递", "number", "ZT100200");
        OrderDetailsAct shippedAct = details(paid);
        View shippedScreen = content(shippedAct);
        waitFor("shipped details", () -> shows(shippedScreen, "待收货"));
        assertTrue(shows(shippedScreen, "查看物流"));
        shippedAct.findViewById(R.id.text_confirm).performClick();
        confirm();
        waitFor("received", () -> shows(shippedScreen, "待评价"));
        assertEquals(4, paid.status);
        // Tapping the item row opens its product, id 1.
        row(shippedAct.findViewById(R.id.recyclerView), 0, R.id.itemLayout).performClick();
        Intent product = shadowOf(shippedAct).getNextStartedActivity();
        assertEquals(1, product.getIntExtra("pId", 0));
    }

    /**
     * Two refusals. First, stock is cut to 1 after the confirm screen loaded two units. Second, a
     * balance payment is tried when the store holds 10 but the screen was told 200. Neither
     * creates an order or changes stock, the cart, the balance or the status.
     */
    @Test
    public void refusedOrdersChangeNothing() {
        loginAs(2);
        // the stock runs short between the confirm screen and the submit
        Store.Cart shampoo = cart(5, 501, 2);
        Bundle extras = new Bundle();
        extras.putInt("orderType", 2);
        extras.putString("orderCarIds", String.valueOf(shampoo.id));
        OrderSubmitAct act = start(OrderSubmitAct.class, extras);
        waitFor("order info", () -> shows(content(act), "漕溪北路 88 号"));
        store().product(5).spec(501).stock = 1;
        act.findViewById(R.id.btn_pay).performClick();
        waitFor("refusal", () -> "「栖木 木香洗发水 500ml 500ml」库存不足".equals(toast()));
        // Only the seeded order exists, and both the cart row and the lowered stock are left as
        // they were.
        assertEquals(1, store().orders.size());
        assertEquals(1, store().carts.size());
        assertEquals(1, store().product(5).spec(501).stock);

        // the balance the pay screen was given is more than the replacement holds
        Store.Order o = placeOrder(1, 101, 1);
        store().user(2).balance = 10;
        OrderPayAct pay = payScreen(o, 200);
        pay.findViewById(R.id.meihe_layout).performClick();
        pay.findViewById(R.id.btn_pay).performClick();
        waitFor("refusal", () -> "美禾币余额不足".equals(toast()));
        assertEquals(1, o.status);
        assertEquals(10, store().user(2).balance, 0.001);
        assertNull(shadowOf(pay).peekNextStartedActivity());
    }

    @Test
    public void anAccountWithoutAddressMustPickOne() {
        // User 1 has no address, so the confirm screen asks for one and refuses to submit.
        loginAs(1);
        Bundle extras = new Bundle();
        extras.putInt("orderType", 1);
        extras.putInt("pId", 5);
        extras.putString("orderSpec", "[{\"spec_id\":501,\"num\":1}]");
        OrderSubmitAct act;
        // Holding the backend's monitor keeps it from answering, so the coupon tap runs before the
        // order info arrives and gets the no-coupon toast. Leaving the block lets the load finish.
        synchronized (backend) { // the replacement answers nothing while the test holds it
            act = start(OrderSubmitAct.class, extras);
            act.findViewById(R.id.text_coupon).performClick(); // before the order info is in
            assertEquals("无可用优惠券", toast());
        }
        waitFor("order info", () -> shows(content(act), "无可用优惠券"));
        assertTrue(shows(content(act), "请选择收货地址"));
        assertTrue(shows(content(act), "69"));
        act.findViewById(R.id.btn_pay).performClick();
        assertEquals("请选择地址", toast());
        assertEquals(1, store().orders.size());
    }

    /**
     * An old create time makes the details load close the order with status 8. Its unit goes back
     * to stock, and coupon 2, tied to the order just above, is released.
     */
    @Test
    public void anUnpaidOrderClosesWhenItsTimeIsUp() {
        loginAs(2);
        Store.Order o = placeOrder(5, 501, 1);
        Store.find(store().user_coupons, 2).order_id = o.id;
        o.create_time = "2024-01-01 00:00:00";
        OrderDetailsAct act = details(o);
        waitFor("closed", () -> shows(content(act), "关闭原因：超时未支付，订单已关闭"));
        assertEquals(8, o.status);
        assertEquals(500, store().product(5).spec(501).stock);
        assertEquals(0, Store.find(store().user_coupons, 2).order_id);
        OrderPayAct pay = payScreen(o, 88.5);
        pay.findViewById(R.id.meihe_layout).performClick();
        pay.findViewById(R.id.btn_pay).performClick();
        // Paying a closed order is refused by the backend and the balance stays at 88.5.
        waitFor("refusal", () -> "订单已超时关闭".equals(toast()));
        assertEquals(88.5, store().user(2).balance, 0.001);
    }

    /**
     * store().login logs user 2 in again on the backend, leaving the app holding the older token.
     * The cart load then logs the app out, and the cart row is left in place.
     */
    @Test
    public void aStaleTokenLogsOut() {
        loginAs(2);
        cart(5, 501, 1);
        store().login(store().user(2));
        HomeTabAct home = start(HomeTabAct.class, null);
        home.findViewById(R.id.tab_car).performClick();
        waitFor("logged out", () -> !(Boolean) SPUtils.get(Configs.BaseKey.isLogin(), false));
        assertEquals(1, store().carts.size());
    }
}
