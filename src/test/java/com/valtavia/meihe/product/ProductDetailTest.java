package com.valtavia.meihe.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.valtavia.meihe.AppTest;
import com.valtavia.meihe.R;
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ProductDetailTest extends AppTest {

    /** Opens the product page as a product card does: pId plus the card's goodsInfo prefill. */
    private ShopDetailsNewAct open(int productId) throws Exception {
        com.valtavia.server.Store.Product p = store().product(productId);
        JSONObject info = new JSONObject()
                .put("title", p.title).put("new_price", String.valueOf(p.price())).put("sale_num", p.sale_num)
                .put("imgList", new JSONArray().put(new JSONObject().put("imgurl", p.imgurl)))
                .put("show_content", p.list_show_content).put("description", p.description).put("video", p.video)
                .put("is_seckill", p.is_seckill).put("seckill_price", p.seckill_price)
                .put("give_info", new JSONArray()).put("comment_list", new JSONArray()).put("params", false);
        Bundle b = new Bundle();
        b.putInt("pId", productId);
        b.putString("goodsInfo", info.toString());
        return start(ShopDetailsNewAct.class, b);
    }

    private static View dialogView() {
        Dialog d = ShadowDialog.getLatestDialog();
        idle();
        return d.getWindow().getDecorView();
    }

    @Test
    public void productPageShowsTheCatalogue() throws Exception {
        loginAs(2);
        ShopDetailsNewAct act = open(1);
        View root = act.getWindow().getDecorView();
        waitFor("details", () -> shows(root, "商品评价（2）"));
        System.out.println(texts(root));
        act.findViewById(R.id.params_layout).performClick();
        System.out.println(texts(dialogView()));
    }
}
