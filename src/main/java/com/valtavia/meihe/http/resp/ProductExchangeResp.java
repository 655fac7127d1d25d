/*
 * Carries a product's fields in a smaller shape than ProductDetailsResp, with its own variant,
 * gift and guarantee nested types. getSon_list, getImgarr, getGive_info and getGift lazily store
 * empty lists, getDanwei falls back to 件, and getTotalNum sums the variant counters.
 */
package com.valtavia.meihe.http.resp;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ProductExchangeResp implements Serializable {
    public String video = "";//视频地址
    public int id;//商品（链接）id
    public String title;//标题
    public String brief;//简介
    public String icon;//图片Id
    public String imgurl;//图片
    public String label;//产品特色 标签 以英文逗号分隔
    public String content;//描述
    public String flag;//规格描述
    public int status;//状态
    public int is_start;//0不是1是
    public int is_seckill;//0不是1是
    public double new_price;
    public double old_price;

    public double seckill_price;//秒杀价格
    public int second_kill_num;
    public long open_time;//订阅倒计时
    public long start_time_tamp;
    public double postage;//邮费
    public String postage_brief;
    public int sort;//排序
    public int sale_num;//销量
    public int rise_num;//增加销量
    public List<ImgResp> imgarr;//产品图集
    public ArrayList<SonResp> son_list;
    public String create_time;//添加日期
    public String update_time;//刷新日期
    public AssureInfoResp assure;
    public String deliver_brief;//发货及物流信息
    public String give_brief;//赠品参数
    public String after_brief;//售后说明
    public String other_brief;//其他说明
    public ArrayList<ProductExchangeResp.GiveInfoResp> give_info;//赠品信息
    public ArrayList<String> give_away;//赠品展示
    public String gift_brief;
    public boolean isSelect = false;

    public String shield_area;//屏蔽地区,逗号相隔：开头逗号，结尾逗号，如：,71,238,
    public String shield_area_deliver;//屏蔽地区：结尾逗号 ,71,205,
    public int bid;//品牌id
    public String shop_city;//发货地
    public String danwei;


    public List<ImgResp> getImgarr() {
        if (imgarr == null) {
            imgarr = new ArrayList<>();
        }
        return imgarr;
    }

    public ArrayList<SonResp> getSon_list() {
        if (son_list == null) {
            son_list = new ArrayList<>();
        }
        return son_list;
    }

    /**
     * Sums num over all variants. For example, three variants with num 1, 1 and 4 give 6, and a
     * null list counts as empty, giving 0.
     */
    public int getTotalNum() {
        int num = 0;
        List<SonResp> son_list = getSon_list();
        for (SonResp resp : son_list) {
            num = num + resp.num;
        }
        return num;
    }

    public ArrayList<GiveInfoResp> getGive_info() {
        if (give_info == null) {
            give_info = new ArrayList<>();
        }
        return give_info;
    }

    public String getGift_brief() {
        return gift_brief == null ? "" : gift_brief;
    }

    /**
     * Exposes give_away under the name getGift, with the same lazy empty list.
     */
    public ArrayList<String> getGift() {
        if (give_away == null) {
            give_away = new ArrayList<>();
        }
        return give_away;
    }
    /**
     * Inner variant class, bound to an enclosing ProductExchangeResp. It lacks the image,
     * activity-price and click fields of ProductDetailsResp.SonResp, and num starts at 0.
     */
    public class SonResp implements Serializable {
        //商品id
        public int id, product_id, sort, stock, status, sale_num, freeze_stock;
        public String gg_title, update_time;
        public int num = 0;

        public void setNum(int num) {
            this.num = num;
        }

        public int getNum() {
            return num;
        }
    }

    public class GiveInfoResp implements Serializable {
        public int id, status, product_id, give_num, man_num;
        public double new_price;
        public String unit;
    }

    //保障体系信息
    public class AssureInfoResp implements Serializable {
        //id  图标id   icon_url 是图标地址  标题  链接  内容
        public int id;
        public String icon, title, url, content;
        public String icon_url;
    }
    public void setAssure(AssureInfoResp assure) {
        this.assure = assure;
    }


    /**
     * Replaces a null or empty unit with 件 and stores it back before returning.
     */
    public String getDanwei() {
        if (danwei == null||danwei.isEmpty()){
            danwei="件";
        }
        return danwei;
    }

    /**
     * Declared late but still an ordinary instance field; its position in the class does not
     * affect how it is filled.
     */
    public BannerResp ad;

    /**
     * Same formatting as ProductDetailsResp.stringToFormat: "8.10" gives "8.1", "5" gives "5", and
     * null or non-numeric text gives "0" because every exception is caught.
     */
    public String stringToFormat(String money) {
        String format;
        try {
            double aDouble = Double.parseDouble(money);
            format = new DecimalFormat("0.##").format(aDouble);
        } catch (Exception e) {
            format = "0";
        }
        return format;
    }
}
