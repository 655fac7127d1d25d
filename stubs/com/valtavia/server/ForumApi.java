// Stand-in for the app's backend (a local replacement, not the real server): the forum (帖子) feed and its
// categories, a post with its comments and reply threads, likes and follows, deleting, personal pages and fans.
package com.valtavia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static com.valtavia.server.Reply.badToken;
import static com.valtavia.server.Reply.ok;
import static com.valtavia.server.Reply.refuse;

final class ForumApi {
    static final int PAGE_SIZE = 10;

    private ForumApi() {
    }

    static void register(Backend b) {
        // no body; data = [{id, title}], show_type (0 normal, 1 gray, 2 theme) beside it
        b.route("/invitation/get_category", req -> {
            Store s = req.store();
            List<Store.PostCategory> cats = Store.where(s.post_categories, c -> true);
            cats.sort(Comparator.comparingInt((Store.PostCategory c) -> c.sort).thenComparingInt(c -> c.id));
            JsonArray list = new JsonArray();
            for (Store.PostCategory c : cats) list.add(Json.obj("id", c.id, "title", c.title));
            return ok(list).with("show_type", s.settings.forum_show_type);
        });

        // category_id -2 all, -1 authors the viewer follows, -3 the viewer's drafts, else a category;
        // keywords searches title and text, unique_video "1" keeps videos; newest first, paged by page;
        // now_id with action "next"/"prev" pages the posts after/before that post (prev in feed order too)
        b.route("/invitation/get_invitation", req -> {
            Store s = req.store();
            Store.User viewer = req.user();
            int category = req.getInt("category_id", -2);
            if (category == -3 && viewer == null) return badToken();
            String keywords = req.get("keywords", "");
            boolean videos = "1".equals(req.get("unique_video"));
            List<Store.Post> posts = Store.where(s.posts, p -> {
                if (category == -3) return p.status == 0 && p.uid == viewer.uid;
                if (p.status != 1) return false;
                if (category == -1 && (viewer == null || !viewer.follows.contains(p.uid))) return false;
                if (category > 0 && p.category_id != category) return false;
                if (videos && p.type != 2) return false;
                return keywords.isEmpty() || p.title.contains(keywords) || p.content.contains(keywords);
            });
            posts.sort(FEED);
            Store.Post anchor = Store.find(s.posts, req.getInt("now_id", 0));
            String action = req.get("action", "");
            List<Store.Post> page;
            if (anchor != null && action.equals("next")) {
                page = req.page(Store.where(posts, p -> FEED.compare(p, anchor) > 0), PAGE_SIZE);
            } else if (anchor != null && action.equals("prev")) {
                List<Store.Post> before = Store.where(posts, p -> FEED.compare(p, anchor) < 0);
                Collections.reverse(before);
                page = req.page(before, PAGE_SIZE);
                Collections.reverse(page);
            } else {
                page = req.page(posts, PAGE_SIZE);
            }
            JsonArray list = new JsonArray();
            for (Store.Post p : page) list.add(post(req, p, viewer));
            return ok(Json.obj("list", list, "total", posts.size(),
                    "msg_num", viewer == null ? 0 : s.unreadMessages(viewer),
                    "show_type", s.settings.forum_show_type));
        });

        // a published post (or the viewer's own draft) with its first top comments under "comment"
        b.route("/invitation/invitation_details", req -> {
            Store s = req.store();
            Store.User viewer = req.user();
            Store.Post p = readable(s, req.getInt("id", 0), viewer);
            if (p == null) return refuse("帖子不存在或已删除");
            JsonObject o = post(req, p, viewer);
            o.add("comment", comments(req, req.page(thread(s, p.id, 0), PAGE_SIZE), viewer));
            return ok(o);
        });

        // return_id the post; xt_pid > 0 lists that top comment's replies (oldest first), else the top
        // comments (newest first)
        b.route("/invitation/comment_list", req -> {
            Store s = req.store();
            Store.User viewer = req.user();
            Store.Post p = readable(s, req.getInt("return_id", 0), viewer);
            if (p == null) return refuse("帖子不存在或已删除");
            List<Store.Comment> all = thread(s, p.id, req.getInt("xt_pid", 0));
            return ok(Json.obj("list", comments(req, req.page(all, PAGE_SIZE), viewer), "total", all.size()));
        });

        // a top comment (xt_pid 0) or a reply in the thread of top comment xt_pid, answering comment pid
        b.route("/invitation/add_reply", req -> {
            Store s = req.store();
            Store.User u = req.user();
            if (u == null) return badToken();
            String content = req.get("content", "").trim();
            if (content.isEmpty()) return refuse("请输入评论内容");
            Store.Post p = Store.find(s.posts, req.getInt("return_id", 0));
            if (p == null || p.status != 1) return refuse("帖子不存在或已删除");
            int xtPid = req.getInt("xt_pid", 0);
            Store.Comment top = Store.find(s.comments, xtPid);
            Store.Comment answered = Store.find(s.comments, req.getInt("pid", 0));
            if (xtPid > 0 && (top == null || top.return_id != p.id || top.xt_pid != 0
                    || answered == null || (answered != top && answered.xt_pid != top.id))) return refuse("评论不存在或已删除");
            Store.Comment c = new Store.Comment();
            c.id = Store.nextId(s.comments);
            c.return_id = p.id;
            c.uid = u.uid;
            c.xt_pid = xtPid > 0 ? xtPid : 0;
            c.pid = xtPid > 0 ? answered.id : 0;
            c.reply_uid = xtPid > 0 ? answered.uid : p.uid;
            c.content = content;
            c.create_time = Store.now();
            s.comments.add(c);
            p.comment_num++;
            return ok("评论成功", comment(req, c, u));
        });

        // my comment (a top comment takes its replies with it)
        b.route("/invitation/delmy_comment", req -> {
            Store s = req.store();
            Store.User u = req.user();
            if (u == null) return badToken();
            Store.Comment c = Store.find(s.comments, req.getInt("comment_id", 0));
            if (c == null) return refuse("评论不存在或已删除");
            if (c.uid != u.uid) return refuse("只能删除自己的评论");
            List<Store.Comment> gone = Store.where(s.comments, x -> x == c || (c.xt_pid == 0 && x.xt_pid == c.id));
            s.comments.removeAll(gone);
            Store.Post p = Store.find(s.posts, c.return_id);
            if (p != null) p.comment_num = Math.max(0, p.comment_num - gone.size());
            return ok("删除成功", null);
        });

        // my post or draft, with its comments
        b.route("/invitation/del_invitation", req -> {
            Store s = req.store();
            Store.User u = req.user();
            if (u == null) return badToken();
            Store.Post p = Store.find(s.posts, req.getInt("id", 0));
            if (p == null) return refuse("帖子不存在或已删除");
            if (p.uid != u.uid) return refuse("只能删除自己的帖子");
            s.posts.remove(p);
            s.comments.removeIf(c -> c.return_id == p.id);
            return ok("删除成功", null);
        });

        // toggles: type 1 follow user target_id, 2 like post target_id, 4 like comment target_id; the app
        // reads the new state from the words 取消关注 / 取消点赞 in msg
        b.route("/follow/set_follow", req -> {
            Store s = req.store();
            Store.User u = req.user();
            if (u == null) return badToken();
            int type = req.getInt("type", 0);
            int target = req.getInt("target_id", 0);
            List<Integer> set;
            int who = target;
            if (type == 1) {
                if (s.user(target) == null) return refuse("用户不存在");
                if (target == u.uid) return refuse("不能关注自己");
                set = u.follows;
            } else if (type == 2) {
                Store.Post p = Store.find(s.posts, target);
                if (p == null || p.status != 1) return refuse("帖子不存在或已删除");
                set = p.likes;
                who = u.uid;
            } else if (type == 4) {
                Store.Comment c = Store.find(s.comments, target);
                if (c == null) return refuse("评论不存在或已删除");
                set = c.likes;
                who = u.uid;
            } else {
                return refuse("操作类型有误");
            }
            boolean on = !set.contains(who);
            if (on) set.add(who);
            else set.remove(Integer.valueOf(who));
            String what = type == 1 ? "关注" : "点赞";
            return ok((on ? "" : "取消") + what + "成功", Json.obj("status", on ? 1 : 0, "num", set.size()));
        });

        // uid's page as m_uid sees it (no token): member, and list.list = type 1 posts, 2 liked posts
        b.route("/bar_member/home_index", req -> {
            Store s = req.store();
            Store.User owner = s.user(req.getInt("uid", 0));
            if (owner == null) return refuse("用户不存在");
            Store.User viewer = s.user(req.getInt("m_uid", 0));
            boolean liked = req.getInt("type", 1) == 2;
            List<Store.Post> posts = Store.where(s.posts,
                    p -> p.status == 1 && (liked ? p.likes.contains(owner.uid) : p.uid == owner.uid));
            posts.sort(FEED);
            JsonArray list = new JsonArray();
            for (Store.Post p : req.page(posts, PAGE_SIZE)) list.add(post(req, p, viewer));
            return ok(Json.obj("member", member(req, owner, viewer),
                    "list", Json.obj("list", list, "total", posts.size())));
        });

        // type 1 whom uid follows, 2 who follows uid; follow_status as m_uid sees each
        b.route("/bar_member/get_fans", req -> {
            Store s = req.store();
            Store.User owner = s.user(req.getInt("uid", 0));
            if (owner == null) return refuse("用户不存在");
            Store.User viewer = s.user(req.getInt("m_uid", 0));
            boolean fans = req.getInt("type", 1) == 2;
            JsonArray list = new JsonArray();
            for (Store.User u : s.users) {
                if (fans ? u.follows.contains(owner.uid) : owner.follows.contains(u.uid)) list.add(member(req, u, viewer));
            }
            return ok(Json.obj("list", list));
        });
    }

