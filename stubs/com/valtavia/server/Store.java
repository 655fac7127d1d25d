// Stand-in for the app's backend (a local replacement, not the real server): its state, in memory,
// seeded from seed.json beside this file (the seed's keys are the public list fields below).
package com.valtavia.server;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Tables are public lists of plain rows; areas read and change them directly (the core runs one
 * request at a time). Rows with an int id extend Row, so find/nextId work on every table.
 */
public final class Store {
    public static class Row {
        public int id;
    }

    /** A customer (or the staff member's own customer account, is_kefu 1). */
    public static class User {
        public int uid;
        public String token = "";
        public String mobile = "";
        public String password = "";
        public String username = "";
        public String head_img = "";
        public String sex = "";
        public String birthday = "";
        public String area = "";
        public double balance;
        public double give_balance;
        public int is_kefu;
        public String invit_code = "";
        /** Unix seconds when the invite code expires (0: none). */
        public long invit_expire_at;
        public String wx_openid = "";
        public String qq_openid = "";
        public String wb_openid = "";
        /** uids this user follows. */
        public List<Integer> follows = new ArrayList<>();
        /** Product ids this user keeps as favourites (收藏), the latest last. */
        public List<Integer> collects = new ArrayList<>();
        public String create_time = "";
        /** Registration: 0 done, 1 shop details under review, 2 refused (the next SMS login asks to resubmit). */
        public int audit;
        public String store_name = "", store_address = "", contact = "";
        /** Upload id of the shop photo; uid of the inviter (invite-code registration). */
        public int business, inviter;
    }

    /** A customer-service agent (logs in on the staff screens). */
    public static class Staff extends Row {
        public String account = "";
        public String password = "";
        public String name = "";
        public String avatar = "";
        public int uid;
        public String token = "";
    }

    /** A customer-service conversation: waiting → active (claimed) → closed; the customer's next message reopens it. */
    public static class Conversation extends Row {
        public int uid;
        public String status = "waiting";
        public int current_staff_id;
        public int unread_staff;
        public int unread_user;
        public String create_time = "";
        public String update_time = "";
    }

    /** One chat message: sender_type user|staff|system, message_type text|image|product|order|system. */
    public static class ChatMessage extends Row {
        public int conversation_id;
        public String sender_type = "";
        public int sender_id;
        public String message_type = "";
        public String content = "";
        public String media_url = "";
        public int product_id;
        public int order_id;
        public String create_time = "";
    }

    /** A quick question under a product card, answered at once; product_id 0 fits every product. */
    public static class CardReply extends Row {
        public int product_id;
        public String title = "";
        public String answer = "";
    }

    public static class Category extends Row {
        public int pid;
        public int level;
        public String title = "";
        public String sub_title = "";
        public String imgurl = "";
        public int sort;
    }

    public static class Brand extends Row {
        public String title = "";
        public String imgurl = "";
        public String description = "";
        public String tags = "";
        public int hot;
        public int sort;
    }

    public static class Spec extends Row {
        public String title = "";
        public double price;
        public int stock;
        public String image = "";
        /** Units in a set (组合装) sold as one row; 0 for a plain spec. */
        public int pack;
    }

    public static class Param {
        public String label = "";
        public String value = "";
    }

    public static class Product extends Row {
        public String title = "";
        /** Category (leaf) id. */
        public int cid;
        /** Brand id. */
        public int bid;
        public String imgurl = "";
        public List<String> images = new ArrayList<>();
        public double old_price;
        public int sale_num;
        /** 1 on sale, 0 off the shelf. */
        public int status = 1;
        /** 1: listed among the shop home's hot products. */
        public int hot;
        public int is_seckill;
        public double seckill_price;
        public String description = "";
        public String show_content = "";
        public String list_show_content = "";
        public String product_tag = "";
        public String price_description = "";
        public String video = "";
        public int article_id;
        public List<Spec> specs = new ArrayList<>();
        public List<Param> params = new ArrayList<>();
        public int sort;
        public String create_time = "";
        /** The forum video post explaining the product (0: none). */
        public int explain_id;
        /** Label ids (the list drawer filters on them). */
        public List<Integer> labels = new ArrayList<>();
        /** 1: listed among the new products (上新). */
        public int is_new;
        /** The pictures of its service promise (the 服务 row shows them; none: the promise's text). */
        public List<Img> assure_images = new ArrayList<>();
        /** The flash-sale window of a seckill product, "yyyy-MM-dd HH:mm:ss". */
        public String seckill_start = "";
        public String seckill_end = "";

