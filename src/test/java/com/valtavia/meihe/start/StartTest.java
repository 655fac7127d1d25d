/*
 * Drives the app's launch path under Robolectric: the splash countdown, the first-run agreement
 * dialog and the home screen's tab host. Each test starts MainActivity or HomeTabAct, moves the
 * main looper's clock on with later() where the splash counts down, and checks the screens against
 * lists built from the same store() data, so the expected order is worked out from the data and
 * not written in. The agreement test sets and reads the "FIRST_KEY" preferences directly, and
 * their "isFirstInstall" flag decides whether the dialog appears at all.
 */
package com.valtavia.meihe.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidkun.xtablayout.XTabLayout;
import com.valtavia.library.BaseApp;
import com.valtavia.meihe.AppTest;
import com.valtavia.meihe.R;
import com.valtavia.meihe.ui.act.MainActivity;
import com.valtavia.meihe.ui.act.WebViewAct;
import com.valtavia.meihe.ui.act.tab.HomeTabAct;
import com.valtavia.meihe.ui.fragment.tab.TabMemberFragment;
import com.valtavia.meihe.ui.fragment.tab.TabShopFragment;
import com.valtavia.meihe.ui.fragment.tab.TabShopIndexFragment;
import com.valtavia.server.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/** The app's start: splash, first-run agreement, home screen on the shop tab. */
public class StartTest extends AppTest {

    @Test
    public void splashOpensTheShopTabWithTheReplacementsCategoriesAndHotProducts() {
        // A null bundle starts the splash with no extras, and the flag from the first-run test is
        // not set here, so no agreement dialog is expected.
        MainActivity splash = start(MainActivity.class, null);
        // the splash counts two ticks of a second, opens the home screen and closes half a second later
        later(Duration.ofSeconds(2));
        // After the two one-second ticks, nextStarted checks that the next started activity is
        // HomeTabAct, and its intent is kept to build that screen below.
        Intent next = nextStarted(splash, HomeTabAct.class);
        // The close is checked only after a further 500 ms; isFinishing would still be false if it
        // were asserted straight after the start.
        later(Duration.ofMillis(500));
        assertTrue(splash.isFinishing());

        // The home screen is built from the splash's own intent, so it sees whatever extras the
        // splash put in it.
        HomeTabAct home = Robolectric.buildActivity(HomeTabAct.class, next).setup().get();
        // The shop tab's fragment sits under tag "1" in HomeTabAct's fragment manager; the cast
        // fails if another fragment holds that tag.
        TabShopIndexFragment shop = (TabShopIndexFragment) home.getSupportFragmentManager().findFragmentByTag("1");
        assertTrue("the shop tab is shown", shop.isVisible());

        // The expected strip is the fixed "热卖" tab, then the level-1 categories ordered by sort
        // and then id. For example, categories (sort 2, id 5), (sort 1, id 9) and (sort 1, id 3)
        // come out as ids 3, 9, 5.
        List<String> tabs = new ArrayList<>(Arrays.asList("热卖"));
        store().categories.stream().filter(c -> c.level == 1)
                .sorted(Comparator.comparingInt((Store.Category c) -> c.sort).thenComparingInt(c -> c.id))
                .forEach(c -> tabs.add(c.title));
        XTabLayout strip = shop.requireView().findViewById(R.id.xTabLayout);
        // This is polled because the category tabs are filled in only after the screen's request
        // is answered.
        waitFor("a tab per level-1 category", () -> texts(strip).equals(tabs));

        // The expected hot list keeps products with status 1 and hot 1, uses the same sort-then-id
        // order, and keeps at most the first 10.
        List<String> hot = store().products.stream().filter(p -> p.status == 1 && p.hot == 1)
                .sorted(Comparator.comparingInt((Store.Product p) -> p.sort).thenComparingInt(p -> p.id))
                .limit(10).map(p -> p.title).collect(Collectors.toList());
        // Page 0 belongs to the leading "热卖" tab, which is why it is the hot-products page.
        TabShopFragment page = shop.getFragments().get(0);
        // The adapter stays null until the first load, so the null check must come before
        // getItemCount.
        waitFor("the hot products on the default page", () -> page.getMAdapter() != null && page.getMAdapter().getItemCount() > 0);
        // Rows with is_ad 2 are dropped, so only product rows are compared, in order, with the
        // expected hot list.
        List<String> rows = page.getMAdapter().getData().stream().filter(p -> p.is_ad != 2)
                .map(p -> p.title).collect(Collectors.toList());
        assertEquals(hot, rows);

        // scrolled past the header, the grid shows the first hot product
        RecyclerView grid = page.requireView().findViewById(R.id.recyclerView);
        ((LinearLayoutManager) grid.getLayoutManager()).scrollToPositionWithOffset(1, 0);
        // shows() is polled because the row at position 1 binds only after the scroll has been
        // laid out.
        waitFor("the first product on screen", () -> shows(grid, hot.get(0)));
    }

