/*
 * Builds the shop tab: a fixed first page for hot items, then one page per category loaded from
 * SHOP_PRODUCT_BRAND_URL. The tab strip and the ViewPager2 follow each other in both directions.
 * fragments and mTabList grow together, so index i in one matches index i in the other and the tab
 * at position i. A broadcast receiver keeps the message badge in step with the unread count.
 * refreshAfterLoginOnce reloads the home data for a newly logged-in user and hands it to the
 * pages.
 */
package com.valtavia.meihe.ui.fragment.tab

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.androidkun.xtablayout.XTabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.SPUtils
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.config.Configs
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BrandResp
import com.valtavia.meihe.ui.act.shop.ShopSearchAct
import com.valtavia.meihe.ui.act.user.UserMessageAct
import com.valtavia.meihe.utils.cache.CacheUtils

import kotlinx.android.synthetic.main.fragment_tab_shop_index.*

import org.json.JSONObject

/**
 * 商城 Tab：顶部分类标签 + 每个分类一页 TabShopFragment（第一页为默认的热卖页，typeId "-1"）。
 */
class TabShopIndexFragment : ProFragment() {

    /** Pages in tab order: fragments[i] belongs to mTabList[i]. */
    val fragments = ArrayList<TabShopFragment>()
    /**
     * Starts with the hot entry (id -1) added in initView; categories are appended after it.
     */
    var mTabList: ArrayList<BrandResp> = ArrayList()
    /**
     * Registered in initView and unregistered in onDestroy.
     */
    var mReceiver: TabShopFragment.JPushReceiver? = null

    /** True from refreshAfterLoginOnce until its home data has been handled. */
    private var loginRefreshPending = false

    override fun getRootLayoutResID(): Int = R.layout.fragment_tab_shop_index

    override fun processLogic(savedInstanceState: Bundle?) {}

    override fun initView() {
        // Top padding equal to the status bar height keeps the title bar clear of it.
        titleBar_layout.setPadding(0, getStatusBarHeight(), 0, 0)
        xTabLayout.setTabMode(XTabLayout.MODE_SCROLLABLE)
        xTabLayout.setxTabDisplayNum(5)
        xTabLayout.addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: XTabLayout.Tab?) {
                // This listener and the page callback registered below keep the tab and the page
                // in step.
                viewPager.currentItem = tab!!.position
            }

            override fun onTabUnselected(tab: XTabLayout.Tab?) {}

            override fun onTabReselected(tab: XTabLayout.Tab?) {}
        })

        // 默认页：热卖
        val hot = BrandResp()
        hot.id = -1
        hot.title = "热卖"
        mTabList.add(hot)
        // The default page exists before the categories arrive, so the tab has content at once;
        // its typeId is "-1".
        fragments.add(TabShopFragment.newInstance("-1", hot.title, "0"))
        setTabDataList()

        // The adapter returns the prebuilt instances instead of creating new ones, so each page is
        // the same object kept in fragments.
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = fragments.size

            override fun createFragment(position: Int): TabShopFragment = fragments[position]
        }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                xTabLayout.getTabAt(position)?.select()
            }
        })

        // The pages store the unread count and send "refreshMsg"; the badge here follows it.
        mReceiver = TabShopFragment.JPushReceiver(msg_layout)
        context!!.registerReceiver(mReceiver, IntentFilter("refreshMsg"))
    }

    override fun initListener() {
        search_layout.setOnClickListener {
            onIntent(ShopSearchAct::class.java)
        }
        msg_layout.setOnClickListener {
            // Opening messages resets the stored unread count to 0 and broadcasts the change, so
            // the badge clears before the message screen opens.
            SPUtils.put(Configs.BaseKey.UNREAD_NUM, 0)
            context!!.sendBroadcast(Intent("refreshMsg"))
            onIntent(UserMessageAct::class.java)
        }
        img_return_top.setOnClickListener {
            // Only a page whose view exists is scrolled back to the top; a missing or
            // not-yet-created page is ignored.
            fragments.getOrNull(viewPager.currentItem)?.takeIf { it.view != null }?.returnTop()
        }
    }

    override fun initData() {
        onLoadShopTypeAction()
    }

    /** True while the default page's home data is being refreshed after a login. */
    fun isDefaultTabLoginRefreshPending(): Boolean = loginRefreshPending

    /**
     * After a login: loads the shop home once for the new user, caches it for the default page and
     * hands it over, lets the category pages reload, then clears SHOP_TAB_REFRESH_AFTER_LOGIN.
     */
    fun refreshAfterLoginOnce() {
        // A second call while a refresh is in flight returns at once; onRequestFinish clears the
        // flag.
        if (loginRefreshPending) return
        loginRefreshPending = true
        val params: MutableMap<String, String> = HashMap()
        // uid is left out when it is -1, and token when it is empty.
        if (getUId() != -1) params["uid"] = getUId().toString()
        if (getToken().isNotEmpty()) params["token"] = getToken()
        params["city_name"] = "上海市"
        params["page"] = "1"
        onRequestAction(HttpUrls.SHOP_HOME_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                CacheUtils.setString(HttpUrls.SHOP_HOME_URL, response)
                // The after-login flag is cleared only on success; a failed request leaves it set.
                SPUtils.put(Configs.BaseKey.SHOP_TAB_REFRESH_AFTER_LOGIN, false)
                // fragments[0] is the hot page added first in initView.
                fragments[0].applyHomeRefreshData(response)
                // Only pages already set up reload; the others load for the new user when first shown.
                for (fragment in fragments.drop(1)) {
                    if (fragment.typeId.isNotEmpty()) fragment.refreshAfterLoginOnce()
                }
            }

            override fun onRequestFinish() {
                loginRefreshPending = false
            }

            override fun onRequestError(msg: String) {}
        })
    }

    private fun setTabDataList() {
        // Rebuilds every tab from mTabList, then reselects the pager's current page so the
        // highlight matches after the rebuild.
        xTabLayout.removeAllTabs()
        for (item in mTabList) {
            xTabLayout.addTab(xTabLayout.newTab().setText(item.title))
        }
        xTabLayout.getTabAt(viewPager.currentItem)?.select()
    }

    /**
     * 一级分类 → 每个分类一个标签页
     */
    private fun onLoadShopTypeAction() {
        val params: MutableMap<String, String> = HashMap()
        params["no_show_image"] = "1"
        onRequestAction(HttpUrls.SHOP_PRODUCT_BRAND_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // A null parse result becomes an empty list, so a reply without data adds no
                // pages.
                val typeList: List<BrandResp> = Gson().fromJson<List<BrandResp>>(
                    JSONObject(response).optString("data"),
                    object : TypeToken<List<BrandResp>>() {}.type,
                ) ?: ArrayList()
                for (type in typeList) {
                    // Tab and page are added together, so their indexes stay aligned; the category
                    // id becomes the page's typeId as a string.
                    mTabList.add(type)
                    fragments.add(TabShopFragment.newInstance(type.id.toString(), type.title, "0"))
                }
                // The adapter reads fragments.size, so the new pages appear after this notify.
                viewPager.adapter?.notifyDataSetChanged()
                setTabDataList()
            }

            override fun onRequestFinish() {}

            override fun onRequestError(msg: String) {}
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
        // Unregisters the receiver that initView registered.
        mReceiver?.let { context?.unregisterReceiver(it) }
    }
}
