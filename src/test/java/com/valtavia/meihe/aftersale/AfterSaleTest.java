/*
 * Drives the app's after-sale screens end to end under Robolectric: parcel tracking, reviews,
 * refund and return applications, and their follow-up states. Each test logs in as user 2, seeds
 * the shared store directly through the helpers below, and opens a screen with an id bundle. It
 * then clicks through dialogs, picker wheels and the screens that follow, checking both the
 * visible text and the fields the store records. Shop-side steps the app never makes, such as
 * agreeing, refusing, receiving or refunding, go through post to the HTTP backend with user 2's
 * current token. Loaded data is always awaited with waitFor before any assertion, because the
 * screens fill in asynchronously.
 */
package com.valtavia.meihe.aftersale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.valtavia.library.BaseApp;
import com.valtavia.library.utils.SPUtils;
import com.valtavia.meihe.AppTest;
import com.valtavia.meihe.R;
import com.valtavia.meihe.config.Configs;
import com.valtavia.meihe.ui.act.shop.ShopCommentAct;
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct;
import com.valtavia.meihe.ui.act.shop.order.OrderCommentAct;
import com.valtavia.meihe.ui.act.shop.order.OrderCommentListAct;
import com.valtavia.meihe.ui.act.shop.order.OrderCommentSuccssAct;
import com.valtavia.meihe.ui.act.shop.order.OrderDetailsAct;
import com.valtavia.meihe.ui.act.shop.order.OrderListAct;
import com.valtavia.meihe.ui.act.shop.order.OrderLogisticsAct;
import com.valtavia.meihe.ui.act.shop.order.OrderLogisticsActNew;
import com.valtavia.meihe.ui.act.shop.order.OrderLogisticsDetailsAct;
import com.valtavia.meihe.ui.act.shop.order.OrderRefundAct;
import com.valtavia.meihe.ui.act.shop.order.OrderRefundApplyAct;
import com.valtavia.meihe.ui.act.shop.order.OrderRefundApplyGoodsAct;
import com.valtavia.meihe.ui.act.shop.order.OrderRefundApplySuccssAct;
import com.valtavia.meihe.ui.act.shop.order.OrderRefundCourierAct;
import com.valtavia.meihe.ui.act.shop.order.OrderRefundDetailsAct;
import com.valtavia.meihe.ui.act.tab.HomeTabAct;
import com.valtavia.server.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** After the sale: tracking parcels, reviews, refunds and returns. */
public class AfterSaleTest extends AppTest {

    // ------------------------------------------------------------------ one test a job

