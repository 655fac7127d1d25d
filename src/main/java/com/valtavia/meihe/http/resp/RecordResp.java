/*
 * Groups a list of ProductResp entries under one date string. getSon_list replaces a null list
 * with an empty one and stores it, so it never returns null.
 */
package com.valtavia.meihe.http.resp;

import java.util.ArrayList;

public class RecordResp {
    public String add_date;//"添加日期",
    public ArrayList<ProductResp> son_list;

    public String getAdd_date() {
        return add_date;
    }

    public void setAdd_date(String add_date) {
        this.add_date = add_date;
    }

    public ArrayList<ProductResp> getSon_list() {
        if (son_list == null) {
            son_list = new ArrayList<>();
        }
        return son_list;
    }

    public void setSon_list(ArrayList<ProductResp> son_list) {
        this.son_list = son_list;
    }

}
