/*
 * Drives the posting screens under Robolectric against the Store returned by store(), then checks
 * what that store holds. Each test logs in with loginAs and starts a screen with start, or builds
 * the next screen from the intent the previous one recorded. Results travel back by hand with
 * receiveResult, because Robolectric only records started activities and never launches them. The
 * helpers at the end act as the user's gestures: pickCategory turns the dialog's NumberPicker,
 * pickPhotos writes two PNG files and picks from them, pickProduct runs the product search, and
 * draft puts unpublished posts straight into the store. The post count taken before each test lets
 * assertions tell whether anything new was stored.
 */
package com.valtavia.meihe.posting;

import static org.junit.Assert.assertArrayEquals;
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
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;


import com.valtavia.library.BaseApp;
import com.valtavia.meihe.AppTest;
import com.valtavia.meihe.R;
import com.valtavia.meihe.http.resp.TieResp;
import com.valtavia.meihe.ui.act.tab.HomeTabAct;
import com.valtavia.meihe.ui.act.tie.TieDraftsAct;
import com.valtavia.meihe.ui.act.tie.TieDraftsReleaseAct;
import com.valtavia.meihe.ui.act.tie.TiePersonalAct;
import com.valtavia.meihe.ui.act.tie.TieProductAct;
import com.valtavia.meihe.ui.act.tie.TieReleaseImageAct;
import com.valtavia.meihe.ui.act.tie.TieReleaseSuccessAct;
import com.valtavia.meihe.ui.act.tie.TieReleaseVideoAct;
import com.valtavia.meihe.ui.act.tie.TieVideoListAct;
import com.valtavia.meihe.ui.act.video.VideoAct;
import com.valtavia.meihe.ui.fragment.tab.TabMeiHeFragment;
import com.valtavia.meihe.ui.fragment.tab.TabMeiHeIndexFragment;
import com.valtavia.meihe.ui.act.user.UserLoginAct;
import com.valtavia.server.Store;
import com.zhaoss.weixinrecorded.activity.VideoRecordedActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/** A post with images, a post with a video, linking a product, drafts. */
public class PostingTest extends AppTest {
    /** The posts the replacement holds before the test acts. */
    private int seeded;

