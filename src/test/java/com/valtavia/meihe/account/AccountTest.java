package com.valtavia.meihe.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;



import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.valtavia.library.BaseApp;
import com.valtavia.library.utils.SPUtils;
import com.valtavia.meihe.AppTest;
import com.valtavia.meihe.R;
import com.valtavia.meihe.config.Configs;
import com.valtavia.meihe.ui.act.WebViewAct;
import com.valtavia.meihe.ui.act.tab.HomeTabAct;
import com.valtavia.meihe.ui.act.user.UserAct;
import com.valtavia.meihe.ui.act.user.UserLoginAct;
import com.valtavia.meihe.ui.act.user.UserSettingAct;
import com.valtavia.server.Store;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Account: log in, register, third-party sign-in, forced log-out, settings, password and phone changes. */
public class AccountTest extends AppTest {

    @After
    public void dropSignInAccounts() {
        UMShareAPI.setAccountForTests(SHARE_MEDIA.QQ, null);
        UMShareAPI.setAccountForTests(SHARE_MEDIA.SINA, null);
    }

    /** SMS code login of a registered number stores uid and token and goes home. */
    @Test
    public void smsCodeLoginStoresTheLoginAndGoesHome() {
        HomeTabAct home = start(HomeTabAct.class, null);
        click(home, R.id.tab_member);
        waitFor("the guest's refusal", () -> toasted("登录已失效，请重新登录"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        UserLoginAct act = Robolectric.buildActivity(UserLoginAct.class, awaitStart(home, UserLoginAct.class)).setup().get();
        String code = askCode(act, "13900000002");
        type(act, R.id.et_code, code);
        click(act, R.id.btn_login);
        assertTrue(toasted("我已阅读并且同意服务使用协议和隐私政策"));
        click(act, R.id.image_login_check);
        type(act, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        click(act, R.id.btn_login);
        waitFor("refusal", () -> toasted("验证码错误或已过期"));
        assertFalse(isLoggedIn());
        type(act, R.id.et_code, code);
        click(act, R.id.btn_login);
        awaitStart(act, HomeTabAct.class);
        assertEquals(2, SPUtils.get(Configs.BaseKey.getUID(), -1));
        assertEquals(store().user(2).token, SPUtils.get(Configs.BaseKey.getTOKEN(), ""));
        assertEquals("400-000-0000", SPUtils.get(Configs.BaseKey.getKEFU_PHONE(), ""));
    }

    /** A new number (202) registers with shop details and one photo, then enters the app. */
    @Test
    public void newNumberRegistersWithShopDetailsAndAPhoto() throws Exception {
        UserLoginAct act = codeLogin("13700000007");
        waitFor("registration form", () -> act.findViewById(R.id.edit_shop_title) != null);
        type(act, R.id.edit_shop_title, "美禾小店");
        type(act, R.id.edit_address, "上海市徐汇区 1 号");
        type(act, R.id.edit_name, "王女士");
        click(act, R.id.btn_complete);
        assertTrue(toasted("请上传资料或朋友圈截图"));
        pickPhoto(act);
        click(act, R.id.btn_complete);
        waitFor("success page", () -> act.findViewById(R.id.btn_join) != null);
        Store.User u = store().userByMobile("13700000007");
        assertEquals("美禾小店", u.store_name);
        assertEquals(1, u.audit);
        assertNotNull(store().upload(u.business));
        click(act, R.id.btn_join);
        awaitStart(act, HomeTabAct.class);
        assertEquals(u.uid, SPUtils.get(Configs.BaseKey.getUID(), -1));
        assertEquals(u.token, SPUtils.get(Configs.BaseKey.getTOKEN(), ""));
    }

    /** The invite-code way: a wrong code is refused, the right one registers and logs in at once. */
    @Test
    public void inviteCodeRegistrationLogsInAtOnce() {
        UserLoginAct act = codeLogin("13700000008");
        waitFor("registration form", () -> act.findViewById(R.id.invite_layout) != null);
        click(act, R.id.invite_layout);
        type(act, R.id.edit_invite, "NOPE01");
        click(act, R.id.btn_complete);
        waitFor("refusal", () -> toasted("邀请码不存在"));
        assertNull(store().userByMobile("13700000008"));
        type(act, R.id.edit_invite, "dm0002");
        click(act, R.id.btn_complete);
        awaitStart(act, HomeTabAct.class);
        Store.User u = store().userByMobile("13700000008");
        assertEquals(2, u.inviter);
        assertEquals(u.uid, SPUtils.get(Configs.BaseKey.getUID(), -1));
    }

    /** A refused registration (204) reopens the form for that account, which may not switch to an invite code. */
    @Test
    public void refusedRegistrationIsResubmittedForTheSameAccount() throws Exception {
        store().user(2).audit = 2;
        UserLoginAct act = codeLogin("13900000002");
        waitFor("registration form", () -> act.findViewById(R.id.invite_layout) != null);
        click(act, R.id.invite_layout);
        assertTrue(toasted("你已注册过店铺，请重新填写资料提交审核"));
        type(act, R.id.edit_shop_title, "新店名");
        type(act, R.id.edit_address, "新地址");
        type(act, R.id.edit_name, "演示");
        pickPhoto(act);
        click(act, R.id.btn_complete);
        waitFor("success page", () -> act.findViewById(R.id.btn_join) != null);
        assertEquals(2, store().users.size());
        assertEquals("新店名", store().user(2).store_name);
        assertEquals(1, store().user(2).audit);
        assertNotNull(recreated(act).findViewById(R.id.image_login_check));
    }

    /** A rotation on each login and registration step builds its pages again (the login form on top). */
    @Test
    public void aRotationOnEachLoginStepRebuildsItsPages() {
        thirdPartyAccount(SHARE_MEDIA.QQ, "qq-7002", "小Q");
        UserLoginAct act = recreated(start(UserLoginAct.class, null));
        click(act, R.id.image_login_check);
        click(act, R.id.linear_qq);
        waitFor("bind page", () -> act.findViewById(R.id.image_login_check) == null);
        assertNotNull(recreated(act).findViewById(R.id.image_login_check));

        UserLoginAct form = codeLogin("13700000007");
        waitFor("registration form", () -> form.findViewById(R.id.edit_shop_title) != null);
        assertNotNull(recreated(form).findViewById(R.id.image_login_check));
    }

    /** Password login; a wrong password is refused. */
    @Test
    public void passwordLogin() {
        UserLoginAct act = start(UserLoginAct.class, null);
        passwordLogin(act, "13900000002", "wrong-pass");
        waitFor("refusal", () -> toasted("账号或密码错误"));
        assertFalse(isLoggedIn());
        type(act, R.id.et_pwd, "demo2024");
        click(act, R.id.btn_login);
        awaitStart(act, HomeTabAct.class);
        assertEquals(store().user(2).token, SPUtils.get(Configs.BaseKey.getTOKEN(), ""));
    }

    /** A first QQ sign-in (202) binds a phone, then the same QQ account signs straight in. */
    @Test
    public void firstQqSignInBindsThePhoneThenSignsStraightIn() {
        thirdPartyAccount(SHARE_MEDIA.QQ, "qq-7001", "小Q");
        UserLoginAct act = start(UserLoginAct.class, null);
        click(act, R.id.image_login_check);
        click(act, R.id.linear_qq);
        waitFor("bind page", () -> act.findViewById(R.id.btn_login) != null && act.findViewById(R.id.image_login_check) == null);
        type(act, R.id.text_account, "13900000002");
        type(act, R.id.et_code, smsCode(act, "13900000002"));
        click(act, R.id.btn_login);
        awaitStart(act, HomeTabAct.class);
        assertEquals("qq-7001", store().user(2).qq_openid);

        SPUtils.clear();
        UserLoginAct again = start(UserLoginAct.class, null);
        click(again, R.id.image_login_check);
        click(again, R.id.linear_qq);
        awaitStart(again, HomeTabAct.class);
        assertEquals(store().user(2).token, SPUtils.get(Configs.BaseKey.getTOKEN(), ""));
    }

    /** Weibo without an account to return reports it is not installed; binding a phone that holds another Weibo account (203) is refused. */
    @Test
    public void weiboSignInRules() {
        UserLoginAct act = start(UserLoginAct.class, null);
        click(act, R.id.image_login_check);
        click(act, R.id.linear_wb);
        assertTrue(toasted("请下载微博APP"));
        store().user(2).wb_openid = "wb-old";
        thirdPartyAccount(SHARE_MEDIA.SINA, "wb-new", "微博用户");
        click(act, R.id.linear_wb);
        waitFor("bind page", () -> act.findViewById(R.id.image_login_check) == null);
        type(act, R.id.text_account, "13900000002");
        type(act, R.id.et_code, smsCode(act, "13900000002"));
        click(act, R.id.btn_login);
        waitFor("refusal", () -> toasted("该手机号已绑定其他第三方账号"));
        assertEquals("wb-old", store().user(2).wb_openid);
        assertFalse(isLoggedIn());
    }

    /** A reply with 205 (the token was replaced by a login elsewhere) clears the login and opens the login screen. */
    @Test
    public void staleTokenLogsOutAndOpensTheLoginScreen() {
        loginAs(2);
        UserSettingAct act = openSettings();
        store().login(store().user(2));
        click(act, R.id.del_layout);
        dialogClick(R.id.tv_confirm);
        waitFor("logout", () -> !isLoggedIn());
        assertTrue(toasted("登录已失效，请重新登录"));
        assertEquals(-1, SPUtils.get(Configs.BaseKey.getUID(), -1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitStart(act, UserLoginAct.class);
        assertEquals("13900000002", store().user(2).mobile);
    }

    /** Agreement texts, hotline, cache, push switch. */
    @Test
    public void settingsShowTextsHotlineCacheAndPushSwitch() throws Exception {
        loginAs(2);
        SPUtils.put(Configs.BaseKey.getKEFU_PHONE(), "400-000-0000");
        File junk = new File(BaseApp.getApp().getCacheDir(), "junk.bin");
        java.nio.file.Files.write(junk.toPath(), new byte[2048]);
        UserSettingAct act = openSettings();
        assertFalse("0B".equals(text(act, R.id.text_cache)));
        assertEquals("400-000-0000", text(act, R.id.text_kefu_moblie));

        click(act, R.id.service_layout);
        Intent web = awaitStart(act, WebViewAct.class);
        assertEquals(store().settings.agreement, web.getStringExtra("content"));
        click(act, R.id.policy_layout);
        web = awaitStart(act, WebViewAct.class);
        assertEquals("隐私政策", web.getStringExtra("title"));
        assertEquals(store().settings.privacy, web.getStringExtra("content"));

        click(act, R.id.text_cache);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0B", text(act, R.id.text_cache));
        assertFalse(junk.exists());

        Switch push = act.findViewById(R.id.switch_push);
        push.setChecked(true);
        push.setChecked(false);
        idle();
        dialogClick(R.id.tv_cancel);
        assertTrue(push.isChecked());
    }

    /** Log out (local) and delete the account (its number may then register anew, its old token is refused). */
    @Test
    public void settingsLogOutAndDeleteTheAccount() {
        loginAs(2);
        UserSettingAct act = openSettings();
        click(act, R.id.btn_login_out);
        dialogClick(R.id.tv_cancel);
        assertFalse(isLoggedIn());
        awaitStart(act, UserLoginAct.class);
        assertFalse(store().user(2).token.isEmpty());

        loginAs(2);
        UserSettingAct again = openSettings();
        click(again, R.id.del_layout);
        dialogClick(R.id.tv_confirm);
        waitFor("deleted", () -> !isLoggedIn());
        assertTrue(toasted("账号已注销"));
        awaitStart(again, UserLoginAct.class);
        assertNull(store().userByMobile("13900000002"));
        assertTrue(store().user(2).token.isEmpty());
    }

    /** The password changes after an SMS check of the current phone (a wrong code first), and the new one logs in. */
    @Test
    public void passwordChangeAfterSmsCheckThenTheNewPasswordLogsIn() {
        loginAs(2);
        UserAct user = openVerify(R.id.pwd_layout);
        verifyCurrentPhone(user);
        type(user, R.id.text_pwd, "newpass1");
        type(user, R.id.edit_pwd_again, "newpass2");
        click(user, R.id.btn_complete);
        assertTrue(toasted("两次输入的密码不相同"));
        type(user, R.id.edit_pwd_again, "newpass1");
        click(user, R.id.btn_complete);
        waitFor("saved", () -> toasted("密码修改成功"));
        assertEquals("newpass1", store().user(2).password);

        SPUtils.clear();
        UserLoginAct act = start(UserLoginAct.class, null);
        passwordLogin(act, "13900000002", "newpass1");
        awaitStart(act, HomeTabAct.class);
    }

    /** A rotation on the SMS check and on the new password or number page builds the check again. */
    @Test
    public void aRotationOnTheAccountChecksStartsThemAgain() {
        loginAs(2);
        for (int row : new int[]{R.id.pwd_layout, R.id.mobile_layout}) {
            UserAct user = recreated(openVerify(row));
            verifyCurrentPhone(user);
            assertEquals("13900000002", text(recreated(user), R.id.text_account));
        }
    }

    /** The phone number changes (a number already taken is refused), and the new number logs in. */
    @Test
    public void phoneChangeThenTheNewNumberLogsIn() {
        loginAs(2);
        UserAct user = openVerify(R.id.mobile_layout);
        verifyCurrentPhone(user);
        type(user, R.id.text_account, "13800000001");
        click(user, R.id.tv_get_code);
        waitFor("refusal", () -> toasted("该手机号已被注册"));
        type(user, R.id.text_account, "13600000006");
        type(user, R.id.et_code, smsCode(user, "13600000006"));
        click(user, R.id.btn_complete);
        waitFor("saved", () -> toasted("手机号修改成功"));
        assertEquals("13600000006", store().user(2).mobile);

        SPUtils.clear();
        codeLogin("13600000006");
        waitFor("login", () -> Integer.valueOf(2).equals(SPUtils.get(Configs.BaseKey.getUID(), -1)));
    }

    /** The verify step on a fragment (ProFragment) also logs out on 205. */
    @Test
    public void verifyStepWithAStaleTokenLogsOut() {
        loginAs(2);
        UserAct user = openVerify(R.id.pwd_layout);
        String code = smsCode(user, "13900000002");
        store().login(store().user(2));
        type(user, R.id.et_code, code);
        click(user, R.id.btn_next);
        waitFor("logout", () -> !isLoggedIn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitStart(user, UserLoginAct.class);
        assertNull(user.findViewById(R.id.text_pwd));
    }

    // ---------------------------------------------------------------- helpers

    /** The account that the sign-in SDK's stand-in hands back for the platform. */
    private static void thirdPartyAccount(SHARE_MEDIA platform, String uid, String name) {
        Map<String, String> account = new HashMap<>();
        account.put("uid", uid);
        account.put("name", name);
        UMShareAPI.setAccountForTests(platform, account);
    }

    /** Types the number on the SMS login page and asks for a code; returns the code the SMS (log) carries. */
    private String askCode(Activity act, String mobile) {
        type(act, R.id.text_account, mobile);
        return smsCode(act, mobile);
    }

    /** The SMS login of the number, agreement ticked; returns the login screen (the reply still to come). */
    private UserLoginAct codeLogin(String mobile) {
        UserLoginAct act = start(UserLoginAct.class, null);
        type(act, R.id.et_code, askCode(act, mobile));
        click(act, R.id.image_login_check);
        click(act, R.id.btn_login);
        return act;
    }

    private static void passwordLogin(UserLoginAct act, String mobile, String password) {
        click(act, R.id.text_login_pwd);
        type(act, R.id.text_account, mobile);
        type(act, R.id.et_pwd, password);
        click(act, R.id.image_login_check);
        click(act, R.id.btn_login);
    }

    /** Picks one photo in the photo picker (a PNG in its folder) and hands it back to the registration form. */
    private static void pickPhoto(UserLoginAct act) throws Exception {
        File dir = new File(BaseApp.getApp().getCacheDir(), "pictures");
        dir.mkdirs();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "shop.png"));
        shadowOf(BaseApp.getApp()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        click(act, R.id.tv_upload);
        pickPhotos(act, dir, 1);
    }

    /** Opens settings as the app does: the member tab's gear, with the member data's userInfo. */
    private UserSettingAct openSettings() {
        HomeTabAct home = start(HomeTabAct.class, null);
        click(home, R.id.tab_member);
        waitFor("the member tab", () -> shows(home.getWindow().getDecorView(), store().user(2).username));
        click(home, R.id.img_setting);
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertNotNull(intent.getSerializableExtra("userInfo"));
        UserSettingAct act = open(UserSettingAct.class, intent);
        return act;
    }

    /** Opens settings and taps the password or phone row: UserAct, showType 10. */
    private UserAct openVerify(int row) {
        UserSettingAct settings = openSettings();
        click(settings, row);
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(10, intent.getIntExtra("showType", 0));
        UserAct user = start(UserAct.class, intent.getExtras());
        assertEquals("13900000002", text(user, R.id.text_account));
        return user;
    }

    /** The SMS check of the current phone: a wrong code is refused, the right one moves on. */
    private void verifyCurrentPhone(UserAct user) {
        String code = smsCode(user, "13900000002");
        type(user, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        click(user, R.id.btn_next);
        waitFor("refusal", () -> toasted("验证码错误或已过期"));
        type(user, R.id.et_code, code);
        click(user, R.id.btn_next);
        waitFor("next step", () -> user.findViewById(R.id.btn_next) == null);
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        idle();
    }

    private static void dialogClick(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        idle();
    }

    /** Taps 获取验证码 and returns the code the replacement logged for the number (the user reads the SMS) once the countdown runs. */
    private String smsCode(Activity a, String mobile) {
        click(a, R.id.tv_get_code);
        waitFor("SMS code for " + mobile, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return store().pendingCode(mobile) != null && text(a, R.id.tv_get_code).endsWith("S");
        });
        return store().pendingCode(mobile);
    }

    private static boolean isLoggedIn() {
        return (Boolean) SPUtils.get(Configs.BaseKey.isLogin(), false);
    }

    /** Whether the text was toasted in this test (the Umeng SDK toasts its own warning in between). */
    private static boolean toasted(String text) {
        return ShadowToast.showedToast(text);
    }

    private static java.util.List<View> views(View root) {
        java.util.List<View> out = new java.util.ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }
}
