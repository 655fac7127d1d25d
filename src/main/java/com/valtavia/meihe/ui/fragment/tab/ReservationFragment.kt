/*
 * Shows a month calendar under a fixed weekday header, plus the list of reservations for the
 * picked date, fetched from the server. The fields showYear, showMonth and showDay hold the shown
 * month and picked day. showDay() turns them into grid cells and into planTime, and
 * onLoadReservationListAction() sends planTime to load the list. Adding, editing, toggling and
 * deleting all end by calling showDay() and then reloading, so the grid and list are rebuilt from
 * the same state. showDay() and the list callbacks use the adapters that initView() creates, so
 * initView() must run before initData().
 */
package com.valtavia.meihe.ui.fragment.tab

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.utils.GridSpacingItemDecoration
import com.valtavia.meihe.utils.dialog.DateHelper
import com.valtavia.meihe.utils.dialog.ReservationDialog
import com.valtavia.meihe.utils.dialog.TipsDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

import org.json.JSONObject

class ReservationFragment : ProFragment() {

    /**
     * The month is kept 1-based, from Calendar.MONTH + 1. After a month change showDay can be
     * larger than the new month's length until showDay() caps it.
     */
    private var showYear = DateHelper.getCurtYear() //设置默认显示年
    private var showMonth = DateHelper.getCurtMonth() //设置默认显示月
    private var showDay = DateHelper.getCurtDay() //设置默认显示日期
    /**
     * Built by joining plain ints, so month 3 and day 5 give "-3-5" with no leading zeros. It
     * stays empty until showDay() or a day click sets it, and it is sent as plan_time.
     */
    private var planTime = ""
    /**
     * Assigned in initRecyclerViewDay(). If showDay() is called before that, it throws because the
     * property is not yet initialised.
     */
    private lateinit var dayAdapter: DayAdapter
    /**
     * Assigned in initRecyclerView(). The list request callbacks write into it.
     */
    private lateinit var reservationAdapter: ReservationAdapter

    override fun initView() {
        setToolBarVisible(true)
        setTitle("预约")
        setBackBtnVisible(false)
        // The week header and day grid both use 7 columns, so each day cell sits under its
        // weekday.
        initRecyclerViewWeek()
        initRecyclerViewDay()
        initRefreshView()
        initRecyclerView()
    }

    override fun initListener() {
        requireView().findViewById<ImageView>(R.id.iv_date_left).setOnClickListener {
            // Only the year and month change here, through the Calendar returned for the previous
            // month. The picked day is kept, and showDay() caps it to the new month and rebuilds
            // the grid and planTime.
            val cal = DateHelper.getLastMonth(showYear, showMonth)
            showYear = cal.get(Calendar.YEAR)
            showMonth = cal.get(Calendar.MONTH) + 1
            showDay()
        }

        // Same as the left arrow, but moves to the next month.
        requireView().findViewById<ImageView>(R.id.iv_date_right).setOnClickListener {
            val cal = DateHelper.getNextMonth(showYear, showMonth)
            showYear = cal.get(Calendar.YEAR)
            showMonth = cal.get(Calendar.MONTH) + 1
            showDay()
        }

        // Opens a new reservation dialog. Its time is prefilled with the picked date plus the
        // current hour and minute, and its callback rebuilds the grid and reloads the list.
        requireView().findViewById<MediumTextView>(R.id.btn_add).setOnClickListener {
            val dialog = ReservationDialog(
                context,
                object : ReservationDialog.OnClick {
                    override fun click() {
                        showDay()
                        onLoadReservationListAction()
                    }
                })

            val orderItemData = JSONObject()
            orderItemData.put(
                "planTime",
                planTime + " " + DateHelper.getCurtHour() + ":" + DateHelper.getCurtMinute()
            )
            dialog.show()
            dialog.setItemData(orderItemData)
        }
    }

    override fun initData() {
        showDay()
        onLoadReservationListAction()
    }

