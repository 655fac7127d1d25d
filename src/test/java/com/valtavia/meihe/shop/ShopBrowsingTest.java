/*
 * Robolectric tests that drive the shop screens against the store served by the AppTest backend,
 * checking what each screen shows and which Intent it starts next. Several tests edit store()
 * records before a screen starts, so the expected titles and counts follow from that data. A click
 * that navigates is always followed by nextStarted, which takes the next started-activity Intent
 * from the application shadow, so clicks and nextStarted calls must stay in matching order. open()
 * then launches that captured Intent, so the new screen gets exactly the extras the app set.
 * clickRow forces a fixed layout so the target row has a bound view holder before it is clicked.
 */
package com.valtavia.meihe.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.androidkun.xtablayout.XTabLayout;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.valtavia.library.BaseApp;
import com.valtavia.meihe.AppTest;
import com.valtavia.meihe.R;
import com.valtavia.meihe.adapter.shop.ShopListAdapter;
import com.valtavia.meihe.config.Configs;
import com.valtavia.meihe.http.resp.BrandResp;
import com.valtavia.meihe.http.resp.ProductResp;
import com.valtavia.meihe.ui.act.shop.ShopBrandAct;
import com.valtavia.meihe.ui.act.shop.ShopBrandHomeActNew;
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct;
import com.valtavia.meihe.ui.act.shop.ShopImgListAct;
import com.valtavia.meihe.ui.act.shop.ShopListAct;
import com.valtavia.meihe.ui.act.shop.ShopNewProductAct;
import com.valtavia.meihe.ui.act.shop.ShopSalesAct;
import com.valtavia.meihe.ui.act.shop.ShopSearchAct;
import com.valtavia.meihe.ui.act.shop.ShopSearchListAct;
import com.valtavia.meihe.ui.act.shop.ShopSeckillAct;
import com.valtavia.meihe.ui.act.shop.ShopSeckillListAct;
import com.valtavia.meihe.ui.act.shop.article.ArticleDetailAct;
import com.valtavia.meihe.ui.act.shop.article.ArticleListAct;
import com.valtavia.meihe.ui.act.shop.article.ArticleListRollAct;
import com.valtavia.meihe.ui.act.tab.HomeTabAct;
import com.valtavia.meihe.ui.fragment.shop.ShopListFragment;
import com.valtavia.meihe.ui.fragment.shop.ShopMenuFragment;
import com.valtavia.meihe.ui.fragment.shop.ShopSeckillMenuFragment;
import com.valtavia.meihe.ui.fragment.tab.TabBrandFragment;
import com.valtavia.meihe.ui.fragment.tab.TabShopFragment;
import com.valtavia.meihe.ui.fragment.tab.TabShopIndexFragment;
import com.valtavia.meihe.utils.dialog.TipsDialog;
import com.valtavia.meihe.utils.helper.SearchRecordHelper;
import com.valtavia.server.Json;
import com.valtavia.server.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/** Shop browsing, from the shop tab through lists, brands, search, sales, articles and the update prompt. */
public class ShopBrowsingTest extends AppTest {

