/*
 * Serializable record of one feedback the user sent, holding its type and text, whether it has
 * been handled together with the reply, and an image list that starts empty rather than null.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 意见反馈记录
 */
public class FeedbackResp implements Serializable {
    public String type_name, content, create_date;
    public int is_deal;//1已处理
    public String deal_content;
    public List<ImgResp> imgarr_url = new ArrayList<>();
}
