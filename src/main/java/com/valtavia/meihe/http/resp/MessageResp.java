/*
 * Serializable notice record: pt_type separates platform notices from order notices, and
 * return_id, return_type and after_type come with it.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;

/**
 * 系统/订单消息
 */
public class MessageResp implements Serializable {
    public int pt_type;//3 平台消息，其他为订单消息
    public int is_see;//1已读
    public String title, subtitle, content, create_date, message_url;
    public int return_id, return_type, after_type;
}
