/*
 * Serializable post used in feeds and on the detail page. It holds the author, a cover with its
 * size, and, depending on invitation_type, either an image set with its largest width and height
 * or a video given by id and address. It also carries like and comment counts, the first comments
 * and a linked product. Flags such as is_self and member_follow_status use 1 for yes.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 帖子（列表项与详情）
 */
public class TieResp implements Serializable {
    public int id;
    public int uid;//作者
    public String username, head_icon_url;
    public int is_self;//1本人的帖子
    public int member_follow_status;//1已关注
    public int category_id, product_id;
    public int invitation_type;//1图文 2视频
    public String title, content, create_date;
    public String icon, icon_url;//封面id，封面地址
    public int icon_width, icon_height;
    /**
     * Starts empty, so a video post still has a non-null, empty image list.
     */
    public List<BannerResp> imgarr_url = new ArrayList<>();//图集
    public int max_width, max_height;//图集最大宽高
    public String video, video_url;//视频id，视频地址
    public int invitation_fabulous_num, invitation_fabulous_status;//点赞数，1已点赞
    public int comment_num;
    public List<CommentResp> comment = new ArrayList<>();
    /**
     * Reuses the product list type, so a linked product brings both its list fields and its detail
     * fields.
     */
    public ProductResp product_info;//关联商品

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getCategory_id() {
        return category_id;
    }

    public int getProduct_id() {
        return product_id;
    }

    public int getInvitation_type() {
        return invitation_type;
    }

    public int getIs_self() {
        return is_self;
    }

    public List<BannerResp> getImgarr_url() {
        return imgarr_url;
    }

    public String getVideo() {
        return video;
    }
}