    @Test
    public void shopTabShowsHomeBlocksCategoryTabsAndOpensAProduct() {
        HomeTabAct home = start(HomeTabAct.class, null);
        // The shop tab's index fragment is registered under tag "1"; its pages back the category
        // tabs, and four are expected before anything is read.
        TabShopIndexFragment index = (TabShopIndexFragment) home.getSupportFragmentManager().findFragmentByTag("1");
        waitFor("category tabs", () -> index.getFragments().size() == 4);
        TabShopFragment hot = index.getFragments().get(0);
        // The condition asks for more than one row because an ad row comes before the products, so
        // a single row would not prove that products have arrived.
        waitFor("hot products", () -> hot.getMAdapter().getData().size() > 1);
        View root = home.getWindow().getDecorView();
        waitFor("the article teaser", () -> shows(root, "如何辨别正品"));
        for (String t : new String[]{"热卖", "护肤", "彩妆", "个护", "品牌馆", "秒杀"}) assertTrue(t, shows(root, t));
        // the grid's first row is the top ad, then the hot products in the shop's order
        assertEquals(titles(store().products, p -> p.hot == 1 && p.status == 1), titles(hot.getMAdapter().getData().subList(1, 7)));

        // navigation tiles: a category opens its list, 查品牌 the brand browser
        RecyclerView nav = hot.getRvBrand();
        clickRow(nav, 1, R.id.itemLayout);
        // getIntExtra defaults to 0 here, so a tile that sent no oneTypeId fails the check instead
        // of passing by accident.
        assertEquals(2, nextStarted(ShopListAct.class).getIntExtra("oneTypeId", 0));
        clickRow(nav, 7, R.id.itemLayout);
        nextStarted(ShopBrandAct.class);

        // Grid position 2 is the second product, because position 0 is the ad row. It must open
        // product id 1, with that product's title somewhere in the goodsInfo extra.
        clickRow(hot.requireView().findViewById(R.id.recyclerView), 2, R.id.itemLayout);
        Intent detail = nextStarted(ShopDetailsNewAct.class);
        assertEquals(1, detail.getIntExtra("pId", 0));
        assertTrue(detail.getStringExtra("goodsInfo").contains("山岚 修护面霜 50g"));

        // a category tab lists that category's products on sale (彩妆: the off-shelf 散粉 is left out)
        ((XTabLayout) index.requireView().findViewById(R.id.xTabLayout)).getTabAt(2).select();
        // Running pending main-looper work after the tab select lets the page switch start before
        // the wait begins.
        idle();
        // The adapter of page 2 may still be null until that fragment has built its view, so the
        // null test must come before the size test.
        waitFor("彩妆 page", () -> index.getFragments().get(2).getMAdapter() != null
                && index.getFragments().get(2).getMAdapter().getData().size() == 2);
        assertEquals(List.of("露屿 丝绒口红 #01", "露屿 轻薄粉底液 30ml"), titles(index.getFragments().get(2).getMAdapter().getData()));
    }


    @Test
    public void categoriesTabBrowsesCategoriesAndHotBrands() {
        HomeTabAct home = start(HomeTabAct.class, null);
        // The tab click is followed by idle() so that fragment "2" is attached before it is looked
        // up.
        home.findViewById(R.id.tab_brand).performClick();
        idle();
        TabBrandFragment tab = (TabBrandFragment) home.getSupportFragmentManager().findFragmentByTag("2");
        waitFor("categories", () -> tab.getMBrandAdapter().getData().size() == 4);
        assertEquals(List.of("品牌", "护肤", "彩妆", "个护"), names(tab.getMBrandAdapter().getData()));
        // Before any category is clicked, the child list holds hot brands rather than
        // sub-categories.
        assertEquals(List.of("山岚", "露屿", "栖木"), names(tab.getMChildAdapter().getData()));

        // a hot brand opens its page; a category shows its sub-categories, which open a product list
        clickRow(tab.requireView().findViewById(R.id.rv_child), 1, R.id.itemLayout);
        // Brand ids travel as String extras, unlike the int category ids, so the second hot brand
        // is expected as "2".
        assertEquals("2", nextStarted(ShopBrandHomeActNew.class).getStringExtra("brandId"));
        clickRow(tab.requireView().findViewById(R.id.rv_brand), 2, R.id.itemLayout);
        // The same child adapter is refilled after the 彩妆 click. The whole name list is compared
        // so the wait ends only once the brands have been replaced.
        waitFor("彩妆 sub-categories", () -> names(tab.getMChildAdapter().getData()).equals(List.of("口红", "粉底")));
        clickRow(tab.requireView().findViewById(R.id.rv_child), 1, R.id.itemLayout);
        Intent list = nextStarted(ShopListAct.class);
        // The second sub-category, 粉底, must send its id 22 as typeId and its name as brandTitle.
        assertEquals(22, list.getIntExtra("typeId", 0));
        assertEquals("粉底", list.getStringExtra("brandTitle"));
    }