        /** The lowest spec price; while the flash sale runs, the flash-sale price. */
        public double price() {
            if (seckillRunning()) return seckill_price;
            double min = 0;
            for (Spec s : specs) {
                if (min == 0 || s.price < min) min = s.price;
            }
            return min;
        }

        /** What a unit of the spec is charged: its price, or the flash-sale price while the sale runs. */
        public double specPrice(Spec s) {
            return seckillRunning() ? seckill_price : s.price;
        }

        /** True while its flash sale runs (is_seckill, between seckill_start and seckill_end). */
        public boolean seckillRunning() {
            long now = System.currentTimeMillis() / 1000;
            return is_seckill == 1 && ShopApi.unix(seckill_start) <= now && now < ShopApi.unix(seckill_end);
        }

        public int stock() {
            int n = 0;
            for (Spec s : specs) n += s.stock;
            return n;
        }

        public Spec spec(int specId) {
            return find(specs, specId);
        }
    }

    /** A review (商品评价) of a bought product; comment_type 1 good, 2 neutral, 3 bad. */
    public static class Review extends Row {
        public int uid;
        public int product_id;
        public int order_id;
        public String spec_title = "";
        public String content = "";
        public List<String> images = new ArrayList<>();
        public int comment_type = 1;
        public String create_time = "";
    }

    /** A product a user looked at (足迹): the last time of each day they opened its page. */
    public static class Footprint extends Row {
        public int uid;
        public int product_id;
        public String create_time = "";
    }

    /** The shop-wide texts of the product page: its service promise (assure) and brief rows. */
    public static class ProductNotes {
        public String assure_title = "";
        public String assure_content = "";
        public String postage_brief = "";
        public String deliver_brief = "";
        public String after_brief = "";
        public String other_brief = "";
        public String shop_city = "";
    }

    public static class CartLine {
        public int spec_id;
        public int num;
    }

    /** One cart row: a product with its chosen specs (the app's car_id is the row id). */
    public static class Cart extends Row {
        public int uid;
        public int product_id;
        public List<CartLine> lines = new ArrayList<>();
    }

    public static class OrderItem {
        public int product_id;
        public int spec_id;
        public String title = "";
        public String spec_title = "";
        public String imgurl = "";
        public double price;
        public int num;
        /** 0 none, 1 applied, 2 agreed, 3 refused, 4 returned by courier, 5 refunded, 6 received back. */
        public int after_status;
        /** 1: a gift that came with a bought product (price 0). */
        public int is_gift;
        /** The after-sale application (AfterSale id) the goods were last in and its apply_type; 0: none. */
        public int buyafter_id, apply_type;
    }

    public static class Order extends Row {
        public int uid;
        public String order_number = "";
        /** 1 unpaid, 2 paid (to ship), 9 partly shipped, 3 shipped, 4 received (to review), 5 reviewed, 6 refunded, 7 cancelled, 8 timed out. */
        public int status;
        public double total_price;
        public double send_price;
        public double coupon_price;
        public double pay_price;
        public int pay_type;
        public String address = "";
        public String order_user = "";
        public String order_mobile = "";
        public String remark = "";
        public List<OrderItem> items = new ArrayList<>();
        /** 1 when the user deleted it from the list. */
        public int deleted;
        public String create_time = "";
        public String pay_time = "";
        /** The user's coupon (UserCoupon id) the order used, 0: none. */
        public int coupon_id;
        /** When it last changed state (cancelled, received…). */
        public String update_time = "";
        public List<Parcel> parcels = new ArrayList<>();

