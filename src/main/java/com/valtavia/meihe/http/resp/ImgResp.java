/*
 * Serializable media item with two roles. As a displayed image, video or card it is told apart by
 * type and carries its width and height as strings. As an upload result it pairs the local imgPath
 * with the img_id that was returned.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;

/**
 * 图片（type 1 图片 2 视频 3 特殊卡片），也是上传结果（img_id, imgPath）
 */
public class ImgResp implements Serializable {
    public int type;
    public String imgurl;
    public String img_width, img_height;
    public String img_id;//上传返回的id
    public String imgPath;//本地路径

    public int getType() {
        return type;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getImg_width() {
        return img_width;
    }

    public String getImg_height() {
        return img_height;
    }
}
