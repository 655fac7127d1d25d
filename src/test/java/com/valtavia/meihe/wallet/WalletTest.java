/*
 * Walks the member-area screens of the app against the backend replacement held by store():
 * addresses, coupon claiming and use, wallet balances and rules, recharge by WeChat and Alipay,
 * the balance and gift histories, and withdrawals. Each test logs in as a seeded user, opens
 * screens by tapping the views users tap, and follows each screen they open through openNext,
 * nextStarted or forResult. Results are then checked both on screen and in the store lists.
 * Changes made to store() in the middle of a test stand in for work done elsewhere, such as an
 * order using a coupon or the balance dropping. The small helpers find views by id or by exact
 * text and read toasts and dialogs from Robolectric's shadows.
 */
package com.valtavia.meihe.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.androidkun.xtablayout.XTabLayout;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.valtavia.library.BaseApp;
import com.valtavia.library.utils.SPUtils;
import com.valtavia.meihe.AppTest;
import com.valtavia.meihe.R;
import com.valtavia.meihe.config.Configs;
import com.valtavia.meihe.http.resp.AddressResp;
import com.valtavia.meihe.ui.act.tab.HomeTabAct;
import com.valtavia.meihe.ui.act.user.AddressListAct;
import com.valtavia.meihe.ui.act.user.AddressSettingAct;
import com.valtavia.meihe.ui.act.user.CouponListAct;
import com.valtavia.meihe.ui.act.user.RechargeAct;
import com.valtavia.meihe.ui.act.user.RechargeDetailsListAct;
import com.valtavia.meihe.ui.act.user.UserAct;
import com.valtavia.meihe.ui.act.user.UserLoginAct;
import com.valtavia.meihe.ui.act.user.WalletWithdrawalAct;
import com.valtavia.meihe.ui.act.user.WalletWithdrawalRecordAct;
import com.valtavia.meihe.ui.fragment.tab.TabMemberFragment;
import com.valtavia.meihe.wxapi.WXPayEntryActivity;
import com.valtavia.server.Store;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The address book, coupons, the wallet, recharge, the balance history and withdrawals. */
public class WalletTest extends AppTest {

    /**
     * Clears the WeChat account after every test, so an account set by one test does not make
     * WeChat look available in the next.
     */
    @After
    public void noWeChat() {
        // A null account is the case in which the tip "请先下载微信APP" and "请下载微信APP" appear in the
        // tests below.
        UMShareAPI.setAccountForTests(SHARE_MEDIA.WEIXIN, null);
    }

    private static String toast() {
        // Only the newest toast is read, which is why some tests reset ShadowToast before waiting
        // for a text that was already shown once.
        return ShadowToast.getTextOfLatestToast();
    }

    private static int count(RecyclerView list) {
        // Returns -1 while no adapter is attached, so waits such as count == 0 or count == 2
        // cannot pass before the list is set up.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** Starts the screen an activity asked for with startActivityForResult (request 8888). */
    private static <T extends Activity> T forResult(Activity from, Class<T> cls) {
        // Taking the next started-for-result intent consumes it, so each forResult call matches
        // exactly one start.
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        // Address editing and adding are both started with request code 8888.
        assertEquals(8888, next.requestCode);
        return open(cls, next.intent);
    }

    private static View content(Activity a) {
        // android.R.id.content is the root of the activity's own layout, below the window decor.
        return a.findViewById(android.R.id.content);
    }

    private static View fragmentView(FragmentActivity a) {
        // UserAct shows one fragment in content_container, picked by the "showType" extra.
        // requireView throws if that fragment has no view yet.
        return a.getSupportFragmentManager().findFragmentById(R.id.content_container).requireView();
    }

    /**
     * setText runs the field's text watchers; for example, typing "50" on the recharge screen
     * updates text_recharge_total to "50元".
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps the view showing exactly this text under root. */
    private static void tap(View root, String text) {
        // find searches depth-first and returns the first view whose full text matches, so a
        // partial match never counts.
        View v = find(root, text);
        assertNotNull("a view showing " + text, v);
        v.performClick();
        // Idling after the click lets any work the click posted run before the caller goes on.
        idle();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        // Null means no TextView under this root shows exactly the given text.
        return null;
    }

    private static boolean pickerShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The zone picker is recognised by its "城市选择" title inside the latest dialog, and only
        // while that dialog is still showing.
        return d != null && d.isShowing() && find(d.getWindow().getDecorView(), "城市选择") != null;
    }

