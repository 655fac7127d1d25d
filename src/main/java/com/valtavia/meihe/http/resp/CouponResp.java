/*
 * Serializable coupon record: face value in val with a getter, a title plus threshold text, expiry
 * fields, and get_time, which stays empty until the coupon is claimed.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;

/**
 * 优惠券
 */
public class CouponResp implements Serializable {
    public int id;
    public String title, mj_title;//标题，满减说明
    public double val;//面额
    public String end_time, end_date;
    public String get_time = "";//领取时间，空为未领取
    public boolean isSelect = false;

    public double getVal() {
        return val;
    }
}
