package com.valtavia.meihe.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valtavia.library.utils.SPUtils;
import com.valtavia.meihe.AppTest;
import com.valtavia.meihe.R;
import com.valtavia.meihe.config.Configs;
import com.valtavia.meihe.ui.act.tab.HomeTabAct;
import com.valtavia.meihe.ui.act.user.UserLoginAct;
import com.valtavia.server.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    /** J3: SMS code login of a registered number stores uid and token and goes home. */
    @Test
    public void smsCodeLoginStoresTheLoginAndGoesHome() {
        UserLoginAct act = start(UserLoginAct.class, null);
        type(act, R.id.text_account, "13900000002");
        click(act, R.id.tv_get_code);
        String code = waitForCode("13900000002");
        type(act, R.id.et_code, code);
        click(act, R.id.image_login_check);
        click(act, R.id.btn_login);
        waitFor("home", () -> started(act, HomeTabAct.class));
        Store.User u = store().user(2);
        assertEquals(2, SPUtils.get(Configs.BaseKey.getUID(), -1));
        assertEquals(u.token, SPUtils.get(Configs.BaseKey.getTOKEN(), ""));
        assertEquals("400-000-0000", SPUtils.get(Configs.BaseKey.getKEFU_PHONE(), ""));
    }

    // ---------------------------------------------------------------- helpers

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        idle();
    }

    /** The code the replacement logged for the number (the user reads the SMS). */
    private String waitForCode(String mobile) {
        waitFor("SMS code for " + mobile, () -> store().pendingCode(mobile) != null);
        return store().pendingCode(mobile);
    }

    private static boolean started(Activity a, Class<?> cls) {
        Intent next = shadowOf(a).peekNextStartedActivity();
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