    /**
     * Runs before every test. It records the post count, so a later store().posts.size() == seeded
     * means the test stored nothing, and it grants the camera, audio and storage permissions the
     * recorder and gallery paths check for.
     */
    @Before
    public void grantCameraAndStorage() {
        seeded = store().posts.size();
        shadowOf(BaseApp.getApp()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // ---------------------------------------------------------------- a post with images

    /** The forum tab's plus, 图文: a category, a title, two photos; the post keeps both images and shows in the feed. */
    @Test
    public void imagePostFromTheForumTabIsStoredAndShowsInTheFeed() throws Exception {
        // User 2 is the author: the stored post's uid and the personal page opened at the end are
        // both checked against this id.
        loginAs(2);
        HomeTabAct home = start(HomeTabAct.class, null);
        // R.id.image is the picture entry of the plus dialog; openRelease returns the release
        // screen built from the intent the tab recorded.
        TieReleaseImageAct act = openRelease(home, R.id.image, TieReleaseImageAct.class);
        type(act, R.id.edit_tie_title, "两支口红的日常试色");
        // Picker index 1 is the second category: the form shows its title, and the stored post
        // below carries category_id 2.
        pickCategory(act, 1);
        assertEquals("护肤心得", text(act, R.id.text_brand));
        pickPhotos(act, 2);
        // The counter shows picked images out of a limit of nine, here 2 of 9.
        assertEquals("上传图片(2/9)", text(act, R.id.img_count));

        // toolbar_right_text comes from the library module's toolbar and acts as the publish
        // button on every release form here.
        click(act.findViewById(com.valtavia.library.R.id.toolbar_right_text));
        Intent success = awaitStart(act, TieReleaseSuccessAct.class);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        // last() is the newest post, because the store appends posts at the end of its list.
        Store.Post post = last();
        assertEquals(post.id, success.getIntExtra("tieId", 0));
        assertEquals(2, post.uid);
        assertEquals("两支口红的日常试色", post.title);
        assertEquals(2, post.category_id);
        // Status 1 marks a published post; the drafts seeded by draft() carry status 0.
        assertEquals(1, post.status);
        assertEquals(0, post.product_id);
        assertEquals(2, post.images.size());
        // Images keep the gallery order, newest file first: a.png at 30x40, then b.png at 50x20,
        // which pickPhotos dates a minute earlier.
        assertImage(post.images.get(0), 30, 40);
        assertImage(post.images.get(1), 50, 20);
        // The form finishes after a delay, so the main looper is advanced half a second before
        // isFinishing is read.
        later(Duration.ofMillis(500));
        assertTrue(act.isFinishing());

        // The success screen is built from the recorded intent, so it receives the same tieId
        // extra the form sent.
        TieReleaseSuccessAct done = Robolectric.buildActivity(TieReleaseSuccessAct.class, success).setup().get();
        assertTrue(shows(done.getWindow().getDecorView(), "若长时间未审核，您可联系我们的客服：" + store().settings.kefu_mobile));

        // A fresh home screen loads the feed again, so it picks up the post just stored.
        HomeTabAct again = start(HomeTabAct.class, null);
        click(again.findViewById(R.id.tab_meihe));
        // The forum tab's first child fragment is the feed whose adapter is read below.
        TabMeiHeFragment feed = forumTab(again).getFragments().get(0);
        waitFor("the new post first in the feed", () -> feed.getMAdapter() != null && !feed.getMAdapter().getData().isEmpty());
        TieResp first = feed.getMAdapter().getData().get(0);
        assertEquals(post.id, first.id);
        // Only the end of the url is compared, so a host prefix the feed puts before the stored
        // url does not matter; the size comes from the first image (30x40).
        assertTrue(first.icon_url.endsWith(post.images.get(0).url));
        assertEquals(30, first.icon_width);
        assertEquals(40, first.icon_height);

        Bundle me = new Bundle();
        me.putInt("userId", 2);
        TiePersonalAct page = start(TiePersonalAct.class, me);
        // The personal page must list the new post first, so it is ordered newest first.
        waitFor("the new post first on my page", () -> page.getMAdapter() != null && page.getMAdapter().getItemCount() > 0
                && page.getMAdapter().getData().get(0).id == post.id);
    }

    /** The release dialog's 取消 opens no screen; back with nothing filled closes the form and stores nothing. */
    @Test
    public void cancelAndBackOnAnEmptyFormLeaveNothing() {
        loginAs(2);
        HomeTabAct home = start(HomeTabAct.class, null);
        click(home.findViewById(R.id.tab_meihe));
        TabMeiHeIndexFragment forum = forumTab(home);
        waitFor("the categories", () -> forum.getMServerTabList() != null);
        click(forum.requireView().findViewById(R.id.img_add));
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.findViewById(R.id.img_cancel));
        // 取消 only closes the dialog; the next line checks that no release screen was requested.
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(home).getNextStartedActivityForResult());

        TieReleaseImageAct act = openRelease(home, R.id.image, TieReleaseImageAct.class);
        type(act, R.id.edit_tie_title, "只写了标题");
        // A form holding only a title still finishes on back, and the post count stays at the
        // seeded value.
        click(act.findViewById(com.valtavia.library.R.id.toolbar_back));
        assertTrue(act.isFinishing());
        assertEquals(seeded, store().posts.size());
    }

