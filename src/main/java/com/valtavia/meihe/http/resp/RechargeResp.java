/*
 * Serializable recharge package or balance entry. stringToFormat passes money formatting to a new
 * ProductDetailsResp, so amounts here are formatted the same way as product prices.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;

/**
 * 充值套餐 / 余额明细
 */
public class RechargeResp implements Serializable {
    public int id;
    public int type;//明细：1收入
    public String title, create_date;
    public double price, pay_price;
    public boolean isSelect = false;

    public String stringToFormat(String money) {
        return new ProductDetailsResp().stringToFormat(money);
    }
}