        /** The order's after-sale state: the first item's that is in progress, else 0. */
        public int afterStatus() {
            for (OrderItem i : items) {
                if (i.after_status != 0) return i.after_status;
            }
            return 0;
        }
    }

    public static class Img {
        /** The upload it came from (0 for a seeded image). */
        public int id;
        public String url = "";
        public int w;
        public int h;
    }

    public static class PostCategory extends Row {
        public String title = "";
        public int sort;
    }

    /** A forum post (帖子). */
    public static class Post extends Row {
        public int uid;
        public int category_id;
        public String title = "";
        public String content = "";
        /** 1 images, 2 video. */
        public int type = 1;
        public List<Img> images = new ArrayList<>();
        public String video = "";
        public int product_id;
        /** 1 published, 0 draft. */
        public int status = 1;
        /** uids who liked it. */
        public List<Integer> likes = new ArrayList<>();
        public int comment_num;
        public String create_time = "";
    }

    /** A comment on a post; a reply sits in its top comment's thread (xt_pid) and answers pid. */
    public static class Comment extends Row {
        public int return_id;
        public int uid;
        public int pid;
        public int xt_pid;
        public int reply_uid;
        public String content = "";
        /** uids who liked it. */
        public List<Integer> likes = new ArrayList<>();
        public String create_time = "";
    }

    public static class ArticleCategory extends Row {
        public String title = "";
    }

    public static class Article extends Row {
        public int category_id;
        public String title = "";
        public String imgurl = "";
        public String brief = "";
        public String content = "";
        /** 2: recommended (the shop home's 正品 block rolls through these). */
        public int recommend;
        public int views;
        public String create_time = "";
    }

    /** A banner/ad slot entry (the app's BannerResp); position_id says where it shows. */
    public static class Ad extends Row {
        /** 1 shop banner, 2 shop hot ads, 3 recharge banner, 4 top of the hot grid, 5 activity images, 6 new-products banner, 7 flash-sale banner, 23 正品 block. */
        public int position_id;
        public String title = "";
        public String imgurl = "";
        public int icom_w;
        public int icom_h;
        public int linktype;
        public String url = "";
        public int pid;
        public String pid_title = "";
        public String banner_url = "";
        public int article_id;
        public int sort;
    }

    /** A product label (优惠标签) the list drawer offers. */
    public static class Label extends Row {
        public String title = "";
    }

    /**
     * A product zone with its heading ad: a themed sale (flag, ShopSalesAct's type), an ad's product
     * area (ad_pid, an Ad's pid) or an independent tab (independent); 0 where it is not one.
     */
    public static class Zone extends Row {
        public int flag;
        public int ad_pid;
        public int independent;
        public String title = "";
        public String imgurl = "";
        public List<Integer> products = new ArrayList<>();
    }

    /** A shop-home navigation tile (the app's BrandResp): tabtype "" opens the category id. */
    public static class Nav extends Row {
        public String title = "";
        public String sub_title = "";
        public String imgurl = "";
        public int link_type;
        public String tabtype = "";
        public int level;
        public int pid;
        public int linktype;
        public String url = "";
        public String banner_url = "";
    }

    public static class Keyword extends Row {
        /** 1 shop, 2 forum. */
        public int type;
        public String title = "";
    }

    public static class Message extends Row {
        public int uid;
        /** 1 platform notice, 2 likes, 3 comments, 4 order notice. */
        public int type;
        public String title = "";
        public String content = "";
        public int is_read;
        public String create_time = "";
        /** Order notices: the order (or, return_type 9, the refund) it opens; a platform notice may open message_url. */
        public int return_id;
        public int return_type;
        public String message_url = "";
        /** Likes and comments: who, on which post; a reply also names the comment it answers. */
        public int from_uid;
        public int post_id;
        public String reply_name = "";
        public String reply_content = "";
    }

