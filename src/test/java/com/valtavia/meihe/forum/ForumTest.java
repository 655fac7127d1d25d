/*
 * Robolectric tests of the forum screens against the local backend: the feed and its tabs, post
 * details, the vertical video pager, comments and replies, search, personal pages and fan lists.
 * Each test sets up the seed data through Store, by adding posts with addPost or editing fields,
 * and then opens screens with start or follows the Intent the app started with openNext. It polls
 * with waitFor until replies are shown and checks both view text and what the store recorded. row
 * scrolls to a list position and lays the RecyclerView out at a fixed size so the row exists.
 * dialog returns the newest showing dialog of a class. ids reads the post ids out of a BGA adapter
 * in list order.
 */
package com.valtavia.meihe.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.androidkun.xtablayout.XTabLayout;
import com.valtavia.library.BaseApp;
import com.valtavia.meihe.AppTest;
import com.valtavia.meihe.R;
import com.valtavia.meihe.adapter.tie.VideoPagerAdapter;
import com.valtavia.meihe.http.resp.TieResp;
import com.valtavia.meihe.ui.act.CommentAct;
import com.valtavia.meihe.ui.act.tab.HomeTabAct;
import com.valtavia.meihe.ui.act.tie.TieDetailsAct;
import com.valtavia.meihe.ui.act.tie.TieFansAct;
import com.valtavia.meihe.ui.act.tie.TieListAct;
import com.valtavia.meihe.ui.act.tie.TiePersonalAct;
import com.valtavia.meihe.ui.act.tie.TieReleaseImageAct;
import com.valtavia.meihe.ui.act.tie.TieReleaseVideoAct;
import com.valtavia.meihe.ui.act.tie.TieSearchAct;
import com.valtavia.meihe.ui.act.tie.VideoScrollActivity;
import com.valtavia.meihe.ui.act.user.UserLoginAct;
import com.valtavia.meihe.ui.fragment.tab.TabMeiHeFragment;
import com.valtavia.meihe.ui.fragment.tab.TabMeiHeIndexFragment;
import com.valtavia.meihe.ui.fragment.tie.VerticalVideoFragment;
import com.valtavia.meihe.utils.VideoListDataHolder;
import com.valtavia.meihe.utils.dialog.CommentReplyDialog;
import com.valtavia.meihe.utils.dialog.InputDialog;
import com.valtavia.meihe.utils.dialog.MeiHeReleaseDialog;
import com.valtavia.meihe.utils.dialog.TipsDialog;
import com.valtavia.server.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Forum reading through the app's screens against the replacement. */
public class ForumTest extends AppTest {

    // ------------------------------------------------------------------ one test a job

    @Test
    public void forumTabShowsCategoryTabsCardsHotWordsAndUnreadBadge() {
        // uid 2 is the demo customer in the seed; the feed's contents below depend on which user
        // is logged in.
        loginAs(2);
        HomeTabAct home = start(HomeTabAct.class, null);
        TabMeiHeIndexFragment index = forumTab(home);
        XTabLayout tabs = index.requireView().findViewById(R.id.xTabLayout);
        // Three categories after the fixed tabs make four tabs, with the last category at index 3.
        waitFor("category tabs", () -> tabs.getTabCount() == 4);
        assertEquals("护肤心得", ((TextView) tabs.getTabAt(3).getCustomView().findViewById(R.id.tab_title)).getText());
        TabMeiHeFragment recommended = index.getFragments().get(0);
        waitFor("cards", () -> recommended.getMAdapter().getItemCount() == 5);
        // The recommended tab lists all five seed posts, newest first.
        assertEquals(List.of(5, 4, 3, 2, 1), ids(recommended));
        RecyclerView cards = recommended.requireView().findViewById(R.id.recyclerView);
        assertTrue(shows(row(cards, 0), "面霜上脸实测"));
        RecyclerView hot = index.requireView().findViewById(R.id.search_recyclerview);
        // Hot words load separately from the cards, so they are awaited on their own.
        waitFor("hot words", () -> hot.getAdapter().getItemCount() > 0);
        assertTrue(shows(row(hot, 0), "护肤顺序"));
        // The message badge shows because uid 2 has unread forum messages in the seed.
        waitFor("unread badge", () -> ((cn.bingoogolapple.badgeview.BGABadgeRelativeLayout)
                index.requireView().findViewById(R.id.msg_layout)).getBadgeViewHelper().isShowBadge());

        tabs.getTabAt(1).select(); // 关注: uid 2 follows uid 1
        // Only the posts of uid 1, whom uid 2 follows, appear, newest first.
        waitFor("followed authors", () -> index.getFragments().get(1).getMAdapter().getItemCount() == 3);
        assertEquals(List.of(5, 3, 1), ids(index.getFragments().get(1)));
        tabs.getTabAt(3).select();
        // Tab 3 filters by category and holds two posts.
        waitFor("category 2", () -> index.getFragments().get(3).getMAdapter().getItemCount() == 2);
        assertEquals(List.of(4, 3), ids(index.getFragments().get(3)));

        row(cards, 1).findViewById(R.id.ivHead).performClick(); // the card's avatar opens the author's page
        Intent personal = nextStarted(home, TiePersonalAct.class);
        assertEquals(2, personal.getIntExtra("userId", 0));
    }

