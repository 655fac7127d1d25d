/*
 * Hosts five OrderListFragment pages in a ViewPager2, one per order status 0 to 4, under matching
 * XTabLayout tabs, and keeps the two in step. Selecting a tab stores its index in mType and moves
 * the pager. When a swipe settles, the pager's current item is written back to mType and the
 * matching tab is selected. The start page comes from the "orderType" extra, and every page change
 * turns off swiping for swipeDelay milliseconds through a main-thread Handler.
 */
package com.valtavia.meihe.ui.act.shop.order

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent

import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.androidkun.xtablayout.XTabLayout
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.order.OrderListAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.ui.fragment.shop.OrderListFragment
import com.valtavia.meihe.utils.dialog.TipsDialog

import kotlinx.android.synthetic.main.act_order_list.*

/**
 * Description:订单 列表
 */
class OrderListAct : ProAct() {

    // Index of the shown page, 0 to 4. It is set from the intent, from tab selection and when the
    // pager goes idle.
    var mType = 0 //需要 定位的位置
    var mAdapter: OrderListAdapter? = null

    var mBalance = 0.0

    var mTipsDialog: TipsDialog? = null
    var mPage: Int = 1

    override fun getLayoutId(): Int {
        return R.layout.act_order_list
    }
    // Filled once in initData. The adapter hands out these same instances, so a fragment's list
    // index equals its orderType.
    val fragments = ArrayList<OrderListFragment>()
    override fun init() {
        setTitle("我的订单")
        initTabLayout()
        mTipsDialog = TipsDialog(context)
    }

    override fun initData() {
        mType = getOrderType()  // 所选的订单类型

        // Fragment
        val fragment1 = OrderListFragment()
        fragment1.arguments = Bundle().apply { putInt("orderType", 0) }

        val fragment2 = OrderListFragment()
        fragment2.arguments = Bundle().apply { putInt("orderType", 1) }

        val fragment3 = OrderListFragment()
        fragment3.arguments = Bundle().apply { putInt("orderType", 2) }

        val fragment4 = OrderListFragment()
        fragment4.arguments = Bundle().apply { putInt("orderType", 3) }

        val fragment5 = OrderListFragment()
        fragment5.arguments = Bundle().apply { putInt("orderType", 4) }

        // 添加Fragment到列表
        fragments.add(fragment1)
        fragments.add(fragment2)
        fragments.add(fragment3)
        fragments.add(fragment4)
        fragments.add(fragment5)
        viewPager.setOnTouchListener { _, _ ->
            false
        }
        // Consumes a move event whose x lies more than 200 px right of the centre. With a 1080 px
        // pager, width / 2 is 540 in integer division, so x = 741 gives 201 and is consumed, while
        // x = 740 gives 200 and passes.
        viewPager.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_MOVE) {
                val width = viewPager.width
                if (event.x - width / 2 > 200f) {
                    return@setOnTouchListener true // 触点在中线右侧 200 像素以外时拦截移动事件
                }
            }
            false
        }

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                val width = viewPager.width

            }
            override fun onPageSelected(position: Int) {
                // 暂时禁用滑动，并设置一个延迟恢复滑动功能
                enableSwipeAfterDelay()
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Syncing only at IDLE keeps the tab still during a drag. Selecting the tab then
                // runs onTabSelected, which asks for the page already shown.
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    mType = viewPager.currentItem
                    xTabLayout.getTabAt(mType)?.select()
                }
            }
        })



        val adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = fragments.size

            override fun createFragment(position: Int): ProFragment = fragments[position]
        }

        // 设置 Adapter
        viewPager.adapter = adapter
        viewPager.setCurrentItem(mType, false) // 设置默认选中的页
        // For page 0 the first tab is already selected by initTabLayout. For any other page its
        // tab is selected, which runs onTabSelected and sets the pager again. The extra must lie
        // in 0 to 4, the range of tab indices.
        if (mType == 0) {
            showLoading("")
            mPage = 1
        } else {
           val tab =  xTabLayout.getTabAt(mType)!!
            tab.select()
        }
    }
    // While false, a re-enable is already queued, so page selections inside the delay window post
    // no second Handler runnable.
    private var isSwipeEnabled = true
    private val swipeDelay: Long = 300 // 延迟时长，单位：毫秒

    private fun enableSwipeAfterDelay() {
        if (isSwipeEnabled) {
            isSwipeEnabled = false
            viewPager.isUserInputEnabled = false

            // 设置延迟一段时间后恢复允许左右滑动
            Handler(Looper.getMainLooper()).postDelayed({
                isSwipeEnabled = true
                viewPager.isUserInputEnabled = true
            }, swipeDelay)
        }
    }
    override fun initListener() {

    }

    // Tab order must match the orderType given to each fragment in initData, since tab position
    // and page index are used interchangeably.
    private fun initTabLayout() {
        xTabLayout.addTab(xTabLayout.newTab().setText("全部"))
        xTabLayout.addTab(xTabLayout.newTab().setText("待付款"))
        xTabLayout.addTab(xTabLayout.newTab().setText("待发货"))
        xTabLayout.addTab(xTabLayout.newTab().setText("待收货"))
        xTabLayout.addTab(xTabLayout.newTab().setText("待评价"))
        xTabLayout.setScrollPosition(1,0F,true)
        xTabLayout.setScrollPosition(0,0F,true)
        xTabLayout.setTabMode(1)
        xTabLayout.addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: XTabLayout.Tab?) {

            }

            override fun onTabUnselected(p0: XTabLayout.Tab?) {

            }

            override fun onTabSelected(p0: XTabLayout.Tab?) {
                val position = p0!!.position
                mType = position
                viewPager.setCurrentItem(position)
            }
        })
    }



     fun getOrderType(): Int {
        val bundle = intent.extras ?: return 0
        return bundle.getInt("orderType", 0)
    }


    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
}