    /** A planner entry (预约) of one user; plan_time is "yyyy-MM-dd HH:mm". */
    public static class Plan extends Row {
        public int uid;
        public String content = "";
        public String plan_time = "";
        public int is_complete;
        public String create_time = "";
    }

    /** One message of a user's assistant chat: role "user" (the question) or "assistant" (the answer). */
    public static class ChatRecord extends Row {
        public int uid;
        public String role = "";
        public String content = "";
        public String create_time = "";
    }

    /** A movement of a user's balance (zh_type 1) or gift balance (zh_type 2): type 1 income, 2 spending. */
    public static class Flow extends Row {
        public int uid;
        public int zh_type = 1;
        public int type;
        public String title = "";
        public double price;
        public String create_time = "";
    }

    /** A recharge offer: pay pay_price, get price on the balance and give on the gift balance. */
    public static class Recharge extends Row {
        public String title = "";
        public double price;
        public double give;
        public double pay_price;
    }

    /** A recharge the user started (order_number goes to the payment provider); status 0 unpaid, 1 paid. */
    public static class Payup extends Row {
        public int uid;
        public String order_number = "";
        public double price;
        public double give;
        public double pay_price;
        public int pay_type;
        public int status;
        public String create_time = "";
    }

    /** A withdrawal of balance to WeChat; dk_status 1 waiting to be paid out, 2 paid out. */
    public static class Withdrawal extends Row {
        public int uid;
        public double price;
        public int dk_status = 1;
        public String create_time = "";
    }

    public static class Version {
        /** The versionCode the server reports; above the app's own it prompts an update. */
        public int code;
        public String name = "";
        public String content = "";
        public String file = "";
    }

    public static class ActivityAd {
        public int show;
        public String img = "";
        public List<String> jump = new ArrayList<>();
    }

    public static class FeedbackType extends Row {
        public String title = "";
    }

    /** A user's feedback (意见反馈) with its photos (upload urls) and the reply once handled (is_deal 1). */
    public static class Feedback extends Row {
        public int uid;
        public int type;
        public String content = "";
        public List<String> images = new ArrayList<>();
        public int is_deal;
        public String deal_content = "";
        public String create_time = "";
    }

    public static class Settings {
        public String agreement = "";
        public String privacy = "";
        public String service = "";
        public int forum_show_type;
        public int personal_display_mode = 1;
        public String kefu_mobile = "";
        public String yqm_rule_desc_app = "";
        public String withdrawal_remark = "";
        public String wallet_remark = "";
        /** Days an invite code stays valid once the member centre first shows it; the inviter's share of a customer's order. */
        public int invite_days;
        public double commission_rate;
        public Version version = new Version();
        public ActivityAd activity_ad = new ActivityAd();
        public ProductNotes product_notes = new ProductNotes();
        /** Freight of an order whose goods stay under free_freight. */
        public double freight = 10;
        public double free_freight = 99;
        /** Where returned goods are sent back to. */
        public String return_person = "", return_mobile = "", return_address = "";
    }

    /** A stored upload, served back at url. */
    public static class Upload {
        public int id;
        public String url;
        public String filename;
        public String contentType;
        public int width;
        public int height;
        public transient byte[] bytes;
    }

    /** A user's shipping address (the app's AddressResp); pro_zone is province, city and county. */
    public static class Address extends Row {
        public int uid;
        public String username = "";
        public String mobile = "";
        public int province_id;
        public int city_id;
        public int county_id;
        public String pro_zone = "";
        public String address = "";
        public int is_default;
        public String create_time = "";
        public String update_time = "";
    }

    /** A kind of coupon: val off an order whose goods reach man (0: any order), until end_date. */
    public static class Coupon extends Row {
        public String title = "";
        public double val;
        public double man;
        public String end_date = "";
    }

