/*
 * Serializable banner or image-list item with public fields and a few getters; only title and icon
 * have setters.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;

/**
 * 广告/轮播图，也用作图片列表项（icon + icom_w/icom_h）
 */
public class BannerResp implements Serializable {
    public int id;
    public String title;
    public String imgurl;
    public String icon;
    public int icom_w, icom_h;//图片宽高
    public int linktype;//跳转类型，见 BannerHelper
    /**
     * url, pid_title and banner_url start as empty strings, so their getters return "" unless a
     * value was assigned. title, imgurl and icon start as null.
     */
    public String url = "";
    public int pid;//广告商品专区id
    public String pid_title = "";
    /**
     * Read through getBanner_url(); a link separate from url.
     */
    public String banner_url = "";

    public int getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getLinktype() {
        return linktype;
    }

    public String getUrl() {
        return url;
    }

    public int getPid() {
        return pid;
    }

    public String getPid_title() {
        return pid_title;
    }

    public String getBanner_url() {
        return banner_url;
    }
}
