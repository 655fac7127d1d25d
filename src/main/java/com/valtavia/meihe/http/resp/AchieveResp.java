/*
 * Serializable row of a customer order in the earnings list, held in public fields only.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;

/**
 * 业绩：客户订单一行
 */
public class AchieveResp implements Serializable {
    public String head_icon_url, username, create_date;
    public double total_price;
    public double income;//收益
}