    /** A coupon a user holds; order_id is the order that used it (0: still unused). */
    public static class UserCoupon extends Row {
        public int uid;
        public int coupon_id;
        public int order_id;
        public String get_time = "";
    }

    /** An add-on (换购) offered with a product at checkout: addon_id at price. */
    public static class AddOn extends Row {
        public int product_id;
        public int addon_id;
        public double price;
    }

    /** A gift that comes with a product: gift_num pieces of gift_id, the buyer picks the specs. */
    public static class Gift extends Row {
        public int product_id;
        public int gift_id;
        public int gift_num;
    }

    /** A 满赠 tier of a product (the app's GiveInfoResp): man_num units bought, give_num more given. */
    public static class GiveInfo extends Row {
        public int product_id;
        public int man_num;
        public int give_num;
        public double new_price;
        public String unit = "";
    }

    /** A parcel an order was shipped in (the app's LogisticsResp). */
    public static class Parcel extends Row {
        public String company = "";
        public String code = "";
        public String number = "";
        public String create_time = "";
        /** The products in it; empty: all the order's goods. */
        public List<Integer> product_ids = new ArrayList<>();
    }

    /**
     * An after-sale application for some goods of an order: status 1 applied, 2 agreed, 3 refused, 4 goods
     * sent back, 5 refunded, 6 goods received back, 0 cancelled by the user.
     */
    public static class AfterSale extends Row {
        public int uid;
        public int order_id;
        public List<Integer> product_ids = new ArrayList<>();
        /** 1 refund only, 2 return and refund. */
        public int apply_type;
        /** 1 the whole order, 2 part of it. */
        public int is_part;
        public int reason_id;
        public String content = "";
        public List<String> images = new ArrayList<>();
        public double refund_price;
        public int status;
        public String kuaidi_company = "", kuaidi_hao = "";
        public String create_time = "", update_time = "", check_time = "", kuaidi_time = "", receive_time = "", refund_time = "";
    }

    public List<User> users = new ArrayList<>();
    public List<Staff> staff = new ArrayList<>();
    public List<Category> categories = new ArrayList<>();
    public List<Brand> brands = new ArrayList<>();
    public List<Product> products = new ArrayList<>();
    public List<Cart> carts = new ArrayList<>();
    public List<Order> orders = new ArrayList<>();
    public List<PostCategory> post_categories = new ArrayList<>();
    public List<Post> posts = new ArrayList<>();
    public List<Comment> comments = new ArrayList<>();
    public List<ArticleCategory> article_categories = new ArrayList<>();
    public List<Article> articles = new ArrayList<>();
    public List<Ad> ads = new ArrayList<>();
    public List<Nav> navigation = new ArrayList<>();
    public List<Label> labels = new ArrayList<>();
    public List<Zone> zones = new ArrayList<>();
    public List<Keyword> hot_keywords = new ArrayList<>();
    public List<Message> messages = new ArrayList<>();
    public List<Conversation> conversations = new ArrayList<>();
    public List<ChatMessage> chat_messages = new ArrayList<>();
    public List<CardReply> card_replies = new ArrayList<>();
    public List<Plan> plans = new ArrayList<>();
    public List<ChatRecord> chat_records = new ArrayList<>();
    public List<Review> reviews = new ArrayList<>();
    public List<Footprint> footprints = new ArrayList<>();
    public List<Address> addresses = new ArrayList<>();
    public List<Coupon> coupons = new ArrayList<>();
    public List<UserCoupon> user_coupons = new ArrayList<>();
    public List<AddOn> add_ons = new ArrayList<>();
    public List<Gift> gifts = new ArrayList<>();
    public List<GiveInfo> give_infos = new ArrayList<>();
    public List<AfterSale> after_sales = new ArrayList<>();
    public Settings settings = new Settings();
    public List<Flow> flows = new ArrayList<>();
    public List<Recharge> recharges = new ArrayList<>();
    public List<Payup> payups = new ArrayList<>();
    public List<Withdrawal> withdrawals = new ArrayList<>();
    // the member centre: feedback
    public List<FeedbackType> feedback_types = new ArrayList<>();
    public List<Feedback> feedbacks = new ArrayList<>();

