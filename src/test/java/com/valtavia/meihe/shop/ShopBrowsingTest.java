package com.valtavia.meihe.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.androidkun.xtablayout.XTabLayout;
import com.valtavia.library.BaseApp;
import com.valtavia.meihe.AppTest;
import com.valtavia.meihe.R;
import com.valtavia.meihe.http.resp.ProductResp;
import com.valtavia.meihe.adapter.shop.ShopListAdapter;
import com.valtavia.meihe.http.resp.BrandResp;
import com.valtavia.meihe.ui.act.shop.ShopBrandHomeActNew;
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct;
import com.valtavia.meihe.ui.act.shop.ShopListAct;
import com.valtavia.meihe.ui.fragment.shop.ShopListFragment;
import com.valtavia.meihe.ui.fragment.shop.ShopMenuFragment;
import com.valtavia.meihe.ui.fragment.tab.TabBrandFragment;
import com.valtavia.meihe.ui.act.tab.HomeTabAct;
import com.valtavia.meihe.ui.fragment.tab.TabShopFragment;
import com.valtavia.meihe.ui.fragment.tab.TabShopIndexFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Issue 5: shop browsing, from the shop tab through lists, brands, search, sales, articles and the update prompt. */
public class ShopBrowsingTest extends AppTest {

    @Test
    public void shopTabShowsHomeBlocksCategoryTabsAndOpensAProduct() {
        HomeTabAct home = start(HomeTabAct.class, null);
        TabShopIndexFragment index = (TabShopIndexFragment) home.getSupportFragmentManager().findFragmentByTag("1");
        waitFor("category tabs", () -> index.getFragments().size() == 4);
        TabShopFragment hot = index.getFragments().get(0);
        waitFor("hot products", () -> hot.getMAdapter().getData().size() > 1);
        View root = home.getWindow().getDecorView();
        for (String t : new String[]{"热卖", "护肤", "彩妆", "个护", "品牌馆", "秒杀", "如何辨别正品"}) assertTrue(t, shows(root, t));
        // the grid's first row is the top ad, then the hot products in the shop's order
        assertEquals(titles(store().products, p -> p.hot == 1 && p.status == 1), titles(hot.getMAdapter().getData().subList(1, 7)));

        clickRow(hot.requireView().findViewById(R.id.recyclerView), 2, R.id.itemLayout);
        Intent detail = nextStarted(ShopDetailsNewAct.class);
        assertEquals(1, detail.getIntExtra("pId", 0));
        assertTrue(detail.getStringExtra("goodsInfo").contains("山岚 修护面霜 50g"));

        // a category tab lists that category's products on sale (彩妆: the off-shelf 散粉 is left out)
        ((XTabLayout) index.requireView().findViewById(R.id.xTabLayout)).getTabAt(2).select();
        idle();
        waitFor("彩妆 page", () -> index.getFragments().get(2).getMAdapter() != null
                && index.getFragments().get(2).getMAdapter().getData().size() == 2);
        assertEquals(List.of("露屿 丝绒口红 #01", "露屿 轻薄粉底液 30ml"), titles(index.getFragments().get(2).getMAdapter().getData()));
    }


    @Test
    public void categoriesTabBrowsesCategoriesAndHotBrands() {
        HomeTabAct home = start(HomeTabAct.class, null);
        home.findViewById(R.id.tab_brand).performClick();
        idle();
        TabBrandFragment tab = (TabBrandFragment) home.getSupportFragmentManager().findFragmentByTag("2");
        waitFor("categories", () -> tab.getMBrandAdapter().getData().size() == 4);
        assertEquals(List.of("品牌", "护肤", "彩妆", "个护"), names(tab.getMBrandAdapter().getData()));
        assertEquals(List.of("山岚", "露屿", "栖木"), names(tab.getMChildAdapter().getData()));

        // a hot brand opens its page; a category shows its sub-categories, which open a product list
        clickRow(tab.requireView().findViewById(R.id.rv_child), 1, R.id.itemLayout);
        assertEquals("2", nextStarted(ShopBrandHomeActNew.class).getStringExtra("brandId"));
        clickRow(tab.requireView().findViewById(R.id.rv_brand), 2, R.id.itemLayout);
        waitFor("彩妆 sub-categories", () -> names(tab.getMChildAdapter().getData()).equals(List.of("口红", "粉底")));
        clickRow(tab.requireView().findViewById(R.id.rv_child), 1, R.id.itemLayout);
        Intent list = nextStarted(ShopListAct.class);
        assertEquals(22, list.getIntExtra("typeId", 0));
        assertEquals("粉底", list.getStringExtra("brandTitle"));
    }