    /** Each empty field the form checks is named in a toast, and nothing is uploaded or posted. */
    @Test
    public void publishingAnIncompleteFormNamesTheMissingField() throws Exception {
        loginAs(2);
        // Started directly with the brands() extras instead of through the forum tab, so the
        // category picker has two rows with ids 1 and 2.
        TieReleaseImageAct act = start(TieReleaseImageAct.class, brands());
        View publish = act.findViewById(com.valtavia.library.R.id.toolbar_right_text);
        // The checks fire one at a time in a fixed order (title, then category, then at least one
        // image), and each press reports only the first empty field.
        click(publish);
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        type(act, R.id.edit_tie_title, "好物");
        click(publish);
        assertEquals("请选择分类", ShadowToast.getTextOfLatestToast());
        pickCategory(act, 0);
        click(publish);
        assertEquals("最少上传一张图片", ShadowToast.getTextOfLatestToast());
        assertEquals(seeded, store().posts.size());
        // The store holds no upload with id 1, which shows publishing sent no file; no photo was
        // picked in this test.
        assertNull(store().upload(1));
    }

    /** Back on a filled form offers a draft: 保存 stores it apart from the feed, with no success page. */
    @Test
    public void leavingAFilledFormSavesADraft() throws Exception {
        loginAs(2);
        TieReleaseImageAct act = start(TieReleaseImageAct.class, brands());
        type(act, R.id.edit_tie_title, "还没写完的面霜心得");
        pickCategory(act, 0);
        pickPhotos(act, 1);
        click(act.findViewById(com.valtavia.library.R.id.toolbar_back));
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(shows(tips.getWindow().getDecorView(), "是否保存草稿"));
        // tv_confirm is the dialog's 保存 button, which stores the form as a draft instead of
        // posting it.
        click(tips.findViewById(R.id.tv_confirm));
        // Saving is asynchronous, so the test polls until the store has grown by exactly one post.
        waitFor("the draft saved", () -> store().posts.size() == seeded + 1);
        Store.Post draft = last();
        // Status 0 keeps the draft out of the feed.
        assertEquals(0, draft.status);
        assertEquals("还没写完的面霜心得", draft.title);
        waitFor("the toast", () -> "已保存到草稿箱".equals(ShadowToast.getTextOfLatestToast()));
        later(Duration.ofMillis(500));
        assertTrue(act.isFinishing());
        // opened drains every recorded start, so this checks that no success screen was requested
        // at any point.
        assertFalse(opened(act, TieReleaseSuccessAct.class));
    }

