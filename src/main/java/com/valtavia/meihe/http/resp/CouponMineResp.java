/*
 * Groups coupons under one time string. getSon_list turns a missing list into an empty one and
 * keeps it on the object, so callers can iterate and add without null checks.
 */
package com.valtavia.meihe.http.resp;

import java.util.ArrayList;
import java.util.List;

public class CouponMineResp {
    public String get_time;
    public List<CouponResp> son_list;

    public String getGet_time() {
        return get_time;
    }

    public void setGet_time(String get_time) {
        this.get_time = get_time;
    }

    public List<CouponResp> getSon_list() {
        if (son_list == null) {
            son_list = new ArrayList<>();
        }
        return son_list;
    }

    public void setSon_list(List<CouponResp> son_list) {
        this.son_list = son_list;
    }
}