    @Test
    public void longPressOnACardSavesItsCoverToTheAlbum() throws Exception {
        loginAs(2);
        // The permission is granted beforehand so the save runs without asking.
        shadowOf(BaseApp.getApp()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        HomeTabAct home = start(HomeTabAct.class, null);
        TabMeiHeFragment recommended = forumTab(home).getFragments().get(0);
        waitFor("cards", () -> recommended.getMAdapter().getItemCount() == 5);
        RecyclerView cards = recommended.requireView().findViewById(R.id.recyclerView);
        row(cards, 0).findViewById(R.id.itemLayout).performLongClick();
        // A long press on a card opens a tips dialog that offers to save the cover.
        TipsDialog dialog = dialog(TipsDialog.class);
        assertTrue(shows(dialog.getWindow().getDecorView(), "保存到相册"));
        dialog.findViewById(R.id.tv_confirm).performClick();
        String url = ((TieResp) recommended.getMAdapter().getItem(0)).icon_url;
        // The saved file is named by the MD5 of the cover URL plus .png, in the app's album
        // folder.
        java.io.File saved = new java.io.File(com.valtavia.meihe.base.BaseSDPath.BASE_ALBUM_IMG_PATH,
                cn.bingoogolapple.photopicker.util.BGAPhotoPickerUtil.md5(url) + ".png");
        waitFor("saved cover", saved::exists);
    }

    /** A rotation builds the post's page again with the post. */
    @Test
    public void anImagePostComesBackAfterARotation() {
        loginAs(2);
        // The post id goes in as the tieId extra.
        TieDetailsAct details = start(TieDetailsAct.class, tie(1));
        waitFor("details", () -> details.getTieDetails() != null);
        // recreated rebuilds the screen as a rotation would, and the post must load again in the
        // new instance.
        TieDetailsAct again = recreated(details);
        waitFor("the post again", () -> shows(again.getWindow().getDecorView(), "夏天用的清爽面霜"));
    }

    @Test
    public void imagePostShowsTextAuthorProductAndFirstComments() {
        loginAs(2);
        TieDetailsAct details = start(TieDetailsAct.class, tie(1));
        waitFor("details", () -> details.getTieDetails() != null);
        // An image post shows its details in this fragment, whose view holds the fields checked
        // below.
        View page = details.getMImgDetailsFragment().requireView();
        assertEquals("客服小林", text(page, R.id.text_nickname));
        assertEquals("夏天用的清爽面霜", text(page, R.id.text_content));
        // The post's linked product shows with that product's title.
        assertEquals(store().product(1).title, text(page, R.id.text_title));
        // uid 2 follows the author in the seed.
        assertEquals("已关注", text(page, R.id.text_collection));
        assertEquals("1", text(page, R.id.text_fabulous_num));
        assertEquals("全部2条评论", text(page, R.id.text_comment_total));
        View comment = row(page.findViewById(R.id.recyclerView), 0);
        assertTrue(shows(comment, "已经回购第二瓶了"));
        assertTrue(shows(comment, "查看1条回复"));
        // Another user's post shows no delete button in the toolbar.
        assertEquals(View.GONE, details.findViewById(com.valtavia.library.R.id.toolbar_right_img).getVisibility()); // not mine: no delete
    }

    @Test
    public void videoPostsPageBothWaysAroundTheOpenedOneAndGoFullScreen() {
        loginAs(2);
        // The added posts get minute values 10 through 20 and carry images only, so the first feed
        // page holds no video.
        for (int i = 0; i < 11; i++) addPost(1, 1, "2024-05-01 10:" + (10 + i) + ":00"); // page 1 holds no video
        // Opens post 4's details and follows them to the video screen.
        VideoScrollActivity video = videoScreen(4);
        ViewPager2 pager = video.findViewById(R.id.viewPager);
        VideoPagerAdapter videos = (VideoPagerAdapter) pager.getAdapter();
        // The screen pages in the newer video, post 5, ahead of the opened one, leaving two items.
        waitFor("newer video paged in before", () -> videos.getItemCount() == 2);
        assertEquals(5, videos.getVideoList().get(0).id);
        // After the insertion the pager stays on the opened post, now at index 1.
        waitFor("stays on the opened post", () -> pager.getCurrentItem() == 1);
        assertEquals("晚间护肤小视频", text(videoPage(video, 4).requireView(), R.id.text_video_title));

        // Moves the pager to the newer video at once, with no animation.
        pager.setCurrentItem(0, false); // swipe back to the newer one
        View newer = videoPage(video, 5).requireView();
        assertEquals("面霜上脸实测", text(newer, R.id.text_video_title));
        // Full screen turns off the pager's swiping.
        newer.findViewById(R.id.iv_fullscreen).performClick();
        idle();
        assertFalse(pager.isUserInputEnabled());
        // Two items remain: nothing older exists, and full screen loads no further page.
        assertEquals(2, videos.getItemCount()); // nothing older, and no paging while full screen
    }

    @Test
    public void likeAndUnlikeAPostFollowAndUnfollowItsAuthorAndLikeAComment() {
        loginAs(2);
        TieDetailsAct details = start(TieDetailsAct.class, tie(1));
        waitFor("details", () -> details.getTieDetails() != null);
        View page = details.getMImgDetailsFragment().requireView();
        page.findViewById(R.id.fabulous_layout).performClick(); // liked in the seed: unlike
        // The like count drops to 0 and the store removes uid 2 from the post's likes.
        waitFor("unliked", () -> "0".equals(text(page, R.id.text_fabulous_num)));
        assertEquals("取消点赞成功", ShadowToast.getTextOfLatestToast());
        assertFalse(store().posts.get(0).likes.contains(2));
        // A second tap likes the post again.
        page.findViewById(R.id.fabulous_layout).performClick();
        waitFor("liked", () -> "1".equals(text(page, R.id.text_fabulous_num)));
        assertTrue(store().posts.get(0).likes.contains(2));

        // The same view both unfollows and follows the author.
        page.findViewById(R.id.text_collection).performClick();
        waitFor("unfollowed", () -> "+ 关注".equals(text(page, R.id.text_collection)));
        assertFalse(store().user(2).follows.contains(1));
        page.findViewById(R.id.text_collection).performClick();
        waitFor("followed", () -> "已关注".equals(text(page, R.id.text_collection)));
        assertTrue(store().user(2).follows.contains(1));

        // The first comment's like raises its count from 1 to 2.
        row(page.findViewById(R.id.recyclerView), 0).findViewById(R.id.img_good).performClick();
        waitFor("comment liked", () -> "2".equals(text(row(page.findViewById(R.id.recyclerView), 0), R.id.text_good)));
        assertTrue(store().comments.get(0).likes.contains(2));
        assertEquals("已关注", text(page, R.id.text_collection)); // a comment like is no follow toggle
    }

    @Test
    public void commentOnAPostThenReadAndAddCommentsOnTheCommentsScreen() {
        // uid 1 comments on post 2, which has no comments yet.
        loginAs(1);
        TieDetailsAct details = start(TieDetailsAct.class, tie(2));
        waitFor("details", () -> details.getTieDetails() != null);
        View page = details.getMImgDetailsFragment().requireView();
        // The comment is typed into the input dialog and sent.
        page.findViewById(R.id.text_add_comment).performClick();
        send(dialog(InputDialog.class), "颜色很显白");
        waitFor("comment shown", () -> "全部1条评论".equals(text(page, R.id.text_comment_total)));
        assertTrue(shows(row(page.findViewById(R.id.recyclerView), 0), "颜色很显白"));

        // The comment total opens the comments screen.
        page.findViewById(R.id.text_comment_total).performClick();
        CommentAct comments = openNext(details, CommentAct.class);
        RecyclerView list = comments.findViewById(R.id.recyclerView);
        waitFor("comments", () -> list.getAdapter().getItemCount() == 1);
        comments.findViewById(R.id.text_send_content).performClick();
        send(dialog(InputDialog.class), "第二条");
        waitFor("second comment", () -> list.getAdapter().getItemCount() == 2);
        assertTrue(shows(row(list, 0), "第二条"));
        // Two comments from this test make the post's comment count 2.
        assertEquals(2, store().posts.get(1).comment_num);
        Store.Comment c = store().comments.get(store().comments.size() - 1);
        // The latest comment is by uid 1 and answers uid 2.
        assertEquals(1, c.uid);
        assertEquals(2, c.reply_uid);
    }

    @Test
    public void openARepliesThreadReplyLikeAndDeleteMineAndMyComment() {
        loginAs(1);
        // uid 1 is post 1's author, so the screen opens with isSelf set to 1.
        CommentAct comments = start(CommentAct.class, commentsOf(1, 1));
        RecyclerView list = comments.findViewById(R.id.recyclerView);
        waitFor("comments", () -> list.getAdapter().getItemCount() == 1);
        // The reply count opens the thread dialog of the first comment.
        row(list, 0).findViewById(R.id.text_reply_num).performClick();
        CommentReplyDialog thread = dialog(CommentReplyDialog.class);
        RecyclerView replies = thread.findViewById(R.id.recyclerView);
        waitFor("replies", () -> replies.getAdapter().getItemCount() == 1);
        assertTrue(shows(row(replies, 0), "谢谢支持"));

        // The reply bar answers the main comment's author.
        thread.findViewById(R.id.relative_reply).performClick();
        send(dialog(InputDialog.class), "欢迎再来");
        waitFor("my reply", () -> replies.getAdapter().getItemCount() == 2);
        assertTrue(shows(row(replies, 1), "回复 演示用户：欢迎再来"));
        // The new reply is the third stored comment; it hangs under comment 1 and answers uid 2.
        Store.Comment reply = store().comments.get(2);
        assertEquals(1, reply.xt_pid);
        assertEquals(2, reply.reply_uid);

        thread.findViewById(R.id.img_fabulous).performClick(); // like the main comment again: unlike
        waitFor("main comment unliked", () -> "赞".equals(text(thread.getWindow().getDecorView(), R.id.text_fabulous_num)));
        // The main comment's only like came from uid 1, so after the unlike its likes are empty.
        assertTrue(store().comments.get(0).likes.isEmpty());
        // The thread reloads after the unlike, so its rows are awaited again before the second
        // reply is tapped.
        waitFor("replies again", () -> replies.getAdapter().getItemCount() == 2);
        // uid 1 may delete his own reply, leaving the two seed comments.
        row(replies, 1).findViewById(R.id.img_del).performClick();
        waitFor("reply deleted", () -> replies.getAdapter().getItemCount() == 1);
        assertEquals(2, store().comments.size());

        // a draft typed for the main comment, then a reply liked: the bar's send still answers the main comment
        thread.findViewById(R.id.relative_reply).performClick();
        InputDialog draft = dialog(InputDialog.class);
        ((EditText) draft.findViewById(R.id.et_send_content)).setText("下次见");
        // The draft is dismissed unsent; the text stays for the bar's send.
        draft.dismiss();
        row(replies, 0).findViewById(R.id.img_good).performClick();
        waitFor("reply liked", () -> store().comments.get(1).likes.contains(1));
        thread.findViewById(R.id.relative_comment_send).performClick();
        waitFor("sent", () -> store().comments.size() == 3);
        answered(); // the thread reloads before it is closed
        // The sent comment has pid 1 and answers uid 2, so it went to the main comment, not to the
        // liked reply.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(store().comments.get(2).pid, store().comments.get(2).reply_uid));
        thread.findViewById(R.id.img_close).performClick();

        // Now uid 2, author of comment 1, opens the same comments.
        loginAs(2);
        CommentAct mine = start(CommentAct.class, commentsOf(1, 1));
        RecyclerView mineList = mine.findViewById(R.id.recyclerView);
        waitFor("comments", () -> mineList.getAdapter().getItemCount() == 1);
        // Deleting comment 1 removes its replies too, leaving the store with no comments.
        row(mineList, 0).findViewById(R.id.img_del).performClick(); // my comment goes with its thread
        waitFor("comment deleted", () -> mine.findViewById(R.id.comment_empty).getVisibility() == View.VISIBLE);
        assertTrue(store().comments.isEmpty());
        // The post's comment count falls back to 0.
        assertEquals(0, store().posts.get(0).comment_num);
    }

    @Test
    public void deletingMyPostFromItsCommentsScreenTakesItOffTheFeed() {
        // uid 1 owns post 1.
        loginAs(1);
        HomeTabAct home = start(HomeTabAct.class, null);
        TabMeiHeFragment recommended = forumTab(home).getFragments().get(0);
        waitFor("cards", () -> recommended.getMAdapter().getItemCount() == 5);
        // Row 4 is the oldest card, post 1.
        row(recommended.requireView().findViewById(R.id.recyclerView), 4).findViewById(R.id.itemLayout).performClick();
        TieDetailsAct details = openNext(home, TieDetailsAct.class); // post 1, mine
        waitFor("details", () -> details.getTieDetails() != null);
        // The comments area opens CommentAct, which shows a delete button for the post's owner.
        details.getMImgDetailsFragment().requireView().findViewById(R.id.commnet_layout).performClick();
        CommentAct comments = openNext(details, CommentAct.class);
        View delete = comments.findViewById(com.valtavia.library.R.id.toolbar_right_img);
        assertTrue(delete.isShown());
        delete.performClick();
        dialog(TipsDialog.class).findViewById(R.id.tv_confirm).performClick();
        // After the delete is confirmed, the comments screen sets result code 8888.
        waitFor("deleted", () -> shadowOf(comments).getResultCode() == 8888);
        // The backend removes the post and its comments.
        assertNull(Store.find(store().posts, 1));
        assertTrue(store().comments.isEmpty()); // its comments went with it

        // Hands the 8888 result back to details, which finishes with 9999.
        shadowOf(details).receiveResult(comments.getIntent(), 8888, null);
        idle();
        assertTrue(details.isFinishing());
        assertEquals(9999, shadowOf(details).getResultCode());
        // The home screen takes the 9999 result and drops post 1 from the feed.
        shadowOf(home).receiveResult(details.getIntent(), 9999, shadowOf(details).getResultIntent());
        idle();
        assertEquals(List.of(5, 4, 3, 2), ids(recommended));
    }

    @Test
    public void searchPostsByTypedWordAndHotWordKeepingTheHistory() {
        loginAs(2);
        TieSearchAct search = start(TieSearchAct.class, null);
        ViewGroup hot = search.findViewById(R.id.hot_flexbox);
        // Three hot words are shown.
        waitFor("hot words", () -> hot.getChildCount() == 3);
        ((EditText) search.findViewById(R.id.text_search_words)).setText("口红");
        search.findViewById(R.id.text_search).performClick();
        // Searching opens the result list.
        TieListAct list = openNext(search, TieListAct.class);
        RecyclerView found = list.findViewById(R.id.recyclerView);
        waitFor("results", () -> found.getAdapter().getItemCount() == 1);
        assertTrue(shows(row(found, 0), "口红试色"));
        row(found, 0).findViewById(R.id.ivHead).performClick();
        // The avatar opens the author's page with userId 2.
        assertEquals(2, shadowOf(list).getNextStartedActivity().getIntExtra("userId", 0));

        // Returning from the results adds the word to the search history.
        shadowOf(search).receiveResult(list.getIntent(), 0, null); // back from the results
        idle();
        assertTrue(shows(search.findViewById(R.id.record_flexbox), "口红"));
        // The first hot word searches right away.
        hot.getChildAt(0).performClick(); // 护肤顺序
        TieListAct byHotWord = openNext(search, TieListAct.class);
        RecyclerView hits = byHotWord.findViewById(R.id.recyclerView);
        waitFor("results", () -> hits.getAdapter().getItemCount() == 1);
        assertTrue(shows(row(hits, 0), "敏感肌的护肤顺序"));
    }

    @Test
    public void personalPageShowsProfileCountsPostsAndLikesAndFollows() {
        loginAs(2);
        // Opens uid 1's profile as seen by uid 2.
        TiePersonalAct page = start(TiePersonalAct.class, user(1));
        waitFor("profile", () -> page.getMPersonalInfo() != null);
        assertEquals("客服小林", text(page.getWindow().getDecorView(), R.id.text_username));
        assertEquals("上海市 - 浦东新区", text(page.getWindow().getDecorView(), R.id.text_address));
        // One fan, uid 2, and no followed users.
        assertEquals("1", text(page.getWindow().getDecorView(), R.id.text_fans_num));
        assertEquals("0", text(page.getWindow().getDecorView(), R.id.text_collection_num));
        assertEquals("已关注", text(page.getWindow().getDecorView(), R.id.text_collection));
        // The 帖子 tab lists uid 1's posts, newest first.
        assertEquals(List.of(5, 3, 1), ids(page.getMAdapter()));
        ((XTabLayout) page.findViewById(R.id.xTabLayout)).getTabAt(1).select(); // 赞过
        // The 赞过 tab lists the posts uid 1 liked.
        waitFor("liked posts", () -> ids(page.getMAdapter()).equals(List.of(4)));

        page.findViewById(R.id.text_collection).performClick();
        waitFor("unfollowed", () -> "+ 关注".equals(text(page.getWindow().getDecorView(), R.id.text_collection)));
        assertFalse(store().user(2).follows.contains(1));

        // On his own page uid 2 sees drafts and no follow button.
        TiePersonalAct mine = start(TiePersonalAct.class, user(2));
        waitFor("my profile", () -> mine.getMPersonalInfo() != null);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.text_drafts).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.text_collection).getVisibility());
    }

    @Test
    public void fansListFollowsBackAndTheFollowingListShowsIt() {
        loginAs(1);
        // type 2 with userId 1 shows one row, uid 2, with a 关注 button.
        TieFansAct fans = start(TieFansAct.class, fansOf(2, 1));
        RecyclerView list = fans.findViewById(R.id.recyclerView);
        waitFor("fans", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("关注", text(row(list, 0), R.id.text_status));
        // Following back changes the row to 相互关注 and stores the follow.
        row(list, 0).findViewById(R.id.status_layout).performClick();
        waitFor("followed back", () -> "相互关注".equals(text(row(list, 0), R.id.text_status)));
        assertTrue(store().user(1).follows.contains(2));

        // type 1 lists the users uid 1 follows, now uid 2.
        TieFansAct following = start(TieFansAct.class, fansOf(1, 1));
        RecyclerView followed = following.findViewById(R.id.recyclerView);
        waitFor("following", () -> followed.getAdapter().getItemCount() == 1);
        assertEquals("演示用户", text(row(followed, 0), R.id.username));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void aGuestLikingAPostIsSentToLogIn() {
        // A guest, with no loginAs, opens post 3.
        TieDetailsAct details = start(TieDetailsAct.class, tie(3));
        waitFor("details", () -> details.getTieDetails() != null);
        details.getMImgDetailsFragment().requireView().findViewById(R.id.fabulous_layout).performClick();
        waitFor("refused", () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // Two seconds of looper time let the delayed move to login run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        nextStarted(details, UserLoginAct.class);
        // The refused like leaves the post's likes empty.
        assertTrue(store().posts.get(2).likes.isEmpty());
    }

    @Test
    public void followingMyselfIsRefusedAndAnEmptyCommentIsNotSent() {
        loginAs(2);
        // uid 2 sees himself in the list, so tapping follow is refused.
        TieFansAct fans = start(TieFansAct.class, fansOf(2, 1)); // uid 2 is uid 1's fan
        RecyclerView list = fans.findViewById(R.id.recyclerView);
        waitFor("fans", () -> list.getAdapter().getItemCount() == 1);
        row(list, 0).findViewById(R.id.status_layout).performClick();
        waitFor("refused", () -> "不能关注自己".equals(ShadowToast.getTextOfLatestToast()));
        // uid 2 still follows exactly uid 1.
        assertEquals(List.of(1), store().user(2).follows);

        CommentAct comments = start(CommentAct.class, commentsOf(3, 1));
        // Sending with an empty input is refused before any request.
        comments.findViewById(R.id.img_send).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        // Idling runs any pending work before the store is checked for a comment on post 3.
        idle();
        assertTrue(Store.where(store().comments, c -> c.return_id == 3).isEmpty());
    }

    @Test
    public void aRemovedPostOrSomeoneElsesDraftCannotBeOpened() {
        loginAs(2);
        // The post is removed from the store, so the backend reports it missing.
        store().posts.remove(Store.find(store().posts, 3));
        TieDetailsAct gone = start(TieDetailsAct.class, tie(3));
        waitFor("refused", () -> "帖子不存在或已删除".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(gone.getTieDetails());

        // Clears the toast so the next wait cannot match the first refusal.
        ShadowToast.reset();
        // Status 0 makes post 1 a draft, which uid 2 may not open.
        Store.find(store().posts, 1).status = 0; // uid 1's draft
        TieDetailsAct draft = start(TieDetailsAct.class, tie(1));
        waitFor("refused", () -> "帖子不存在或已删除".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(draft.getTieDetails());
    }

    @Test
    public void deletingMyVideoFromTheVideoScreen() {
        loginAs(2);
        VideoScrollActivity video = videoScreen(4);
        VerticalVideoFragment page = videoPage(video, 4);
        // uid 2 owns video post 4, so its page shows the delete button.
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.img_delete).getVisibility());
        page.requireView().findViewById(R.id.img_delete).performClick();
        dialog(TipsDialog.class).findViewById(R.id.tv_confirm).performClick();
        // A confirmed delete sets result 9999 and removes the post.
        waitFor("deleted", () -> shadowOf(video).getResultCode() == 9999);
        assertNull(Store.find(store().posts, 4));
    }

    @Test
    public void followingTheAuthorFromTheVideoScreen() {
        loginAs(2); // follows uid 1 in the seed
        VerticalVideoFragment page = videoPage(videoScreen(5), 5); // uid 1's video
        ImageView follow = page.requireView().findViewById(R.id.img_collection);
        follow.performClick();
        // The follow icon switches to its not-followed drawable, and the page's details record
        // status 0.
        waitFor("unfollowed", () -> shadowOf(follow.getDrawable()).getCreatedFromResId() == R.mipmap.pic_tie_video_collection_false);
        assertEquals(0, page.getMTieDetails().member_follow_status);
        assertFalse(store().user(2).follows.contains(1));
    }

    @Test
    public void theVideoScreenTakesBackANewCommentAndAPostDeletedFromItsComments() {
        loginAs(2);
        VideoScrollActivity video = videoScreen(4);
        View page = videoPage(video, 4).requireView();
        page.findViewById(R.id.comment_layout).performClick();
        CommentAct comments = openNext(video, CommentAct.class);
        // Post 4 starts with no comments.
        waitFor("no comments yet", () -> comments.findViewById(R.id.comment_empty).getVisibility() == View.VISIBLE);
        comments.findViewById(R.id.text_send_content).performClick();
        send(dialog(InputDialog.class), "好看");
        waitFor("comment", () -> ((RecyclerView) comments.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 1);
        // Even a canceled result makes the video page reload its comment count.
        shadowOf(video).receiveResult(comments.getIntent(), Activity.RESULT_CANCELED, null);
        waitFor("new count", () -> "1".equals(text(page, R.id.text_comment_num)));

        page.findViewById(R.id.comment_layout).performClick();
        CommentAct again = openNext(video, CommentAct.class);
        shadowOf(video).receiveResult(again.getIntent(), 8888, null); // post deleted there
        idle();
        // The 8888 result closes the video screen with 9999 and the post id as tieId.
        assertTrue(video.isFinishing());
        assertEquals(9999, shadowOf(video).getResultCode());
        assertEquals(4, shadowOf(video).getResultIntent().getIntExtra("tieId", 0));
    }

    @Test
    public void theFeedPagesOnAndTheFollowingTabIsEmptyForAGuest() {
        // Eight posts by uid 2 in category 2, dated on days 1 through 8, join the five seed posts.
        for (int i = 0; i < 8; i++) addPost(2, 2, "2024-03-0" + (i + 1) + " 08:00:00"); // 13 posts: two pages
        HomeTabAct home = start(HomeTabAct.class, null);
        TabMeiHeIndexFragment index = forumTab(home);
        TabMeiHeFragment recommended = index.getFragments().get(0);
        // The first page holds ten cards.
        waitFor("page 1", () -> recommended.getMAdapter().getItemCount() == 10);
        ((com.scwang.smart.refresh.layout.SmartRefreshLayout) recommended.requireView()
                .findViewById(R.id.smartRefreshLayout)).autoLoadMore();
        waitFor("page 2", () -> recommended.getMAdapter().getItemCount() == 13);
        // The oldest is post 6, the first one added, with the earliest date.
        assertEquals(6, ids(recommended).get(12).intValue()); // the oldest

        XTabLayout tabs = index.requireView().findViewById(R.id.xTabLayout);
        waitFor("tabs", () -> tabs.getTabCount() == 4);
        tabs.getTabAt(1).select();
        TabMeiHeFragment following = index.getFragments().get(1);
        // A guest follows nobody, so the following tab shows its empty view.
        waitFor("empty following", () -> following.requireView().findViewById(R.id.tie_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theReleaseChooserOpensImageOrVideoPostingAndCancelOpensNothing() {
        loginAs(2);
        HomeTabAct home = start(HomeTabAct.class, null);
        TabMeiHeIndexFragment index = forumTab(home);
        // The add button opens the release chooser.
        View add = index.requireView().findViewById(R.id.img_add);
        add.performClick();
        dialog(MeiHeReleaseDialog.class).findViewById(R.id.image).performClick();
        nextStarted(home, TieReleaseImageAct.class);
        add.performClick();
        dialog(MeiHeReleaseDialog.class).findViewById(R.id.video_layout).performClick();
        nextStarted(home, TieReleaseVideoAct.class);
        add.performClick();
        dialog(MeiHeReleaseDialog.class).findViewById(R.id.img_cancel).performClick();
        // Cancel starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ helpers

    private static Bundle tie(int id) {
        // The post id as the tieId extra, as the screens read it.
        Bundle b = new Bundle();
        b.putInt("tieId", id);
        return b;
    }

    private static Bundle user(int id) {
        Bundle b = new Bundle();
        b.putInt("userId", id);
        return b;
    }

    /**
     * userId plus a type extra that chooses which list TieFansAct shows.
     */
    private static Bundle fansOf(int type, int userId) {
        Bundle b = user(userId);
        b.putInt("type", type);
        return b;
    }

    /** CommentAct as the image post's screen opens it. */
    private Bundle commentsOf(int postId, int viewer) {
        // The post must exist; a missing one leaves p null and throws.
        Store.Post p = Store.find(store().posts, postId);
        Bundle b = new Bundle();
        b.putInt("returnId", postId);
        // isSelf is 1 when the viewer is the author, which shows the delete button.
        b.putInt("isSelf", p.uid == viewer ? 1 : 0);
        // New comments answer the post's author.
        b.putInt("replyUid", p.uid);
        return b;
    }

    private void addPost(int uid, int category, String time) {
        Store.Post p = new Store.Post();
        // Store.nextId supplies the id, and the title reuses it.
        p.id = Store.nextId(store().posts);
        p.uid = uid;
        p.category_id = category;
        p.title = "日常分享" + p.id;
        p.create_time = time;
        // One 600x600 image makes an image post.
        Store.Img img = new Store.Img();
        img.url = "/upload/x" + p.id + ".jpg";
        img.w = 600;
        img.h = 600;
        p.images.add(img);
        store().posts.add(p);
    }

    /** Taps the forum tab of the home screen. */
    private static TabMeiHeIndexFragment forumTab(HomeTabAct home) {
        // Tapping the tab creates the forum fragment, and idling lets it attach.
        home.findViewById(R.id.tab_meihe).performClick();
        idle();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof TabMeiHeIndexFragment) return (TabMeiHeIndexFragment) f;
        }
        // Fails the test when no forum fragment is attached.
        throw new AssertionError("no forum tab");
    }

    /** The video screen as a video post's page opens it, with no list shared by an earlier screen. */
    private VideoScrollActivity videoScreen(int tieId) {
        // Clearing the shared holder keeps the video screen from using a list left by an earlier
        // screen.
        VideoListDataHolder.INSTANCE.clear();
        // The details page opens the video screen, which is then followed.
        return openNext(start(TieDetailsAct.class, tie(tieId)), VideoScrollActivity.class);
    }

    private static VerticalVideoFragment videoPage(VideoScrollActivity a, int tieId) {
        // Waits until the fragment for the post exists and has a view.
        waitFor("video page " + tieId, () -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (f instanceof VerticalVideoFragment && ((VerticalVideoFragment) f).getMTieDetails().id == tieId
                        && f.getView() != null) return true;
            }
            return false;
        });
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof VerticalVideoFragment && ((VerticalVideoFragment) f).getMTieDetails().id == tieId) {
                return (VerticalVideoFragment) f;
            }
        }
        // Not reached once the wait above has passed.
        throw new AssertionError();
    }

    private static List<Integer> ids(TabMeiHeFragment f) {
        return ids(f.getMAdapter());
    }

    private static List<Integer> ids(RecyclerView.Adapter<?> adapter) {
        List<Integer> out = new ArrayList<>();
        // The adapter must be a BGA adapter holding TieResp items.
        for (Object o : ((cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter<?>) adapter).getData()) {
            out.add(((TieResp) o).id);
        }
        return out;
    }

    /** The row at pos, laid out. */
    private static View row(RecyclerView rv, int pos) {
        // Scrolls to the row first, then measures and lays out at a fixed 1080 by 4000 so the row
        // is bound.
        rv.scrollToPosition(pos);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
        // A row that is still not bound fails with its position.
        assertNotNull("no row " + pos, h);
        return h.itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static <T extends Dialog> T dialog(Class<T> cls) {
        // Searches from the most recently shown dialog backwards, so the newest one that is still
        // showing wins.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (cls.isInstance(shown.get(i)) && shown.get(i).isShowing()) return cls.cast(shown.get(i));
        }
        // fail throws, so the return below never runs.
        fail("no " + cls.getSimpleName() + " showing");
        return null;
    }

    /** Types into the input bar and taps send. */
    private static void send(InputDialog input, String words) {
        ((EditText) input.findViewById(R.id.et_send_content)).setText(words);
        // The send button takes the text from the field.
        input.findViewById(R.id.tv_send).performClick();
    }
}