    /** A refused release (the category was withdrawn meanwhile) stores nothing; the retry sends every image again. */
    @Test
    public void retryAfterARefusalPostsAllImages() throws Exception {
        loginAs(2);
        TieReleaseImageAct act = start(TieReleaseImageAct.class, brands());
        type(act, R.id.edit_tie_title, "两张图");
        pickCategory(act, 1);
        pickPhotos(act, 2);
        // Removing the picked category (index 1) from the store after the form was filled makes
        // the store refuse the release, which it reports as 请选择分类 even though the form had a
        // category.
        Store.PostCategory withdrawn = store().post_categories.remove(1);
        click(act.findViewById(com.valtavia.library.R.id.toolbar_right_text));
        waitFor("the refusal", () -> "请选择分类".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(seeded, store().posts.size());

        // The category is appended at the end of the list, not put back at index 1; the form still
        // holds its id, so the retry is accepted.
        store().post_categories.add(withdrawn);
        click(act.findViewById(com.valtavia.library.R.id.toolbar_right_text));
        awaitStart(act, TieReleaseSuccessAct.class);
        // Exactly two images, with their sizes, show that the retry sent both photos again and
        // kept none twice.
        assertEquals(2, last().images.size());
        assertImage(last().images.get(0), 30, 40);
        assertImage(last().images.get(1), 50, 20);
    }

    /** An expired login (the account signed in elsewhere) gets 205: logged out, sent to the login, nothing posted. */
    @Test
    public void expiredLoginIsLoggedOutAndNothingPosted() throws Exception {
        loginAs(2);
        TieReleaseImageAct act = start(TieReleaseImageAct.class, brands());
        type(act, R.id.edit_tie_title, "换了设备");
        pickCategory(act, 0);
        pickPhotos(act, 1);
        // A fresh login for the same user in the store stands for the account signing in
        // elsewhere, so the session the app holds no longer matches.
        store().login(store().user(2));
        click(act.findViewById(com.valtavia.library.R.id.toolbar_right_text));
        // Each poll advances the looper a second, because the move to the login page is delayed
        // after the 205 answer; peek leaves the started intent in the queue.
        waitFor("the login page", () -> {
            later(Duration.ofSeconds(1));
            Intent i = shadowOf(act).peekNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(UserLoginAct.class.getName());
        });
        assertEquals(seeded, store().posts.size());
    }

    // ---------------------------------------------------------------- a post with a video

    /** 视频: a recorded video (its length shown, a preview), a cover, a category and a title; both files are uploaded. */
    @Test
    public void videoPostRecordsPreviewsAndUploadsCoverAndVideo() throws Exception {
        loginAs(2);
        // The bytes are not a valid video; they only need to survive the trip from recorder to
        // upload unchanged, which the last assertion checks byte for byte.
        byte[] clip = "not really an mp4, but bytes to carry".getBytes("UTF-8");
        File source = File.createTempFile("clip", ".mp4");
        Files.write(source.toPath(), clip);
        // The recorder screen is pointed at this file through a system property, so 录制 yields a
        // path whose content is clip.
        System.setProperty("video.recorder.source", source.getPath());
        HomeTabAct home = start(HomeTabAct.class, null);
        TieReleaseVideoAct act = openRelease(home, R.id.video_layout, TieReleaseVideoAct.class);
        type(act, R.id.edit_tie_title, "三十秒上妆");
        pickCategory(act, 0);

        View publish = act.findViewById(com.valtavia.library.R.id.toolbar_right_text);
        // A cover photo is picked first, so the next press can only be refused for the missing
        // video, with 请上传视频.
        pickPhotos(act, 1);
        click(publish);
        assertEquals("请上传视频", ShadowToast.getTextOfLatestToast());

        click(act.findViewById(R.id.img_video));
        Dialog choose = ShadowDialog.getLatestDialog();
        assertEquals("拍摄", ((TextView) choose.findViewById(R.id.text_camera)).getText().toString());
        assertEquals("选择视频", ((TextView) choose.findViewById(R.id.text_photo)).getText().toString());
        click(choose.findViewById(R.id.text_camera));
        // 拍摄 asks for a result from the recorder screen, whose recorded intent is built into a
        // real activity on the next lines.
        ShadowActivity.IntentForResult record = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(VideoRecordedActivity.class.getName(), record.intent.getComponent().getClassName());
        Activity recorder = Robolectric.buildActivity(VideoRecordedActivity.class, record.intent).setup().get();
        clickText(recorder.getWindow().getDecorView(), "录制");
        String path = shadowOf(recorder).getResultIntent().getStringExtra("videoPath");
        // ShadowMediaPlayer knows nothing about the recorded path until it is given media info;
        // 7500 ms is then shown as 00:07 because the half second is dropped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(7500, 0));
        // The recorder's result code and intent are handed to the form by hand, as Robolectric
        // does not return them itself.
        shadowOf(act).receiveResult(record.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        idle();
        // idle() first lets the form read the duration and show the delete button.
        assertEquals("00:07", text(act, R.id.text_duration));
        assertEquals(View.VISIBLE, act.findViewById(R.id.img_video_del).getVisibility());

        // With a video set, tapping the same view opens a preview instead of the choose dialog,
        // and the preview gets the local path as videoUrl.
        click(act.findViewById(R.id.img_video));
        Intent preview = nextStarted(act, VideoAct.class);
        assertEquals(path, preview.getStringExtra("videoUrl"));

        click(publish);
        awaitStart(act, TieReleaseSuccessAct.class);
        Store.Post post = last();
        // Type 2 marks a video post; image posts and type-1 drafts use 1.
        assertEquals(2, post.type);
        assertEquals(1, post.status);
        assertEquals("三十秒上妆", post.title);
        // The cover is stored as the post's first image, with the picked photo's 30x40 size.
        assertImage(post.images.get(0), 30, 40);
        assertTrue(post.video.endsWith(".mp4"));
        // The upload is looked up by the post's video url, and its bytes must equal the temp
        // file's.
        assertArrayEquals(clip, store().upload(post.video).bytes);
    }

    /** 选择视频 opens the phone's video list; 确定 with none picked asks for one and returns nothing. */
    @Test
    public void videoListWithNothingPickedAsksForAVideo() {
        loginAs(2);
        TieReleaseVideoAct act = start(TieReleaseVideoAct.class, brands());
        click(act.findViewById(R.id.img_video));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.text_photo));
        // 选择视频 asks for a result from the phone's video list screen, which is built from that
        // request.
        ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(TieVideoListAct.class.getName(), request.intent.getComponent().getClassName());
        TieVideoListAct list = Robolectric.buildActivity(TieVideoListAct.class, request.intent).setup().get();
        click(list.findViewById(com.valtavia.library.R.id.toolbar_right_text));
        assertEquals("请选择视频", ShadowToast.getTextOfLatestToast());
        // The list stays open after the toast, so no result is handed back.
        assertFalse(list.isFinishing());
    }

