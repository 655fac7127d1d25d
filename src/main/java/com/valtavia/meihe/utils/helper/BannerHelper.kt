/*
 * Turns a banner or ad link code into a screen launch. It picks the target activity, packs that
 * screen's extras into one Bundle and starts it from the given context. Ad sections (pid > 0) open
 * the product list with every banner field passed on, so that screen can follow the link itself
 * later.
 */
package com.valtavia.meihe.utils.helper

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.valtavia.meihe.ui.act.WebViewAct
import com.valtavia.meihe.ui.act.shop.ShopBrandHomeActNew
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct
import com.valtavia.meihe.ui.act.shop.ShopListAct
import com.valtavia.meihe.ui.act.shop.ShopNewProductAct
import com.valtavia.meihe.ui.act.shop.ShopSalesAct
import com.valtavia.meihe.ui.act.shop.ShopSeckillAct
import com.valtavia.meihe.ui.act.shop.article.ArticleDetailAct
import com.valtavia.meihe.ui.act.user.CouponListAct
import com.valtavia.meihe.ui.act.user.RechargeAct

/**
 * 广告/轮播图点击跳转。
 * pid > 0：广告商品专区（ShopListAct，标题 pid_title，顶部图 banner_url，点图再按 linktype/url 跳转）；
 * 否则按 linktype，1–13 与首页广告跳转码相同：1 领券中心 2 充值 4 秒杀 5/6/7 活动商品(type 4/2/3)
 * 8 新品 9–13 活动商品(type 7–11)；14 商品详情(url=商品id) 15 品牌主页(url=品牌id)
 * 16 文章(url=文章id) 17 网页(url，标题 pid_title)；其他不跳转。
 */
class BannerHelper(private val context: Context?) {

    fun startAction(linktype: Int, url: String?, pid: Int = 0, pid_title: String? = "", banner_url: String? = "") {
        // A null context makes the whole call do nothing.
        val ctx = context ?: return
        val bundle = Bundle()
        // pid is checked before linktype, so linktype 1 with pid 3 still opens the product list.
        val target: Class<*> = if (pid > 0) {
            bundle.putInt("adPId", pid)
            bundle.putString("brandTitle", pid_title)
            bundle.putString("bannerUrl", banner_url)
            bundle.putInt("linktype", linktype)
            bundle.putString("url", url)
            ShopListAct::class.java
        } else when (linktype) {
            1 -> CouponListAct::class.java
            2 -> RechargeAct::class.java
            4 -> ShopSeckillAct::class.java
            5, 6, 7, 9, 10, 11, 12, 13 -> {
                // Maps link codes onto sales types: 5 gives 4, 6 gives 2, 7 gives 3, and 9 to 13
                // shift down by two, so 11 gives type 9.
                val type = when (linktype) {
                    5 -> 4
                    6 -> 2
                    7 -> 3
                    else -> linktype - 2
                }
                bundle.putInt("type", type)
                ShopSalesAct::class.java
            }
            8 -> ShopNewProductAct::class.java
            14 -> {
                // A missing or non-numeric product id ends the call without opening any screen.
                bundle.putInt("pId", url?.toIntOrNull() ?: return)
                ShopDetailsNewAct::class.java
            }
            15 -> {
                bundle.putString("brandId", url)
                ShopBrandHomeActNew::class.java
            }
            16 -> {
                bundle.putString("articleId", url)
                ArticleDetailAct::class.java
            }
            17 -> {
                bundle.putString("title", pid_title)
                bundle.putString("content", url)
                WebViewAct::class.java
            }
            else -> return
        }
        // Unknown codes have already returned, so only mapped targets reach this launch.
        ctx.startActivity(Intent(ctx, target).putExtras(bundle))
    }
}