    /** The post if it is published, or a draft of the viewer's; else null. */
    private static Store.Post readable(Store s, int id, Store.User viewer) {
        Store.Post p = Store.find(s.posts, id);
        return p != null && (p.status == 1 || (viewer != null && p.uid == viewer.uid)) ? p : null;
    }

    /** Top comments of a post (xtPid 0), newest first, or the replies of one, oldest first. */
    private static List<Store.Comment> thread(Store s, int postId, int xtPid) {
        List<Store.Comment> list = Store.where(s.comments, c -> c.return_id == postId && c.xt_pid == xtPid);
        list.sort(Comparator.comparing((Store.Comment c) -> c.create_time).thenComparingInt(c -> c.id));
        if (xtPid == 0) Collections.reverse(list);
        return list;
    }

    private static JsonArray comments(Request req, List<Store.Comment> list, Store.User viewer) {
        JsonArray a = new JsonArray();
        for (Store.Comment c : list) a.add(comment(req, c, viewer));
        return a;
    }

    /** A comment as the app's CommentResp; click_status 1 liked, 2 not. */
    static JsonObject comment(Request req, Store.Comment c, Store.User viewer) {
        Store s = req.store();
        Store.User author = s.user(c.uid);
        Store.User answered = s.user(c.reply_uid);
        int viewerId = viewer == null ? -1 : viewer.uid;
        int replies = Store.where(s.comments, x -> c.xt_pid == 0 && x.xt_pid == c.id).size();
        return Json.obj(
                "id", c.id, "uid", c.uid, "return_id", c.return_id, "pid", c.pid, "xt_pid", c.xt_pid,
                "username", author == null ? "" : author.username,
                "head_img", author == null ? "" : url(req, author.head_img),
                "reply_name", answered == null ? "" : answered.username,
                "content", c.content, "create_date_b", c.create_time,
                "click_count", c.likes.size(), "click_status", c.likes.contains(viewerId) ? 1 : 2,
                "recomment_count", replies, "is_self", c.uid == viewerId ? 1 : 0,
                "product_id", 0, "comment_type", 0, "imgarr", new JsonArray());
    }