    @Test
    public void productListSortsSwitchesLayoutAndFilters() {
        TabShopFragment hot = homeShopPage(start(HomeTabAct.class, null));
        clickRow(hot.getRvBrand(), 0, R.id.itemLayout);
        // The tile at position 0 opens 护肤.
        ShopListAct act = open(ShopListAct.class, nextStarted(ShopListAct.class));
        ShopListFragment all = act.getFragments().get(0);
        waitFor("护肤 products", () -> all.getMGrideAdapter().getData().size() == 3);
        // 面霜 and 精华 are looked for anywhere in the window, where they show as sub-category tab
        // labels.
        assertTrue(shows(act.getWindow().getDecorView(), "面霜") && shows(act.getWindow().getDecorView(), "精华"));
        assertEquals(List.of("山岚 修护面霜 50g", "山岚 保湿精华 30ml", "山岚 舒缓面膜 5片"), titles(all.getMGrideAdapter().getData()));

        // The first click on the price sort puts the cheapest product first, which is the mask.
        // The second click reverses the order and puts the essence first.
        act.findViewById(R.id.sort_price_layout).performClick();
        waitFor("price up", () -> titles(all.getMGrideAdapter().getData()).get(0).equals("山岚 舒缓面膜 5片"));
        act.findViewById(R.id.sort_price_layout).performClick();
        waitFor("price down", () -> titles(all.getMGrideAdapter().getData()).get(0).equals("山岚 保湿精华 30ml"));

        // After the layout toggle the recycler must use ShopListAdapter and still hold all three
        // products.
        act.findViewById(R.id.img_style).performClick();
        RecyclerView rv = all.requireView().findViewById(R.id.recyclerView);
        assertTrue(rv.getAdapter() instanceof ShopListAdapter);
        assertEquals(3, rv.getAdapter().getItemCount());

        // the drawer: 护肤 comes preselected with its sub-categories; 新人专享 + 面霜 leaves the mask only
        ShopMenuFragment menu = act.getMMenuFragment();
        // The drawer's child list fills with the two 护肤 sub-categories; waiting for it keeps the
        // row clicks below from hitting an empty list.
        waitFor("drawer lists", () -> menu.getMChildAdapter().getData().size() == 2);
        assertEquals(List.of("包邮", "满减", "新人专享"), names(menu.getMDisCountAdapter().getData()));
        // Index 1 of the drawer's category list must be preselected to match the category the page
        // opened with.
        assertTrue(menu.getMBrandAdapter().getData().get(1).isSelect);
        // Discount row 2 is 新人专享, following the order checked just above. Child row 0 is the 面霜
        // sub-category.
        clickRow(menu.requireView().findViewById(R.id.rv_discount), 2, R.id.itemLayout);
        clickRow(menu.requireView().findViewById(R.id.rv_child), 0, R.id.itemLayout);
        menu.requireView().findViewById(R.id.text_confirm).performClick();
        // The result is read from the list adapter, not the grid adapter, because the layout was
        // switched to the list earlier.
        waitFor("filtered", () -> all.getMListAdapter().getData().size() == 1);
        assertEquals("山岚 舒缓面膜 5片", all.getMListAdapter().getData().get(0).title);
    }

    @Test
    public void brandPageShowsTheBrandNarrowsByCategoryAndFilters() {
        ShopBrandHomeActNew act = open(ShopBrandHomeActNew.class, brandIntent("1", "山岚"));
        waitFor("brand products", () -> act.getMGrideAdapter().getData().size() == 3);
        View root = act.getWindow().getDecorView();
        assertEquals("山岚", ((TextView) act.findViewById(R.id.text_brand_title)).getText().toString());
        assertEquals("专注温和植物护肤。", ((TextView) act.findViewById(R.id.brand_desc)).getText().toString());
        // The brand's product count is shown in a fragment with a leading space and a bar, " |
        // 共3款好物", and it matches the three rows loaded.
        assertTrue(shows(root, "植物") && shows(root, " | 共3款好物"));
        assertTrue(shows(root, "全部商品") && shows(root, "面霜") && shows(root, "精华"));

        // Row 0 of the brand's category strip is 全部商品 and row 1 is 面霜. Narrowing to 面霜 keeps the
        // mask, which is filed under that sub-category.
        clickRow(act.findViewById(R.id.brandRecyclerView), 1, R.id.itemLayout);
        waitFor("面霜 only", () -> titles(act.getMGrideAdapter().getData()).equals(List.of("山岚 修护面霜 50g", "山岚 舒缓面膜 5片")));

        // the drawer works on this page too: confirming with nothing picked is refused, a label is applied
        ShopMenuFragment menu = act.getMMenuFragment();
        // Confirming with no discount or category picked only shows a toast, and the list is not
        // changed.
        menu.requireView().findViewById(R.id.text_confirm).performClick();
        assertEquals("请选择筛选条件", ShadowToast.getTextOfLatestToast());
        clickRow(menu.requireView().findViewById(R.id.rv_discount), 0, R.id.itemLayout);
        menu.requireView().findViewById(R.id.text_confirm).performClick();
        // Applying the first label gives four rows, more than the brand's three. Each row is then
        // checked against the store to carry label id 1.
        waitFor("包邮 products", () -> act.getMGrideAdapter().getData().size() == 4);
        for (ProductResp p : act.getMGrideAdapter().getData()) assertTrue(p.title, store().product(p.id).labels.contains(1));
    }

