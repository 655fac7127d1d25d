/*
 * Serializable withdrawal entry; stringToFormat uses the money formatting of a new
 * ProductDetailsResp.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;

/**
 * 提现记录
 */
public class WithdrawalRecordResp implements Serializable {
    public String create_date;
    public double tx_num;//提现金额
    public int dk_status;//1待入账

    public String stringToFormat(String money) {
        return new ProductDetailsResp().stringToFormat(money);
    }
}