    @Test
    public void firstRunAgreementLinksShowTheTextsCancelClosesAndAgreeIsKept() {
        // Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously, so the flag is stored
        // before the splash reads it.
        SharedPreferences first = BaseApp.getApp().getSharedPreferences("FIRST_KEY", 0);
        first.edit().putBoolean("isFirstInstall", true).commit();

        MainActivity splash = start(MainActivity.class, null);
        // The latest dialog is the agreement dialog that MainActivity showed while it started.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView tips = dialog.findViewById(R.id.tv_tips);
        Spanned text = (Spanned) tips.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The loop takes the span array in the same order as the expected rows, with the user
        // agreement first.
        assertEquals(2, links.length);
        // Each row holds the link's text, a string the loaded page must contain, and the toolbar
        // title expected on WebViewAct. The agreement page's title is expected to be empty.
        String[][] expected = {{"《用户协议》", store().settings.agreement, ""}, {"《隐私政策》", store().settings.privacy, "隐私政策"}};
        for (int i = 0; i < 2; i++) {
            ClickableSpan link = links[i];
            assertEquals(expected[i][0], text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
            link.onClick(tips);
            // The click's activity start is polled because it can arrive after the click returns.
            waitFor("the text of " + expected[i][0], () -> shadowOf(splash).peekNextStartedActivity() != null);
            Intent intent = nextStarted(splash, WebViewAct.class);
            WebViewAct page = Robolectric.buildActivity(WebViewAct.class, intent).setup().get();
            WebView web = page.findViewById(R.id.webView);
            // The shadow keeps the last loadDataWithBaseURL call, and its data must contain the
            // text from the store settings.
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(expected[i][1]));
            assertEquals(expected[i][2], ((TextView) page.findViewById(com.valtavia.library.R.id.toolbar_title)).getText().toString());
        }
        // Following either link leaves the dialog open, since neither agreeing nor cancelling has
        // happened.
        assertTrue("the dialog waits for an answer", dialog.isShowing());

        dialog.findViewById(R.id.tv_cancel).performClick();
        // Cancel finishes the splash and never writes the flag.
        assertTrue("cancel closes the app", splash.isFinishing());
        assertTrue("and asks again next time", first.getBoolean("isFirstInstall", false));

        // A fresh splash while the flag is still true shows the dialog again.
        MainActivity again = start(MainActivity.class, null);
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(R.id.tv_agree).performClick();
        assertFalse(second.isShowing());
        // The default of true makes this pass only if false was actually written.
        assertFalse("agreeing is kept", first.getBoolean("isFirstInstall", true));
        // After agreeing, the usual two-second countdown still runs before HomeTabAct starts.
        later(Duration.ofSeconds(2));
        nextStarted(again, HomeTabAct.class);
    }

    @Test
    public void theHomeScreenKeepsItsTabWhenRecreated() {
        // The member tab is opened as logged-in user 2.
        loginAs(2);
        ActivityController<HomeTabAct> home = Robolectric.buildActivity(HomeTabAct.class).setup();
        home.get().findViewById(R.id.tab_member).performClick();
        answered();
        // recreate() destroys the activity and builds a new one from its saved state, which is the
        // path a configuration change takes.
        HomeTabAct again = home.recreate().get();
        idle();
        List<Fragment> shown = again.getSupportFragmentManager().getFragments().stream()
                .filter(Fragment::isVisible).collect(Collectors.toList());
        // Exactly one fragment may be visible after the rebuild, so a restored shop fragment
        // showing beside the member tab would fail here.
        assertEquals(1, shown.size());
        assertTrue(shown.get(0) instanceof TabMemberFragment);
        // The member label's colour #16CFD0 is the check that the bottom bar marks the restored
        // tab as selected.
        assertEquals(Color.parseColor("#16CFD0"), ((TextView) again.findViewById(R.id.text_member)).getCurrentTextColor());
    }

    /** Lets the main looper's clock run on (the splash counts down on it). */
    private static void later(Duration time) {
        // idleFor moves the paused main looper's clock forward by the given time and runs every
        // task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