    @Test
    public void unknownBrandIsRefusedAndListsNothing() {
        // Brand "99" is not in the store, and it is sent with an empty title.
        ShopBrandHomeActNew act = open(ShopBrandHomeActNew.class, brandIntent("99", ""));
        waitFor("refusal", () -> "品牌不存在".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("empty list", () -> act.findViewById(R.id.shop_empty_layout).getVisibility() == View.VISIBLE);
        // The detail stays null after the refusal, so nothing from an earlier brand is kept.
        assertNull(act.getBrandDetail());
    }

    @Test
    public void searchOffersHotWordsKeepsHistoryAndFiltersResults() {
        HomeTabAct home = start(HomeTabAct.class, null);
        home.findViewById(R.id.search_layout).performClick();
        ShopSearchAct search = open(ShopSearchAct.class, nextStarted(ShopSearchAct.class));
        ViewGroup hot = search.findViewById(R.id.hot_flexbox);
        // Each hot word is rendered as one child of the flexbox, so the child count equals the
        // number of words.
        waitFor("hot words", () -> hot.getChildCount() == 3);
        assertTrue(shows(hot, "面霜") && shows(hot, "口红") && shows(hot, "洗发水"));

        // an empty box searches nothing; a typed word opens the results and joins the history
        search.findViewById(R.id.text_search).performClick();
        // With an empty box, no activity is started at all; getNextStartedActivity returns null
        // when nothing is queued.
        assertNull(shadowOf(BaseApp.getApp()).getNextStartedActivity());
        ((EditText) search.findViewById(R.id.text_search_words)).setText("霜");
        search.findViewById(R.id.text_search).performClick();
        Intent results = nextStarted(ShopSearchListAct.class);
        assertEquals("霜", results.getStringExtra("keywords"));
        // Clicking a hot word, child 1 (口红), starts a search exactly as a typed word does.
        hot.getChildAt(1).performClick();
        assertEquals("口红", nextStarted(ShopSearchListAct.class).getStringExtra("keywords"));
        // The history keeps searches in the order they were made, and it records both typed words
        // and hot-word clicks.
        assertEquals(List.of("霜", "口红"), SearchRecordHelper.getInstance().getResordList(Configs.BaseKey.getSHOP_SEARCH_RECORD()));

        // The Intent opened here is the earlier one for "霜", not the hot-word search.
        ShopSearchListAct list = open(ShopSearchListAct.class, results);
        // the word is looked for in titles, descriptions, brands and categories (the mask sits under 面霜)
        waitFor("results", () -> list.getMGrideAdapter().getData().size() == 3);
        assertEquals(List.of("山岚 修护面霜 50g", "山岚 舒缓面膜 5片", "栖木 柔润护手霜 50ml"), titles(list.getMGrideAdapter().getData()));
        // the drawer's brands (no category picked): 栖木 keeps the hand cream
        ShopMenuFragment menu = list.getMMenuFragment();
        // No category is picked on this page, so the drawer's child list holds the three brands;
        // row 2 is 栖木.
        waitFor("drawer brands", () -> menu.getMChildAdapter().getData().size() == 3);
        clickRow(menu.requireView().findViewById(R.id.rv_child), 2, R.id.itemLayout);
        menu.requireView().findViewById(R.id.text_confirm).performClick();
        waitFor("栖木 only", () -> titles(list.getMGrideAdapter().getData()).equals(List.of("栖木 柔润护手霜 50ml")));
    }

    @Test
    public void themedSaleFromAHotAdListsItsZoneUnderItsTitle() {
        TabShopFragment hot = homeShopPage(start(HomeTabAct.class, null));
        // The first hot ad image opens the sale page with type 2 and the zone title 新品推荐.
        hot.getImgNews().performClick();
        Intent intent = nextStarted(ShopSalesAct.class);
        assertEquals(2, intent.getIntExtra("type", 0));
        ShopSalesAct act = open(ShopSalesAct.class, intent);
        waitFor("zone products", () -> act.getMAdapter().getData().size() == 3);
        assertTrue(shows(act.getWindow().getDecorView(), "新品推荐"));
        assertEquals(List.of("露屿 丝绒口红 #01", "山岚 舒缓面膜 5片", "栖木 柔润护手霜 50ml"), titles(act.getMAdapter().getData()));
        act.findViewById(R.id.sort_price_layout).performClick();
        // One click sorts by price ascending, which puts the hand cream first and the mask second.
        waitFor("price up", () -> titles(act.getMAdapter().getData()).get(0).equals("栖木 柔润护手霜 50ml"));
        assertEquals("山岚 舒缓面膜 5片", act.getMAdapter().getData().get(1).title);
    }

    @Test
    public void flashSalesCountDownTheRunningOneAndDateTheComingOne() {
        Store.Product running = store().product(4);
        // Product 4 is changed to end two hours from now before the app starts, so the backend
        // serves a flash sale that is already running. Locale.ROOT keeps the digits of the
        // formatted string in ASCII.
        running.seckill_end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(System.currentTimeMillis() + 2 * 3600_000L));
        TabShopFragment hot = homeShopPage(start(HomeTabAct.class, null));
        hot.getImgSales().performClick();
        ShopSeckillAct act = open(ShopSeckillAct.class, nextStarted(ShopSeckillAct.class));
        waitFor("flash sales", () -> act.getMAdapter().getData().size() == 2);
        assertEquals(List.of("露屿 轻薄粉底液 30ml", "栖木 柔润护手霜 50ml"), titles(act.getMAdapter().getData()));
        ProductResp first = act.getMAdapter().getData().get(0);
        ProductResp coming = act.getMAdapter().getData().get(1);
        assertEquals(1, first.is_start);
        // start_time_tamp holds the seconds left: two hours is 7200, and the lower bound of 7100
        // allows up to 100 s between formatting the end time and the app computing the value.
        assertTrue(first.start_time_tamp > 7100 && first.start_time_tamp <= 7200);
        assertEquals(0, coming.is_start);
        RecyclerView rv = act.findViewById(R.id.recyclerView);
        clickRow(rv, 1, R.id.itemLayout);
        // Row 1, the upcoming hand cream, opens product 9.
        assertEquals(9, nextStarted(ShopDetailsNewAct.class).getIntExtra("pId", 0));
        View comingRow = rv.findViewHolderForAdapterPosition(1).itemView;
        // The upcoming row shows its start as two-digit day and hour fields rather than a
        // countdown.
        assertEquals("06", ((TextView) comingRow.findViewById(R.id.text_day)).getText().toString());
        assertEquals("18", ((TextView) comingRow.findViewById(R.id.text_h)).getText().toString());
        // the running one counts down second by second (the app's timer on the main looper's clock)
        long left = first.start_time_tamp;
        // Advancing the main looper's clock by 3 s runs the app's per-second ticks, so the field
        // must fall by exactly 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(left - 3, first.start_time_tamp);
        // Worked example: at most 7197 s are left, and 7197 / 3600 = 1, so the hour field reads
        // "01".
        assertEquals("01", ((TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_h)).getText().toString());
    }

