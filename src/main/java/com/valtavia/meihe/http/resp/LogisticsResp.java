/*
 * Serializable record of one logistics entry tied to an order, whose getters and setters read and
 * write the public fields directly without checks.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;

public class LogisticsResp implements Serializable {
    /**
     * The first four fields are capitalised, unlike the rest. Under name-based JSON mapping such
     * as Gson's default, incoming keys must match this exact casing, and renaming a field changes
     * which key fills it.
     */
    public int Action;//操作码
    public String AcceptStation;//物流状态
    public String AcceptTime;//物流时间
    public String Location;
    public String logistics_title;
    public int order_id;
    public int id;
    public String wuliu_number;

    public int getAction() {
        return Action;
    }

    /**
     * Setter parameters are lower-case, while the fields they assign keep their capitalised names.
     */
    public void setAction(int action) {
        this.Action = action;
    }

    public String getAcceptStation() {
        return AcceptStation;
    }

    public void setAcceptStation(String acceptStation) {
        this.AcceptStation = acceptStation;
    }

    public String getAcceptTime() {
        return AcceptTime;
    }

    public void setAcceptTime(String acceptTime) {
        this.AcceptTime = acceptTime;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String location) {
        this.Location = location;
    }

    public String getLogistics_title() {
        return logistics_title;
    }

    public void setLogistics_title(String logistics_title) {
        this.logistics_title = logistics_title;
    }

    public int getOrder_id() {
        return order_id;
    }

    public void setOrder_id(int order_id) {
        this.order_id = order_id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getWuliu_number() {
        return wuliu_number;
    }

    public void setWuliu_number(String wuliu_number) {
        this.wuliu_number = wuliu_number;
    }
}
