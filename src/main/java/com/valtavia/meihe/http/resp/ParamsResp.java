/*
 * One label/value row of a product's parameter table, serializable.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;

/**
 * 商品参数
 */
public class ParamsResp implements Serializable {
    public String label, value;
}
