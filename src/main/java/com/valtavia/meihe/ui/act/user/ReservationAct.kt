/*
 * Runs a reservation screen that lists the plans for the day picked on a calendar and lets the
 * user add, edit, delete or tick them off. The picked day is kept only as the text of textDate,
 * and every request reads it back from there as plan_time. When the day changes, the plan list is
 * loaded first, and on success the dates that have plans are fetched and marked on the calendar.
 * Adding, editing, toggling or deleting a plan reloads the list, which reruns that chain.
 */
package com.valtavia.meihe.ui.act.user

import android.widget.ImageView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.utils.dialog.ReservationDialog
import com.valtavia.meihe.utils.dialog.TipsDialog
import com.valtavia.meihe.widget.calendarview.Calendar
import com.valtavia.meihe.widget.calendarview.CalendarView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import org.json.JSONObject

class ReservationAct : ProAct(), CalendarView.OnMonthChangeListener,
    CalendarView.OnCalendarSelectListener {

    /**
     * Reused for each date-list response: it is cleared and then refilled with one object per date
     * string, each holding that string under "dateTime".
     */
    val dateList = ArrayList<JSONObject>()

    /**
     * Stays null until initRecyclerView builds it, so the listeners and showPlanList reach it
     * through safe calls.
     */
    private var reservationAdapter: ReservationAdapter? = null
    override fun getLayoutId(): Int {
        return R.layout.act_reservation_new
    }

    override fun init() {
        setToolBarVisible(true)
        setTitle("预约")

        initRefreshView()
        initCalendarView()
        initRecyclerView()
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.imgLastMonth).setOnClickListener {
            //跳转到上一个月
            findViewById<CalendarView>(R.id.calendarView).scrollToPre(true)
        }

        findViewById<ImageView>(R.id.imgNextMonth).setOnClickListener {
            //跳转到下一个月
            findViewById<CalendarView>(R.id.calendarView).scrollToNext(true)
        }
        // Prefills a new plan's time with the picked day plus the current clock time; neither hour
        // nor minute is zero-padded, so 09:05 gives "9:5" after the date. Saving from the dialog
        // reloads the list.
        findViewById<MediumTextView>(R.id.btnAdd).setOnClickListener {
            val dialog = ReservationDialog(context) {
                onLoadReservationListAction()
            }
            val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
            val minute = java.util.Calendar.getInstance().get(java.util.Calendar.MINUTE)
            val date = "${getSelectedData()} $hour:$minute"
            dialog.show()
            val item = JSONObject()
            item.put("planTime", date)
            dialog.setItemData(item)
        }
    }

    /**
     * Starts on the calendar's current day, which sets textDate and fires the first list load.
     */
    override fun initData() {
        showSelectedDate(
            findViewById<CalendarView>(R.id.calendarView).getCurYear(),
            findViewById<CalendarView>(R.id.calendarView).getCurMonth(),
            findViewById<CalendarView>(R.id.calendarView).getCurDay()
        )
    }


    /**
     * 刷新
     */
    private fun initRefreshView() {
        // Both pull-to-refresh and load-more are turned off here, so the listeners below do not
        // run from user gestures while these stay disabled.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableRefresh(false)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnRefreshListener { refreshLayout: RefreshLayout? ->
                onLoadReservationListAction()
            }
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnLoadMoreListener { refreshLayout: RefreshLayout? ->
                onLoadReservationListAction()
            }
    }

    /**
     * 日历
     */
    private fun initCalendarView() {
        // Only day selection triggers loading; month changes are only logged, in onMonthChange.
        findViewById<CalendarView>(R.id.calendarView).setOnCalendarSelectListener(this)
        findViewById<CalendarView>(R.id.calendarView).setOnMonthChangeListener(this)
    }


    /**
     * 列表
     */
    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).setNestedScrollingEnabled(false)
        findViewById<RecyclerView>(R.id.recyclerView).setFocusableInTouchMode(false)
        findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(LinearLayoutManager(context))

        reservationAdapter = ReservationAdapter(findViewById<RecyclerView>(R.id.recyclerView))

        findViewById<RecyclerView>(R.id.recyclerView).setAdapter(reservationAdapter)
        findViewById<RecyclerView>(R.id.recyclerView).setItemAnimator(DefaultItemAnimator())
        // The adapter reports clicks only on the three child ids it registers in
        // setItemChildListener, so these branches cover every click it sends.
        reservationAdapter?.setOnItemChildClickListener { helper, childView, position ->
            reservationAdapter?.let {
                val model = it.getItem(position)
                when (childView!!.id) {
                    R.id.itemLayout -> {
                        // Sends the opposite completion state: 0 becomes 1 and 1 becomes 0, while
                        // any other stored value, such as 2, is sent as 1.
                        var status = 1
                        if (model.optInt("is_complete") == status) {
                            status = 0
                        }
                        onReservationEditAction(model.optInt("id"), status)
                    }
                    R.id.edit_layout -> {
                        showEditPlanDialog(model)
                    }
                    R.id.delete_layout -> {
                        showDeletePlanDialog(model)
                    }
                }
            }
        }
    }

    /**
     * Copies the time text, content and id into a new object for the dialog, so changes made in
     * the dialog do not touch the adapter's row data.
     */
    private fun showEditPlanDialog(model: JSONObject) {
        val dialog = ReservationDialog(context) {
            onLoadReservationListAction()
        }
        val item = JSONObject()
        item.put("planTime", model.optString("plan_time_text"))
        item.put("content", model.optString("content"))
        item.put("id", model.optString("id"))
        dialog.show()
        dialog.setItemData(item)
    }

    private fun showDeletePlanDialog(model: JSONObject) {
        // The callback receives the clicked view, and only the confirm button starts the delete;
        // any other button just closes the prompt without a request.
        val dialog = TipsDialog(context) {
            if (it.id == R.id.tv_confirm) {
                onReservationDelAction(model.optInt("id"))
            }
        }
        dialog.show()
        dialog.setTips("确定要删除吗？")
        dialog.setCancelText("取消")
        dialog.setConfirmText("确定")
    }

    /**
     * Pads month and day to two digits, so month 3 and day 7 become "03" and "07". The text must
     * be set before the load call below, because the load reads plan_time back from this view.
     */
    private fun showSelectedDate(year: Int, month: Int, day: Int) {
        var curMonth = month.toString()
        if (month < 10) {
            curMonth = "0$month"
        }

        var curDay = day.toString()
            if (day < 10) {
            curDay = "0$day"
        }
        findViewById<BoldTextView>(R.id.textDate).setText("${year}-${curMonth}-${curDay}")
        onLoadReservationListAction()
    }

    /**
     * Returns the year-month-day text that showSelectedDate last wrote, which is the only place
     * the selected day is kept.
     */
    private fun getSelectedData(): String {
        return findViewById<BoldTextView>(R.id.textDate).text.toString()
    }

    /**
     * Each "dateTime" must split on "-" into at least three integer parts, or toInt or the index
     * throws. The map passed to setSchemeDate replaces the calendar's marks with exactly these
     * dates.
     */
    private fun showPlanDateList(dateList: ArrayList<JSONObject>) {
        val map: MutableMap<String, Calendar> = HashMap()
        val size = dateList.size
        for (i in 0 until size) {
            val model = dateList[i]
            val time = model.optString("dateTime")
            val year = time.split("-")[0].toInt()
            val month = time.split("-")[1].toInt()
            val day = time.split("-")[2].toInt()
            // Builds two equal Calendar objects: one is used for its toString key and the other is
            // stored as the value.
            map[getSchemeCalendar(year, month, day).toString()] = getSchemeCalendar(year, month, day)
        }
        //设置日历标记SchemeDate
        findViewById<CalendarView>(R.id.calendarView).setSchemeDate(map)
    }

    private fun showPlanList(planList: ArrayList<JSONObject>) {
        reservationAdapter?.setData(planList)
    }

    private fun onLoadPlanDateListAction(year: Int, month: Int) {

    }

    /**
     * Internal rather than private, so it can also be called from outside this class within the
     * module.
     */
    internal fun onLoadReservationListAction() {
        val params: MutableMap<String?, String?> = HashMap<String?, String?>()
        params["uid"] = uId.toString() + ""
        params["token"] = token
        params["plan_time"] = getSelectedData()
        onRequestAction(
            HttpUrls.RESERVATION_LIST, HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestFinish() {
                    hideLoading()
                }

                // The "data" field must be an object, or getJSONObject throws. A missing or empty
                // "list" still reaches showPlanList as an empty list, which clears the rows for
                // that day.
                override fun onRequestSuccess(msg: String, response: String) {
                    response?.let {
                        val jsonObject = JSONObject(response)
                        val data = jsonObject.getJSONObject("data")
                        val planList = ArrayList<JSONObject>()
                        val list = data.optJSONArray("list")
                        if (list != null) {
                            if (list.length() > 0) {
                                val size = list.length()
                                for (i in 0 until size) {
                                    planList.add(list.optJSONObject(i))
                                }
                            }
                        }
                        showPlanList(planList)
                        // Chains the marked-dates request only after a successful list load; if
                        // the list request fails, the calendar marks stay as they were.
                        onLoadReservationDateListAction()
                    }
                }

                // Errors are ignored here, so the previous list stays on screen.
                override fun onRequestError(response: String) {

                }
            })
    }


    private fun onLoadReservationDateListAction() {
        val params: MutableMap<String?, String?> = HashMap<String?, String?>()
        params["uid"] = uId.toString() + ""
        params["token"] = token
        params["plan_time"] = getSelectedData()
        onRequestAction(HttpUrls.RESERVATION_DATE_LIST, HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestFinish() {
                    hideLoading()
                }

                // Expects "data" as an array of date strings; getJSONArray throws if the field is
                // missing or is not an array.
                override fun onRequestSuccess(msg: String, response: String) {
                    response?.let {
                        val jsonObject = JSONObject(response)
                        val data = jsonObject.getJSONArray("data")
                        if (data != null) {
                            dateList.clear()
                            if (data.length() > 0) {
                                val size = data.length()
                                for (i in 0 until size) {
                                    dateList.add(JSONObject().apply {
                                        put("dateTime",data.optString(i))
                                    })
                                }
                            }
                            showPlanDateList(dateList)
                        }
                    }
                }

                override fun onRequestError(response: String) {

                }
            })
    }

    /**
     * 预约编辑
     */
    private fun onReservationEditAction(planId: Int, is_complete: Int) {
        val params: MutableMap<String?, String?> = HashMap<String?, String?>()
        params["uid"] = uId.toString() + ""
        params["token"] = token
        params["id"] = planId.toString() + ""
        params["is_complete"] = is_complete.toString() + ""
        onRequestAction(HttpUrls.RESERVATION_ADD, HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestFinish() {
                    hideLoading()
                    // Besides hiding the loader, it also ends any refresh or load-more state on
                    // the layout.
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                }

                override fun onRequestSuccess(msg: String, response: String) {
                    onLoadReservationListAction()
                }

                override fun onRequestError(response: String) {

                }
            })
    }


    /**
     * 删除预约
     */
    private fun onReservationDelAction(planId: Int) {
        val params: MutableMap<String?, String?> = HashMap<String?, String?>()
        params["uid"] = uId.toString() + ""
        params["token"] = token
        params["id"] = planId.toString() + ""
        onRequestAction(HttpUrls.RESERVATION_DEL, HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestFinish() {
                    hideLoading()
                }

                override fun onRequestSuccess(msg: String, response: String) {
                    onLoadReservationListAction()
                }

                override fun onRequestError(response: String) {

                }
            })
    }

    /**
     * Returns a Calendar holding only year, month and day, which setSchemeDate uses as a mark.
     */
    private fun getSchemeCalendar(
        year: Int,
        month: Int,
        day: Int
    ): Calendar {
        val calendar: Calendar = Calendar()
        calendar.year = year
        calendar.month = month
        calendar.day = day
        return calendar
    }

    override fun onMonthChange(year: Int, month: Int) {
        val calendar = findViewById<CalendarView>(R.id.calendarView).selectedCalendar
        HHLog.e(
            ">>onMonthChange>>>>>" + year + ">>>>>>>" + month + ">>>>"
                    + calendar.year + ">>>>" + calendar.month + ">>>>>>>" + calendar.day
        )
    }

    override fun onCalendarOutOfRange(calendar: Calendar?) {

    }

    /**
     * Every selection, whether clicked or not, reloads the list for the chosen day.
     */
    override fun onCalendarSelect(calendar: Calendar?, isClick: Boolean) {
        HHLog.e(">>onCalendarSelect>>>>>$isClick")
        if (calendar != null) {
            showSelectedDate(calendar.year, calendar.month, calendar.day)
        }
    }

    inner class ReservationAdapter(refreshView: RecyclerView) :
        BGARecyclerViewAdapter<JSONObject>(
            refreshView,
            R.layout.item_reservation_adapter
        ) {

        /**
         * Registers the three child ids whose clicks reach the listener set in initRecyclerView.
         */
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.let {
                it.setItemChildClickListener(R.id.itemLayout)
                it.setItemChildClickListener(R.id.edit_layout)
                it.setItemChildClickListener(R.id.delete_layout)
            }
        }

        /**
         * Shows the plan content and plan_time_text. The radio icon is unchecked only when
         * is_complete is 0; any other value, including 2, shows it as checked.
         */
        override fun fillData(
            helper: BGAViewHolderHelper,
            position: Int,
            model: JSONObject
        ) {
            helper.getTextView(R.id.yyTitle).text = model.optString("content")
            helper.getTextView(R.id.yyTime).text = model.optString("plan_time_text")
            val is_complete = model.optInt("is_complete")
            val imgRadio = helper.getImageView(R.id.yyRadio)
            if (is_complete == 0) {
                imgRadio.setImageResource(R.mipmap.pic_radio)
            } else {
                imgRadio.setImageResource(R.mipmap.pic_radio_check)
            }
        }
    }
}
