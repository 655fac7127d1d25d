/*
 * Carries one product's detail: text and media fields, prices, sale and stock figures,
 * purchase-limit rules, gift and package rows, and a list of specification variants. Most list
 * getters create and store an empty list when the field is null. getArea_time, getGift_brief and
 * getDanwei turn missing text into a fallback. getTotalNum sums the num counters on the variants,
 * and stringToFormat turns a price string into short display text.
 */
package com.valtavia.meihe.http.resp;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ProductDetailsResp implements Serializable {
    public String video = "";//视频地址
    public int id;//商品（链接）id
    public String title;//标题
    public String brief;//简介
    public String icon;//图片Id
    public String imgurl;//图片
    public String label;//产品特色 标签 以英文逗号分隔
    public String description;//描述
    public String show_content;//产品描述 h5
    public String flag;//规格描述
    public List<ParamsResp> params;//规格
    public ArrayList<PackageRowResp> package_list;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getShow_content() {
        return show_content;
    }

    public void setShow_content(String show_content) {
        this.show_content = show_content;
    }

    /**
     * Unlike most list getters here, this returns the field as is, which may be null.
     */
    public List<ParamsResp> getParams() {
        return params;
    }

    public void setParams(List<ParamsResp> params) {
        this.params = params;
    }

    public int status;//状态
    public int is_start;//0不是1是
    public int is_seckill;//0不是1是
    public double new_price;
    public double old_price;

    public double seckill_price;//秒杀价格
    public long open_time;//订阅倒计时
    public double postage;//邮费
    public int sort;//排序
    public int sale_num;//销量
    public int rise_num;//增加销量
    public List<ImgResp> imgarr, content_imgarr;//产品图集
    public ArrayList<SonResp> son_list;
    public String create_time;//添加日期
    public String update_time;//刷新日期
    public int article_id;
    public int explain_id;
    public AssureInfoResp assure;
    public String postage_brief;
    public String deliver_brief;//发货及物流信息
    public String give_brief;//赠品参数
    public String after_brief;//售后说明
    public String other_brief;//其他说明
    public ArrayList<GiveInfoResp> give_info;//赠品信息
    public ArrayList<String> give_away;//赠品展示
    public ArrayList<String> combination_display;//套装展示
    public String gift_brief;
    public boolean isSelect = false;
    public String content;
    public String shield_area;//屏蔽地区,逗号相隔：开头逗号，结尾逗号，如：,71,238,
    public String shield_area_deliver;//屏蔽地区：结尾逗号 ,71,205,
    public int bid;//品牌id
    public String shop_city;//发货地
    /**
     * Gson fills this field from the key area_time, or from areaTime when that key appears
     * instead. When writing JSON it uses area_time.
     */
    @SerializedName(alternate = "areaTime", value = "area_time")
    public String area_time;
    public LimitBuyInfoResp limit_buy_info;//限购信息
    public int show_goods_detail_bg;//后台：0显示1不显示
    public int second_kill_num;
    public String danwei;
    public long start_time_tamp;
    public BannerResp ad;
    public List<ImgResp> product_attention_notice;
    public List<ImgResp> qualifications_image;

    public void setAssure(AssureInfoResp assure) {
        this.assure = assure;
    }
    /**
     * Static nested, so it can be built without a product instance. SonResp, GiveInfoResp and
     * AssureInfoResp below are instead inner classes bound to an enclosing ProductDetailsResp.
     */
    public static class LimitBuyInfoResp implements Serializable {
        public int type; // 0=周期 1=永久 2=按账号永久
        public int limit_num; // 是否限购 限购多少倍数
        public int used_num; // 期内次数 已购买次数
        public int remain_num; // 永久次数 还能买次数
        public int available_num; // 可购次数 当前还能买多少
        public int cycle;
        public String type_text;
        public String cycle_text;
        public String rule_text;
        public String tips;
        public int can_buy; // 可购买
        public int current_num; // 临时购买个数
        public int need_login; // 是否需要登录
        public int is_new_user; // 是否限制新用户
        public int enabled; // 功能开关
    }
    public static class PackageRowResp implements Serializable {
        public int id;
        public int product_id;
        public String gg_title;
        public String spec_image_url;
        public String unit;
        public double unit_price;
        public double price;
    }


    public ArrayList<PackageRowResp> getPackage_list() {
        if (package_list == null) {
            package_list = new ArrayList<>();
        }
        return package_list;
    }

    /**
     * Gives an empty string for a null field but, unlike getDanwei, leaves the field itself null.
     */
    public String getArea_time() {
        return area_time == null ? "" : area_time;
    }

    public int getExplain_id() {
        return explain_id;
    }

    public void setExplain_id(int explain_id) {
        this.explain_id = explain_id;
    }

    public int getArticle_id() {
        return article_id;
    }

    public void setArticle_id(int article_id) {
        this.article_id = article_id;
    }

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
     * Example: three variants with num 2, 0 and 3 give 5. With no variants the result is 0, since
     * getSon_list turns a null list into an empty one.
     */
    public int getTotalNum() {
        int num = 0;
        // The local name hides the field, but it refers to the same list that getSon_list stored.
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
     * Returns give_away under a different name, creating and storing an empty list when it is
     * null.
     */
    public ArrayList<String> getGift() {
        if (give_away == null) {
            give_away = new ArrayList<>();
        }
        return give_away;
    }
    public ArrayList<String> getCombination_display() {
        if (combination_display == null) {
            combination_display = new ArrayList<>();
        }
        return combination_display;
    }
    /**
     * Variant row. num and isClick start at 0 and false on each new instance, and are read back by
     * getTotalNum and getIsClick.
     */
    public class SonResp implements Serializable {
        //商品id  spec_image_url规格效果图
        public int id, product_id, sort, stock, status, sale_num, freeze_stock;
        public String gg_title, spec_image_url, update_time;

        public double act_price;//活动价格 单位数量
        public double act_unit_price;
        public String act_unit;
        public boolean activity_row;//活动内容布尔值
        /**
         * Summed across all variants by getTotalNum.
         */
        public int num = 0;
        public boolean isClick = false;

        public void setIsClick(boolean isClick) {
            this.isClick = isClick;
        }

        public boolean getIsClick() {
            return isClick;
        }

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

    /**
     * Falls back to the unit 件 when the field is null or empty, and writes that fallback into the
     * field, so later direct reads of danwei see it too.
     */
    public String getDanwei() {
        if (danwei == null || danwei.isEmpty()) {
            danwei = "件";
        }
        return danwei;
    }

    public List<ImgResp> getContent_imgarr() {
        if (content_imgarr == null) {
            content_imgarr = new ArrayList<>();
        }
        return content_imgarr;
    }

    /**
     * Returns the stored value, which can be null, with no empty-list fallback.
     */
    public List<ImgResp> getProduct_attention_notice() {
        return product_attention_notice;
    }

    public void setProduct_attention_notice(List<ImgResp> product_attention_notice) {
        this.product_attention_notice = product_attention_notice;
    }

    public List<ImgResp> getQualifications_image() {
        return qualifications_image;
    }

    public void setQualifications_image(List<ImgResp> qualifications_image) {
        this.qualifications_image = qualifications_image;
    }

    /**
     * Parses the text as a double and formats it with at most two decimals and no trailing zeros:
     * "12.50" gives "12.5", "10.00" gives "10" and "3.456" gives "3.46". Any parse failure,
     * including null or non-numeric input, is caught and yields "0". DecimalFormat uses the
     * default locale's symbols, so the decimal separator may not be a dot.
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
