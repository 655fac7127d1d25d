/*
 * Holds one refund record for an order, with courier details, a set of time strings and money
 * amounts. Several time and courier strings start as empty strings instead of null, and getImgarr
 * lazily supplies an empty image list and stores it.
 */
package com.valtavia.meihe.http.resp;

import java.util.ArrayList;

public class OrderRefundResp {
    public int id, uid, order_id, buyafter_id, apply_type, status, refund_status, reason_id, chuli_status;
    public String kuaidi_hao="", kuaidi_company, order_number, reason, content, update_time, create_time, check_time, mail_time="",
            rece_time="", dk_time="", refund_time, close_time="", remark, wxrefund_result;
    public long order_jh_out_time;//"超时关闭时间"
    public double refund_price, ture_price, send_price;
    public int order_status;//订单当前状态
    public ArrayList<ImgResp> imgarr;

    public OrderRefundResp() {
    }


    public ArrayList<ImgResp> getImgarr() {
        if (imgarr == null) {
            imgarr = new ArrayList<>();
        }
        return imgarr;
    }
}
