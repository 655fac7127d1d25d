/*
 * Serializable user card with avatar, sex, location (city and county start empty rather than
 * null), follow and fan counts and the viewer's relation to this user, shared by the profile page
 * and the user lists.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;

/**
 * 个人主页 / 关注、粉丝、客户列表中的用户
 */
public class PersonalResp implements Serializable {
    public int id;
    public String username, sex;
    public String head_icon_path, head_icon_url;
    public String city = "", county = "";
    public int follow_number, fans_number;
    public int follow_status;//1已关注 2未关注 3互相关注
    public int self_status;//1本人

    public int getId() {
        return id;
    }
}
