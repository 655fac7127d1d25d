/*
 * Serializable notice that someone commented on or liked the user's post. It is built from three
 * nested holders: who acted and when (user_info), the comment itself (comment_info, whose fields
 * start empty rather than null) and the post it concerns (tie_info).
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;

/**
 * 评论/点赞我的帖子的消息
 */
public class MessageCommentResp implements Serializable {
    public int type;//2 帖子
    public UserInfo user_info;
    public CommentInfo comment_info;
    public TieInfo tie_info;

    public static class UserInfo implements Serializable {
        public String username, headimg, content, create_date;
    }

    public static class CommentInfo implements Serializable {
        public String name = "", content = "";
    }

    public static class TieInfo implements Serializable {
        public int id;
        public String title, name, icon_url;
    }
}