    /** The status line of a shipped order offers its two parcels; one parcel's trace, its number copied. */
    @Test
    public void tracksAShippedOrderThroughTheParcelChooser() {
        loginAs(2);
        Store.Order o = order(3, 3);
        // Two parcels of the same order: product 1 went by 顺丰速运 48 hours ago and product 5 by 中通快递
        // one hour ago. The parcel ids come out as 1 and 2, in the order of these calls.
        ship(o, 48, "顺丰速运", "SF1001", 1);
        ship(o, 1, "中通快递", "ZT2002", 5);
        OrderDetailsAct act = details(o);
        act.findViewById(R.id.text_order_status_msg).performClick();
        idle();
        RecyclerView parcels = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // Row 1 of the chooser dialog is the 中通快递 parcel, so row 0, clicked next, is the 顺丰速运 one
        // whose trace is checked below.
        assertTrue(shows(row(parcels, 1), "中通快递：ZT2002"));
        click(row(parcels, 0).findViewById(R.id.itemLayout));
        OrderLogisticsAct track = openNext(act, OrderLogisticsAct.class);
        // The trace has four entries: row 0 holds the newest event (the signed-for message) and
        // row 3 the oldest (the pickup). Checking before the count reaches 4 would read an empty
        // list.
        waitFor("the trace", () -> list(track).getAdapter().getItemCount() == 4);
        assertTrue(shows(row(list(track), 0), "快件已签收，感谢使用顺丰速运"));
        assertTrue(shows(row(list(track), 3), "【顺丰速运】已揽收"));
        assertTrue(shows(content(track), "顺丰速运"));
        click(track.findViewById(R.id.text_copy));
        ClipboardManager cm = (ClipboardManager) BaseApp.getApp().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button must put exactly the parcel number on the system clipboard and confirm
        // it with a toast.
        assertEquals("SF1001", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("快递单号已复制到粘贴板", toast());
    }

    /** A parcel's goods and trace from the order's 查看物流; the order's parcel list opens a parcel. */
    @Test
    public void parcelDetailsAndTheOrdersParcelList() {
        loginAs(2);
        Store.Order o = order(3, 3);
        ship(o, 48, "顺丰速运", "SF1001", 1);
        ship(o, 1, "中通快递", "ZT2002", 5);
        OrderDetailsAct act = details(o);
        act.findViewById(R.id.text_wuliu).performClick();
        idle();
        RecyclerView parcels = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // Row 1 is the 中通快递 parcel, which holds only product 5. That is why the details screen
        // reports one product and shows the shampoo title with its trace.
        click(row(parcels, 1).findViewById(R.id.itemLayout));
        OrderLogisticsDetailsAct parcel = openNext(act, OrderLogisticsDetailsAct.class);
        waitFor("the parcel", () -> shows(content(parcel), "包裹内1个商品"));
        assertTrue(shows(content(parcel), "栖木 木香洗发水 500ml"));
        assertTrue(shows(content(parcel), "ZT2002"));
        assertTrue(shows(content(parcel), "【中通快递】已揽收，快件正在发往转运中心"));
        assertEquals(1, list(parcel).getAdapter().getItemCount());

        // The full parcel list is opened straight from an order-id bundle rather than from the
        // details screen. Its first row is the 顺丰速运 parcel holding product 1.
        OrderLogisticsActNew all = start(OrderLogisticsActNew.class, orderId(o.id));
        waitFor("the parcels", () -> list(all).getAdapter().getItemCount() == 2);
        assertTrue(shows(row(list(all), 0), "包裹1（1）"));
        assertTrue(shows(row(list(all), 0), "山岚 修护面霜 50g"));
        click(row(list(all), 0).findViewById(R.id.detailsLayout));
        Intent next = nextStarted(all, OrderLogisticsDetailsAct.class);
        assertEquals("SF1001", next.getStringExtra("wuliu_number"));
        // The details screen is started with the parcel number and the order id, and this test
        // checks both extras.
        assertEquals(o.id, next.getIntExtra("orderId", 0));
    }

    /** Rating both goods of a received order, a text and a photo each; the product's reviews then list it. */
    @Test
    public void reviewsAReceivedOrderAndTheProductListsIt() throws Exception {
        loginAs(2);
        // Status 4 is the received state that offers the review button. A successful review moves
        // it to 5, as asserted below.
        Store.Order o = order(4, 3);
        OrderDetailsAct act = details(o);
        click(act.findViewById(R.id.text_add_comment));
        OrderCommentAct form = openNext(act, OrderCommentAct.class);
        RecyclerView rows = form.findViewById(R.id.recyclerView);
        click(row(rows, 0).findViewById(R.id.good_layout));
        write(row(rows, 0), "滋润不油，回购");
        BGASortableNinePhotoLayout photos = row(rows, 0).findViewById(R.id.snplPhotos);
        grantPhotos();
        // The last child of the nine-photo layout is clicked to start adding a photo. The row's
        // photo count must then reach 1 once the picked file is loaded.
        click(photos.getChildAt(photos.getChildCount() - 1));
        pickPhotos(form, photoDir(1), 1);
        waitFor("the photo", () -> ((BGASortableNinePhotoLayout) row(rows, 0).findViewById(R.id.snplPhotos)).getItemCount() == 1);
        // The second product gets the bad rating, which the store records as comment_type 3. The
        // good rating on the first product becomes 1.
        click(row(rows, 1).findViewById(R.id.bad_layout));

        // the second product has no text yet
        click(form.findViewById(R.id.btn_submit));
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "评价类型和评价内容都不能为空"));
        // A rejected submit must not touch the order: it stays at status 4.
        assertEquals(4, o.status);

