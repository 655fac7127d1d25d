/*
 * Serializable comment on a post or review of a product, with nested ProductInfo and InfoJson
 * types describing the reviewed item.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 帖子评论 / 商品评价
 */
public class CommentResp implements Serializable {
    public int id, uid, return_id, product_id, is_self;
    public String username, head_img, content, create_date_b;
    public String reply_name;//被回复人
    public int click_count, click_status;//点赞数，1已点赞
    public int recomment_count;//回复数
    public int comment_type;//1好评 2中评 3差评
    /**
     * Starts as an empty list, so it can be iterated without a null check unless the field is
     * reassigned.
     */
    public List<ImgResp> imgarr = new ArrayList<>();
    /**
     * Two fields of the same type; nothing in this class says which one is filled.
     */
    public ProductInfo productInfo, proinfo;//评价的商品

    public static class ProductInfo implements Serializable {
        public String title;
        public double new_price;
        public int num;
        public InfoJson info_json_android;
    }

    public static class InfoJson implements Serializable {
        public String title, imgurl;
    }
}
