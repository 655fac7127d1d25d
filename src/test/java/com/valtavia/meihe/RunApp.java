package com.valtavia.meihe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavia.meihe.ui.act.tab.HomeTabAct;
import com.valtavia.server.Backend;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend replacement, then the app (its Application and the launcher activity from the
 * manifest) under Robolectric, and prints what each screen shows: the splash, the agreement on the
 * first run, and the home screen's five tabs as a user taps through them.
 */
public class RunApp {
    /** What the screens show; Robolectric's and the libraries' own chatter goes to target/runapp.log. */
    static final PrintStream console = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

    public static void main(String[] args) throws IOException {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        PrintStream log = new PrintStream(new FileOutputStream("target/runapp.log"), true, "UTF-8");
        PrintStream chatter = new PrintStream(new Lines(log), true, "UTF-8");
        System.setOut(chatter);
        System.setErr(chatter);
        Result r = JUnitCore.runClasses(Launch.class);
        r.getFailures().forEach(f -> console.println(f.getTrace()));
        console.println();
        console.println("(the full log, Robolectric's included: target/runapp.log)");
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Writes every line to the log; the replacement's request lines also to the console. */
    static final class Lines extends OutputStream {
        private final PrintStream log;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        Lines(PrintStream log) {
            this.log = log;
        }

        @Override
        public synchronized void write(int b) {
            if (b != '\n') {
                line.write(b);
                return;
            }
            String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
            line.reset();
            log.println(text);
            if (text.startsWith("[backend] ")) console.println("    " + text);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h760dp") // a common phone's screen
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Backend backend = Backend.start(0);
            // before the app first touches HttpUrls, which reads it once
            System.setProperty("meihe.server", backend.baseUrl());
            console.println("Backend replacement: " + backend.baseUrl());

            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            console.println("Application: " + app.getClass().getName() + ", launcher: " + launch.getComponent().getClassName());
            Activity splash = open(launch);
            settle();
            screen("Splash (" + splash.getClass().getSimpleName() + ")", splash.getWindow().getDecorView());

            Dialog agreement = ShadowDialog.getLatestDialog();
            if (agreement != null && agreement.isShowing()) {
                screen("Agreement dialog (first run)", agreement.getWindow().getDecorView());
                console.println("  > tap 同意");
                agreement.findViewById(R.id.tv_agree).performClick();
            }
            waitFor("the splash to open the home screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
            Intent next = shadowOf(splash).getNextStartedActivity();
            waitFor("the splash to close", splash::isFinishing);
            console.println("  (splash opens " + next.getComponent().getShortClassName() + " and closes)");

            HomeTabAct home = Robolectric.buildActivity(HomeTabAct.class, next).setup().get();
            View decor = home.getWindow().getDecorView();
            View content = home.findViewById(R.id.contentLayout);
            waitFor("the shop's products", () -> {
                RecyclerView grid = shownPage(content) == null ? null : shownPage(content).findViewById(R.id.recyclerView);
                return grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() > 1;
            });
            screen("Home, tab 商城 (shown at start)", content);
            RecyclerView grid = shownPage(content).findViewById(R.id.recyclerView);
            ((LinearLayoutManager) grid.getLayoutManager()).scrollToPositionWithOffset(1, 0);
            settle();
            screen("Home, tab 商城, scrolled past the header to the hot products", content);

            tab(home, R.id.tab_meihe, "贴圈 (forum)");
            tab(home, R.id.tab_brand, "分类 (categories and brands)");
            tab(home, R.id.tab_car, "购物车 (cart)");
            loginPrompt(home);
            tab(home, R.id.tab_member, "我的 (member)");
            loginPrompt(home);
            tab(home, R.id.tab_buy, "商城 (shop), again");
            backend.stop();
        }

        /** Taps a tab of the bottom bar and prints the page once its data is shown. */
        private static void tab(HomeTabAct home, int tabId, String name) {
            home.findViewById(tabId).performClick();
            View content = home.findViewById(R.id.contentLayout);
            waitFor("the " + name + " tab's data", () -> {
                View page = shownPage(content);
                return page != null && (rows(page, 0) > 0 || texts(page).length() > 0);
            });
            settle();
            screen("Home, tab " + name, shownPage(content));
        }

        /** Starts the activity an Intent names, as Android would. */
        private static Activity open(Intent intent) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                return Robolectric.buildActivity(cls, intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }

        /** A guest's cart and member data are refused (205): the app says so and opens the login screen. */
        private static void loginPrompt(HomeTabAct home) {
            waitFor("the login screen", () -> shadowOf(home).peekNextStartedActivity() != null);
            Intent intent = shadowOf(home).getNextStartedActivity();
            console.println("  toast: " + ShadowToast.getTextOfLatestToast());
            Activity login = open(intent);
            settle();
            screen("Login prompt (" + login.getClass().getSimpleName() + "), then back", login.getWindow().getDecorView());
            login.finish();
            settle();
        }

        /** The page HomeTabAct shows: the one visible child of its content frame. */
        private static View shownPage(View content) {
            ViewGroup g = (ViewGroup) content;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (g.getChildAt(i).getVisibility() == View.VISIBLE) return g.getChildAt(i);
            }
            return null;
        }

        /** Rows shown by the visible lists under root (or under the view with that id). */
        private static int rows(View root, int id) {
            View v = id == 0 ? root : root.findViewById(id);
            if (v == null || v.getVisibility() != View.VISIBLE) return 0;
            int n = 0;
            if (v instanceof RecyclerView) n += ((RecyclerView) v).getChildCount();
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) n += rows(g.getChildAt(i), 0);
            }
            return n;
        }

        private static void screen(String name, View root) {
            console.println();
            console.println("== " + name);
            String t = texts(root);
            console.print(t.isEmpty() ? "  (no text)\n" : t);
        }

        /** The visible texts under root, one per line, indented. */
        private static String texts(View root) {
            StringBuilder out = new StringBuilder();
            collect(root, out);
            return out.toString();
        }

        private static void collect(View v, StringBuilder out) {
            if (v == null || v.getVisibility() != View.VISIBLE) return;
            // on the screen: pages beside the current one and pull-to-refresh texts lie outside it
            if (v instanceof TextView && v.getGlobalVisibleRect(new Rect())) {
                CharSequence t = ((TextView) v).getText();
                if (t != null && t.toString().trim().length() > 0) {
                    out.append("  ").append(t.toString().trim().replace("\n", "\n  ")).append('\n');
                }
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
            }
        }

        /** Runs what is due on the main thread, frames included. */
        private static void settle() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        /** Lets the app run (replies arrive on OkHttp's threads, timers on the main looper) until the condition holds. */
        private static void waitFor(String what, BooleanSupplier condition) {
            long end = System.currentTimeMillis() + 15_000;
            while (true) {
                settle();
                if (condition.getAsBoolean()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
