/*
 * Serializable record of the logged-in user: uid and token, profile fields, an invite code with
 * its countdown in seconds, two balances, three openid fields and text blocks for the invite,
 * withdrawal and wallet rules. Most strings start empty rather than null. editType and verifyCode
 * are never sent by the server; they are set on the device through their setters and travel with
 * the object in a Bundle.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;

/**
 * 用户信息（以 "userInfo" 放入 Bundle）
 */
public class UserInfoResp implements Serializable {
    public int uid;
    public String token, mobile, kefu_mobile = "";
    public String username = "", head_img, sex = "", birthday = "", area = "";
    public String invit_code = "";//邀请码
    public long invit_expire_second;//邀请码剩余秒数
    public int is_kefu;//1客服
    public double balance, give_balance;//美禾币，赠送余额
    public String wx_openid = "", qq_openid = "", wb_openid = "";
    public String yqm_rule_desc, withdrawal_remark, wallet_remark;
    public int editType;//本地：1改密码 2换手机号
    public String verifyCode;//本地：已验证的短信码

    public String getUsername() {
        return username;
    }

    public String getMobile() {
        return mobile;
    }

    public double getBalance() {
        return balance;
    }

    public double getGive_balance() {
        return give_balance;
    }

    public int getEditType() {
        return editType;
    }

    public void setEditType(int editType) {
        this.editType = editType;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public void setYqm_rule_desc(String yqm_rule_desc) {
        this.yqm_rule_desc = yqm_rule_desc;
    }

    public void setWithdrawal_remark(String withdrawal_remark) {
        this.withdrawal_remark = withdrawal_remark;
    }
}
