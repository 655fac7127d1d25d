/*
 * Serializable record of an order that still has to be paid: its ids and number, the amount due,
 * the user's balance and the seconds left to pay. Each field also has a plain setter, so the
 * object can be filled by hand.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;

/**
 * 待支付订单（以 "prepayOrder" 放入 Bundle）
 */
public class OrderPrepayResp implements Serializable {
    public int order_id, uid;
    public String order_number;
    public double pay_price;
    public double balance;//美禾币余额
    public long zfend_time;//支付剩余秒数

    public void setOrder_id(int order_id) {
        this.order_id = order_id;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setOrder_number(String order_number) {
        this.order_number = order_number;
    }

    public void setPay_price(double pay_price) {
        this.pay_price = pay_price;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setZfend_time(long zfend_time) {
        this.zfend_time = zfend_time;
    }
}