    @Test
    public void newProductsComeNewestFirstByCategoryAndByWord() {
        TabShopFragment hot = homeShopPage(start(HomeTabAct.class, null));
        hot.getVJump4().performClick();
        ShopNewProductAct act = open(ShopNewProductAct.class, nextStarted(ShopNewProductAct.class));
        waitFor("new products", () -> act.getMAdapter().getData().size() == 3);
        // Newest first means the hand cream, then the mask, then the lipstick.
        assertEquals(List.of("栖木 柔润护手霜 50ml", "山岚 舒缓面膜 5片", "露屿 丝绒口红 #01"), titles(act.getMAdapter().getData()));
        XTabLayout tabs = act.findViewById(R.id.xTabLayout);
        // There are four tabs, and index 2 is 彩妆, the same position as on the shop tab.
        assertEquals(4, tabs.getTabCount());
        tabs.getTabAt(2).select();
        waitFor("彩妆", () -> titles(act.getMAdapter().getData()).equals(List.of("露屿 丝绒口红 #01")));
        EditText words = act.findViewById(R.id.edit_search);
        words.setText("护手");
        // Firing IME_ACTION_SEARCH on the field imitates the keyboard's search key; no button is
        // pressed.
        words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("护手", () -> titles(act.getMAdapter().getData()).equals(List.of("栖木 柔润护手霜 50ml")));
    }

