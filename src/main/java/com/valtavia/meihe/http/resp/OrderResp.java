/*
 * Summarises one order with its line items and logistics entries; getSon_list and getWuliu swap a
 * null list for an empty one kept on the object. Line items are SonListResp objects with nested
 * product data in an InfoJsonResp. Both are non-static inner classes, so creating one in code
 * needs an OrderResp instance, as in order.new SonListResp(). Java serialisation of one also
 * writes any enclosing order it references.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderResp implements Serializable {
    public int id, uid, pay_type, coupon_id, status, pay_status, after_status, user_status, is_ready,order_type,screen_type,order_status;
    public String order_number, remark, pay_time, address, end_time, wuliu_code, wuliu_number,  update_time
            , trade_no, order_mobile, trade_log, order_user;//商户系统订单号,交易号
    public String create_date;//"添加日期",
    public double coupon_price, send_price;
    public double pay_price, total_price;
    public int is_freeze;//是否冻结 0否1是
    public long zfend_time;//支付超时时间
    public String create_time;
    /**
     * Kept as one string here, whereas OrderDetailsResp holds imgarr as a list of ImgResp.
     */
    public String imgarr;
    public ArrayList<SonListResp> son_list;
    public ArrayList<LogisticsResp> wuliu;
    public OrderStatusResp status_info;

    public ArrayList<SonListResp> getSon_list() {
        if (son_list == null) {
            son_list = new ArrayList<>();
        }
        return son_list;
    }

    public ArrayList<LogisticsResp> getWuliu() {
        if (wuliu == null) {
            wuliu = new ArrayList<>();
        }
        return wuliu;
    }

    /**
     * Inner class, not static; it implements Serializable.
     */
    public class SonListResp implements Serializable {
        public int id, order_id, product_id, buyafter_id, num, order_list_status, apply_type, after_status, give_num;
        public double new_price;
        public String update_time;
        public ArrayList<SpecInfoResp> spec_info;
        /**
         * Starts false and is flipped by setOpen; the isOpen and setOpen pair exposes it as a
         * boolean property named open.
         */
        public boolean isOpen = false;
        public InfoJsonResp info_json;

        public boolean isOpen() {
            return isOpen;
        }

        public void setOpen(boolean open) {
            isOpen = open;
        }

        /**
         * Like the outer list getters, this stores an empty list when none came in.
         */
        public ArrayList<SpecInfoResp> getSpec_info() {
            if (spec_info == null) {
                spec_info = new ArrayList<>();
            }
            return spec_info;
        }
    }

    public class InfoJsonResp implements Serializable {
        public String title, icon, brief, deliver_brief,give_brief, label, content, after_brief, update_time, shop_city,
                postage_brief, shield_area,shield_area_deliver;
        public int id, bid, status, sort, rise_num, sale_num, total_num,no_postage_num,give_num;
        public double old_price, new_price, total_price, postage;
        public String create_time, imgurl, imgarr;//"创建时间",
        public ArrayList<SpecInfoResp> spec_list;

        /**
         * Returns the stored list, first creating and keeping an empty one if the field is null.
         */
        public ArrayList<SpecInfoResp> getSpec_list() {
            if (spec_list == null) {
                spec_list = new ArrayList<>();
            }
            return spec_list;
        }
    }
}