    private static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", d);
        // The decor view is returned so that both findViewById and find can search the whole
        // dialog, title included.
        return d.getWindow().getDecorView();
    }

    private List<Store.Address> addresses(int uid) {
        // User 1 starts with no addresses in the seeded store and user 2 with two, as the tests
        // below rely on.
        return Store.where(store().addresses, a -> a.uid == uid);
    }

    // ---------------------------------------------------------------- addresses

    @Test
    public void addressBookFromMemberTabDeletesAndEdits() {
        loginAs(2);
        HomeTabAct home = start(HomeTabAct.class, null);
        home.findViewById(R.id.tab_member).performClick();
        idle();
        // Tag "4" holds the member tab's fragment once the tab has been clicked.
        TabMemberFragment member = (TabMemberFragment) home.getSupportFragmentManager().findFragmentByTag("4");
        member.getAddressLayout().performClick();
        AddressListAct list = openNext(home, AddressListAct.class);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitFor("two addresses", () -> count(rows) == 2);
        // The default address's row starts with " 默认 " ahead of the zone and street.
        assertEquals(" 默认   上海市 上海市 徐汇区漕溪北路 88 号", ((TextView) row(rows, 0, R.id.text_address)).getText().toString());
        assertTrue(texts(row(rows, 1, 0)).contains("演示同事"));

        // delete the second one (the adapter's img_delete)
        row(rows, 1, R.id.img_delete).performClick();
        idle();
        // Deleting goes through a confirm dialog, and nothing is removed until tv_confirm is
        // clicked.
        dialog().findViewById(R.id.tv_confirm).performClick();
        // The wait needs both the toast and the shorter list, because the list is reloaded after
        // the server answers.
        waitFor("deleted", () -> "删除成功".equals(toast()) && count(rows) == 1);
        assertEquals(1, addresses(2).size());

        // edit the default one; the list reloads when the settings screen returns
        row(rows, 0, R.id.img_edit).performClick();
        AddressSettingAct setting = forResult(list, AddressSettingAct.class);
        assertEquals("漕溪北路 88 号", ((EditText) setting.findViewById(R.id.text_address)).getText().toString());
        type(setting, R.id.text_address, "漕溪北路 99 号 3 楼");
        setting.findViewById(R.id.btn_save).performClick();
        waitFor("saved", () -> "修改成功".equals(toast()));
        // The settings screen finishes about half a second after the toast, and 600 ms covers that
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(setting.isFinishing());
        Store.Address a = addresses(2).get(0);
        assertEquals("漕溪北路 99 号 3 楼", a.address);
        // Editing an address keeps its default flag at 1.
        assertEquals(1, a.is_default);
        // Delivers a cancelled result to the list; the reload that follows shows the list
        // refreshes whatever the result code.
        shadowOf(list).receiveResult(setting.getIntent(), Activity.RESULT_CANCELED, null);
        waitFor("reloaded", () -> shows(row(rows, 0, 0), "漕溪北路 99 号 3 楼"));
    }

    @Test
    public void newAddressesWithZonePickerOneDefault() {
        // User 1 has an empty address book, so the empty layout shows first.
        loginAs(1);
        AddressListAct list = start(AddressListAct.class, null);
        waitFor("empty book", () -> list.findViewById(R.id.address_empty_layout).getVisibility() == View.VISIBLE);

        list.findViewById(R.id.btn_add).performClick();
        AddressSettingAct setting = forResult(list, AddressSettingAct.class);
        // A name of only spaces counts as blank and is refused on the screen, before any request
        // is made.
        type(setting, R.id.text_name, "  ");
        // Seven digits pass the screen's own check and are refused only by the server's answer.
        type(setting, R.id.text_phone, "1380000");
        setting.findViewById(R.id.text_zone).performClick();
        idle();
        waitFor("zone picker", WalletTest::pickerShown);
        // Confirming the picker without scrolling takes its first entries, 北京市 北京市 东城区, whose
        // county id is 110101.
        tap(dialog(), "确定");
        assertEquals("北京市 北京市 东城区", ((TextView) setting.findViewById(R.id.text_zone)).getText().toString());
        type(setting, R.id.text_address, "东四十条 2 号");
        // a blank name is caught on the screen, a short phone number by the replacement
        setting.findViewById(R.id.btn_save).performClick();
        // This toast is read straight away with no wait, because the blank-name check runs inside
        // the click.
        assertEquals("请输入收货人姓名", toast());
        type(setting, R.id.text_name, "林小姐");
        setting.findViewById(R.id.btn_save).performClick();
        waitFor("refused", () -> "请输入正确的手机号码".equals(toast()));
        // A refused save stores nothing and leaves the screen open for another try.
        assertTrue(addresses(1).isEmpty());
        assertFalse(setting.isFinishing());

        type(setting, R.id.text_phone, "13800000009");
        setting.findViewById(R.id.btn_save).performClick();
        waitFor("added", () -> "添加成功".equals(toast()));
        Store.Address first = addresses(1).get(0);
        assertEquals("北京市 北京市 东城区", first.pro_zone);
        assertEquals(110101, first.county_id);
        // The first address a user adds becomes the default even though img_defult was never
        // ticked.
        assertEquals("the first address is the default", 1, first.is_default);

        // a second one ticked as default takes the flag over and leads the list
        list.findViewById(R.id.btn_add).performClick();
        AddressSettingAct second = forResult(list, AddressSettingAct.class);
        type(second, R.id.text_name, "林先生");
        type(second, R.id.text_phone, "13800000010");
        second.findViewById(R.id.text_zone).performClick();
        waitFor("zone picker", WalletTest::pickerShown);
        tap(dialog(), "确定");
        type(second, R.id.text_address, "朝阳门外大街 6 号");
        // img_defult ticks this address as the default.
        second.findViewById(R.id.img_defult).performClick();
        second.findViewById(R.id.btn_save).performClick();
        // The reset clears the first "添加成功" toast, so the wait below passes only on the second
        // one.
        ShadowToast.reset();
        waitFor("second added", () -> "添加成功".equals(toast()));
        // The first address loses the flag; the value it is left with here is 2, not 0.
        assertEquals(2, first.is_default);
        assertEquals(1, addresses(1).get(1).is_default);
        // A new intent is enough to trigger the reload, since only the result is delivered and no
        // data is read from it.
        shadowOf(list).receiveResult(new Intent(list, AddressSettingAct.class), Activity.RESULT_CANCELED, null);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitFor("both listed", () -> count(rows) == 2);
        // The new default address leads the list ahead of the older one.
        assertEquals("林先生", ((TextView) row(rows, 0, R.id.text_user)).getText().toString());
        assertTrue(((TextView) row(rows, 0, R.id.text_address)).getText().toString().startsWith(" 默认 "));
        // In the row text the zone and the street are joined with no space between them.
        assertEquals("北京市 北京市 东城区东四十条 2 号", ((TextView) row(rows, 1, R.id.text_address)).getText().toString());
    }

    @Test
    public void chooseModeReturnsTheTappedAddress() {
        loginAs(2);
        Bundle b = new Bundle();
        // An "id" extra opens the list in choosing mode, with address 1 as the one currently in
        // use.
        b.putInt("id", 1);
        AddressListAct list = start(AddressListAct.class, b);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitFor("addresses", () -> count(rows) == 2);
        // the address in use carries the tick, the other none
        assertEquals(View.VISIBLE, row(rows, 0, R.id.img_edit).getVisibility());
        assertEquals(View.GONE, row(rows, 1, R.id.img_edit).getVisibility());

        // Tapping a row in choosing mode returns that address instead of opening it for editing.
        row(rows, 1, R.id.itemLayout).performClick();
        assertTrue(list.isFinishing());
        // The result code is 8888, the same value as the request code, not RESULT_OK.
        assertEquals(8888, shadowOf(list).getResultCode());
        // The picked address comes back as a Serializable AddressResp under "address", with the
        // zone title already filled in.
        AddressResp picked = (AddressResp) shadowOf(list).getResultIntent().getSerializableExtra("address");
        assertEquals(2, picked.id);
        assertEquals("上海市 上海市 浦东新区", picked.zone_title);
    }

    // ---------------------------------------------------------------- coupons

    @Test
    public void claimedCouponsShowAsMineThenAsUsed() {
        loginAs(1);
        Bundle b = new Bundle();
        // showType 5 makes UserAct show the my-coupons page.
        b.putInt("showType", 5);
        ActivityController<UserAct> mine = Robolectric.buildActivity(UserAct.class, new Intent(BaseApp.getApp(), UserAct.class).putExtras(b)).setup();
        View page = fragmentView(mine.get());
        waitFor("no coupons yet", () -> page.findViewById(R.id.coupon_mine_empty).getVisibility() == View.VISIBLE);

        // right_layout opens the coupon centre.
        page.findViewById(R.id.right_layout).performClick();
        CouponListAct centre = openNext(mine.get(), CouponListAct.class);
        RecyclerView offers = centre.findViewById(R.id.recyclerView);
        // Three offers are listed; a coupon kind that has expired is left out of the centre.
        waitFor("offers", () -> count(offers) == 3);
        assertTrue(shows(row(offers, 0, 0), "满100减20"));
        assertFalse("an expired kind is not offered", shows(offers, "新春10元券"));
        row(offers, 0, R.id.text_receive).performClick();
        waitFor("claimed", () -> "领取成功".equals(toast()));
        // The store gains one user_coupons row for user 1 for each successful claim.
        assertEquals(1, store().user_coupons.stream().filter(c -> c.uid == 1).count());
        // After the reload, a claimed offer hides its text_receive button.
        waitFor("reloaded", () -> row(offers, 0, R.id.text_receive).getVisibility() == View.GONE);
        row(offers, 2, R.id.text_receive).performClick();
        waitFor("claimed two", () -> row(offers, 2, R.id.text_receive).getVisibility() == View.GONE);
        assertEquals(2, store().user_coupons.stream().filter(c -> c.uid == 1).count());

        // Pausing and resuming makes the page load again, which picks up the two new claims.
        mine.pause().resume();
        RecyclerView days = page.findViewById(R.id.recyclerView);
        // Both claims made today fall into a single day group, so the outer list has one row
        // holding two coupons.
        waitFor("mine", () -> page.findViewById(R.id.coupon_mine_empty).getVisibility() == View.GONE && count(days) == 1);
        // The first ten characters of Store.now() are the date part, for example "2024-05-02" from
        // "2024-05-02 10:00:00".
        String today = Store.now().substring(0, 10);
        assertEquals("领取日期：" + today, ((TextView) row(days, 0, R.id.text_date)).getText().toString());
        RecyclerView held = (RecyclerView) row(days, 0, R.id.rv_coupon);
        assertEquals(2, count(held));

        // an order that uses one (the order side sets order_id) moves it to 已使用
        Store.UserCoupon used = store().user_coupons.get(store().user_coupons.size() - 1);
        // A status-1 order for user 1 is added to the store, and setting the coupon's order_id to
        // it marks the coupon as used.
        Store.Order o = new Store.Order();
        o.id = Store.nextId(store().orders);
        o.uid = 1;
        o.status = 1;
        o.create_time = "2024-05-02 10:00:00";
        store().orders.add(o);
        used.order_id = o.id;
        ((XTabLayout) page.findViewById(R.id.xTabLayout)).getTabAt(1).select();
        // The used list groups by the order's create_time date, so the header shows 2024-05-02 and
        // not the claim date.
        waitFor("used", () -> count(days) == 1 && shows(row(days, 0, 0), "使用日期：2024-05-02"));
        assertEquals(1, count((RecyclerView) row(days, 0, R.id.rv_coupon)));
        assertTrue(shows(row(days, 0, 0), Store.find(store().coupons, used.coupon_id).title));
    }

    @Test
    public void claimRefusedWhenHeldAndLogsAGuestOut() {
        loginAs(2);
        // Removing user 2's holdings of coupon 2 makes the centre list that coupon as claimable
        // when it loads.
        store().user_coupons.removeIf(c -> c.coupon_id == 2);
        CouponListAct centre = start(CouponListAct.class, null);
        RecyclerView offers = centre.findViewById(R.id.recyclerView);
        waitFor("offers", () -> count(offers) == 3);
        // claimed meanwhile on another phone: the stale button is refused and nothing is added
        Store.UserCoupon other = new Store.UserCoupon();
        other.id = Store.nextId(store().user_coupons);
        other.uid = 2;
        other.coupon_id = 2;
        store().user_coupons.add(other);
        // The size is kept so the refused claim and the later logged-out claim can both be checked
        // to add no rows.
        int held = store().user_coupons.size();
        row(offers, 1, R.id.text_receive).performClick();
        waitFor("refused", () -> "您已领取过该优惠券".equals(toast()));
        assertEquals(held, store().user_coupons.size());

        // a stale sign-in (205) clears the login and opens the login screen
        store().login(store().user(2));
        // Tapping row 0 makes the next request, which gets the 205 answer.
        row(offers, 0, R.id.text_receive).performClick();
        waitFor("logged out", () -> "登录已失效，请重新登录".equals(toast()));
        // The login flag in SPUtils is cleared as soon as the 205 answer arrives.
        assertFalse((Boolean) SPUtils.get(Configs.BaseKey.isLogin(), false));
        // The login screen opens about a second after the toast, and 1100 ms covers that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        nextStarted(centre, UserLoginAct.class);
        assertEquals(held, store().user_coupons.size());
    }

    // ---------------------------------------------------------------- wallet, recharge, history

    private UserAct wallet() {
        Bundle b = new Bundle();
        // showType 7 makes UserAct show the wallet page.
        b.putInt("showType", 7);
        UserAct a = start(UserAct.class, b);
        // User 2's seeded balance of 88.5 is what marks the wallet as loaded.
        waitFor("balances", () -> "88.5".equals(((TextView) a.findViewById(R.id.text_meihe_balance)).getText().toString()));
        return a;
    }

    @Test
    public void walletShowsBalancesAndRules() {
        loginAs(2);
        UserAct a = wallet();
        // The gift balance of 12 is shown in its own field.
        assertEquals("12", ((TextView) a.findViewById(R.id.text_give_balance)).getText().toString());
        fragmentView(a).findViewById(R.id.toolbar_right_img).performClick();
        idle();
        // The rules dialog shows the settings' wallet_remark text.
        assertTrue(shows(dialog(), store().settings.wallet_remark));

        a.findViewById(R.id.meihe_record_layout).performClick();
        Intent gift = nextStarted(a, RechargeDetailsListAct.class);
        // The gift balance's record link opens the history with type 2.
        assertEquals(2, gift.getIntExtra("type", 0));

        synchronized (backend) { // the replacement answers nothing while the test holds it
            UserAct early = start(UserAct.class, a.getIntent().getExtras());
            // The test has no assertion here; it passes as long as tapping the rules button before
            // the user info arrives throws nothing.
            fragmentView(early).findViewById(R.id.toolbar_right_img).performClick(); // before the user info is in
        }
    }

    @Test
    public void rechargeOfferByWeChatComesBackUnpaid() {
        loginAs(2);
        // Setting a WeChat account with a uid makes WeChat count as present for the payment.
        UMShareAPI.setAccountForTests(SHARE_MEDIA.WEIXIN, Collections.singletonMap("uid", "wx-openid-2"));
        RechargeAct recharge = start(RechargeAct.class, null);
        RecyclerView offers = recharge.findViewById(R.id.recyclerView);
        // The total is 88.5 + 12 = 100.5, the balance plus the gift balance, shown next to three
        // offers.
        waitFor("offers and balance", () -> count(offers) == 3 && "100.5".equals(((TextView) recharge.findViewById(R.id.text_total)).getText().toString()));
        // Offer row 1 is the 200元 one, with a 12 yuan gift.
        row(offers, 1, R.id.itemLayout).performClick();
        assertEquals("200元", ((TextView) recharge.findViewById(R.id.text_recharge_total)).getText().toString());

        recharge.findViewById(R.id.btn_recharge).performClick();
        // The store starts with one payup, so a size of two means this recharge was recorded.
        waitFor("recharge started", () -> store().payups.size() == 2);
        Store.Payup p = store().payups.get(1);
        assertEquals(200, p.price, 0);
        assertEquals(12, p.give, 0);
        // pay_type 2 is WeChat here; the Alipay test below records 1.
        assertEquals(2, p.pay_type);
        waitFor("WeChat answers", () -> shadowOf(recharge).peekNextStartedActivity() != null);
        WXPayEntryActivity result = openNext(recharge, WXPayEntryActivity.class);
        // The WeChat answer lands on WXPayEntryActivity as a cancel, which toasts "取消支付" and
        // finishes that activity.
        assertEquals("取消支付", toast());
        assertTrue(result.isFinishing());
        assertEquals(0, p.status);
        assertEquals(88.5, store().user(2).balance, 0);
        // An unpaid recharge leaves status 0 and both balances untouched.
        assertEquals(12, store().user(2).give_balance, 0);
    }

    @Test
    public void rechargeMistakesAndACustomAmountByAlipay() {
        loginAs(2);
        RechargeAct recharge = start(RechargeAct.class, null);
        waitFor("offers", () -> count(recharge.findViewById(R.id.recyclerView)) == 3);
        recharge.findViewById(R.id.btn_recharge).performClick();
        // With no offer picked and no custom amount, the click is refused on the screen.
        assertEquals("请选择需要充值的金额", toast());
        // zdyRechange switches to a custom amount, which then has to be typed in.
        recharge.findViewById(R.id.zdyRechange).performClick();
        recharge.findViewById(R.id.btn_recharge).performClick();
        assertEquals("请输入充值金额", toast());
        // WeChat pay without WeChat: a tip, nothing started
        type(recharge, R.id.text_money, "50");
        recharge.findViewById(R.id.btn_recharge).performClick();
        idle();
        // WeChat is the default way to pay, and with no account set only a tip dialog is shown.
        assertTrue(shows(dialog(), "请先下载微信APP，才能使用微信支付"));
        // The store still holds only its seeded payup, so nothing was started.
        assertEquals(1, store().payups.size());

        // zfb_layout switches the payment to Alipay.
        recharge.findViewById(R.id.zfb_layout).performClick();
        type(recharge, R.id.text_money, "0");
        recharge.findViewById(R.id.btn_recharge).performClick();
        // A zero amount is refused by the server's answer, so the test waits for it.
        waitFor("refused", () -> "请输入正确的充值金额".equals(toast()));
        assertEquals(1, store().payups.size());

        type(recharge, R.id.text_money, "50");
        assertEquals("50元", ((TextView) recharge.findViewById(R.id.text_recharge_total)).getText().toString());
        // The reset keeps the earlier refusal toast from being read while waiting for the Alipay
        // answer.
        ShadowToast.reset();
        recharge.findViewById(R.id.btn_recharge).performClick();
        waitFor("Alipay answers", () -> "支付未完成，订单未支付".equals(toast()));
        Store.Payup p = store().payups.get(1);
        // A custom amount is stored in pay_price, while offer recharges above are checked through
        // price and give.
        assertEquals(50, p.pay_price, 0);
        assertEquals(1, p.pay_type);
        assertEquals(0, p.status);
        assertEquals(88.5, store().user(2).balance, 0);
        // An unfinished Alipay payment opens no other screen.
        assertTrue("no success page", shadowOf(recharge).peekNextStartedActivity() == null);
    }

    private RechargeDetailsListAct history(int type) {
        Bundle b = new Bundle();
        // Type 1 is the main balance's history and type 2 the gift balance's.
        b.putInt("type", type);
        return start(RechargeDetailsListAct.class, b);
    }

    @Test
    public void balanceHistoryWithAnOrderPaidFromTheBalance() {
        loginAs(2);
        // what /Pay/Pay records when an order is paid from the balance
        Store.User u = store().user(2);
        u.balance = 29.5;
        // This records a 59 yuan order payment as spending; 88.5 - 59 = 29.5 is the balance set
        // just above.
        store().addFlow(u, 1, 2, "订单支付", 59);

        RechargeDetailsListAct a = history(1);
        RecyclerView rows = a.findViewById(R.id.recyclerView);
        // The three rows are newest first: the 59 order payment, a seeded -111.5 and a seeded +200
        // recharge.
        waitFor("all", () -> count(rows) == 3);
        assertEquals("订单支付", ((TextView) row(rows, 0, R.id.text_title)).getText().toString());
        assertEquals("-59", ((TextView) row(rows, 0, R.id.text_total_price)).getText().toString());
        assertEquals("-111.5", ((TextView) row(rows, 1, R.id.text_total_price)).getText().toString());
        assertEquals("+200", ((TextView) row(rows, 2, R.id.text_total_price)).getText().toString());

        XTabLayout tabs = a.findViewById(R.id.xTabLayout);
        // The main history's tabs are all, recharge and spending.
        assertEquals(Arrays.asList("全部", "充值", "消费"), texts(tabs));
        tabs.getTabAt(2).select();
        // The spending tab keeps the two minus rows, with the order payment first.
        waitFor("spending", () -> count(rows) == 2 && "订单支付".equals(((TextView) row(rows, 0, R.id.text_title)).getText().toString()));
        tabs.getTabAt(1).select();
        // The recharge tab keeps only the +200 row.
        waitFor("income", () -> count(rows) == 1 && "充值".equals(((TextView) row(rows, 0, R.id.text_title)).getText().toString()));

        // the gift balance has its own history; nothing spent from it yet
        RechargeDetailsListAct gift = history(2);
        RecyclerView giftRows = gift.findViewById(R.id.recyclerView);
        waitFor("gift history", () -> count(giftRows) == 1);
        // The gift history holds the single +12 that came with the seeded recharge.
        assertEquals("+12", ((TextView) row(giftRows, 0, R.id.text_total_price)).getText().toString());
        XTabLayout giftTabs = gift.findViewById(R.id.xTabLayout);
        // The gift history labels its tabs income and spending in words of its own.
        assertEquals(Arrays.asList("全部", "收入", "支出"), texts(giftTabs));
        giftTabs.getTabAt(2).select();
        // With nothing spent from the gift balance, its spending tab shows the empty layout.
        waitFor("nothing spent", () -> gift.findViewById(R.id.recharge_empty).getVisibility() == View.VISIBLE);
    }

    // ---------------------------------------------------------------- withdrawals

    /** The withdrawal screen as the wallet's (hidden) button opens it. */
    private WalletWithdrawalAct withdrawal() {
        UserAct a = wallet();
        // performClick works on the button even though it is hidden.
        a.findViewById(R.id.btn_extract).performClick();
        return openNext(a, WalletWithdrawalAct.class);
    }

    @Test
    public void withdrawToBoundWeChatThenTheRecords() {
        // The openid is set before the screens load, so the withdrawal finds WeChat already bound.
        store().user(2).wx_openid = "wx-openid-2";
        loginAs(2);
        WalletWithdrawalAct w = withdrawal();
        // The most that can be withdrawn equals the whole balance of 88.5.
        assertTrue(shows(content(w), "最多可提现88.5元"));
        type(w, R.id.edit_withdrawal_total, "30.5");
        w.findViewById(R.id.btn_withdrawal).performClick();
        idle();
        // The confirm step names the bound WeChat account by the user's nickname and repeats the
        // amount.
        assertTrue(shows(content(w), "提现到微信：演示用户"));
        assertTrue(shows(content(w), "￥30.5"));
        w.findViewById(R.id.btn_confirm).performClick();
        waitFor("withdrawn", () -> "提现申请已提交".equals(toast()));
        assertTrue("the success page", shows(content(w), "返回钱包"));
        Store.User u = store().user(2);
        // The balance is taken off at once: 88.5 - 30.5 = 58.
        assertEquals(58, u.balance, 0);
        Store.Withdrawal rec = store().withdrawals.get(store().withdrawals.size() - 1);
        assertEquals(30.5, rec.price, 0);
        // The new withdrawal record has dk_status 1, which the records screen shows as 待入账.
        assertEquals(1, rec.dk_status);
        Store.Flow f = store().flows.get(store().flows.size() - 1);
        assertEquals("提现", f.title);
        // The withdrawal is also logged in the balance flows as a type 2 row.
        assertEquals(2, f.type);

        w.findViewById(R.id.toolbar_right_text).performClick();
        WalletWithdrawalRecordAct records = openNext(w, WalletWithdrawalRecordAct.class);
        // The records list holds the new withdrawal and one seeded, already-paid withdrawal.
        waitFor("records", () -> count(records.findViewById(R.id.recyclerView)) == 2);
        // The summary totals pending (30.5) and paid (111.5) withdrawals separately.
        assertEquals("待提现 ￥30.5  已提现 ￥111.5", ((TextView) records.findViewById(R.id.text_withdrawal_info)).getText().toString());
        RecyclerView rows = records.findViewById(R.id.recyclerView);
        assertEquals("￥30.5", ((TextView) row(rows, 0, R.id.text_apply_total)).getText().toString());
        assertEquals("待入账", ((TextView) row(rows, 0, R.id.text_status)).getText().toString());
        assertEquals("提现成功", ((TextView) row(rows, 1, R.id.text_status)).getText().toString());
    }

    @Test
    public void withdrawalNeedsWeChatAndTheBalance() {
        // User 2 has no wx_openid here, so withdrawing leads to the bind step.
        loginAs(2);
        WalletWithdrawalAct w = withdrawal();
        type(w, R.id.edit_withdrawal_total, "20");
        w.findViewById(R.id.btn_withdrawal).performClick();
        idle();
        // no wx_openid: the bind step, and without WeChat a tip
        w.findViewById(R.id.btn_bind).performClick();
        // With no WeChat account set, binding stops at this tip.
        assertEquals("请下载微信APP", toast());
        // WeChat's authorisation binds the account (an empty openid is refused) and the screen closes
        UMShareAPI.setAccountForTests(SHARE_MEDIA.WEIXIN, Collections.singletonMap("uid", ""));
        // An empty uid from WeChat's authorisation is refused and nothing is bound.
        w.findViewById(R.id.btn_bind).performClick();
        waitFor("refused", () -> "微信授权失败，请重新授权".equals(toast()));
        UMShareAPI.setAccountForTests(SHARE_MEDIA.WEIXIN, Collections.singletonMap("uid", "wx-openid-2"));
        w.findViewById(R.id.btn_bind).performClick();
        // A successful bind saves the openid and closes the withdrawal screen.
        waitFor("bound", w::isFinishing);
        assertEquals("修改成功", toast());
        assertEquals("wx-openid-2", store().user(2).wx_openid);

        // bound, but the balance went down since the screen loaded: refused, nothing taken
        WalletWithdrawalAct again = withdrawal();
        // The balance is lowered in the store after the screen has loaded, so the screen still
        // allows 20.
        store().user(2).balance = 10;
        type(again, R.id.edit_withdrawal_total, "20");
        again.findViewById(R.id.btn_withdrawal).performClick();
        idle();
        again.findViewById(R.id.btn_confirm).performClick();
        // The server checks the current balance on confirm and refuses the withdrawal.
        waitFor("refused", () -> "可提现余额不足".equals(toast()));
        assertEquals(10, store().user(2).balance, 0);
        // Only the seeded withdrawal exists, so the refused request added no record.
        assertEquals(1, store().withdrawals.size());
    }
}
