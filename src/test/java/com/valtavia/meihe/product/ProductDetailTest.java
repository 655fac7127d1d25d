/*
 * Exercises the product page and the screens it leads to against the Store from store(), on the
 * 360x800 dp screen set by @Config. A page is opened in one of three ways: like a product card,
 * through open with pId plus a goodsInfo JSON prefill; by id alone; or from the shop tab, through
 * hotProduct. openLoaded then waits until the page's details object holds details. The buy sheet
 * is driven through dialog() and pick(), which press + on spec rows. Outcomes are read as toasts,
 * as intents the page recorded, or as carts and favourites in the store, via cart() and lines().
 */
package com.valtavia.meihe.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavia.meihe.AppTest;
import com.valtavia.meihe.R;
import com.valtavia.meihe.ui.act.customer.CustomerServiceChatAct;
import com.valtavia.meihe.ui.act.shop.ShopCommentAct;
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct;
import com.valtavia.meihe.ui.act.shop.ShopExchangeAct;
import com.valtavia.meihe.ui.act.shop.ShopGiftDetailsAct;
import com.valtavia.meihe.ui.act.shop.ShopServiceAct;
import com.valtavia.meihe.ui.act.shop.article.ArticleDetailAct;
import com.valtavia.meihe.ui.act.shop.order.OrderSubmitAct;
import com.valtavia.meihe.ui.act.tab.HomeTabAct;
import com.valtavia.meihe.ui.act.tie.TieDetailsAct;
import com.valtavia.meihe.ui.act.user.UserLoginAct;
import com.valtavia.meihe.ui.fragment.tab.TabShopFragment;
import com.valtavia.meihe.ui.fragment.tab.TabShopIndexFragment;
import com.valtavia.server.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The product page against the replacement, on a phone-sized screen (the buy sheet takes 2/3). */
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class ProductDetailTest extends AppTest {

    /** Opens the product page as a product card does: pId plus the card's goodsInfo prefill. */
    private ShopDetailsNewAct open(int productId) throws Exception {
        // Builds goodsInfo from the store's product with the fields a card passes. Gift info and
        // comments start empty and params is false, so what the tests read about them comes from
        // the details the page loads afterwards.
        Store.Product p = store().product(productId);
        JSONObject info = new JSONObject()
                .put("title", p.title).put("new_price", String.valueOf(p.price())).put("sale_num", p.sale_num)
                .put("imgList", new JSONArray().put(new JSONObject().put("imgurl", p.imgurl)))
                .put("show_content", p.list_show_content).put("description", p.description).put("video", p.video)
                .put("is_seckill", p.is_seckill).put("seckill_price", p.seckill_price)
                .put("give_info", new JSONArray()).put("comment_list", new JSONArray()).put("params", false);
        Bundle b = new Bundle();
        b.putInt("pId", productId);
        b.putString("goodsInfo", info.toString());
        return start(ShopDetailsNewAct.class, b);
    }

    /** Opens it and waits for the replacement's details (the sales line comes with them). */
    private ShopDetailsNewAct openLoaded(int productId) throws Exception {
        ShopDetailsNewAct act = open(productId);
        // The page's details object exists before the request returns, so the wait is for its
        // details key.
        waitFor("details", () -> act.getMDetailsObject() != null && act.getMDetailsObject().has("details"));
        return act;
    }

    private static View dialog() {
        // Always the latest dialog, so after a new sheet or dialog opens, later calls read that
        // one; idle() first lets pending work update its views.
        Dialog d = ShadowDialog.getLatestDialog();
        idle();
        return d.getWindow().getDecorView();
    }

    /** Presses + on the spec rows of the open buy dialog, times[i] for row i. */
    private static void pick(int... times) {
        // times[i] is the number of + presses on row i. For example pick(2, 1) presses row 0 twice
        // and row 1 once, which in addToCartFromTheBuyDialog gives the cart 101x2 102x1.
        RecyclerView rows = dialog().findViewById(R.id.recyclerView);
        for (int i = 0; i < times.length; i++) {
            for (int n = 0; n < times[i]; n++) {
                // Scrolling before each press makes the row's view holder exist;
                // findViewHolderForAdapterPosition returns null for a row that is not laid out.
                rows.scrollToPosition(i);
                idle();
                rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.img_jia).performClick();
                idle();
            }
        }
    }

    private static Intent next(Activity act) {
        // Removes the intent it returns from the activity's queue, so a second call sees the next
        // start or null.
        return shadowOf(act).getNextStartedActivity();
    }

    private Store.Cart cart(int uid, int productId) {
        // The first cart of that user for that product, or null when the store has none.
        for (Store.Cart c : store().carts) if (c.uid == uid && c.product_id == productId) return c;
        return null;
    }

    private static String lines(Store.Cart c) {
        StringBuilder sb = new StringBuilder();
        // Each line becomes spec id, x, count, separated by spaces in the cart's line order, e.g.
        // 101x3 102x1.
        for (Store.CartLine l : c.lines) sb.append(l.spec_id).append('x').append(l.num).append(' ');
        return sb.toString().trim();
    }

    /** The page a hot product's card on the start screen's shop tab opens, with the replacement's details. */
    private ShopDetailsNewAct hotProduct(int productId) {
        HomeTabAct home = start(HomeTabAct.class, null);
        // The shop tab is the fragment tagged 1, and its first child fragment holds the hot
        // products grid.
        TabShopFragment page = ((TabShopIndexFragment) home.getSupportFragmentManager().findFragmentByTag("1")).getFragments().get(0);
        waitFor("hot products", () -> page.getMAdapter() != null && page.getMAdapter().getItemCount() > 0);
        RecyclerView grid = page.requireView().findViewById(R.id.recyclerView);
        // Adapter position 0 is the header, so data index at-1 sits at position at; a product
        // missing from the data runs the loop past the end of the list and throws.
        int at = 1; // after the header
        while (page.getMAdapter().getData().get(at - 1).id != productId) at++;
        grid.scrollToPosition(at);
        idle();
        grid.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.itemLayout).performClick();
        Intent card = next(home);
        assertEquals(productId, card.getIntExtra("pId", 0));
        // The page is started with the card's extras, so it opens exactly as the card would open
        // it.
        ShopDetailsNewAct act = start(ShopDetailsNewAct.class, card.getExtras());
        waitFor("details", () -> act.getMDetailsObject().has("details"));
        return act;
    }

    // From the start screen's shop tab, a hot product's card opens its page
    @Test
    public void productPageShowsTheCatalogueAndItsDialogs() throws Exception {
        loginAs(2);
        ShopDetailsNewAct act = hotProduct(1);
        View root = act.getWindow().getDecorView();
        // Opening the page while logged in stores a footprint for user 2 and product 1.
        assertTrue("kept among the footprints", store().footprints.stream().anyMatch(f -> f.uid == 2 && f.product_id == 1));
        for (String t : new String[]{"商品1/3", "159", "已售1520", "前购买", "50g×2", "￥20", "￥5", "￥50", "讲解视频",
                "山岚", "专注温和植物护肤。", "商品评价（2）", "用了一周，干燥起皮好多了。", "质地轻薄，吸收快。"}) {
            assertTrue(t, shows(root, t));
        }
        // The store holds an expired coupon for this product, and the page must not offer it.
        assertFalse("an expired coupon is not offered", shows(root, "￥10"));
        // The 参数 and 说明 rows each open a dialog; dialog() reads the one that opened last.
        act.findViewById(R.id.params_layout).performClick();
        assertTrue(shows(dialog(), "保质期") && shows(dialog(), "3年"));
        act.findViewById(R.id.instructions_layout).performClick();
        assertTrue(shows(dialog(), "付款后48小时内发货") && shows(dialog(), "上海"));
        // the serum comes with a lipstick: its gift row and the gift list
        ShopDetailsNewAct serum = openLoaded(2);
        assertTrue(shows(serum.findViewById(R.id.gift_layout), "赠 露屿 丝绒口红 #01 ×1"));
        serum.findViewById(R.id.gift_layout).performClick();
        assertTrue(shows(dialog(), "露屿 丝绒口红 #01 ×1"));
    }

    // The 满赠 row of a product with gift tiers and the 服务 row of one with service pictures open their pages
    @Test
    public void giftTiersAndServicePicturesOpenTheirPages() throws Exception {
        // No login here: the gift tiers and service pictures are shown to guests.
        ShopDetailsNewAct shampoo = hotProduct(5);
        View tiers = shampoo.findViewById(R.id.gift_brief_layout);
        assertTrue(shows(tiers, "满3瓶送1瓶  ￥59/瓶"));
        tiers.performClick();
        // The 满赠 row's intent is used to start the gift page with the same extras.
        View gifts = start(ShopGiftDetailsAct.class, nextStarted(shampoo, ShopGiftDetailsAct.class).getExtras()).getWindow().getDecorView();
        assertTrue(shows(gifts, "满3瓶送1瓶") && shows(gifts, "满6瓶送2瓶"));

        ShopDetailsNewAct cream = openLoaded(1);
        cream.findViewById(R.id.server_layout).performClick();
        ShopServiceAct service = start(ShopServiceAct.class, nextStarted(cream, ShopServiceAct.class).getExtras());
        assertTrue(shows(service.getWindow().getDecorView(), "服务保障"));
        // The service page's list holds one row per service picture, two for this product.
        assertEquals(2, ((RecyclerView) service.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    // A flash-sale product, opened by its id alone (as a favourite or a notice opens it), counts down to the
    // end of its sale and is charged its sale price
    @Test
    public void flashSaleShowsItsPriceAndCountdown() throws Exception {
        loginAs(2);
        Bundle byId = new Bundle();
        byId.putInt("pId", 4);
        // Only pId, with no goodsInfo, so everything shown comes from the details the page loads.
        ShopDetailsNewAct act = start(ShopDetailsNewAct.class, byId);
        waitFor("details", () -> act.getMDetailsObject() != null && act.getMDetailsObject().has("details"));
        assertEquals("露屿 轻薄粉底液 30ml", act.<android.widget.TextView>findViewById(R.id.text_title).getText().toString());
        View seckill = act.findViewById(R.id.seckill_layout);
        assertEquals(View.VISIBLE, seckill.getVisibility());
        assertTrue(shows(seckill, "129") && shows(seckill, "剩余时间"));
        String seconds = act.<android.widget.TextView>findViewById(R.id.text_seconds).getText().toString();
        // Two seconds on the main looper must change the seconds field, which shows the countdown
        // runs on that looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(seconds.equals(act.<android.widget.TextView>findViewById(R.id.text_seconds).getText().toString()));

        act.findViewById(R.id.text_buy).performClick();
        // The buy sheet shows the sale price, not the list price.
        assertTrue(shows(dialog().findViewById(R.id.text_price), "129"));
        pick(1);
        dialog().findViewById(R.id.btn_buy).performClick();
        View confirm = start(OrderSubmitAct.class, nextStarted(act, OrderSubmitAct.class).getExtras()).getWindow().getDecorView();
        // The confirm screen must charge the sale price and not show the list price anywhere.
        waitFor("the sale price charged", () -> shows(confirm, "129") && !shows(confirm, "159"));
    }

    @Test
    public void favouriteThenUnfavourite() throws Exception {
        loginAs(2);
        ShopDetailsNewAct act = openLoaded(2);
        // The same row both adds and removes the favourite; the toast tells which happened.
        act.findViewById(R.id.collectLayout).performClick();
        waitFor("favourite", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(store().user(2).collects.contains(2));
        act.findViewById(R.id.collectLayout).performClick();
        waitFor("unfavourite", () -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(store().user(2).collects.isEmpty());
        // a favourite survives reopening the page (is_collect comes back from the replacement)
        act.findViewById(R.id.collectLayout).performClick();
        waitFor("favourite again", () -> store().user(2).collects.contains(2));
        ShopDetailsNewAct again = openLoaded(2);
        // A reopened page reads is_collect from the store, where 1 means a favourite.
        assertEquals(1, again.getMDetailsObject().getInt("is_collect"));
    }

    // A guest is sent to log in and nothing is stored
    @Test
    public void guestFavouriteOpensLogin() throws Exception {
        // No login, so the favourite request is answered 205.
        ShopDetailsNewAct act = openLoaded(2);
        act.findViewById(R.id.collectLayout).performClick();
        waitFor("205", () -> ShadowToast.getTextOfLatestToast() != null);
        // The move to the login page is delayed after the toast, so the looper is advanced a
        // second first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        nextStarted(act, UserLoginAct.class);
        // Every user in the store must still have no favourites.
        for (Store.User u : store().users) assertTrue(u.collects.isEmpty());
    }

    @Test
    public void allReviewsOfAProduct() throws Exception {
        ShopDetailsNewAct detail = openLoaded(1);
        detail.findViewById(R.id.text_comment).performClick();
        Intent opened = nextStarted(detail, ShopCommentAct.class);
        // The reviews page is started with the extras the page's 评价 link recorded.
        ShopCommentAct act = start(ShopCommentAct.class, opened.getExtras());
        View root = act.getWindow().getDecorView();
        waitFor("reviews", () -> shows(root, "质地轻薄，吸收快。"));
        assertTrue(shows(root, "演示用户") && shows(root, "用了一周，干燥起皮好多了。") && shows(root, "50g×2"));
    }

    // A product nobody reviewed shows the empty view
    @Test
    public void noReviewsShowsEmpty() {
        Bundle b = new Bundle();
        b.putInt("pId", 2);
        // ShopCommentAct takes the product id as pId; product 2 has no reviews in the store.
        ShopCommentAct act = start(ShopCommentAct.class, b);
        waitFor("empty", () -> act.findViewById(R.id.comment_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, act.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void addToCartFromTheBuyDialog() throws Exception {
        loginAs(2);
        ShopDetailsNewAct act = openLoaded(1);
        act.findViewById(R.id.text_add_card).performClick();
        // Two of the first spec and one of the second: 101x2 102x1.
        pick(2, 1);
        dialog().findViewById(R.id.btn_add_card).performClick();
        waitFor("added", () -> "加入购物车成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("101x2 102x1", lines(cart(2, 1)));
        // adding it again from the page adds to what the cart holds
        act.finish();
        // A second page is opened to add again; the store merges the new count into the existing
        // line, so 101x2 plus 1 gives 101x3 while 102x1 is left as it was.
        openLoaded(1).findViewById(R.id.text_add_card).performClick();
        pick(1);
        dialog().findViewById(R.id.btn_add_card).performClick();
        waitFor("added again", () -> lines(cart(2, 1)).equals("101x3 102x1"));
        HomeTabAct home = start(HomeTabAct.class, null);
        home.findViewById(R.id.tab_car).performClick();
        idle();
        // The cart tab is the fragment tagged 3, shown once tab_car is pressed.
        View cartTab = home.getSupportFragmentManager().findFragmentByTag("3").requireView();
        waitFor("the cart tab", () -> shows(cartTab, "山岚 修护面霜 50g") && shows(cartTab, "50g×2"));
    }

    // A set (组合装) is offered on its own and lands in the cart as its spec
    @Test
    public void setsAreBoughtFromTheCombinationDialog() throws Exception {
        loginAs(2);
        ShopDetailsNewAct act = openLoaded(6);
        // The 组合装 row shows the set's spec, and the sheet lists only that spec, as one row.
        assertTrue(shows(act.findViewById(R.id.combination_activity_layout), "250ml×2"));
        act.findViewById(R.id.text_add_card).performClick();
        RecyclerView rows = dialog().findViewById(R.id.recyclerView);
        assertEquals(1, rows.getAdapter().getItemCount());
        pick(1);
        dialog().findViewById(R.id.btn_add_card).performClick();
        waitFor("added", () -> cart(2, 6) != null);
        // The cart holds only spec 602 with count 1.
        assertEquals("602x1", lines(cart(2, 6)));
    }

    // Nothing picked is stopped by the sheet; a spec sold out since the page loaded is refused by the replacement
    @Test
    public void emptyOrBeyondStockAddsNothing() throws Exception {
        loginAs(2);
        ShopDetailsNewAct act = openLoaded(1);
        act.findViewById(R.id.text_add_card).performClick();
        // Nothing picked: the sheet itself refuses with 还未达到起购数量, and the store sees no request.
        dialog().findViewById(R.id.btn_add_card).performClick();
        assertEquals("还未达到起购数量", ShadowToast.getTextOfLatestToast());
        // The stock is cut after the page loaded, so the sheet still allows the spec and only the
        // store refuses it.
        store().product(1).spec(102).stock = 0; // sold out since the page loaded
        // Row 0 is pressed zero times and row 1 once, so only spec 102 is sent.
        pick(0, 1);
        dialog().findViewById(R.id.btn_add_card).performClick();
        waitFor("refused", () -> "“50g×2”库存不足".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(cart(2, 1));
    }

    // A guest's add is answered 205 and sends them to log in
    @Test
    public void guestAddToCartOpensLogin() throws Exception {
        ShopDetailsNewAct act = openLoaded(2);
        act.findViewById(R.id.text_add_card).performClick();
        pick(1);
        dialog().findViewById(R.id.btn_add_card).performClick();
        // A guest's add is refused with the 205 toast, and the test waits for that exact text.
        waitFor("205", () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        nextStarted(act, UserLoginAct.class);
        assertTrue(store().carts.isEmpty());
    }

    @Test
    public void buyNowOpensTheOrderWithTheSpec() throws Exception {
        loginAs(2);
        ShopDetailsNewAct act = openLoaded(3);
        act.findViewById(R.id.text_buy).performClick();
        // Two presses on the only row give spec 301 with count 2, as in the orderSpec below.
        pick(2);
        dialog().findViewById(R.id.btn_buy).performClick();
        Intent order = nextStarted(act, OrderSubmitAct.class);
        // orderType 1 opens the order for a single product; the exchange offer below uses 3.
        assertEquals(1, order.getIntExtra("orderType", 0));
        assertEquals(3, order.getIntExtra("pId", 0));
        assertEquals("[{\"spec_id\":301,\"num\":2}]", order.getStringExtra("orderSpec"));
        // Buying now leaves the cart untouched.
        assertTrue(store().carts.isEmpty());
        View confirm = start(OrderSubmitAct.class, order.getExtras()).getWindow().getDecorView();
        waitFor("the confirm screen", () -> shows(confirm, "露屿 丝绒口红 #01") && shows(confirm, "198"));
    }

    @Test
    public void shareVideoArticleAndCustomerService() throws Exception {
        ShopDetailsNewAct act = openLoaded(1);
        act.findViewById(R.id.img_share).performClick();
        idle();
        // Sharing starts no activity.
        assertNull(next(act));
        act.findViewById(R.id.proVideo).performClick();
        Intent video = nextStarted(act, TieDetailsAct.class);
        // The video entry opens the explain post 4 as a post detail page.
        assertEquals(4, video.getIntExtra("tieId", 0));
        act.findViewById(R.id.proDesc).performClick();
        Intent article = nextStarted(act, ArticleDetailAct.class);
        assertEquals("1", article.getStringExtra("articleId"));
        act.findViewById(R.id.kefuLayout).performClick();
        Intent kefu = nextStarted(act, CustomerServiceChatAct.class);
        assertEquals(1, kefu.getIntExtra("product_id", 0));
        assertEquals("山岚 修护面霜 50g", kefu.getStringExtra("product_name"));
        // The price goes out as the text of a double, hence 159.0.
        assertEquals("159.0", kefu.getStringExtra("product_price"));
        assertEquals("1520", kefu.getStringExtra("product_sales"));
        assertEquals("the first picture, not the video", backend.baseUrl() + "/upload/p1.jpg", kefu.getStringExtra("product_image"));

        // taken off sale: the card's preview stays, and its video still opens
        store().product(1).status = 0;
        Bundle card = new Bundle();
        card.putInt("pId", 1);
        // The card's prefill carries explain_id 4, so the video entry still opens post 4 without
        // the details.
        card.putString("goodsInfo", "{\"title\":\"山岚 修护面霜 50g\",\"explain_id\":4}");
        ShopDetailsNewAct off = start(ShopDetailsNewAct.class, card);
        waitFor("refused", () -> ShadowToast.showedToast("商品已下架"));
        off.findViewById(R.id.proVideo).performClick();
        assertEquals(4, nextStarted(off, TieDetailsAct.class).getIntExtra("tieId", 0));
    }

    // The buy banner leads to the add-on offer; ticked with a count, both go into the cart
    @Test
    public void exchangeOfferAddsBothToTheCart() throws Exception {
        loginAs(2);
        // One press on the first row in the buy banner's sheet, so the offer receives spec 101
        // with count 1.
        Intent offer = exchangeFrom(openLoaded(1), 1);
        assertEquals("[{\"spec_id\":101,\"num\":1}]", offer.getStringExtra("orderSpec"));
        ShopExchangeAct act = start(ShopExchangeAct.class, offer.getExtras());
        View root = act.getWindow().getDecorView();
        waitFor("the offer", () -> shows(root, "山岚 修护面霜 50g") && shows(root, "山岚 舒缓面膜 5片"));
        assertTrue(shows(act.findViewById(R.id.exchange_layout), "39"));
        // img_check ticks the add-on, and + on its first row sets a count of one.
        act.findViewById(R.id.img_check).performClick();
        addOn(act).findViewById(R.id.img_jia).performClick();
        idle();
        // Adding to the cart stores both the main product and the add-on, each in its own cart.
        act.findViewById(R.id.text_add_card).performClick();
        waitFor("both added", () -> cart(2, 7) != null);
        assertEquals("101x1", lines(cart(2, 1)));
        assertEquals("701x1", lines(cart(2, 7)));
    }

    // Buying the offer needs an add-on count, then opens the order with both products
    @Test
    public void exchangeOfferBoughtOpensTheOrderWithBoth() throws Exception {
        loginAs(2);
        // Two presses in the sheet, so the main product is ordered with count 2.
        ShopExchangeAct act = start(ShopExchangeAct.class, exchangeFrom(openLoaded(1), 2).getExtras());
        View root = act.getWindow().getDecorView();
        waitFor("the offer", () -> shows(root, "山岚 修护面霜 50g") && shows(root, "山岚 舒缓面膜 5片"));
        act.findViewById(R.id.img_check).performClick();
        act.findViewById(R.id.text_buy).performClick();
        // With the add-on ticked but given no count, buying is refused and no order screen is
        // started.
        assertEquals("您选择的换购商品没有选择规格哦", ShadowToast.getTextOfLatestToast());
        assertNull(next(act));
        addOn(act).findViewById(R.id.img_jia).performClick();
        idle();
        act.findViewById(R.id.text_buy).performClick();
        Intent order = nextStarted(act, OrderSubmitAct.class);
        // orderType 3 sends both products as orderExchangeSpec, one entry per product with its
        // specs.
        assertEquals(3, order.getIntExtra("orderType", 0));
        assertEquals("[{\"product_id\":1,\"spec\":[{\"spec_id\":101,\"num\":2}]},{\"product_id\":7,\"spec\":[{\"spec_id\":701,\"num\":1}]}]",
                order.getStringExtra("orderExchangeSpec"));
        assertTrue(store().carts.isEmpty());
        View confirm = start(OrderSubmitAct.class, order.getExtras()).getWindow().getDecorView();
        waitFor("the confirm screen", () -> shows(confirm, "山岚 修护面霜 50g") && shows(confirm, "山岚 舒缓面膜 5片"));

        // sold out since: the order info is refused, and buy and add to cart do nothing
        store().product(1).spec(101).stock = 0;
        ShopExchangeAct soldOut = start(ShopExchangeAct.class, act.getIntent().getExtras());
        waitFor("refused", () -> ShadowToast.showedToast("「山岚 修护面霜 50g 50g」库存不足"));
        soldOut.findViewById(R.id.text_buy).performClick();
        soldOut.findViewById(R.id.text_add_card).performClick();
        // After the refusal, neither buy nor add to cart starts a screen or stores a cart.
        assertNull(next(soldOut));
        assertTrue(store().carts.isEmpty());
    }

    private static View addOn(ShopExchangeAct act) {
        // The first row of the add-on list; it must already be laid out, or the holder is null.
        RecyclerView rows = act.findViewById(R.id.rvExchange);
        return rows.findViewHolderForAdapterPosition(0).itemView;
    }

    /** The buy banner's dialog hands the product and spec to the add-on offer. */
    private Intent exchangeFrom(ShopDetailsNewAct act, int... times) {
        // The buy banner opens the same spec sheet; btn_buy_add hands the picked specs to the
        // add-on offer screen.
        act.findViewById(R.id.img_buy_banner).performClick();
        pick(times);
        dialog().findViewById(R.id.btn_buy_add).performClick();
        Intent opened = nextStarted(act, ShopExchangeAct.class);
        return opened;
    }
}
