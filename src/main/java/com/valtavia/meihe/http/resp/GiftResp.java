/*
 * Serializable gift that becomes available once an order reaches man_price; getId exposes its id.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;

/**
 * 满赠赠品
 */
public class GiftResp implements Serializable {
    public int id;
    public String title, imgurl;
    public double man_price;//满多少元

    public int getId() {
        return id;
    }
}
