/*
 * Serializable chosen spec: its id, its title and the quantity num.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;

/**
 * 已选规格
 */
public class SpecInfoResp implements Serializable {
    public int spec_id;
    public String spec_title;
    public int num;
}