    // ---------------------------------------------------------------- link a product

    /** 关联商品 searches the catalogue and links the picked product; removing it and picking another links the second. */
    @Test
    public void linkedProductIsSearchedPickedAndPosted() throws Exception {
        loginAs(2);
        TieReleaseImageAct act = start(TieReleaseImageAct.class, brands());
        // The first two catalogue products are used; the search is by their titles.
        Store.Product cream = store().products.get(0);
        Store.Product other = store().products.get(1);

        pickProduct(act, cream.title);
        assertEquals(View.VISIBLE, act.findViewById(R.id.product_layout).getVisibility());
        assertEquals(cream.title, text(act, R.id.text_product_title));
        // img_del clears the link and hides the product row, so the second pick starts from an
        // empty form.
        click(act.findViewById(R.id.img_del));
        assertEquals(View.GONE, act.findViewById(R.id.product_layout).getVisibility());
        pickProduct(act, other.title);
        assertEquals(other.title, text(act, R.id.text_product_title));

        type(act, R.id.edit_tie_title, "配这支一起用");
        pickCategory(act, 0);
        pickPhotos(act, 1);
        click(act.findViewById(com.valtavia.library.R.id.toolbar_right_text));
        awaitStart(act, TieReleaseSuccessAct.class);
        // Only the second pick is stored: the post's product_id is the other product's id.
        assertEquals(other.id, last().product_id);
    }

    /** A search that matches nothing shows the empty view instead of the list. */
    @Test
    public void productSearchWithNoMatchShowsTheEmptyView() {
        loginAs(2);
        TieProductAct act = start(TieProductAct.class, null);
        // The catalogue must load before searching, or the empty view could come from the first
        // load instead of the search.
        waitFor("the catalogue", () -> act.getMAdapter().getItemCount() > 0);
        EditText search = act.findViewById(R.id.edit_search);
        search.setText("没有这种商品");
        // The search runs on the keyboard's search action, not on each keystroke.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the empty view", () -> act.findViewById(R.id.product_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, act.findViewById(R.id.recyclerView).getVisibility());
    }

    // ---------------------------------------------------------------- drafts

