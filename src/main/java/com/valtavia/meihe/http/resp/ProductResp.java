/*
 * Product list entry that extends ProductDetailsResp, so one object carries the list display data
 * together with the detail fields. For order confirmation it also holds the chosen specs with
 * their total count, gift count, total price and an exchange product. is_ad can turn the same row
 * into an ad entry that uses linktype, pid, url and banner_url instead of product data.
 */
package com.valtavia.meihe.http.resp;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品列表项；带详情字段（继承自 ProductDetailsResp），打开详情页时拼成 goodsInfo
 */
public class ProductResp extends ProductDetailsResp {
    public String icon_url;
    public String new_price_one;//列表显示价格
    public String list_show_content, product_tag;
    /**
     * Starts as an empty string rather than null, so getPrice_description on a fresh object
     * returns empty.
     */
    public String price_description = "";
    public String recently_purchased_head_icon, recently_purchased_diff, purchaseIconUrl;//最近购买
    public List<ImgResp> imgList = new ArrayList<>();
    public BrandInfo brand;
    public int comment_count;
    public List<CommentResp> comment_list = new ArrayList<>();
    //订单确认：所选规格、数量、总价、赠送数量、换购商品
    public ArrayList<SpecInfoResp> spec_list = new ArrayList<>();
    public int total_num, give_num;
    public double total_price;
    public ProductDetailsResp exchange;
    //is_ad：0商品 1广告（商品专区） 2广告（按 linktype 跳转）
    public int is_ad;
    public int linktype, pid;
    public String url, pid_title, banner_url;

    /**
     * id is not declared here; it comes from ProductDetailsResp.
     */
    public int getId() {
        return id;
    }

    public List<ImgResp> getImgList() {
        return imgList;
    }

    public int getIs_ad() {
        return is_ad;
    }

    public String getPrice_description() {
        return price_description;
    }

    /**
     * Brand shown with the product, a static nested class that is serializable in its own right.
     */
    public static class BrandInfo implements java.io.Serializable {
        public int id;
        public String title, icon, description, tags;
    }
}
