/*
 * Robolectric tests of the member centre screens, all signed in as user 2. Each test seeds or
 * changes the shared store() served at backend.baseUrl(), starts or opens activities, clicks views
 * and then polls with waitFor until the screen or the store shows the result. Back-office and
 * other-user actions are replayed over HTTP through post, so the app meets them as server-side
 * events. Intents the app starts are caught through the Robolectric shadow and reopened with open,
 * so navigation is checked by class name and extras. Lists and badges are read only after a layout
 * pass, because RecyclerView creates its child views during layout.
 */
package com.valtavia.meihe.member;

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
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.bingoogolapple.badgeview.BGABadgeRelativeLayout;

import com.valtavia.library.BaseApp;
import com.valtavia.meihe.AppTest;
import com.valtavia.meihe.R;
import com.valtavia.meihe.base.BaseSDPath;
import com.valtavia.meihe.ui.act.shop.order.OrderDetailsAct;
import com.valtavia.meihe.ui.act.shop.order.OrderRefundDetailsAct;
import com.valtavia.meihe.ui.act.tab.HomeTabAct;
import com.valtavia.meihe.ui.act.tie.TieDetailsAct;
import com.valtavia.meihe.http.resp.UserInfoResp;
import com.valtavia.meihe.ui.act.user.UserAct;
import com.valtavia.meihe.ui.act.user.UserCustomerListAct;
import com.valtavia.meihe.ui.act.user.UserFeedbackAct;
import com.valtavia.meihe.ui.act.user.UserFeedbackListAct;
import com.valtavia.meihe.ui.act.user.UserLoginAct;
import com.valtavia.meihe.ui.act.user.UserMessageAct;
import com.valtavia.meihe.ui.act.user.UserMessageCommentAct;
import com.valtavia.meihe.ui.act.user.UserMessageDetailsAct;
import com.valtavia.meihe.ui.fragment.user.UserInviteCodeFragment;
import com.valtavia.server.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The member centre: the member tab, profile, invite code, favourites, footprints, feedback, messages. */
public class MemberTest extends AppTest {
    // ---------------------------------------------------------------- the member tab