    /** A user as the app's PersonalResp, seen by viewer: follow_status 1 following, 2 not, 3 both ways. */
    static JsonObject member(Request req, Store.User u, Store.User viewer) {
        Store s = req.store();
        String[] area = u.area.trim().split("\\s+");
        boolean follows = viewer != null && viewer.follows.contains(u.uid);
        boolean back = viewer != null && u.follows.contains(viewer.uid);
        int fans = Store.where(s.users, x -> x.follows.contains(u.uid)).size();
        return Json.obj(
                "id", u.uid, "username", u.username, "sex", u.sex,
                "head_icon_path", url(req, u.head_img), "head_icon_url", url(req, u.head_img),
                "city", area.length >= 3 ? area[1] : "", "county", area.length >= 3 ? area[2] : "",
                "follow_number", u.follows.size(), "fans_number", fans,
                "follow_status", follows ? (back ? 3 : 1) : 2,
                "self_status", viewer != null && viewer.uid == u.uid ? 1 : 0);
    }

    /** The feed's order: newest first. */
    static final Comparator<Store.Post> FEED =
            Comparator.comparing((Store.Post p) -> p.create_time).thenComparingInt(p -> p.id).reversed();

    /** Media as the app loads them: absolute on this server. */
    private static String url(Request req, String path) {
        return KefuApi.url(req.backend(), path);
    }

    /** A post as the app's TieResp, seen by viewer (null for a guest). */
    static JsonObject post(Request req, Store.Post p, Store.User viewer) {
        Store s = req.store();
        Store.User author = s.user(p.uid);
        JsonArray imgs = new JsonArray();
        int maxW = 0, maxH = 0;
        for (Store.Img i : p.images) {
            imgs.add(Json.obj("id", i.id, "imgurl", url(req, i.url), "img_width", i.w, "img_height", i.h));
            maxW = Math.max(maxW, i.w);
            maxH = Math.max(maxH, i.h);
        }
        Store.Img cover = p.images.isEmpty() ? new Store.Img() : p.images.get(0);
        int viewerId = viewer == null ? -1 : viewer.uid;
        Store.Product product = s.product(p.product_id);
        return Json.obj(
                "id", p.id, "uid", p.uid, "category_id", p.category_id,
                "username", author == null ? "" : author.username,
                "head_icon_url", author == null ? "" : url(req, author.head_img),
                "title", p.title, "content", p.content, "invitation_type", p.type,
                "icon", cover.url, "icon_url", url(req, cover.url),
                "icon_width", cover.w > 0 ? cover.w : 1, "icon_height", cover.h > 0 ? cover.h : 1,
                "imgarr_url", imgs, "max_width", maxW, "max_height", maxH,
                "video", p.video, "video_url", url(req, p.video),
                "invitation_fabulous_num", p.likes.size(),
                "invitation_fabulous_status", p.likes.contains(viewerId) ? 1 : 0,
                "comment_num", p.comment_num,
                "member_follow_status", viewer != null && viewer.follows.contains(p.uid) ? 1 : 0,
                "is_self", p.uid == viewerId ? 1 : 0,
                "product_id", p.product_id,
                "product_info", product == null ? Json.nul() : ShopApi.card(s, product),
                "status", p.status, "create_date", p.create_time);
    }
}