        write(row(rows, 1), "味道太冲");
        click(form.findViewById(R.id.btn_submit));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm));
        // Submitting posts asynchronously, so the test waits until the success screen has been
        // queued to start.
        waitFor("reviewed", () -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals("评价成功", toast());
        assertEquals(5, o.status);
        OrderCommentSuccssAct done = openNext(form, OrderCommentSuccssAct.class);
        assertTrue(form.isFinishing());
        Store.Review cream = review(o, 1);
        assertEquals(1, cream.comment_type);
        assertEquals("滋润不油，回购", cream.content);
        assertEquals(1, cream.images.size());
        // Product 5 carries the bad rating given on row 1, so its stored comment_type is 3.
        assertEquals(3, review(o, 5).comment_type);

        Bundle product = new Bundle();
        product.putInt("pId", 1);
        ShopCommentAct reviews = start(ShopCommentAct.class, product);
        // The product's own review list (pId 1) must now show the text written for the cream.
        waitFor("the product's reviews", () -> shows(content(reviews), "滋润不油，回购"));


        click(done.findViewById(R.id.text_comment_details));
        Intent next = nextStarted(done, OrderCommentListAct.class);
        assertEquals(o.id, next.getIntExtra("orderId", 0));
    }

    /** A reviewed order's 评价 lists each product's rating and text; a row opens the product. */
    @Test
    public void readsAnOrdersReviews() {
        loginAs(2);
        Store.Order o = order(5, 3);
        // Reviews are written straight into the store with types 1 and 2. The list shows type 1 as
        // 好评 and type 2 as 中评, and row 0 shows the cream's quantity as "x 2".
        addReview(o, 1, 1, "很好用");
        addReview(o, 5, 2, "一般般");
        OrderDetailsAct act = details(o);
        click(act.findViewById(R.id.text_comment));
        OrderCommentListAct list = openNext(act, OrderCommentListAct.class);
        waitFor("the reviews", () -> list(list).getAdapter().getItemCount() == 2);
        assertTrue(shows(row(list(list), 0), "很好用"));
        assertTrue(shows(row(list(list), 0), "好评"));
        assertTrue(shows(row(list(list), 0), "x 2"));
        assertTrue(shows(row(list(list), 1), "中评"));
        click(row(list(list), 1));
        Intent next = nextStarted(list, ShopDetailsNewAct.class);
        // Clicking a review row opens the reviewed product, here product 5 from row 1.
        assertEquals(5, next.getIntExtra("pId", 0));
    }

    /** From the member tab's 待收货 orders, 申请售后, one of its goods picked, a return with reason, text and photo. */
    @Test
    public void appliesToReturnPickedGoods() throws Exception {
        loginAs(2);
        Store.Order o = order(3, 3);
        HomeTabAct home = start(HomeTabAct.class, null);
        click(home.findViewById(R.id.tab_member));
        waitFor("the member tab", () -> shows(content(home), "演示用户"));
        click(home.findViewById(R.id.order_dsh_layout));
        OrderListAct orders = openNext(home, OrderListAct.class);
        // Fragment 3 of the order list holds the shipped orders reached through 待收货. Its view may
        // not exist yet, so null is checked before its list is read.
        waitFor("the shipped order", () -> orders.getFragments().get(3).getView() != null
                && list(orders.getFragments().get(3).getView()).getAdapter().getItemCount() == 1);
        click(row(list(orders.getFragments().get(3).getView()), 0).findViewById(R.id.text_after));
        OrderDetailsAct act = openNext(orders, OrderDetailsAct.class);
        waitFor("the order", () -> shows(content(act), o.order_number));
        click(act.findViewById(R.id.text_apply_refund));
        OrderRefundApplyGoodsAct goods = openNext(act, OrderRefundApplyGoodsAct.class);
        waitFor("the goods", () -> list(goods).getAdapter().getItemCount() == 2);
        click(goods.findViewById(R.id.textConfirm));
        // Confirming with nothing checked is refused with a toast and starts nothing.
        assertEquals("请选择需要售后的商品", toast());
        click(row(list(goods), 1).findViewById(R.id.imgCheck));
        click(goods.findViewById(R.id.textConfirm));
        OrderRefundApplyAct apply = openNext(goods, OrderRefundApplyAct.class);
        // Only row 1, product 5, was checked. The apply screen therefore gets productIds "5" and
        // is_part 2, and its amount is that item's ¥59.
        assertEquals("5", apply.getIntent().getStringExtra("productIds"));
        assertEquals(2, apply.getIntent().getIntExtra("is_part", 0));
        waitFor("the amount", () -> shows(content(apply), "¥59"));

        ((EditText) apply.findViewById(R.id.edit_remark)).setText("瓶身漏液");
        click(apply.findViewById(R.id.text_submit_apply));
        // A remark alone is not enough: submitting without a reason is refused.
        assertEquals("请选择退款原因", toast());
        click(apply.findViewById(R.id.type_layout));
        pick(1);
        click(apply.findViewById(R.id.why_layout));
        waitFor("the reasons", () -> !wheels().isEmpty());
        // In this flow pick(1) on the type wheel is stored as apply_type 2, and pick(3) on the
        // reason wheel as reason_id 4, as asserted below.
        pick(3);
        grantPhotos();
        BGASortableNinePhotoLayout photos = apply.findViewById(R.id.snpl_photos);
        click(photos.getChildAt(0));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.text_photo));
        pickPhotos(apply, photoDir(1), 1);
        // The counter shows photos chosen out of at most six.
        assertEquals("上传图片(1/6)", ((TextView) apply.findViewById(R.id.text_img_count)).getText().toString());
        click(apply.findViewById(R.id.text_submit_apply));
        waitFor("applied", () -> shadowOf(apply).peekNextStartedActivity() != null);
        OrderRefundApplySuccssAct done = openNext(apply, OrderRefundApplySuccssAct.class);
        // The application is read as the first one in the store. Only product 5's item is marked
        // after_status 1, and the cream's item stays at 0.
        Store.AfterSale a = store().after_sales.get(0);
        assertEquals(List.of(5), a.product_ids);
        assertEquals(2, a.apply_type);
        assertEquals(1, a.status);
        assertEquals(4, a.reason_id);
        assertEquals(59, a.refund_price, 0.001);
        assertEquals(1, a.images.size());
        assertEquals(1, item(o, 5).after_status);
        assertEquals(0, item(o, 1).after_status);

        click(done.findViewById(R.id.text_refund_details));
        Intent next = nextStarted(done, OrderRefundDetailsAct.class);
        assertEquals(a.id, next.getIntExtra("orderId", 0));

        // back on the order, the item in after-sale opens its application
        answer(act, goods);
        waitFor("the item in after-sale", () -> shows(row(list(act), 1), "售后中"));
        click(row(list(act), 1).findViewById(R.id.textRefundStatus));
        Intent progress = nextStarted(act, OrderRefundDetailsAct.class);
        assertEquals(a.id, progress.getIntExtra("orderId", 0));
    }

    /** 退款 on the member tab lists the application; its details cancel it, apply again, call the hotline. */
    @Test
    public void afterSaleListDetailsCancelApplyAgainAndHotline() {
        loginAs(2);
        // The hotline number is stored before any screen reads it. The dial intent at the end must
        // carry exactly this number as a tel: URI.
        SPUtils.put(Configs.BaseKey.getKEFU_PHONE(), "400-000-0000");
        Store.Order o = order(3, 3);
        // An apply_type 1 application for product 5 alone. It shows as 仅退款 and awaits review.
        Store.AfterSale a = apply(o, 1, 5);
        HomeTabAct home = start(HomeTabAct.class, null);
        click(home.findViewById(R.id.tab_member));
        waitFor("the member tab", () -> shows(content(home), "演示用户"));
        click(home.findViewById(R.id.order_tk_layout));
        OrderRefundAct refunds = openNext(home, OrderRefundAct.class);
        waitFor("the applications", () -> list(refunds).getAdapter().getItemCount() == 1);
        assertTrue(shows(row(list(refunds), 0), "待审核"));
        assertTrue(shows(row(list(refunds), 0), "¥59"));
        click(row(list(refunds), 0).findViewById(R.id.text_pay));
        OrderRefundDetailsAct details = openNext(refunds, OrderRefundDetailsAct.class);
        waitFor("the details", () -> shows(content(details), "您已提交退款申请，等待商家处理"));
        assertTrue(shows(content(details), "仅退款"));
        assertTrue(shows(content(details), "商品质量问题"));

        click(details.findViewById(R.id.text_fun_cancel_refund));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm));
        // Cancelling sets the application back to status 0 and clears the item's after_status.
        // This is what lets the same goods be applied for again.
        waitFor("cancelled", () -> shows(content(details), "您已撤销退款申请，可重新发起退款申请"));
        assertEquals(0, a.status);
        assertEquals(0, item(o, 5).after_status);
        click(details.findViewById(R.id.text_fun_apply_refund));
        Intent again = nextStarted(details, OrderRefundApplyAct.class);
        assertEquals(a.id, again.getIntExtra("refundApplyId", 0));
        assertEquals(o.id, again.getIntExtra("orderId", 0));
        // Applying again reuses the application: the intent carries its id as refundApplyId, along
        // with the order id and the same product list.
        assertEquals("5", again.getStringExtra("productIds"));

        // applied again, the shop refuses it: the hotline is offered
        post("/Buyafter/add_apply", "order_id", o.id, "buyafter_id", a.id, "order_list_id", "5", "apply_type", "2",
                "reason_id", "2", "content", "漏液", "is_part", "2");
        post("/Admin/after_handle", "id", a.id, "action", "refuse");
        OrderRefundDetailsAct refused = start(OrderRefundDetailsAct.class, orderId(a.id));
        waitFor("refused", () -> shows(content(refused), "商家拒绝了您的退款申请"));
        click(refused.findViewById(R.id.text_contact));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm));
        // The confirm dialog leads to a dial intent, not a call, so no phone permission is
        // involved.
        Intent dial = shadowOf(refused).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getData().toString());
    }

    /** An agreed return shows the return address; the courier and number are sent; the details show them. */
    @Test
    public void sendsTheReturnedGoodsCourier() {
        loginAs(2);
        Store.Order o = order(3, 3);
        // A return (apply_type 2) for product 1 alone. The details screen only shows the return
        // address once the shop has agreed.
        Store.AfterSale a = apply(o, 2, 1);
        post("/Admin/after_handle", "id", a.id, "action", "agree");
        OrderRefundDetailsAct details = start(OrderRefundDetailsAct.class, orderId(a.id));
        waitFor("agreed", () -> shows(content(details), "寄回地址"));
        assertTrue(shows(content(details), store().settings.return_address));
        click(details.findViewById(R.id.text_edit_code));
        OrderRefundCourierAct courier = openNext(details, OrderRefundCourierAct.class);
        click(courier.findViewById(R.id.btn_submit));
        // Submitting without a courier company is refused with a toast.
        assertEquals("请选择快递公司", toast());
        click(courier.findViewById(R.id.text_company));
        waitFor("the couriers", () -> !wheels().isEmpty());
        // Index 1 of the courier wheel is 中通快递, which the store records as kuaidi_company.
        pick(1);
        ((EditText) courier.findViewById(R.id.edit_code)).setText("ZT9988");
        click(courier.findViewById(R.id.btn_submit));
        waitFor("sent back", courier::isFinishing);
        // Sending the courier moves both the application and the cream's item to status 4.
        assertEquals(4, a.status);
        assertEquals("中通快递", a.kuaidi_company);
        assertEquals("ZT9988", a.kuaidi_hao);
        assertEquals(4, item(o, 1).after_status);
        // The courier screen's result goes back to the details screen, which reloads and now shows
        // the tracking number and the sent-back message.
        answer(details, courier);
        waitFor("the courier shown", () -> shows(content(details), "ZT9988"));
        assertTrue(shows(content(details), "退款商品已寄出"));
    }

    // ------------------------------------------------------------------ rules and error paths

    /** A return received and refunded puts a balance payment back; with all goods refunded the order is refunded. */
    @Test
    public void aRefundOfABalancePaymentGoesBackOnTheBalance() {
        loginAs(2);
        Store.Order o = order(3, 3);
        double before = store().user(2).balance;
        // Both products are returned, 2 × 159 + 59 = 377, which is the whole amount the order
        // paid.
        Store.AfterSale a = apply(o, 2, 1, 5);
        // is_part is changed to 1 in the store after the application was sent with 2. Combined
        // with all goods refunded, this is the case that turns the order to status 6.
        a.is_part = 1;
        post("/Admin/after_handle", "id", a.id, "action", "agree");
        post("/Buyafter/add_kuaidi", "buyafter_id", a.id, "kuaidi_company", "顺丰速运", "kuaidi_hao", "SF77");
        // Refunding before the returned goods are received is refused with this message and
        // changes nothing.
        assertEquals("当前状态不可操作", post("/Admin/after_handle", "id", a.id, "action", "refund").get("msg").getAsString());
        post("/Admin/after_handle", "id", a.id, "action", "receive");
        post("/Admin/after_handle", "id", a.id, "action", "refund");
        // Order type 3 is paid from the balance, so the refund of 377 is added back to it. A
        // matching 售后退款 flow is appended last.
        assertEquals(before + 377, store().user(2).balance, 0.001);
        Store.Flow flow = store().flows.get(store().flows.size() - 1);
        assertEquals("售后退款", flow.title);
        assertEquals(377, flow.price, 0.001);
        assertEquals(6, o.status);
        OrderRefundDetailsAct details = start(OrderRefundDetailsAct.class, orderId(a.id));
        waitFor("refunded", () -> shows(content(details), "订单金额已退回至您的账户，请注意查收"));
        assertTrue(shows(content(details), "SF77"));
    }

    /** An unshipped order gives refund only, of all it paid; its goods already applied for are refused again. */
    @Test
    public void anUnshippedOrderRefundsOnlyAndGoodsInProgressAreRefused() {
        loginAs(2);
        Store.Order o = order(2, 1);
        // An unshipped order whose paid amount includes 10 of shipping: 377 + 10 = 387. A
        // whole-order refund must show all 387.
        o.send_price = 10;
        o.pay_price = 387;
        Bundle extras = orderId(o.id);
        extras.putString("productIds", "1,5");
        extras.putInt("is_part", 1);
        OrderRefundApplyAct apply = start(OrderRefundApplyAct.class, extras);
        waitFor("the amount", () -> shows(content(apply), "¥387"));
        click(apply.findViewById(R.id.type_layout));
        assertEquals("待发货订单只能选择仅退款", toast());
        // For an unshipped order the type picker is refused with a toast and no wheel opens, so
        // apply_type stays at refund only.
        assertTrue(wheels().isEmpty());

        // Product 5 is now in an application, so reopening the screen for "1,5" is refused with a
        // toast naming product 5's title.
        apply(o, 1, 5);
        OrderRefundApplyAct again = start(OrderRefundApplyAct.class, extras);
        waitFor("refusal", () -> "「栖木 木香洗发水 500ml」已在售后中".equals(toast()));
        assertEquals("", ((TextView) again.findViewById(R.id.text_refund_price)).getText().toString());
        // The refused screen leaves the amount empty and stores no second application.
        assertEquals(1, store().after_sales.size());
    }

    /** A stale token on the after-sale list logs the user out. */
    @Test
    public void aStaleTokenLogsOut() {
        loginAs(2);
        // Logging user 2 in again on the store side is meant to leave the app holding an earlier
        // token. The list request should then clear the isLogin flag.
        store().login(store().user(2));
        start(OrderRefundAct.class, null);
        waitFor("logged out", () -> !(Boolean) SPUtils.get(Configs.BaseKey.isLogin(), false));
    }

    // ------------------------------------------------------------------ helpers

    /** A paid order of user 2: two 山岚 修护面霜 50g (159 each) and one 栖木 木香洗发水 500ml (59). */
    private Store.Order order(int status, int payType) {
        // The id comes from the store's orders so it doesn't collide with seeded ones. The order
        // number is a fixed prefix plus the id padded to four digits, so id 7 ends in "0007".
        Store.Order o = new Store.Order();
        o.id = Store.nextId(store().orders);
        o.uid = 2;
        o.order_number = "20240401" + String.format(Locale.ROOT, "%04d", o.id);
        o.status = status;
        o.pay_type = payType;
        o.items.add(item(1, 101, 2));
        o.items.add(item(5, 501, 1));
        // The totals must agree with the items: 2 × 159 for spec 101 plus 1 × 59 for spec 501 is
        // 377. Tests that change the paid amount set pay_price themselves.
        o.total_price = 377;
        o.pay_price = 377;
        o.address = "上海市 上海市 徐汇区 漕溪北路 88 号";
        o.order_user = "演示用户";
        o.order_mobile = "13900000002";
        o.create_time = Store.now();
        o.pay_time = o.create_time;
        o.update_time = o.create_time;
        store().orders.add(o);
        return o;
    }

    /**
     * Copies the title, image and the spec's title and price from the store's product at call
     * time. Order totals set elsewhere are not recomputed from these prices.
     */
    private Store.OrderItem item(int productId, int specId, int num) {
        Store.Product p = store().product(productId);
        Store.OrderItem i = new Store.OrderItem();
        i.product_id = productId;
        i.spec_id = specId;
        i.title = p.title;
        i.spec_title = p.spec(specId).title;
        i.imgurl = p.imgurl;
        i.price = p.spec(specId).price;
        i.num = num;
        return i;
    }

    /**
     * Returns the first item for the product. A missing one fails the test through AssertionError
     * instead of returning null.
     */
    private static Store.OrderItem item(Store.Order o, int productId) {
        for (Store.OrderItem i : o.items) if (i.product_id == productId) return i;
        throw new AssertionError("no item " + productId);
    }

    /** A parcel sent hoursAgo holding these products. */
    private static void ship(Store.Order o, int hoursAgo, String company, String number, Integer... productIds) {
        Store.Parcel p = new Store.Parcel();
        // Ids are 1-based and follow the order of the ship calls for the same order.
        p.id = o.parcels.size() + 1;
        p.company = company;
        p.code = "X";
        p.number = number;
        p.product_ids = new ArrayList<>(List.of(productIds));
        p.create_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                .format(new Date(System.currentTimeMillis() - hoursAgo * 3600_000L));
        o.parcels.add(p);
    }

    /** An application of user 2 for these products (reason 2), as the apply screen sends it. */
    private Store.AfterSale apply(Store.Order o, int type, Object... productIds) {
        StringBuilder ids = new StringBuilder();
        // Joins the ids with commas, adding no comma before the first, so (1, 5) becomes "1,5".
        // post then sends it through String.valueOf.
        for (Object id : productIds) ids.append(ids.length() > 0 ? "," : "").append(id);
        JsonObject r = post("/Buyafter/add_apply", "order_id", o.id, "order_list_id", ids, "apply_type", type,
                "reason_id", 2, "content", "有问题", "is_part", 2);
        // The backend answers with data.refund_id. The application is looked up in the store by
        // that id, so later assertions see the store's own object and its changes.
        return Store.find(store().after_sales, r.getAsJsonObject("data").get("refund_id").getAsInt());
    }

    /**
     * Writes a review directly into the store, bypassing the app, with user 2 and the current
     * time.
     */
    private void addReview(Store.Order o, int productId, int type, String content) {
        Store.Review r = new Store.Review();
        r.id = Store.nextId(store().reviews);
        r.uid = 2;
        r.order_id = o.id;
        r.product_id = productId;
        r.comment_type = type;
        r.content = content;
        r.create_time = Store.now();
        store().reviews.add(r);
    }

    private Store.Review review(Store.Order o, int productId) {
        // Returns the first review matching both the order and the product, or fails the test.
        for (Store.Review r : store().reviews) if (r.order_id == o.id && r.product_id == productId) return r;
        throw new AssertionError("no review of " + productId);
    }

    /** The order details as the order list opens them, once loaded. */
    private OrderDetailsAct details(Store.Order o) {
        Bundle extras = orderId(o.id);
        // afterType 2 is added as the order list adds it when opening the details screen.
        extras.putInt("afterType", 2);
        OrderDetailsAct act = start(OrderDetailsAct.class, extras);
        waitFor("the order", () -> shows(content(act), o.order_number));
        return act;
    }

    private static Bundle orderId(int id) {
        Bundle b = new Bundle();
        b.putInt("orderId", id);
        return b;
    }

    /** Hands a child screen's result back to the screen that started it for a result. */
    private static void answer(Activity opener, Activity child) {
        // Passes the child's starting intent with its result code and data to the opener's result
        // handling. The idle call lets the opener's reload run before the caller polls.
        shadowOf(opener).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Types a review into the row's text dialog. */
    private static void write(View row, String text) {
        // Each row's text is entered through its own dialog. The latest dialog is taken to be the
        // one this click opened.
        click(row.findViewById(R.id.text_comment_content));
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit_content)).setText(text);
        click(d.findViewById(R.id.btn_comment_confirm));
    }

    private static void grantPhotos() {
        // Grants camera and storage permissions on the application, so photo picking doesn't stop
        // at a permission prompt.
        shadowOf(BaseApp.getApp()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }


    /** The wheels of the picker dialog on top. */
    private static List<NumberPicker> wheels() {
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty list when there is no dialog or it is hidden, so callers can poll with
        // !isEmpty() or assert that no picker opened.
        return d == null || !d.isShowing() ? new ArrayList<>() : views(d.getWindow().getDecorView(), NumberPicker.class);
    }

    /** Turns the picker's first wheel to index and confirms. */
    private static void pick(int index) {
        Dialog d = ShadowDialog.getLatestDialog();
        // setValue takes a wheel value, clamped to the wheel's range. Every TextView reading 确定 in
        // the dialog is clicked, then idle runs the choice's effects.
        wheels().get(0).setValue(index);
        for (TextView v : views(d.getWindow().getDecorView(), TextView.class)) {
            if (v.getText().toString().equals("确定")) v.performClick();
        }
        idle();
    }

    /** A call to the replacement as user 2 (or its admin). */
    private JsonObject post(String path, Object... keysAndValues) {
        JsonObject body = new JsonObject();
        // Every call goes out as user 2 with that user's current token. This also serves the
        // shop-side endpoints under /Admin.
        body.addProperty("uid", "2");
        body.addProperty("token", store().user(2).token);
        // Keys and values alternate, and every value is sent as a string through String.valueOf.
        // An odd-length argument list throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) body.addProperty((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        Request r = new Request.Builder().url(backend.baseUrl() + "/app" + path)
                .post(RequestBody.create(MediaType.get("application/json"), body.toString())).build();
        // The response is closed by try-with-resources. An I/O failure becomes an AssertionError
        // so it fails the test instead of being thrown as a checked exception.
        try (Response resp = new OkHttpClient().newCall(r).execute()) {
            return json(resp.body().string());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static View content(Activity a) {
        // Laid out before it is returned so that text lookups run on measured, positioned views.
        View root = a.findViewById(android.R.id.content);
        layoutToContent(root);
        return root;
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recyclerView);
    }

    private static RecyclerView list(View page) {
        return page.findViewById(R.id.recyclerView);
    }

    /** Row i of a list, laid out. */
    private static View row(RecyclerView list, int i) {
        // A RecyclerView creates holders only for rows that fit during layout. A row outside that
        // range, or not yet loaded, fails with "row i".
        layoutToContent(list);
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
        assertNotNull("row " + i, h);
        return h.itemView;
    }

    private static void layoutToContent(View v) {
        // Width is exactly 1080 and height at most 6000, so only rows that fit in 6000 pixels get
        // holders.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.AT_MOST));
        // The height is kept at least 1 so that an empty view still gets a real layout pass.
        v.layout(0, 0, 1080, Math.max(v.getMeasuredHeight(), 1));
    }
}