    /** A logged-in user's tab shows the name, the order badges, the unread badge and the display mode. */
    @Test
    public void memberTabShowsProfileBadgesAndUnreadCount() {
        loginAs(2);
        // order() gives uid 2 and the status passed here, so status 1 makes this order count once
        // on the dfk_layout badge asserted below.
        Store.Order unpaid = order(1);
        store().orders.add(unpaid);
        // User 2 already has one unread message (the stale-token test reads that count as 1), so
        // this notice brings the msg_layout badge to 2.
        store().notice(2, 4, "", "您的订单已发货", 1, 0);
        // Display mode 2 is what the white username checked below depends on.
        store().settings.personal_display_mode = 2;
        HomeTabAct home = memberTab();
        TextView name = home.findViewById(R.id.text_username);
        // The profile loads asynchronously, so the colour is polled rather than read at once.
        waitFor("the display mode's white name", () -> name.getCurrentTextColor() == Color.WHITE);
        assertEquals("1", badge(home, R.id.dfk_layout));
        assertEquals("1", badge(home, R.id.dfh_layout));
        // badge returns null when the badge helper hides the badge, so null means the dsh_layout
        // count is empty.
        assertNull(badge(home, R.id.dsh_layout));
        // Read through memberPage because other tabs carry a msg_layout of the same id.
        assertEquals("2", badge(memberPage(home), R.id.msg_layout));
        assertEquals(View.GONE, home.findViewById(R.id.staff_kefu_layout).getVisibility());

        // Moving the order out of status 1 before the orders screen returns stands in for
        // cancelling it there; the tab has to fetch again to drop the badge from 1 to none.
        unpaid.status = 7;
        home.findViewById(R.id.order_dfk_layout).performClick();
        // The orders screen is opened for a result, and orderType 1 is the tab that the dfk row
        // selects.
        ShadowActivity.IntentForResult orders = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1, orders.intent.getIntExtra("orderType", -1));
        // Even a cancelled result has to make the member tab reload its counts.
        shadowOf(home).receiveResult(orders.intent, Activity.RESULT_CANCELED, null);
        waitFor("the badge of the cancelled order gone", () -> badge(home, R.id.dfk_layout) == null);
    }

    // ---------------------------------------------------------------- the profile

    /** Nickname, sex, birthday, region and avatar saved one by one; the member tab shows the new profile. */
    @Test
    public void profileEditsAreSavedAndShownOnTheMemberTab() throws Exception {
        loginAs(2);
        HomeTabAct home = memberTab();
        home.findViewById(R.id.image_user_head).performClick();
        // Kept so its result can be delivered back to the member tab at the end.
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        Activity user = open(opened.intent);
        // 演示用户 is user 2's starting nickname, as the refused-nickname test also shows.
        waitFor("the profile", () -> text(user, R.id.text_name).equals("演示用户"));

        user.findViewById(R.id.text_name).performClick();
        Dialog nick = ShadowDialog.getLatestDialog();
        // Confirming an empty nickname is refused locally with a toast, and the dialog stays open
        // for another try.
        nick.findViewById(R.id.btn_dialog_confirm).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertTrue(nick.isShowing());
        ((EditText) nick.findViewById(R.id.editView)).setText("小美");
        nick.findViewById(R.id.btn_dialog_confirm).performClick();
        waitFor("the new nickname", () -> text(user, R.id.text_name).equals("小美"));

        user.findViewById(R.id.text_sex).performClick();
        Dialog sex = ShadowDialog.getLatestDialog();
        sex.findViewById(R.id.girl_layout).performClick();
        sex.findViewById(R.id.btn_dialog_confirm).performClick();
        waitFor("the new sex", () -> text(user, R.id.text_sex).equals("女"));

        user.findViewById(R.id.text_birthday).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The wheels are found in view order: year, month, day.
        List<NumberPicker> wheels = views(picker.getWindow().getDecorView(), NumberPicker.class);
        wheels.get(0).setValue(1999);
        wheels.get(1).setValue(6);
        // 1999, 6 and 1 are shown as 1999-06-01, with month and day zero-padded.
        wheels.get(2).setValue(1);
        clickText(picker.getWindow().getDecorView(), "确定");
        waitFor("the new birthday", () -> text(user, R.id.text_birthday).equals("1999-06-01"));

        user.findViewById(R.id.text_city).performClick();
        // The region wheels fill asynchronously; waiting for three wheels with 北京市 first means the
        // values are set only once data is present.
        waitFor("the regions", () -> {
            List<NumberPicker> w = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class);
            return w.size() == 3 && w.get(0).getDisplayedValues() != null && w.get(0).getDisplayedValues()[0].equals("北京市");
        });
        Dialog regions = ShadowDialog.getLatestDialog();
        // Only the third wheel moves; index 3 there gives 海淀区, with province and city left on 北京市.
        views(regions.getWindow().getDecorView(), NumberPicker.class).get(2).setValue(3);
        clickText(regions.getWindow().getDecorView(), "确定");
        waitFor("the new region", () -> text(user, R.id.text_city).equals("北京市 北京市 海淀区"));

        // Granted before the avatar click so the photo path runs without a permission prompt.
        shadowOf(BaseApp.getApp()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        user.findViewById(R.id.img_header).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.text_photo).performClick();
        pickPhotos(user, photoDir(1), 1);
        // The stored path changes only after the upload and the profile save have both finished.
        waitFor("the avatar saved", () -> store().user(2).head_img.startsWith("/upload/f"));

        Store.User saved = store().user(2);
        // The four fields are compared as one list, so a failure shows every field at once.
        assertEquals(Arrays.asList("小美", "女", "1999-06-01", "北京市 北京市 海淀区"),
                Arrays.asList(saved.username, saved.sex, saved.birthday, saved.area));
        // Delivering the profile's result is what makes the member tab fetch and show the new
        // name.
        shadowOf(home).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        waitFor("the member tab's new name", () -> ((TextView) home.findViewById(R.id.text_username)).getText().toString().equals("小美"));
    }

    /** A rotation builds the profile and the invite code pages again, with the user's data. */
    @Test
    public void profileAndInviteCodeComeBackAfterARotation() {
        loginAs(2);
        // showType 2 opens the profile page and 1 the invite-code page; recreated rebuilds the
        // activity as a rotation would.
        UserAct profile = recreated((UserAct) userAct(2));
        waitFor("the profile again", () -> text(profile, R.id.text_name).equals("演示用户"));
        UserAct invite = recreated((UserAct) userAct(1));
        waitFor("the code again", () -> text(invite, R.id.text_invite_code).equals("DM0002"));
    }

    /** A nickname the replacement refuses (201) is toasted and leaves the profile as it was. */
    @Test
    public void refusedNicknameKeepsTheOldOne() {
        loginAs(2);
        Activity user = userAct(2);
        user.findViewById(R.id.text_name).performClick();
        Dialog nick = ShadowDialog.getLatestDialog();
        ((EditText) nick.findViewById(R.id.editView)).setText("一二三四五六七八九十一二三四五六七");
        // The nickname is seventeen characters, one more than the sixteen the refusal toast names.
        nick.findViewById(R.id.btn_dialog_confirm).performClick();
        waitFor("the refusal", () -> "昵称最多16个字".equals(ShadowToast.getTextOfLatestToast()));
        // Both the store and the screen must keep the old name after the refusal.
        assertEquals("演示用户", store().user(2).username);
        assertEquals("演示用户", text(user, R.id.text_name));
    }

    // ---------------------------------------------------------------- the invite code

    /** The code, its rule and the counting-down expiry; the poster is saved to the album. */
    @Test
    public void inviteCodeCountsDownAndSavesThePoster() throws Exception {
        loginAs(2);
        HomeTabAct home = memberTab();
        home.findViewById(R.id.text_invite).performClick();
        Activity invite = open(shadowOf(home).getNextStartedActivity());
        assertEquals("DM0002", text(invite, R.id.text_invite_code));
        assertEquals(store().settings.yqm_rule_desc_app, text(invite, R.id.text_rule));
        // The expiry is in epoch seconds, so the remaining time is compared with 29 days,
        // 2,505,600 seconds.
        long left = store().user(2).invit_expire_at - System.currentTimeMillis() / 1000;
        assertTrue(left > 29 * 86400);
        // One second on the main looper's clock lets the countdown tick once.
        later(Duration.ofSeconds(1));
        String first = text(invite, R.id.text_end_time);
        // With an expiry exactly 30 days out, one second later shows 29天23小时59分59秒; the pattern
        // allows seconds 50 to 59 for slack, and 30天00小时00分00秒 for a display that has not yet
        // ticked.
        assertTrue(first, first.matches("(29天23小时59分5\\d秒|30天00小时00分00秒)"));
        later(Duration.ofSeconds(1));
        // A second tick has to change the text, which shows the countdown is live rather than set
        // once.
        assertFalse(first.equals(text(invite, R.id.text_end_time)));

        // The invite page is the first fragment of UserAct.
        UserInviteCodeFragment page = (UserInviteCodeFragment) ((UserAct) invite).getSupportFragmentManager().getFragments().get(0);
        waitFor("the poster", () -> !page.getImgUrl().isEmpty());
        // The poster is named from the code in lower case and must exist as an upload in the
        // store.
        assertEquals(backend.baseUrl() + "/upload/yqm-dm0002.png", page.getImgUrl());
        assertNotNull(store().upload("/upload/yqm-dm0002.png"));
        shadowOf(BaseApp.getApp()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        invite.findViewById(R.id.yqImgBtn).performClick();
        Dialog poster = ShadowDialog.getLatestDialog();
        // Lays out the poster dialog so its views are measured before the save.
        layout(poster.getWindow().getDecorView());
        File album = new File(BaseSDPath.BASE_ALBUM_IMG_PATH);
        // The album folder may not exist before the first save, hence zero then.
        int before = album.exists() ? album.list().length : 0;
        poster.findViewById(R.id.yqImgSavePhotoBtn).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Exactly one new file is expected in the album.
        assertEquals(before + 1, album.list().length);
        assertFalse(poster.isShowing());
    }

    // ---------------------------------------------------------------- favourites, footprints

    /** Favourites, the latest first; a row opens its product; removal asks first: 取消 keeps it, 确定 removes it. */
    @Test
    public void favouritesOpenTheProductAndOneIsRemoved() {
        loginAs(2);
        // With the latest first, product 3 comes to row 0 and product 1 to row 1.
        store().user(2).collects.addAll(Arrays.asList(1, 3));
        HomeTabAct home = memberTab();
        home.findViewById(R.id.collection_layout).performClick();
        Activity collection = open(shadowOf(home).getNextStartedActivity());
        RecyclerView list = collection.findViewById(R.id.recyclerView);
        waitFor("two favourites", () -> rows(list).size() == 2);
        assertEquals("露屿 丝绒口红 #01", texts(rows(list).get(0)).get(0));
        assertTrue(shows(rows(list).get(1), "山岚 修护面霜 50g"));

        rows(list).get(1).findViewById(R.id.itemLayout).performClick();
        // Row 1 is product 1, so its click carries pId 1.
        assertEquals(1, shadowOf(collection).getNextStartedActivity().getIntExtra("pId", 0));
        rows(list).get(0).findViewById(R.id.img_delete).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(shows(ask.getWindow().getDecorView(), "确定要取消关注该商品吗？"));
        // 取消 must leave both rows and the stored list untouched; idle lets any pending work finish
        // before counting.
        ask.findViewById(R.id.tv_cancel).performClick();
        idle();
        assertEquals(2, rows(list).size());
        assertEquals(Arrays.asList(1, 3), store().user(2).collects);
        rows(list).get(0).findViewById(R.id.img_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitFor("the favourite gone", () -> rows(list).size() == 1);
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        // Removing row 0, product 3, leaves only product 1.
        assertEquals(Arrays.asList(1), store().user(2).collects);
    }

    /** Footprints grouped by day, the latest first; a row opens the product, whose page records the look; one deleted goes. */
    @Test
    public void footprintsAreGroupedByDayAndOneIsDeleted() {
        loginAs(2);
        // Three looks on two days: 04-02 holds product 3 at 11:00 above product 1 at 10:00, and
        // 04-01 holds product 5.
        look(5, "2024-04-01 09:00:00");
        look(1, "2024-04-02 10:00:00");
        look(3, "2024-04-02 11:00:00");
        HomeTabAct home = memberTab();
        home.findViewById(R.id.record_layout).performClick();
        Activity record = open(shadowOf(home).getNextStartedActivity());
        RecyclerView days = record.findViewById(R.id.recyclerView);
        waitFor("two days", () -> rows(days).size() == 2);
        List<String> first = texts(rows(days).get(0));
        assertEquals("2024-04-02", first.get(0));
        assertTrue(first.indexOf("露屿 丝绒口红 #01") < first.indexOf("山岚 修护面霜 50g"));
        // subList(0, 2) takes the day header and the first product name of the older day.
        assertEquals(Arrays.asList("2024-04-01", "栖木 木香洗发水 500ml"), texts(rows(days).get(1)).subList(0, 2));

        // Each day row holds its own nested list of products.
        RecyclerView latest = rows(days).get(0).findViewById(R.id.rv_subitem);
        rows(latest).get(1).findViewById(R.id.itemLayout).performClick();
        Intent detail = shadowOf(record).getNextStartedActivity();
        assertEquals(1, detail.getIntExtra("pId", 0));
        open(detail);
        // Opening the product page must record a new look dated today; the first ten characters of
        // Store.now() are the yyyy-MM-dd part.
        waitFor("today's look kept", () -> store().footprints.stream().anyMatch(f -> f.product_id == 1 && f.create_time.startsWith(Store.now().substring(0, 10))));

        // Row 0 of the latest day is product 3.
        rows(latest).get(0).findViewById(R.id.img_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitFor("the footprint gone", () -> !showsNow(days, "露屿 丝绒口红 #01"));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // 3 seeded looks plus today's makes 4, and deleting one leaves 3.
        assertEquals(3, store().footprints.size());
        assertTrue(store().footprints.stream().noneMatch(f -> f.product_id == 3));
    }

    // ---------------------------------------------------------------- feedback

    /** A type, a text and two photos are sent; my feedback lists it, and the reply once given. */
    @Test
    public void feedbackWithPhotosIsListedWithItsReply() throws Exception {
        loginAs(2);
        HomeTabAct home = memberTab();
        home.findViewById(R.id.img_setting).performClick();
        // The settings screen is opened for a result, so its intent is taken from that record.
        Activity settings = open(shadowOf(home).getNextStartedActivityForResult().intent);
        settings.findViewById(R.id.feedback_layout).performClick();
        UserFeedbackAct act = (UserFeedbackAct) open(shadowOf(settings).getNextStartedActivity());
        // Validation runs in order: the type first, then the description.
        act.findViewById(R.id.btn_submit).performClick();
        assertEquals("请选择问题类型", ShadowToast.getTextOfLatestToast());

        act.findViewById(R.id.text_problem_type).performClick();
        waitFor("the types", () -> ShadowDialog.getLatestDialog() != null
                && !views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).isEmpty());
        Dialog types = ShadowDialog.getLatestDialog();
        // Wheel index 1 is 商品问题, which the store records as type 2 below.
        views(types.getWindow().getDecorView(), NumberPicker.class).get(0).setValue(1);
        clickText(types.getWindow().getDecorView(), "确定");
        assertEquals("商品问题", text(act, R.id.text_problem_type));
        act.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入问题描述", ShadowToast.getTextOfLatestToast());

        ((EditText) act.findViewById(R.id.et_remark)).setText("面霜收到时瓶盖裂了");
        ViewGroup photos = act.findViewById(R.id.snpl_photos);
        // The last child of the photo grid is the add tile.
        photos.getChildAt(photos.getChildCount() - 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.text_photo).performClick();
        pickPhotos(act, photoDir(2), 2);
        // Two of the three allowed photos are attached.
        assertEquals("上传图片(2/3)", text(act, R.id.text_img_count));
        while (shadowOf(act).getNextStartedActivity() != null) ;
        // The photo picking above started activities that were drained first, so the wait below
        // sees only the screen opened after submit.
        act.findViewById(R.id.btn_submit).performClick();
        // peek leaves the intent in place so it can be opened afterwards.
        waitFor("my feedback opened", () -> shadowOf(act).peekNextStartedActivity() != null);
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
        // After a successful submit the grid is reset to the add tile alone.
        assertEquals("the photos cleared, the add tile stays", 1, photos.getChildCount());
        assertEquals("+", ((TextView) photos.getChildAt(0)).getText().toString());
        Store.Feedback f = store().feedbacks.get(0);
        // uid 2, type 2, the text and two images are stored.
        assertEquals(Arrays.asList(2, 2, "面霜收到时瓶盖裂了", 2), Arrays.asList(f.uid, f.type, f.content, f.images.size()));

        Activity list = open(shadowOf(act).getNextStartedActivity());
        assertEquals(UserFeedbackListAct.class, list.getClass());
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitFor("the feedback", () -> showsNow(rows, "面霜收到时瓶盖裂了"));
        assertTrue(shows(rows, "【商品问题】") && shows(rows, "处理中"));
        // The nested rv_item shows the two photos of that feedback.
        assertEquals(2, ((RecyclerView) rows(rows).get(0).findViewById(R.id.rv_item)).getAdapter().getItemCount());

        // The back-office reply goes over HTTP and must leave a message titled 您的反馈已处理 last.
        post("/Admin/fankui_reply", "{\"id\":\"" + f.id + "\",\"content\":\"已为您补发新品\"}");
        assertEquals("您的反馈已处理", store().messages.get(store().messages.size() - 1).title);
        // A fresh list activity is started so the reply is fetched anew; the status moves from 处理中
        // to 已处理.
        Activity again = start(UserFeedbackListAct.class, null);
        RecyclerView answered = again.findViewById(R.id.recyclerView);
        waitFor("the reply", () -> showsNow(answered, "已为您补发新品") && shows(answered, "已处理"));
    }

    // ---------------------------------------------------------------- messages

    /** Notices (an order shipped and a refund agreed by the back office among them) with the unread counts of comments and likes; each opens its screen, and is read afterwards. */
    @Test
    public void noticesOpenTheirScreensAndAreReadOnceShown() {
        loginAs(2);
        // The back office ships order 1, which adds a shipping notice.
        post("/Admin/ship_order", "{\"order_id\":\"1\"}");
        // An after-sale record id 3 on order 1 in status 1, which the back office then agrees to,
        // adding the refund notice.
        Store.AfterSale refund = new Store.AfterSale();
        refund.id = 3;
        refund.uid = 2;
        refund.order_id = 1;
        refund.status = 1;
        refund.reason_id = 1;
        store().after_sales.add(refund);
        post("/Admin/after_handle", "{\"id\":\"3\",\"action\":\"agree\"}");
        Store.Post post = Store.find(store().posts, 2);
        // Two forum notices from user 1 on post 2; the centre counts these on the comment_layout
        // and fabulous_layout badges, one each, not in the list.
        store().postNotice(2, 3, post, store().user(1), "颜色好看", null);
        store().postNotice(2, 2, post, store().user(1), "", null);
        HomeTabAct home = memberTab();
        // 5 = three listed notices (refund, shipping, welcome) plus the two forum notices.
        assertEquals("5", badge(memberPage(home), R.id.msg_layout));
        memberPage(home).findViewById(R.id.msg_layout).performClick();
        UserMessageAct act = (UserMessageAct) open(shadowOf(home).getNextStartedActivity());
        RecyclerView list = act.findViewById(R.id.recyclerView);
        waitFor("three notices", () -> rows(list).size() == 3);
        assertEquals("1", badge(act, R.id.comment_layout));
        assertEquals("1", badge(act, R.id.fabulous_layout));
        // The newest notice comes first and is marked 新 while unread.
        assertTrue(shows(rows(list).get(0), "您的退款申请已同意") && shows(rows(list).get(0), "新"));
        assertTrue(shows(rows(list).get(1), "您的订单 202403150001 已发货") && shows(rows(list).get(2), "欢迎加入"));

        // Each row maps to a screen: the refund row passes the after-sale id 3, the shipping row
        // order 1, the welcome row message 1.
        Class<?>[] screens = {OrderRefundDetailsAct.class, OrderDetailsAct.class, UserMessageDetailsAct.class};
        int[] ids = {3, 1, 1};
        for (int i = 0; i < 3; i++) {
            rows(list).get(i).findViewById(R.id.itemLayout).performClick();
            Intent next = shadowOf(act).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // The first two rows carry orderId, the welcome row msgId.
            assertEquals(ids[i], next.getIntExtra(i < 2 ? "orderId" : "msgId", 0));
        }
        // Showing the list marks its notices read (types 1 and 4 here); the two forum notices stay
        // unread, leaving 2.
        assertTrue(store().messages.stream().filter(m -> m.type == 1 || m.type == 4).allMatch(m -> m.is_read == 1));
        assertEquals(2, store().unreadMessages(store().user(2)));
    }

    /** Another user's comment, reply and like on my post, each opening the post; the counts drop on the way back. */
    @Test
    public void commentsAndLikesOnMyPostsOpenThePost() {
        loginAs(2);
        Store.Comment mine = new Store.Comment();
        // A comment by user 2 on post 2 gives user 1 something to reply to.
        mine.id = Store.nextId(store().comments);
        mine.return_id = 2;
        mine.uid = 2;
        mine.content = "两个颜色都很日常";
        store().comments.add(mine);
        asKefuAccount("/invitation/add_reply", "\"return_id\":\"2\",\"content\":\"颜色好看\"");
        // A reply to that comment, with xt_pid and pid both pointing at it, makes the second
        // comment notice.
        asKefuAccount("/invitation/add_reply", "\"return_id\":\"2\",\"xt_pid\":\"" + mine.id + "\",\"pid\":\"" + mine.id + "\",\"content\":\"我也买了\"");
        // A like from user 1 on target 2 adds one to the likes count.
        asKefuAccount("/follow/set_follow", "\"type\":\"2\",\"target_id\":\"2\"");
        UserMessageAct centre = start(UserMessageAct.class, null);
        // A comment and a reply make 2 on the comment badge.
        waitFor("the counts", () -> "2".equals(badge(centre, R.id.comment_layout)));

        centre.findViewById(R.id.comment_message_layout).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(centre).getNextStartedActivityForResult();
        Activity comments = open(opened.intent);
        RecyclerView list = comments.findViewById(R.id.recyclerView);
        waitFor("two comments", () -> rows(list).size() == 2);
        // The reply is newest and shows both the reply and the comment it answers.
        assertTrue(shows(rows(list).get(0), "回复演示用户：我也买了") && shows(rows(list).get(0), "演示用户：两个颜色都很日常"));
        assertTrue(shows(rows(list).get(1), "颜色好看") && shows(rows(list).get(1), "口红试色"));
        // Only the post area of a row opens the post, with tieId 2.
        rows(list).get(1).findViewById(R.id.tie_layout).performClick();
        Intent tie = nextStarted(comments, TieDetailsAct.class);
        assertEquals(2, tie.getIntExtra("tieId", 0));
        while (shadowOf(comments).getNextStartedActivity() != null) ;
        // With earlier intents drained, a click on the avatar of this row must start nothing.
        rows(list).get(1).findViewById(R.id.img_head).performClick();
        assertNull(shadowOf(comments).getNextStartedActivity());

        // Returning from the comments list must clear its count while the like stays at 1.
        shadowOf(centre).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        waitFor("the comment count gone", () -> badge(centre, R.id.comment_layout) == null);
        assertEquals("1", badge(centre, R.id.fabulous_layout));
        Bundle likes = new Bundle();
        // type 2 selects the likes list in UserMessageCommentAct.
        likes.putInt("type", 2);
        Activity liked = start(UserMessageCommentAct.class, likes);
        waitFor("the like", () -> showsNow(liked.findViewById(R.id.recyclerView), "赞了你的动态"));
        // Once the likes are shown too, nothing is left unread.
        assertEquals(0, store().unreadMessages(store().user(2)));
    }

    // ---------------------------------------------------------------- customers and sales

    /** The customers my invite code brought in, one opening their page; their paid orders with my share. */
    @Test
    public void invitedCustomersAndTheirSales() {
        loginAs(2);
        // Both customers get inviter 2, which makes them user 2's customers.
        Store.User wang = customer("13700000011", "小王");
        Store.User li = customer("13700000012", "小李");
        paid(wang, 159, "2024-04-02 10:00:00");
        paid(li, 99, "2024-04-03 10:00:00");
        // An order in status 1 for 小李 must not be counted among the paid sales.
        store().orders.add(order(1));
        store().orders.get(store().orders.size() - 1).uid = li.uid;
        Bundle extras = new Bundle();
        UserInfoResp me = new UserInfoResp();
        me.invit_code = "DM0002";
        // The customer page takes the profile as a serialized UserInfoResp, and only the invite
        // code is set here.
        extras.putSerializable("userInfo", me);
        Activity act = start(UserCustomerListAct.class, extras);
        RecyclerView list = act.findViewById(R.id.recyclerView);
        waitFor("two customers", () -> rows(list).size() == 2);
        assertEquals("已邀请 2 人", text(act, R.id.personal_count));
        // 小李, added second, is listed first.
        assertEquals(Arrays.asList("小李", "小王"), Arrays.asList(texts(rows(list).get(0)).get(0), texts(rows(list).get(1)).get(0)));
        rows(list).get(1).performClick();
        assertEquals(wang.uid, shadowOf(act).getNextStartedActivity().getIntExtra("userId", 0));

        clickText(act.getWindow().getDecorView(), "我的业绩");
        Activity sales = open(shadowOf(act).getNextStartedActivity());
        RecyclerView orders = sales.findViewById(R.id.recyclerView);
        waitFor("two orders", () -> rows(orders).size() == 2);
        // 159 + 99 = 258.
        assertTrue(text(sales, R.id.text_total_price).startsWith("258"));
        // Latest payment first; the share is 5%, 99 × 0.05 = 4.95 and 159 × 0.05 = 7.95.
        assertTrue(shows(rows(orders).get(0), "小李") && shows(rows(orders).get(0), "4.95"));
        assertTrue(shows(rows(orders).get(1), "小王") && shows(rows(orders).get(1), "7.95"));
    }

    /** A token replaced by a login elsewhere (205): the screen says so, clears the login and opens the login screen. */
    @Test
    public void staleTokenLogsOutOfTheMessageCentre() {
        loginAs(2);
        // A second login for user 2 issues a new token that replaces the one the app holds.
        store().login(store().user(2));
        UserMessageAct act = start(UserMessageAct.class, null);
        waitFor("the refusal", () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // The login screen is opened only after a delay, so the clock is moved on a second first.
        later(Duration.ofSeconds(1));
        nextStarted(act, UserLoginAct.class);
        // The refused request marks nothing read, so the welcome notice stays unread.
        assertEquals(1, store().unreadMessages(store().user(2)));
    }

    // ---------------------------------------------------------------- helpers

    /** The home screen on its 我的 tab, once the profile is shown. */
    private HomeTabAct memberTab() {
        // The profile on the tab loads asynchronously, so the wait lays the screen out each try
        // before reading the name.
        HomeTabAct home = start(HomeTabAct.class, null);
        home.findViewById(R.id.tab_member).performClick();
        waitFor("the member tab's profile", () -> {
            layout(home.getWindow().getDecorView());
            TextView name = home.findViewById(R.id.text_username);
            return name != null && name.getText().toString().equals(store().user(2).username);
        });
        return home;
    }

    /** UserAct on a page as the member tab opens it, with the profile it passes. */
    private Activity userAct(int showType) {
        HomeTabAct home = memberTab();
        // The profile page is opened from the avatar for a result, the invite page from its link
        // as a plain start, so the intent is taken from the matching record.
        home.findViewById(showType == 2 ? R.id.image_user_head : R.id.text_invite).performClick();
        Intent intent = showType == 2 ? shadowOf(home).getNextStartedActivityForResult().intent : shadowOf(home).getNextStartedActivity();
        assertEquals(UserAct.class.getName(), intent.getComponent().getClassName());
        Activity user = open(intent);
        // The page counts as ready once the field for that page is not empty.
        waitFor("the page", () -> !text(user, showType == 2 ? R.id.text_name : R.id.text_invite_code).isEmpty());
        return user;
    }

    /** A forum call of uid 1 (the other user here), over HTTP as the app sends it. */
    private void asKefuAccount(String path, String fields) {
        // fields is appended raw after a comma, so callers pass quoted key-value pairs without
        // braces; the token comes from a fresh login of user 1.
        post(path, "{\"uid\":\"1\",\"token\":\"" + store().login(store().user(1)) + "\"," + fields + "}");
    }

    /**
     * Sends JSON to the /app prefix and asserts a code of 200 in the reply body;
     * try-with-resources closes the response.
     */
    private static void post(String path, String body) {
        Request request = new Request.Builder().url(backend.baseUrl() + "/app" + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, json(response.body().string()).get("code").getAsInt());
        } catch (java.io.IOException e) {
            // IOException becomes an AssertionError so the tests need not declare it.
            throw new AssertionError(e);
        }
    }

    /** A look of user 2 at the product page at that time, as the page keeps it. */
    private void look(int productId, String time) {
        // The id comes from Store.nextId over the existing footprints, so repeated looks do not
        // share an id.
        Store.Footprint f = new Store.Footprint();
        f.id = Store.nextId(store().footprints);
        f.uid = 2;
        f.product_id = productId;
        f.create_time = time;
        store().footprints.add(f);
    }

    /**
     * The store creates the user from the mobile, and inviter 2 ties them to user 2's invite list.
     */
    private Store.User customer(String mobile, String name) {
        Store.User c = store().addUser(mobile);
        c.username = name;
        c.inviter = 2;
        return c;
    }

    /**
     * Status 2 with a price and a pay time is what the sales list counts.
     */
    private void paid(Store.User buyer, double price, String time) {
        Store.Order o = order(2);
        o.uid = buyer.uid;
        o.pay_price = price;
        o.pay_time = time;
        store().orders.add(o);
    }

    /**
     * Owned by uid 2 unless the caller changes it.
     */
    private Store.Order order(int status) {
        Store.Order o = new Store.Order();
        o.id = Store.nextId(store().orders);
        o.uid = 2;
        o.status = status;
        // id 3 gives 202404010003; a two-digit id makes the number one digit longer.
        o.order_number = "20240401000" + o.id;
        return o;
    }

    /**
     * Resolves the class named by the intent so it can be started with that intent; a name that
     * fails to load becomes an assertion failure.
     */
    private static Activity open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return open(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The member tab's page (the forum and shop tabs have a message icon of the same id). */
    private static View memberPage(HomeTabAct home) {
        // Tag 4 is the member tab's fragment; requireView throws if that fragment has no view yet.
        return home.getSupportFragmentManager().findFragmentByTag("4").requireView();
    }

    /** The badge a BGABadgeRelativeLayout shows, or null when hidden. */
    private static String badge(Activity activity, int id) {
        return badge(activity.getWindow().getDecorView(), id);
    }

    /**
     * Lays out the whole window first so the badge state read is current.
     */
    private static String badge(View root, int id) {
        layout(root.getRootView());
        BGABadgeRelativeLayout view = root.findViewById(id);
        return view.getBadgeViewHelper().isShowBadge() ? view.getBadgeViewHelper().getBadgeText() : null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The rows a list shows, laid out on a phone-sized screen. */
    private static List<View> rows(RecyclerView list) {
        // Only attached children are returned, the rows RecyclerView has laid out, not every item
        // in the adapter.
        layout(list.getRootView());
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    /**
     * Like shows, but after a fresh layout, so rows that just changed are seen.
     */
    private static boolean showsNow(View root, String text) {
        layout(root.getRootView());
        return shows(root, text);
    }

    /**
     * Moves the main looper's clock forward and runs what falls due, such as countdown ticks and
     * delayed starts.
     */
    private static void later(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

}