    /** A rotation builds a draft's preview again with the draft, for an image and a video draft. */
    @Test
    public void draftPreviewsComeBackAfterARotation() {
        loginAs(2);
        // One image draft (type 1) and one video draft (type 2); each is opened by tieId alone.
        for (Store.Post draft : List.of(draft(2, "口红草稿", 1), draft(2, "上妆视频草稿", 2))) {
            Bundle tie = new Bundle();
            tie.putInt("tieId", draft.id);
            TieDraftsReleaseAct preview = start(TieDraftsReleaseAct.class, tie);
            waitFor("the draft shown", () -> shows(preview.getWindow().getDecorView(), draft.title));
            // recreated rebuilds the activity as a rotation does; the rebuilt screen must show the
            // draft again from its own extras or saved state.
            TieDraftsReleaseAct again = recreated(preview);
            waitFor("the draft again", () -> shows(again.getWindow().getDecorView(), draft.title));
        }
    }

    /** 草稿箱 on my page lists only my drafts; 删除 removes one, an image and a video draft are previewed and published. */
    @Test
    public void draftsAreListedDeletedAndPublished() throws Exception {
        loginAs(2);
        Store.Post lipstick = draft(2, "口红草稿", 1);
        Store.Post video = draft(2, "上妆视频草稿", 2);
        Store.Post cream = draft(2, "面霜草稿", 1);
        // A draft of user 1 is stored too; it must not appear among user 2's drafts.
        draft(1, "别人的草稿", 1);
        Bundle me = new Bundle();
        me.putInt("userId", 2);
        TiePersonalAct page = start(TiePersonalAct.class, me);
        waitFor("my page", () -> page.getMPersonalInfo() != null);
        // 草稿箱 asks for a result, so the page can reload when the drafts list returns.
        click(page.findViewById(R.id.text_drafts));
        ShadowActivity.IntentForResult opened = shadowOf(page).getNextStartedActivityForResult();
        TieDraftsAct drafts = Robolectric.buildActivity(TieDraftsAct.class, opened.intent).setup().get();
        RecyclerView list = drafts.findViewById(R.id.recyclerView);
        waitFor("my three drafts", () -> drafts.getMAdapter().getItemCount() == 3);
        // The three drafts appear newest first, the reverse of the order draft() stored them.
        assertEquals(List.of("面霜草稿", "上妆视频草稿", "口红草稿"), titles(drafts.getMAdapter().getData()));

        // A layout pass is needed before row() searches, since the RecyclerView has no child views
        // until laid out.
        layout(drafts.getWindow().getDecorView());
        click(row(list, "面霜草稿").findViewById(R.id.img_delete));
        // Deleting asks for confirmation; tv_confirm on that dialog sends the delete.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm));
        waitFor("the row removed", () -> drafts.getMAdapter().getItemCount() == 2);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // The delete removes the post from the store, not only the row.
        assertNull(Store.find(store().posts, cream.id));

        for (Store.Post draft : List.of(lipstick, video)) {
            layout(drafts.getWindow().getDecorView());
            click(row(list, draft.title).findViewById(R.id.itemLayout));
            ShadowActivity.IntentForResult open = shadowOf(drafts).getNextStartedActivityForResult();
            assertEquals(draft.id, open.intent.getIntExtra("tieId", 0));
            TieDraftsReleaseAct preview = Robolectric.buildActivity(TieDraftsReleaseAct.class, open.intent).setup().get();
            waitFor("the draft shown", () -> shows(preview.getWindow().getDecorView(), draft.title));
            // The cover url and video url are read before publishing, to show below that
            // publishing reuses the stored files instead of uploading new ones.
            String cover = draft.images.get(0).url;
            String clip = draft.video;
            click(preview.findViewById(R.id.btn_release));
            // The success screen gets the draft's own id, and the draft object in the store turns
            // to status 1, so the existing post is updated and no new one is added.
            assertEquals(draft.id, awaitStart(preview, TieReleaseSuccessAct.class).getIntExtra("tieId", 0));
            assertEquals(1, draft.status);
            assertEquals(cover, draft.images.get(0).url);
            assertEquals(clip, draft.video);
            // The preview's result is handed back as cancelled; the drafts list reloads anyway.
            shadowOf(drafts).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
            // After the first publish only the video draft is left; after the second the list is
            // empty, which the line after the loop checks.
            if (draft == lipstick) waitFor("the list reloaded", () -> titles(drafts.getMAdapter().getData()).equals(List.of(video.title)));
        }
        waitFor("no drafts left", () -> drafts.findViewById(R.id.emptyLayout).getVisibility() == View.VISIBLE);
        // Returning to the page makes it reload, and both published drafts then appear among its
        // posts.
        shadowOf(page).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        waitFor("both on my page", () -> page.getMAdapter().getItemCount() > 1
                && titles(page.getMAdapter().getData()).containsAll(List.of("口红草稿", "上妆视频草稿")));
    }

