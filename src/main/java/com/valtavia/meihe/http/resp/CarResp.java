/*
 * Cart entry that inherits the product fields of ProductResp. It adds the cart id and one
 * CarChildResp per chosen spec, each with its quantity, stock and price.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 购物车中的一个商品及其所选规格
 */
public class CarResp extends ProductResp {
    public String car_id;
    public int product_id;
    public String limit_buy_desc;
    /**
     * Starts empty, so it is non-null unless the field is reassigned.
     */
    public ArrayList<CarChildResp> car_list = new ArrayList<>();

    public static class CarChildResp implements Serializable {
        public int spec_id, num, stock;
        public String gg_title;
        public double price;//规格价，0 时按商品 new_price
    }
}