    private fun initRefreshView() {
        // Pull-to-refresh and load-more are both disabled here, so the two listeners below only
        // fire if these are turned on again. The request callbacks still call finishRefresh and
        // finishLoadMoreWithNoMoreData.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setEnableRefresh(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnRefreshListener {
                onLoadReservationListAction()
            }
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnLoadMoreListener {
                onLoadReservationListAction()
            }
    }

    private fun initRecyclerViewWeek() {
        requireView().findViewById<RecyclerView>(R.id.rv_week).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rv_week).setNestedScrollingEnabled(false)
        requireView().findViewById<RecyclerView>(R.id.rv_week).setFocusableInTouchMode(false)
        // Converted from 12dp to pixels, and used as the spacing between the 7 grid columns.
        val mMargin = Apps.dp2px(12f)
        requireView().findViewById<RecyclerView>(R.id.rv_week).addItemDecoration(
            GridSpacingItemDecoration(
                7,
                mMargin,
                true
            )
        )
        val layoutManager = GridLayoutManager(context, 7)
        requireView().findViewById<RecyclerView>(R.id.rv_week).setLayoutManager(layoutManager)
        // The week adapter is kept only as a local, because its weekday labels are set once and
        // never change.
        val adapter = WeekAdapter(requireView().findViewById<RecyclerView>(R.id.rv_week))
        requireView().findViewById<RecyclerView>(R.id.rv_week).setAdapter(adapter)
        requireView().findViewById<RecyclerView>(R.id.rv_week).setItemAnimator(DefaultItemAnimator())

        adapter.setData(DateHelper.getWeekList())
    }

    private fun initRecyclerViewDay() {
        requireView().findViewById<RecyclerView>(R.id.rv_day).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rv_day).setNestedScrollingEnabled(false)
        requireView().findViewById<RecyclerView>(R.id.rv_day).setFocusableInTouchMode(false)
        val mMargin = Apps.dp2px(12f)
        requireView().findViewById<RecyclerView>(R.id.rv_day).addItemDecoration(
            GridSpacingItemDecoration(
                7,
                mMargin,
                true
            )
        )
        val layoutManager = GridLayoutManager(context, 7)
        requireView().findViewById<RecyclerView>(R.id.rv_day).setLayoutManager(layoutManager)
        dayAdapter = DayAdapter(requireView().findViewById<RecyclerView>(R.id.rv_day))
        requireView().findViewById<RecyclerView>(R.id.rv_day).setAdapter(dayAdapter)
        requireView().findViewById<RecyclerView>(R.id.rv_day).setItemAnimator(DefaultItemAnimator())
        // Only taps on txt_day arrive here, because DayAdapter registers only that view.
        dayAdapter.setOnItemChildClickListener { _, _, position ->
            val model = dayAdapter.getItem(position)
            // Day 0 marks a padding cell. planTime and the reload change only for a real day not
            // already selected.
            if (!model.optBoolean("isSelect") && model.optInt("day") != 0) { //如果是没选择的日期,就进行数据赋值
                // Clicking the cell for day 15 sets showDay to 15 and builds planTime from that
                // cell's own year, month and day fields.
                planTime =
                    model.optString("year") + "-" + model.optString("month") + "-" + model.optString("day")
                showDay = model.optInt("day")
                // Every flag is cleared first, and then only the tapped position is set, so
                // exactly one cell stays selected. notifyDataSetChanged() then redraws all the
                // cells.
                for (i in 0..(dayAdapter.itemCount - 1)) {
                    val dayModel = dayAdapter.getItem(i)
                    dayModel.put("isSelect", false)
                    if (i == position) {
                        dayModel.put("isSelect", true)
                    }
                }
                dayAdapter.notifyDataSetChanged()
                onLoadReservationListAction()
            }
        }
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .setNestedScrollingEnabled(false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setFocusableInTouchMode(false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .setLayoutManager(LinearLayoutManager(context))
        reservationAdapter = ReservationAdapter(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setAdapter(reservationAdapter)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .setItemAnimator(DefaultItemAnimator())
        // One listener handles three child views of a row, told apart by view id. item is read
        // before the id check, so it is in scope for each branch.
        reservationAdapter.setOnItemChildClickListener { _, view, position ->
            val item = reservationAdapter.data[position]
            if (view.id == R.id.itemLayout) { //切换预约完成状态
                // Flips the status: a row with is_complete 1 sends 0, and any other value sends 1.
                onReservationEditAction(
                    item.optInt("id"),
                    if (item.optInt("is_complete") == 1) 0 else 1
                )
            } else if (view.id == R.id.edit_layout) {
                // Opens the edit dialog prefilled with the row's time text, content and id, where
                // the id is passed as a string. Saving rebuilds the grid and reloads the list, as
                // adding does.
                val dialog = ReservationDialog(
                    context,
                    object : ReservationDialog.OnClick {
                        override fun click() {
                            showDay()
                            onLoadReservationListAction()
                        }
                    })
                val orderItemData = JSONObject()
                orderItemData.put("planTime", item.optString("plan_time_text"))
                orderItemData.put("content", item.optString("content"))
                orderItemData.put("id", item.optString("id"))
                dialog.show()
                dialog.setItemData(orderItemData)
            } else if (view.id == R.id.delete_layout) { //删
                // Asks before deleting. The delete request runs only when the clicked view is
                // tv_confirm, and any other button just closes the dialog.
                val tipsDialog = TipsDialog(
                    context,
                    object : TipsDialog.OnClick {
                        override fun click(view: View?) {
                            // The `!!` throws if the dialog reports a click with a null view.
                            if (view!!.id == R.id.tv_confirm) {
                                onReservationDelAction(item.optInt("id"))
                            }
                        }
                    })
                tipsDialog.show()
                tipsDialog.setTips("确定要删除吗？")
                tipsDialog.setCancelText("取消")
                tipsDialog.setConfirmText("确定")
            }
        }
    }

    // 日历
    fun showDay() {
        // The header shows the year and month, with 年 and 月 after them.
        requireView().findViewById<BoldTextView>(R.id.tv_date)
            .setText(showYear.toString() + "年" + showMonth + "月")

        // planTime is rebuilt from showDay, which holds the day last picked in the grid, capped
        // to the length of the shown month.
        val days = DateHelper.getDayList(showYear, showMonth)
        // This uses the number of day entries as the month's last day. For example, if showDay is
        // 31 and the new month has 30 entries, showDay becomes 30.
        if (showDay > days.size) showDay = days.size
        planTime = showYear.toString() + "-" + showMonth + "-" + showDay
        val monthDays = ArrayList<JSONObject>()
        // Blank cells are added before day 1 so that it lands in its weekday column. If the count
        // is 3, indexes 0 to 2 are placeholders with year, month and day all 0, and day 1 sits at
        // index 3. A count of 0 adds none.
        val dayOfWeek = DateHelper.getDayOfWeek(showYear, showMonth, 1)
        for (i in 0 until dayOfWeek) {
            val model = JSONObject()
            model.put("year", 0)
            model.put("month", 0)
            model.put("day", 0)
            monthDays.add(model)
        }
        // The day objects from DateHelper are added as they are, so the isSelect flags below are
        // written onto them.
        monthDays.addAll(days)
        for (i in 0..(monthDays.size - 1)) {
            val model = monthDays[i]
            model.put("isSelect", false)
            // The cell of showDay is highlighted. Placeholders hold day 0 and never match, since
            // showDay is at least 1.
            if (model.optInt("day") == showDay) {
                model.put("isSelect", true)
            }
        }
        // Replaces all the grid data, which also drops any selection set earlier by a click.
        dayAdapter.setData(monthDays)
    }

    /*----------------------------------------------------------------------*/

    /**获取数据**/
    fun onLoadReservationListAction() {
        // Posts uid, token and plan_time. planTime should already be set by showDay() or a day
        // click, or the request carries an empty date.
        showLoading("")
        val hashMap = HashMap<String, String>()
        hashMap.put("uid", getUId().toString())
        hashMap.put("token", getToken())
        hashMap.put("plan_time", planTime)
        onRequestAction(
            HttpUrls.getRESERVATION_LIST(),
            HttpUrls.getRequestBody(hashMap),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val dataObject = JSONObject(response)
                    val data = dataObject.getJSONObject("data")
                    val mDatas = ArrayList<JSONObject>()
                    // Each entry of data.list becomes one row. An empty array gives an empty list,
                    // which clears rows from the previously loaded date.
                    val dataArray = data.optJSONArray("list")
                    if (dataArray.length() > 0) {
                        for (i in 0..(dataArray.length() - 1)) {
                            mDatas.add(dataArray.optJSONObject(i))
                        }
                    }
                    reservationAdapter.setData(mDatas)
                }

                // Errors are ignored, so the list keeps whatever it showed before.
                override fun onRequestError(response: String) {
                }

                // This hides the loader and stops both refresh indicators.
                override fun onRequestFinish() {
                    hideLoading()
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                        .finishRefresh()
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                        .finishLoadMoreWithNoMoreData()
                }
            })
    }

    /**
     * Sends the new completion flag for one reservation id to the URL from getRESERVATION_ADD. On
     * success the grid and list are rebuilt.
     */
    private fun onReservationEditAction(id: Int, is_complete: Int) {
        showLoading("")
        val hashMap = HashMap<String, String>()
        hashMap.put("uid", getUId().toString())
        hashMap.put("token", getToken())
        hashMap.put("id", id.toString())
        hashMap.put("is_complete", is_complete.toString())
        onRequestAction(
            HttpUrls.getRESERVATION_ADD(),
            HttpUrls.getRequestBody(hashMap),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // showDay() rebuilds the grid and resets planTime, so after a change the list
                    // reloads for the selected date.
                    showDay()
                    onLoadReservationListAction()
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {
                    hideLoading()
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                        .finishRefresh()
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                        .finishLoadMoreWithNoMoreData()
                }
            })
    }

    /**
     * Deletes one reservation by id. On success it rebuilds the grid and reloads the list, so the
     * deleted row disappears.
     */
    fun onReservationDelAction(id: Int) {
        showLoading("")
        val hashMap = HashMap<String, String>()
        hashMap.put("uid", getUId().toString())
        hashMap.put("token", getToken())
        hashMap.put("id", id.toString())
        onRequestAction(
            HttpUrls.getRESERVATION_DEL(),
            HttpUrls.getRequestBody(hashMap),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    showDay()
                    onLoadReservationListAction()
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {
                    hideLoading()
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                        .finishRefresh()
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                        .finishLoadMoreWithNoMoreData()
                }
            })
    }

    /**
     * This layout must contain every view id looked up above, such as rv_week, rv_day,
     * recyclerView, smartRefreshLayout and tv_date.
     */
    override fun getRootLayoutResID(): Int {
        return R.layout.act_reservation
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    /*------------------------------------------------------------------*/
    /*---------------------------- Week Adapter ------------------------*/
    /*------------------------------------------------------------------*/

    inner class WeekAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<String>(recyclerView, R.layout.item_date_week) {

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: String) {
            helper.getTextView(R.id.txt_week)
            // Each cell shows one label from DateHelper.getWeekList(), in list order.
            helper.setText(R.id.txt_week, model)
        }
    }

    /*------------------------------------------------------------------*/
    /*---------------------------- Day Adapter ------------------------*/
    /*------------------------------------------------------------------*/

    inner class DayAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_date_day) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            // Only the day text is clickable, so taps on other parts of a cell do not reach the
            // fragment.
            helper.setItemChildClickListener(R.id.txt_day)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val dayTv = helper.getTextView(R.id.txt_day)
            val day = model.optInt("day")
            // Placeholders (day 0) show empty text but keep their cell, so the columns stay
            // aligned.
            if (day == 0) { //如果是0就隐藏
                dayTv.text = ""
            } else {
                dayTv.text = day.toString()
            }

            // Cells are recycled, so both branches set the typeface, text colour and background.
            // Otherwise a cell that was once selected would keep its highlight.
            if (model.optBoolean("isSelect")) {
                dayTv.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                dayTv.setTextColor(Color.parseColor("#FFFFFFFF"))
                dayTv.setBackgroundResource(R.drawable.circle_fill_7000ff)
            } else {
                dayTv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                dayTv.setTextColor(Color.parseColor("#FF0F2552"))
                dayTv.setBackgroundColor(Color.parseColor("#00000000"))
            }
        }
    }

    // 预约列表
    inner class ReservationAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_reservation_adapter) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            // These three ids are the ones the fragment's listener checks: row tap toggles, edit
            // opens the dialog, delete asks for confirmation.
            helper.setItemChildClickListener(R.id.itemLayout)
            helper.setItemChildClickListener(R.id.edit_layout)
            helper.setItemChildClickListener(R.id.delete_layout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val yyTitle = helper.getTextView(R.id.yyTitle)
            yyTitle.text = model.optString("content")

            val yyTime = helper.getTextView(R.id.yyTime)
            yyTime.text = model.optString("plan_time_text")

            // A value of 0, or a missing field read as 0 by optInt, shows the empty radio. Any
            // other value shows the checked one.
            val is_complete = model.optInt("is_complete")
            val yyRadio = helper.getImageView(R.id.yyRadio)
            if (is_complete == 0) {
                yyRadio.setImageResource(R.mipmap.pic_radio)
            } else {
                yyRadio.setImageResource(R.mipmap.pic_radio_check)
            }
        }
    }

}