    @Test
    public void seckillListFiltersThroughItsDrawer() {
        // The seckill list is opened directly, with no extras.
        ShopSeckillListAct act = open(ShopSeckillListAct.class, new Intent(BaseApp.getApp(), ShopSeckillListAct.class));
        waitFor("seckill products", () -> act.getMAdapter().getData().size() == 2);
        // The drawer is opened before its fragment's views are used.
        act.findViewById(R.id.text_menu).performClick();
        ShopSeckillMenuFragment menu = act.getMMenuFragment();
        clickRow(menu.requireView().findViewById(R.id.rv_discount), 1, R.id.itemLayout);
        menu.requireView().findViewById(R.id.text_confirm).performClick();
        waitFor("满减 only", () -> titles(act.getMAdapter().getData()).equals(List.of("栖木 柔润护手霜 50ml")));
    }

    @Test
    public void staticPagesShowWhatTheirOpenerPassed() {
        // the activity picture's jump "3" opens its images; an image opens its link
        Store.Ad linked = Json.GSON.fromJson("{id: 30, position_id: 5, title: '新品', imgurl: '/upload/a.jpg', linktype: 8, sort: 2}", Store.Ad.class);
        store().ads.add(linked);
        store().settings.activity_ad.jump = List.of("3");
        TabShopFragment hot = homeShopPage(start(HomeTabAct.class, null));
        hot.getVJump1().performClick();
        ShopImgListAct imgs = open(ShopImgListAct.class, nextStarted(ShopImgListAct.class));
        RecyclerView rv = imgs.findViewById(R.id.recyclerView);
        // Two rows: the images page lists two entries once the extra ad is in the store.
        assertEquals(2, rv.getAdapter().getItemCount());
        // The click goes to the image view inside row 1, not to the row itself.
        clickRow(rv, 1, R.id.img);
        nextStarted(ShopNewProductAct.class);
    }

