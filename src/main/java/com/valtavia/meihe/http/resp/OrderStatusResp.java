/*
 * Serializable holder for an order status code, a second after_status code and a message, exposed
 * through getters and setters that copy values straight to and from the public fields.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;

public class OrderStatusResp implements Serializable {
    public int orderStatus, after_status;
    public String msg;

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public int getAfter_status() {
        return after_status;
    }

    public void setAfter_status(int after_status) {
        this.after_status = after_status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

}