    private final transient Map<String, String[]> codes = new HashMap<>();
    private final transient Map<String, Long> verified = new HashMap<>();
    private final transient List<Upload> uploads = new ArrayList<>();
    private final transient SecureRandom random = new SecureRandom();

    /** A fresh store from seed.json. */
    public static Store seed() {
        InputStream in = Store.class.getResourceAsStream("seed.json");
        if (in == null) throw new IllegalStateException("seed.json is not on the class path");
        return Json.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Store.class);
    }

    // ---------------------------------------------------------------- tables

    public static <T extends Row> T find(List<T> rows, int id) {
        for (T r : rows) {
            if (r.id == id) return r;
        }
        return null;
    }

    public static <T extends Row> int nextId(List<T> rows) {
        int max = 0;
        for (T r : rows) max = Math.max(max, r.id);
        return max + 1;
    }

    public static <T> List<T> where(List<T> rows, Predicate<T> test) {
        return rows.stream().filter(test).collect(Collectors.toList());
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    public User user(int uid) {
        for (User u : users) {
            if (u.uid == uid) return u;
        }
        return null;
    }

    public User userByMobile(String mobile) {
        for (User u : users) {
            if (u.mobile.equals(mobile)) return u;
        }
        return null;
    }

    /** The user whose uid and token both match, else null (guests: uid "-1"/"" and token ""). */
    public User userByToken(String uid, String token) {
        if (uid == null || token == null || token.isEmpty()) return null;
        try {
            User u = user(Integer.parseInt(uid.trim()));
            return u != null && token.equals(u.token) ? u : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Signs the user in: a new random token, which replaces (and so logs out) the old one. */
    public String login(User u) {
        u.token = randomHex(16);
        return u.token;
    }

    public User addUser(String mobile) {
        User u = new User();
        int max = 0;
        for (User x : users) max = Math.max(max, x.uid);
        u.uid = max + 1;
        u.mobile = mobile;
        u.username = "用户" + mobile.substring(Math.max(0, mobile.length() - 4));
        u.invit_code = randomHex(3).toUpperCase(Locale.ROOT);
        u.create_time = now();
        users.add(u);
        return u;
    }

    public Category category(int id) {
        return find(categories, id);
    }

    public Brand brand(int id) {
        return find(brands, id);
    }

    public Product product(int id) {
        return find(products, id);
    }

    /** Whether the product sits in this category or below it. */
    public boolean inCategory(Product p, int categoryId) {
        Category c = category(p.cid);
        for (int depth = 0; c != null && depth < 5; depth++) {
            if (c.id == categoryId) return true;
            c = category(c.pid);
        }
        return false;
    }

    public List<Ad> ads(int positionId) {
        List<Ad> list = where(ads, a -> a.position_id == positionId);
        list.sort((a, b) -> Integer.compare(a.sort, b.sort));
        return list;
    }

    public int unreadMessages(User u) {
        return where(messages, m -> m.uid == u.uid && m.is_read == 0).size();
    }

    // ---------------------------------------------------------------- member centre

    /** A notice for the user: type 1 platform (title, content), 4 order (content; returnId the order, or the refund with returnType 9). */
    public Message notice(int uid, int type, String title, String content, int returnId, int returnType) {
        Message m = new Message();
        m.id = nextId(messages);
        m.uid = uid;
        m.type = type;
        m.title = title;
        m.content = content;
        m.return_id = returnId;
        m.return_type = returnType;
        m.create_time = now();
        messages.add(m);
        return m;
    }

    /**
     * Tells toUid that from liked the post (type 2) or commented content on it (type 3); liking or answering a
     * comment names that comment. Nobody is told of their own doing.
     */
    public Message postNotice(int toUid, int type, Post post, User from, String content, Comment answered) {
        if (from.uid == toUid) return null;
        Message m = notice(toUid, type, "", content == null ? "" : content, 0, 0);
        m.from_uid = from.uid;
        m.post_id = post.id;
        User author = answered == null ? null : user(answered.uid);
        m.reply_name = author == null ? "" : author.username;
        m.reply_content = answered == null ? "" : answered.content;
        return m;
    }

    // ---------------------------------------------------------------- SMS codes

    /** Makes a random 6-digit code for the number, writes it to the log (the "SMS") and keeps it. */
    public String issueCode(String mobile) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        long expires = System.currentTimeMillis() + 5 * 60 * 1000;
        codes.put(mobile, new String[]{code, String.valueOf(expires)});
        Backend.log("SMS code for " + mobile + ": " + code);
        return code;
    }

    /** True when the code is the one last sent to the number and still valid; a match uses it up. */
    public boolean checkCode(String mobile, String code) {
        String[] kept = codes.get(mobile);
        if (kept == null || code == null || System.currentTimeMillis() > Long.parseLong(kept[1])) return false;
        if (!kept[0].equals(code.trim())) return false;
        codes.remove(mobile);
        return true;
    }

    /** The code the log shows for the number (for a test playing the user who reads the SMS), or null. */
    public String pendingCode(String mobile) {
        String[] kept = codes.get(mobile);
        return kept == null ? null : kept[0];
    }

    /** Marks the number as proven by an SMS code for the next step (register, new password, new number). */
    public void markVerified(String mobile) {
        verified.put(mobile, System.currentTimeMillis() + 10 * 60 * 1000);
    }

    /** True when the number was proven in the last 10 minutes; use it up with useVerified. */
    public boolean isVerified(String mobile) {
        Long until = verified.get(mobile);
        return until != null && System.currentTimeMillis() <= until;
    }

    public void useVerified(String mobile) {
        verified.remove(mobile);
    }

    // ---------------------------------------------------------------- uploads

    public Upload saveUpload(String filename, String contentType, byte[] bytes) {
        Upload up = new Upload();
        up.id = uploads.size() + 1;
        String name = filename == null ? "" : filename;
        int dot = name.lastIndexOf('.');
        up.url = "/upload/f" + up.id + (dot >= 0 ? name.substring(dot).toLowerCase(Locale.ROOT) : "");
        up.filename = name;
        up.contentType = contentType == null ? "application/octet-stream" : contentType;
        up.bytes = bytes;
        try {
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new ByteArrayInputStream(bytes));
            if (img != null) {
                up.width = img.getWidth();
                up.height = img.getHeight();
            }
        } catch (Exception | LinkageError ignored) {
            // not an image (a video): no size
        }
        uploads.add(up);
        return up;
    }

    /** By id (the app sends upload ids back in later requests). */
    public Upload upload(int id) {
        return id >= 1 && id <= uploads.size() ? uploads.get(id - 1) : null;
    }

    /** By the path it is served at, e.g. /upload/f3.jpg, or by its URL on this server (as the replies send it). */
    public Upload upload(String path) {
        for (Upload up : uploads) {
            if (path.toLowerCase(Locale.ROOT).endsWith(up.url.toLowerCase(Locale.ROOT))) return up;
        }
        return null;
    }

    // ---------------------------------------------------------------- balances

    /**
     * Records a movement of the user's balance (zhType 1) or gift balance (zhType 2), type 1 income or
     * 2 spending, e.g. addFlow(u, 1, 2, "订单支付", o.pay_price) when an order is paid from the balance.
     * The caller changes the balance itself; the history (/Payup/flowater) lists these.
     */
    public Flow addFlow(User u, int zhType, int type, String title, double price) {
        Flow f = new Flow();
        f.id = nextId(flows);
        f.uid = u.uid;
        f.zh_type = zhType;
        f.type = type;
        f.title = title;
        f.price = price;
        f.create_time = now();
        flows.add(f);
        return f;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x));
        return sb.toString();
    }
}