    @Test
    public void articlesRollFromTheShopTeaserThroughCategoriesToTheText() {
        HomeTabAct home = start(HomeTabAct.class, null);
        TabShopFragment hot = homeShopPage(home);
        // The teaser is clicked only once the fragment holds its article, because the Intent must
        // carry article id 1.
        waitFor("正品 teaser", () -> hot.getMZpArticle() != null);
        hot.getZhengPin().performClick();
        Intent rollIntent = nextStarted(ArticleListRollAct.class);
        assertEquals(1, rollIntent.getIntExtra("article_id", 0));
        ArticleListRollAct roll = open(ArticleListRollAct.class, rollIntent);
        RecyclerView strip = roll.findViewById(R.id.recyclerView);
        waitFor("recommended", () -> strip.getAdapter().getItemCount() == 2);
        // newest first; the teaser's article is the one picked
        assertEquals("如何辨别正品", roll.getMSelectArticle().optString("title"));
        // With newest first, the teaser's article is at pager index 1 and is selected on open.
        assertEquals(1, ((ViewPager2) roll.findViewById(R.id.viewPager)).getCurrentItem());
        // The "more" control in strip row 1 opens the full article list.
        clickRow(strip, 1, R.id.moreArticle);

        ArticleListAct list = open(ArticleListAct.class, nextStarted(ArticleListAct.class));
        XTabLayout tabs = list.findViewById(R.id.xTabLayout);
        waitFor("categories", () -> tabs.getTabCount() == 3);
        tabs.getTabAt(2).select();
        // Advancing the clock by 300 ms lets delayed work posted by the tab selection run before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        RecyclerView rows = list.findViewById(R.id.rvArticleView);
        waitFor("护肤知识", () -> rows.getAdapter().getItemCount() == 1);
        clickRow(rows, 0, R.id.itemLayout);
        Intent detailIntent = nextStarted(ArticleDetailAct.class);
        assertEquals("2", detailIntent.getStringExtra("articleId"));

        // The view count is read before the detail opens, so opening it must add exactly one.
        int views = Store.find(store().articles, 2).views;
        ArticleDetailAct detail = open(ArticleDetailAct.class, detailIntent);
        waitFor("article", () -> shows(detail.getWindow().getDecorView(), "换季护肤三件事"));
        assertEquals(views + 1, Store.find(store().articles, 2).views);

        // pulled to refresh before its categories are in (the replacement answers nothing while the test holds it)
        ArticleListAct early;
        // While the backend's monitor is held, the page opens and autoRefresh fires. The
        // one-second idle lets the refresh run while the categories are not yet in.
        synchronized (backend) {
            early = open(ArticleListAct.class, new Intent(BaseApp.getApp(), ArticleListAct.class));
            ((SmartRefreshLayout) early.findViewById(R.id.smartRefreshLayout)).autoRefresh();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // After the lock is released the tabs must still reach three, so the early refresh must
        // not leave the page without categories.
        waitFor("categories", () -> ((XTabLayout) early.findViewById(R.id.xTabLayout)).getTabCount() == 3);
    }

    @Test
    public void missingArticleIsRefusedAndCountsNothing() {
        // The article id is passed as a String extra; "99" matches no article.
        open(ArticleDetailAct.class, new Intent(BaseApp.getApp(), ArticleDetailAct.class).putExtra("articleId", "99"));
        waitFor("refusal", () -> "文章不存在".equals(ShadowToast.getTextOfLatestToast()));
        // Article 1 keeps 120 views, so the failed lookup counted nothing.
        assertEquals(120, Store.find(store().articles, 1).views);
    }

    @Test
    public void updatePromptOnlyForASignedInUserWhenTheServerHasANewerVersion() {
        Store.Version v = store().settings.version;
        // Version code 99 makes the server's version newer than the app's, and file is a path that
        // is later joined onto the backend URL.
        v.code = 99;
        v.content = "修复已知问题";
        v.file = "/upload/meihe-2.0.apk";
        homeShopPage(start(HomeTabAct.class, null));
        // Signed out: once the shop home has loaded, no TipsDialog is showing.
        assertNull(tipsDialog());

        loginAs(2);
        // The home screen is started again after loginAs(2) so that the check runs with a
        // signed-in user.
        start(HomeTabAct.class, null);
        waitFor("prompt", () -> tipsDialog() != null);
        Dialog prompt = tipsDialog();
        View root = prompt.getWindow().getDecorView();
        assertTrue(shows(root, "版本更新") && shows(root, "修复已知问题") && shows(root, "立即更新"));
        prompt.findViewById(R.id.tv_confirm).performClick();
        // nextStarted is not used here because it compares the component class name, while this
        // view Intent is matched by action and data.
        Intent view = shadowOf(BaseApp.getApp()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The download address is backend.baseUrl() followed by the version's file path.
        assertEquals(backend.baseUrl() + "/upload/meihe-2.0.apk", view.getData().toString());
    }

    @Test
    public void anAdOpensItsProductZoneUnderTheZoneBanner() {
        TabShopFragment hot = homeShopPage(start(HomeTabAct.class, null));
        // The ad_layout inside grid row 1 opens a product zone, carrying adPId 2 instead of a
        // category.
        clickRow(hot.requireView().findViewById(R.id.recyclerView), 1, R.id.ad_layout);
        Intent intent = nextStarted(ShopListAct.class);
        assertEquals(2, intent.getIntExtra("adPId", 0));
        ShopListAct act = open(ShopListAct.class, intent);
        ShopListFragment zone = act.getFragments().get(0);
        waitFor("zone products", () -> zone.getMGrideAdapter().getData().size() == 2);
        assertEquals(List.of("山岚 保湿精华 30ml", "栖木 润养身体乳 250ml"), titles(zone.getMGrideAdapter().getData()));
        waitFor("zone banner", () -> act.findViewById(R.id.xbanner).getVisibility() == View.VISIBLE);
        // In zone mode the banner is shown and the category tabs are hidden.
        assertEquals(View.GONE, act.findViewById(R.id.xTabLayout).getVisibility());
    }

    @Test
    public void listsPageUntilTheTotalIsShown() {
        for (int i = 0; i < 5; i++) {
            // A JSON round trip gives a separate copy of product 7, so the edits below leave the
            // original record unchanged.
            Store.Product p = Json.GSON.fromJson(Json.GSON.toJson(store().product(7)), Store.Product.class);
            // Ids and sort values 20 to 24 are set so each clone is distinct and the clones sort
            // after the seeded products.
            p.id = 20 + i;
            p.sort = 20 + i;
            p.title = "山岚 面膜 " + i;
            store().products.add(p);
        }
        // This opens 护肤 just as its navigation tile would.
        ShopListAct act = open(ShopListAct.class, navIntent(1, "护肤"));
        ShopListFragment all = act.getFragments().get(0);
        // Three seeded 护肤 products plus five clones make eight. The first page holds six, so the
        // end-of-data footer must not show yet.
        waitFor("page 1", () -> all.getMGrideAdapter().getData().size() == 6);
        SmartRefreshLayout refresh = all.requireView().findViewById(R.id.smartRefreshLayout);
        assertFalse(shows(refresh, "没有更多数据了"));
        refresh.autoLoadMore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The second page adds the last two, which makes eight, and the last one is the clone with
        // the highest sort, "山岚 面膜 4".
        waitFor("page 2", () -> all.getMGrideAdapter().getData().size() == 8);
        assertEquals("山岚 面膜 4", all.getMGrideAdapter().getData().get(7).title);
        assertTrue(shows(refresh, "没有更多数据了"));
    }

    // ------------------------------------------------------------------ helpers

    static List<String> titles(List<Store.Product> rows, Predicate<Store.Product> keep) {
        List<String> out = new ArrayList<>();
        // Only products that pass keep are collected, and they keep store order, so the result can
        // be compared with an adapter's order.
        for (Store.Product p : rows) if (keep.test(p)) out.add(p.title);
        return out;
    }

    /**
     * The wildcard lets adapters holding subclasses of ProductResp be passed without copying.
     */
    static List<String> titles(List<? extends ProductResp> rows) {
        List<String> out = new ArrayList<>();
        for (ProductResp p : rows) out.add(p.title);
        return out;
    }

    /**
     * Each entry's title field is collected in adapter order.
     */
    static List<String> names(List<BrandResp> rows) {
        List<String> out = new ArrayList<>();
        for (BrandResp b : rows) out.add(b.title);
        return out;
    }

    /** ShopListAct as the shop tab's navigation tile for a category opens it. */
    static Intent navIntent(int typeId, String title) {
        Intent intent = new Intent(BaseApp.getApp(), ShopListAct.class);
        intent.putExtra("oneTypeId", typeId);
        // Both oneTypeId and typeId get the same id, and cityName is fixed at 上海市.
        intent.putExtra("typeId", typeId);
        intent.putExtra("brandTitle", title);
        intent.putExtra("cityName", "上海市");
        return intent;
    }

    static Dialog tipsDialog() {
        // Every shown dialog is scanned, and only a TipsDialog that is still showing counts, so a
        // dismissed prompt gives null.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof TipsDialog && d.isShowing()) return d;
        return null;
    }

    /** The shop tab's default page once its home data is shown. */
    static TabShopFragment homeShopPage(HomeTabAct home) {
        TabShopIndexFragment index = (TabShopIndexFragment) home.getSupportFragmentManager().findFragmentByTag("1");
        TabShopFragment hot = index.getFragments().get(0);
        // The adapter may be null before the page's view is built, so it is tested before the row
        // count. More than one row means data beyond the ad row.
        waitFor("shop home", () -> hot.getMAdapter() != null && hot.getMAdapter().getData().size() > 1);
        return hot;
    }

    /** ShopBrandHomeActNew as the categories tab opens it. */
    static Intent brandIntent(String brandId, String title) {
        Intent intent = new Intent(BaseApp.getApp(), ShopBrandHomeActNew.class);
        // The brand id is sent as a String, matching what the brand page reads.
        intent.putExtra("brandId", brandId);
        intent.putExtra("brandTitle", title);
        return intent;
    }

    /** Scrolls the row into view and clicks its child the way a finger would. */
    static void clickRow(RecyclerView rv, int position, int childId) {
        rv.scrollToPosition(position);
        // Pending work runs after scrolling so the scroll is applied before the recycler is laid
        // out.
        idle();
        // An explicit 1080 by 1920 measure and layout pass makes the recycler bind the row at the
        // scrolled position. Without it, findViewHolderForAdapterPosition can return null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        // childId may name the row's root view or a view inside it.
        View child = holder.itemView.getId() == childId ? holder.itemView : holder.itemView.findViewById(childId);
        child.performClick();
        // Work posted by the click, such as a startActivity or an adapter refresh, is run before
        // control returns.
        idle();
    }

    /** The next activity the app started, which must be of this class. */
    static Intent nextStarted(Class<? extends Activity> cls) {
        // Each call removes one Intent from the shadow's queue, so starts that were not checked
        // stay queued and would be returned to a later call.
        Intent intent = shadowOf(BaseApp.getApp()).getNextStartedActivity();
        assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
        // The component's class name must equal the expected activity class.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
