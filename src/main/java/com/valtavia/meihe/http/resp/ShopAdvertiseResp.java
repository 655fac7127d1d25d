/*
 * Serializable holder for an ad banner list, a 0/1 display flag, jump strings and an image string.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShopAdvertiseResp implements Serializable {
    public List<BannerResp> ad_list;
    public int is_chongzhi_ad_show;//"0否 1是"
    public List<String> jump;
    public String img;

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    /**
     * Unlike getAd_list, this returns jump as is, so it can be null.
     */
    public List<String> getJump() {
        return jump;
    }

    public void setJump(List<String> jump) {
        this.jump = jump;
    }

    /**
     * Stores an empty list on first read if ad_list is null.
     */
    public List<BannerResp> getAd_list() {
        if (ad_list == null) {
            ad_list = new ArrayList<>();
        }
        return ad_list;
    }

    public void setAd_list(List<BannerResp> ad_list) {
        this.ad_list = ad_list;
    }

}
