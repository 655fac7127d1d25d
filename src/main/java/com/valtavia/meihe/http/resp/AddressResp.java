/*
 * Serializable delivery-address record held in public fields. isSelect is a client-side selection
 * flag that starts false.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;

/**
 * 收货地址（以 "address" 放入 Bundle）
 */
public class AddressResp implements Serializable {
    /**
     * status and the region ids are kept as the server sends them; no checks are made here.
     */
    public int id, uid, province_id, city_id, county_id, status;
    public int is_default;//1默认
    public String username, mobile, address, create_time, update_time;
    public String pro_zone;//省市区
    public String zone_title;
    public String xx_address;//完整地址
    public boolean isSelect = false;
}
