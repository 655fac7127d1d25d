/*
 * Carries the full detail of one order: numeric ids and status codes, strings for numbers, times,
 * address and logistics, doubles for money, and nested status, refund, product, image and
 * logistics objects. Only the three lists have getters. Each getter swaps a null list for an empty
 * one stored on the object, so a loop over products, images or logistics entries works even when
 * the response left them out.
 */
package com.valtavia.meihe.http.resp;

import java.util.ArrayList;

public class OrderDetailsResp {
    public int id, uid, pay_type, coupon_id, status, pay_status, after_status, user_status, is_ready;
    public int order_type;
    public String order_number, remark, pay_time, address, end_time, wuliu_code, wuliu_number, wuliu_info, update_time
            , trade_no, order_mobile, order_user, trade_log, sure_time, pay_type_title;//商户系统订单号,交易号
    public String create_time;
    public String create_date;//"添加日期",
    public String update_date;//"刷新日期"
    public double coupon_price;
    public double pay_price, total_price;
    public double send_price;
    public int is_freeze;//是否冻结 0否1是
    public int order_status;
    public int screen_type;//订单类型
    public OrderStatusResp after_info;
    public OrderRefundResp apply_info;
    public OrderStatusResp status_info;
    public ArrayList<OrderResp.SonListResp> product_list;
    public ArrayList<ImgResp> imgarr;
    public ArrayList<LogisticsResp> wuliu;

    public ArrayList<OrderResp.SonListResp> getProduct_list() {
        if (product_list == null) {
            product_list = new ArrayList<>();
        }
        return product_list;
    }

    public ArrayList<ImgResp> getImgarr() {
        if (imgarr == null) {
            imgarr = new ArrayList<>();
        }
        return imgarr;
    }

    public ArrayList<LogisticsResp> getWuliu() {
        if (wuliu == null) {
            wuliu = new ArrayList<>();
        }
        return wuliu;
    }
}