    // ---------------------------------------------------------------- helpers

    private static Bundle brands() {
        // Builds the category list a release screen reads from its brands extra: picker index i
        // maps to id i+1, so index 1 is 护肤心得 with id 2.
        Bundle b = new Bundle();
        ArrayList<com.valtavia.meihe.http.resp.BrandResp> list = new ArrayList<>();
        String[] titles = {"好物分享", "护肤心得"};
        for (int i = 0; i < titles.length; i++) {
            com.valtavia.meihe.http.resp.BrandResp c = new com.valtavia.meihe.http.resp.BrandResp();
            c.setId(i + 1);
            c.setTitle(titles[i]);
            list.add(c);
        }
        b.putSerializable("brands", list);
        return b;
    }

    /**
     * Finds the forum tab among the home screen's fragments and throws an AssertionError if it is
     * absent, for example before the tab has been shown.
     */
    private static TabMeiHeIndexFragment forumTab(HomeTabAct home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof TabMeiHeIndexFragment) return (TabMeiHeIndexFragment) f;
        }
        throw new AssertionError("no forum tab");
    }

    /** The forum tab's plus, then the dialog's entry; returns the release screen it opened, with its extras. */
    private static <T extends Activity> T openRelease(HomeTabAct home, int entry, Class<T> cls) {
        click(home.findViewById(R.id.tab_meihe));
        TabMeiHeIndexFragment forum = forumTab(home);
        // The plus is pressed only after the tab has loaded its category list from the store.
        waitFor("the categories", () -> forum.getMServerTabList() != null);
        click(forum.requireView().findViewById(R.id.img_add));
        click(ShadowDialog.getLatestDialog().findViewById(entry));
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(cls.getName(), opened.intent.getComponent().getClassName());
        // Builds the release screen from the recorded intent, so it gets the extras the forum tab
        // put there.
        return open(cls, opened.intent);
    }

    /** The category picker: the row at index, then 确定. */
    private static void pickCategory(Activity act, int index) {
        // brand_layout opens the category dialog; its first NumberPicker is set to the index and
        // 确定 confirms.
        click(act.findViewById(R.id.brand_layout));
        Dialog picker = ShadowDialog.getLatestDialog();
        first(picker.getWindow().getDecorView(), NumberPicker.class).setValue(index);
        clickText(picker.getWindow().getDecorView(), "确定");
    }

    /** The plus cell, 从相册选择, then the first n images of a folder holding a 30x40 and an older 50x20 PNG. */
    private static void pickPhotos(Activity act, int n) throws Exception {
        // A new temp folder on each call, so the picker sees only these two files.
        File dir = Files.createTempDirectory("post-photos").toFile();
        ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "a.png"));
        ImageIO.write(new BufferedImage(50, 20, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "b.png"));
        // b.png is dated a minute before a.png, so newest first gives a.png then b.png, and n=1
        // picks only the 30x40 image.
        new File(dir, "b.png").setLastModified(new File(dir, "a.png").lastModified() - 60_000);
        ViewGroup grid = act.findViewById(R.id.snpl_photos);
        // The grid's last child is the plus cell that opens the photo dialog.
        click(grid.getChildAt(grid.getChildCount() - 1));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.text_photo));
        // Hands the folder to the base class's overload, which picks the first n images.
        pickPhotos(act, dir, n);
    }

    /** 关联商品, a search for the title, then the first row; the pick goes back to the form. */
    private static void pickProduct(Activity act, String title) {
        click(act.findViewById(R.id.choose_product_layout));
        ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
        TieProductAct products = Robolectric.buildActivity(TieProductAct.class, request.intent).setup().get();
        waitFor("the catalogue", () -> products.getMAdapter().getItemCount() > 0);
        EditText search = products.findViewById(R.id.edit_search);
        search.setText(title);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Polls until the search leaves exactly one row and that row's title is the one searched
        // for.
        waitFor("the match", () -> products.getMAdapter().getItemCount() == 1
                && products.getMAdapter().getData().get(0).title.equals(title));
        RecyclerView list = products.findViewById(R.id.recyclerView);
        // A layout pass gives the list a child view at index 0 to click.
        layout(products.getWindow().getDecorView());
        click(list.getChildAt(0).findViewById(R.id.itemLayout));
        // The product screen's result goes back to the form by hand, and idle() lets the form show
        // the product row.
        shadowOf(act).receiveResult(request.intent, shadowOf(products).getResultCode(), shadowOf(products).getResultIntent());
        idle();
    }

    /** A draft of uid with one uploaded image (type 1) or a cover and a video (type 2). */
    private Store.Post draft(int uid, String title, int type) {
        Store.Post p = new Store.Post();
        // A fresh id from the store's posts, so drafts never collide with seeded posts.
        p.id = Store.nextId(store().posts);
        p.uid = uid;
        p.title = title;
        p.category_id = 1;
        p.type = type;
        p.status = 0;
        // The cover's content is empty; its recorded size is set to 3x4 by hand and not read from
        // the bytes.
        Store.Upload cover = store().saveUpload("cover.png", "image/png", new byte[0]);
        Store.Img img = new Store.Img();
        img.id = cover.id;
        img.url = cover.url;
        img.w = 3;
        img.h = 4;
        p.images.add(img);
        // Only type 2 drafts get a video upload, whose url is stored in video.
        if (type == 2) p.video = store().saveUpload("clip.mp4", "video/mp4", new byte[]{1, 2, 3}).url;
        // create_time is built from the id, so each new draft has a later time than the drafts
        // before it while ids stay single digits.
        p.create_time = "2024-05-0" + p.id + " 10:00:00";
        // The draft goes straight into the store; screens already showing data see it only after
        // they load again.
        store().posts.add(p);
        return p;
    }

    private static boolean opened(Activity act, Class<?> cls) {
        // Each getNextStartedActivity call removes an intent from the queue, so after this call
        // the starts it read are gone for later checks.
        for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(cls.getName())) return true;
        }
        return false;
    }

    private Store.Post last() {
        return store().posts.get(store().posts.size() - 1);
    }

    /** An image of the post: an upload of the replacement, served at its url, with the picture's size. */
    private void assertImage(Store.Img img, int w, int h) {
        // The image must point to a stored upload (looked up by id) and carry that upload's url,
        // along with the picture's width and height.
        Store.Upload up = store().upload(img.id);
        assertNotNull(up);
        assertEquals(up.url, img.url);
        assertEquals(w, img.w);
        assertEquals(h, img.h);
    }

    private static List<String> titles(List<TieResp> list) {
        return list.stream().map(t -> t.title).collect(Collectors.toList());
    }

    private static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static void later(Duration d) {
        // Advances the main looper's clock, running delayed posts that fall within the duration.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    private static View row(RecyclerView list, String text) {
        // Only rows laid out as child views are searched; a row scrolled out or not yet laid out
        // throws an AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text);
    }

}