    @Test
    public void productListSortsSwitchesLayoutAndFilters() {
        ShopListAct act = open(ShopListAct.class, navIntent(1, "护肤"));
        ShopListFragment all = act.getFragments().get(0);
        waitFor("护肤 products", () -> all.getMGrideAdapter().getData().size() == 3);
        assertTrue(shows(act.getWindow().getDecorView(), "面霜") && shows(act.getWindow().getDecorView(), "精华"));
        assertEquals(List.of("山岚 修护面霜 50g", "山岚 保湿精华 30ml", "山岚 舒缓面膜 5片"), titles(all.getMGrideAdapter().getData()));

        act.findViewById(R.id.sort_price_layout).performClick();
        waitFor("price up", () -> titles(all.getMGrideAdapter().getData()).get(0).equals("山岚 舒缓面膜 5片"));
        act.findViewById(R.id.sort_price_layout).performClick();
        waitFor("price down", () -> titles(all.getMGrideAdapter().getData()).get(0).equals("山岚 保湿精华 30ml"));

        act.findViewById(R.id.img_style).performClick();
        RecyclerView rv = all.requireView().findViewById(R.id.recyclerView);
        assertTrue(rv.getAdapter() instanceof ShopListAdapter);
        assertEquals(3, rv.getAdapter().getItemCount());

        // the drawer: 护肤 comes preselected with its sub-categories; 新人专享 + 面霜 leaves the mask only
        ShopMenuFragment menu = act.getMMenuFragment();
        waitFor("drawer lists", () -> menu.getMChildAdapter().getData().size() == 2);
        assertEquals(List.of("包邮", "满减", "新人专享"), names(menu.getMDisCountAdapter().getData()));
        assertTrue(menu.getMBrandAdapter().getData().get(1).isSelect);
        clickRow(menu.requireView().findViewById(R.id.rv_discount), 2, R.id.itemLayout);
        clickRow(menu.requireView().findViewById(R.id.rv_child), 0, R.id.itemLayout);
        menu.requireView().findViewById(R.id.text_confirm).performClick();
        waitFor("filtered", () -> all.getMListAdapter().getData().size() == 1);
        assertEquals("山岚 舒缓面膜 5片", all.getMListAdapter().getData().get(0).title);
    }

    // ------------------------------------------------------------------ helpers

    interface Test1<T> {
        boolean test(T t);
    }

    static <T extends com.valtavia.server.Store.Product> List<String> titles(List<T> rows, Test1<T> keep) {
        List<String> out = new ArrayList<>();
        for (T p : rows) if (keep.test(p)) out.add(p.title);
        return out;
    }

    static List<String> titles(List<? extends ProductResp> rows) {
        List<String> out = new ArrayList<>();
        for (ProductResp p : rows) out.add(p.title);
        return out;
    }

    static List<String> names(List<BrandResp> rows) {
        List<String> out = new ArrayList<>();
        for (BrandResp b : rows) out.add(b.title);
        return out;
    }

    /** ShopListAct as the shop tab's navigation tile for a category opens it. */
    static Intent navIntent(int typeId, String title) {
        Intent intent = new Intent(BaseApp.getApp(), ShopListAct.class);
        intent.putExtra("oneTypeId", typeId);
        intent.putExtra("typeId", typeId);
        intent.putExtra("brandTitle", title);
        intent.putExtra("cityName", "上海市");
        return intent;
    }

    /** Scrolls the row into view and clicks its child the way a finger would. */
    static void clickRow(RecyclerView rv, int position, int childId) {
        rv.scrollToPosition(position);
        idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        View child = holder.itemView.getId() == childId ? holder.itemView : holder.itemView.findViewById(childId);
        child.performClick();
        idle();
    }

    /** The next activity the app started, which must be of this class. */
    static Intent nextStarted(Class<? extends Activity> cls) {
        Intent intent = shadowOf(BaseApp.getApp()).getNextStartedActivity();
        assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the screen with the Intent its opener built. */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }
}
