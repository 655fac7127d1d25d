/*
 * Serializable record reused for brands, categories, navigation tabs and plain id/title choices.
 * It offers bean-style accessors for id, title and the selection flag.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;

/**
 * 品牌/分类/导航项，也用作 {id, title} 选项（选择器显示 title）
 */
public class BrandResp implements Serializable {
    public int id;
    public String title;
    /**
     * sub_title and tabtype default to empty strings, while url and banner_url default to null.
     */
    public String sub_title = "";
    public String imgurl;
    public int pid, level;//上级id，分类层级
    public int link_type;//3 品牌主页
    public String tabtype = "";//导航跳转类型
    public int linktype;
    public String url, banner_url;
    public boolean isSelect = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Kotlin's `select` property; the same state as isSelect.
     */
    public boolean getSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    @Override
    public String toString() {
        // Returns the title alone, null if it is unset, as the text wherever the object is turned
        // into a string.
        return title;
    }
}
