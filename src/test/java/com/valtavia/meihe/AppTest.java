package com.valtavia.meihe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;

import com.google.gson.JsonObject;
import com.lzy.okgo.OkGo;
import com.valtavia.library.BaseApp;
import com.valtavia.library.base.BaseActivity;
import com.valtavia.library.utils.SPUtils;
import com.valtavia.meihe.config.Configs;
import com.valtavia.server.Backend;
import com.valtavia.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Base of the app's tests: the backend replacement runs in-process on a free loopback port (one per
 * test JVM, re-seeded before each test) and the app is pointed at it through meihe.server before
 * HttpUrls first loads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static Backend backend;

    @Before
    public final void startBackend() {
        if (backend == null) {
            backend = Backend.start(0);
            System.setProperty("meihe.server", backend.baseUrl());
        } else {
            backend.reset();
        }
        // the agreement was accepted on an earlier start, unless a test says otherwise
        BaseApp.getApp().getSharedPreferences("FIRST_KEY", 0).edit()
                .putBoolean(Configs.BaseKey.isFirstInstall(), false).commit();
    }

    /** A reply still on its way belongs to this test: it must not reach the next one's screens. */
    @After
    public final void cancelRequests() {
        OkGo.getInstance().getOkHttpClient().dispatcher().cancelAll();
    }

    protected Store store() {
        return backend.store();
    }

    /** Logs the user in on the replacement and stores the login as UserLoginAct.onLoginSuccess does. */
    protected void loginAs(int uid) {
        Store.User user = store().user(uid);
        store().login(user);
        SPUtils.put(Configs.BaseKey.isLogin(), true);
        SPUtils.put(Configs.BaseKey.getUID(), user.uid);
        SPUtils.put(Configs.BaseKey.getTOKEN(), user.token);
        SPUtils.put(Configs.BaseKey.getUSER_PHONE(), user.mobile);
    }

    protected <T extends Activity> T start(Class<T> cls, Bundle extras) {
        Intent intent = new Intent(BaseApp.getApp(), cls);
        if (extras != null) intent.putExtras(extras);
        return open(cls, intent);
    }

    /** Opens the screen with the Intent its opener built. */
    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds (replies arrive on OkHttp's threads); a view
     * or adapter the condition reads may not be there yet, so a failing check counts as not yet.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            idle();
            RuntimeException error = null;
            try {
                if (condition.getAsBoolean()) return;
            } catch (RuntimeException e) {
                error = e;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what, error);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until every request sent so far is answered and handled. */
    protected static void answered() {
        waitFor("the replies", () -> OkGo.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);
        idle();
    }

    /** Re-creates the screen as a rotation does, its fragments saved and built again, and returns the new one. */
    @SuppressWarnings("unchecked")
    protected static <T extends BaseActivity> T recreated(T activity) {
        activity.recreate();
        idle();
        return (T) activity.getAppointActivity(activity.getClass());
    }

    /** The screen the activity started last, created as the app would (once the activity has started one). */
    protected static <T extends Activity> T openNext(Activity from, Class<T> cls) {
        waitFor(cls.getSimpleName() + " started", () -> shadowOf(from).peekNextStartedActivity() != null);
        return open(cls, nextStarted(from, cls));
    }

    /** The Intent of the screen the activity started next, which must be of that class. */
    protected static Intent nextStarted(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits until an activity of the class is started and returns its Intent; starts before it are used up. */
    protected static Intent awaitStart(Activity from, Class<?> cls) {
        Intent[] found = new Intent[1];
        waitFor("the start of " + cls.getSimpleName(), () -> {
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** A new folder holding count small PNG images, for the photo picker. */
    protected static File photoDir(int count) throws IOException {
        File dir = Files.createTempDirectory("photos").toFile();
        for (int i = 0; i < count; i++) ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "p" + i + ".png"));
        return dir;
    }

    /**
     * Picks the first count images of dir in the photo picker the screen opened for a result (its
     * 完成 button) and hands the picker's result back to the screen.
     */
    protected static void pickPhotos(Activity host, File dir, int count) {
        System.setProperty(BGAPhotoPickerActivity.PHOTO_DIR_PROPERTY, dir.getPath());
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(BGAPhotoPickerActivity.class, request).setup().get();
        View root = picker.getWindow().getDecorView();
        layout(root);
        RecyclerView grid = first(root, RecyclerView.class);
        for (int i = 0; i < count; i++) grid.getChildAt(i).performClick();
        TextView done = null;
        for (TextView t : views(root, TextView.class)) if (done == null && t.getText().toString().startsWith("完成")) done = t;
        done.performClick();
        shadowOf(host).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** Lays the view out on a 1080×2400 screen, so a list shows its rows. */
    protected static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2400);
    }

    /** A child view of row i of a list, once the row is bound (0: the row itself). */
    protected static View row(RecyclerView list, int i, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 6000);
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
        assertNotNull("row " + i, h);
        return id == 0 ? h.itemView : h.itemView.findViewById(id);
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    /** Clicks the nearest clickable view showing the text (exactly, else within a longer text). */
    protected static void clickText(View root, String text) {
        layout(root);
        View v = findText(root, text, true);
        if (v == null) v = findText(root, text, false);
        assertNotNull("no view shows " + text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static View findText(View v, String text, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) return null;
        String shown = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        if (shown != null && (exact ? shown.equals(text) : shown.contains(text))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of that type under root, in tree order (root included), or null. */
    protected static <T extends View> T first(View root, Class<T> type) {
        List<T> all = views(root, type);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Every view of that type under root, in tree order (root included). */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(views(g.getChildAt(i), type));
        }
        return out;
    }

    /** Every text shown under the view, in tree order (visible views only). */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    protected static boolean shows(View root, String text) {
        for (String t : texts(root)) if (t.contains(text)) return true;
        return false;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** A JSON body as the app posts it, for asserting what the replacement holds. */
    protected static JsonObject json(String text) {
        return com.google.gson.JsonParser.parseString(text).getAsJsonObject();
    }
}
