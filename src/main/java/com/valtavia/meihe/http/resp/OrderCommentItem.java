/*
 * Form state for rating one product of an order, filled on the device through its setters.
 * commentType starts at 0, meaning no rating chosen yet. Images are collected with addImgItem, and
 * getImgIds joins their upload ids into one comma-separated string.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 订单评价表单中的一个商品（本地填写，不来自服务端）
 */
public class OrderCommentItem implements Serializable {
    public int orderId, returnId, pId;
    public String pTitle, pImgUrl;
    public double pPrice;
    public int pCount;
    public int commentType = 0;//1好评 2中评 3差评，0未选
    public String commentRemark = "";
    /**
     * Starts empty, so a product rated without photos still has a list to iterate.
     */
    public ArrayList<ImgResp> imgList = new ArrayList<>();

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setReturnId(int returnId) {
        this.returnId = returnId;
    }

    public void setpId(int pId) {
        this.pId = pId;
    }

    public void setpTitle(String pTitle) {
        this.pTitle = pTitle;
    }

    public void setpImgUrl(String pImgUrl) {
        this.pImgUrl = pImgUrl;
    }

    public void setpPrice(double pPrice) {
        this.pPrice = pPrice;
    }

    public void setpCount(int pCount) {
        this.pCount = pCount;
    }

    public void addImgItem(ImgResp img) {
        imgList.add(img);
    }

    /**
     * Upload ids of the images, comma-joined: "12,34"; "" without images.
     */
    public String getImgIds() {
        StringBuilder ids = new StringBuilder();
        for (ImgResp img : imgList) {
            // Testing the builder's length puts commas only between ids: with ids 12 and 34, the
            // first pass appends 12, and the second sees length 2 and appends ,34.
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(img.img_id);
        }
        return ids.toString();
    }
}
