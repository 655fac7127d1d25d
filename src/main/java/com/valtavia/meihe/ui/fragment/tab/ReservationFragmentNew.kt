/*
 * Shows a month calendar with the to-do reservations of one selected day listed below it.
 * Selecting a day writes the date into textDate, and every request and new-item dialog reads that
 * text back through selectedData, so the text view is the shared state. Loading the day's list
 * chains into loading the days that have plans, which are marked on the calendar. Toggling
 * completion, editing and deleting each finish by reloading that list, so the list and the marks
 * refresh along the same path.
 */
package com.valtavia.meihe.ui.fragment.tab

import android.os.Bundle
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.log.HHLog
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.utils.dialog.ReservationDialog
import com.valtavia.meihe.utils.dialog.TipsDialog
import com.valtavia.meihe.widget.calendarview.Calendar
import com.valtavia.meihe.widget.calendarview.CalendarView
import kotlinx.android.synthetic.main.act_reservation_new.*
import org.json.JSONObject

/**
 * 预约待办
 */

class ReservationFragmentNew : ProFragment(), CalendarView.OnMonthChangeListener,
    CalendarView.OnCalendarSelectListener {

    /**
     * Created in initRecyclerView and null before it, which is why showPlanList and the click
     * handler reach it through null-safe access.
     */
    private var reservationAdapter: ReservationAdapter? = null

    override fun getRootLayoutResID(): Int = R.layout.act_reservation_new

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    override fun initView() {
        setToolBarVisible(true)
        setTitle("预约")
        setBackBtnVisible(false)
        initRefreshView()
        initCalendarView()
        initRecyclerView()
    }

    override fun initListener() {
        //上一个月
        imgLastMonth.setOnClickListener {
            calendarView.scrollToPre(true)
        }
        //下一个月
        imgNextMonth.setOnClickListener {
            calendarView.scrollToNext(true)
        }
        //添加待办事项
        btnAdd.setOnClickListener {
            // On a successful save the dialog's callback reloads the list for the day currently
            // shown in textDate.
            val dialog = ReservationDialog(context, object : ReservationDialog.OnClick {
                override fun click() {
                    onLoadReservationListAction()
                }
            })
            // The default plan time is the selected date plus the current hour and minute, neither
            // zero-padded, so 9 and 5 give "<date> 9:5".
            val hour = java.util.Calendar.getInstance()[java.util.Calendar.HOUR_OF_DAY]
            val minute = java.util.Calendar.getInstance()[java.util.Calendar.MINUTE]
            val selectTime = "$selectedData $hour:$minute"
            dialog.show()
            val itemData = JSONObject()
            itemData.put("planTime", selectTime)
            dialog.setItemData(itemData)
        }
    }

    override fun initData() {
        // Only writes the calendar's current day into textDate and starts the first list load; it
        // does not move the calendar's own selection.
        showSelectedDate(calendarView.curYear, calendarView.curMonth, calendarView.curDay)
    }

    /**
     * 初始化刷新控件
     */
    private fun initRefreshView() {
        // Refresh and load-more are both disabled here, so the two listeners below only run if
        // they are enabled somewhere else.
        smartRefreshLayout.setEnableLoadMore(false)
        smartRefreshLayout.setEnableRefresh(false)
        smartRefreshLayout.setOnRefreshListener { onLoadReservationListAction() }
        smartRefreshLayout.setOnLoadMoreListener { onLoadReservationListAction() }
    }


    /**
     * 初始化日历控件
     */
    private fun initCalendarView() {
        calendarView.setOnCalendarSelectListener(this)
        calendarView.setOnMonthChangeListener(this)
    }

    /**
     * 初始化列表
     */
    private fun initRecyclerView() {
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.layoutManager = LinearLayoutManager(context)
        reservationAdapter = ReservationAdapter(recyclerView)
        recyclerView.adapter = reservationAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // The child ids handled here must match the ones registered in
        // ReservationAdapter.setItemChildListener, or the taps never arrive.
        reservationAdapter?.setOnItemChildClickListener { _, view, position ->
            if (reservationAdapter != null) {
                val itemData = reservationAdapter!!.getItem(position)
                when (view.id) {
                    R.id.itemLayout -> {
                        //切换完成状态
                        val itemId = itemData.optInt("id")
                        // A stored 1 sends 0. Any other value, including a missing key that optInt
                        // reads as 0, sends 1.
                        val isComplete = if (itemData.optInt("is_complete") == 1) 0 else 1
                        onReservationEditAction(itemId, isComplete)
                    }
                    R.id.edit_layout -> {
                        //编辑
                        showEditPlanDialog(itemData)
                    }
                    R.id.delete_layout -> {
                        //删除
                        showDeletePlanDialog(itemData)
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * 编辑待办事项
     */
    private fun showEditPlanDialog(itemData: JSONObject) {
        val dialog = ReservationDialog(context, object : ReservationDialog.OnClick {
            override fun click() {
                onLoadReservationListAction()
            }
        })
        val data = JSONObject()
        // The edit dialog is seeded from the list item's display time, content and id, with the id
        // passed as a string.
        data.put("planTime", itemData.optString("plan_time_text"))
        data.put("content", itemData.optString("content"))
        data.put("id", itemData.optString("id"))
        dialog.show()
        dialog.setItemData(data)
    }

    /**
     * 删除预约计划
     */
    private fun showDeletePlanDialog(itemData: JSONObject) {
        // The callback receives the tapped view, and only the confirm button triggers the delete
        // request.
        val dialog = TipsDialog(context) { item ->
            if (item.id == R.id.tv_confirm) {
                val id = itemData.optInt("id")
                onReservationDelAction(id)
            }
        }
        dialog.show()
        dialog.setTips("确定要删除吗？")
        dialog.setCancelText("取消")
        dialog.setConfirmText("确定")
    }

    /**
     * 预约待办适配器
     */
    inner class ReservationAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_reservation_adapter) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
            helper.setItemChildClickListener(R.id.edit_layout)
            helper.setItemChildClickListener(R.id.delete_layout)
        }

        /**
         * Binds content and display time as text, then picks the radio image from the completion
         * flag.
         */
        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            helper.getTextView(R.id.yyTitle).text = model.optString("content")
            helper.getTextView(R.id.yyDate).text = model.optString("plan_time_text")
            val isComplete = model.optInt("is_complete")
            val img_radio_check = helper.getImageView(R.id.yyRadio)
            // 0 or a missing flag shows the empty radio; any other value shows the checked one.
            if (isComplete == 0) {
                img_radio_check.setImageResource(R.mipmap.pic_radio)
            } else {
                img_radio_check.setImageResource(R.mipmap.pic_radio_check)
            }
        }
    }


    /**
     * 有日程标志数据
     */
    val dateList: ArrayList<JSONObject> = ArrayList()

    /**
     * 显示选中的日期并加载日程列表
     */
    private fun showSelectedDate(year: Int, month: Int, day: Int) {
        // Zero-pads month and day to two digits, so month 3 and day 7 become "03" and "07" while
        // 12 stays "12".
        val dataMonth = if (month < 10) "0$month" else month.toString()
        val dataDay = if (day < 10) "0$day" else day.toString()
        val selectDate = "$year-$dataMonth-$dataDay"
        // This text is what selectedData returns, so it decides which day every later request asks
        // for.
        textDate.text = selectDate
        onLoadReservationListAction()
    }

    /**
     * Reads the displayed text instead of storing a field, so it always matches what the user
     * sees.
     */
    private val selectedData: String
        get() = textDate.text.toString()


    /**
     * 显示有计划的日程
     */
    private fun showPlanDateList(dateList: ArrayList<JSONObject>) {
        val map: MutableMap<String, Calendar> = HashMap()
        for (i in dateList.indices) {
            val dateTime = dateList[i].optString("dateTime")
            // Expects a dateTime of three dash-separated numbers. Fewer parts throw an index
            // error, and a non-numeric part throws NumberFormatException.
            val year = dateTime.split("-").toTypedArray()[0].toInt()
            val month = dateTime.split("-").toTypedArray()[1].toInt()
            val day = dateTime.split("-").toTypedArray()[2].toInt()
            // The key is the Calendar's string form, so a date listed more than once collapses
            // into one mark.
            val key = getSchemeCalendar(year, month, day).toString()
            map[key] = getSchemeCalendar(year, month, day)
        }
        // The map is rebuilt from the whole response each time, so a day missing from the latest
        // response gets no entry.
        calendarView.setSchemeDate(map)
    }

    /**
     * 显示计划列表
     */
    private fun showPlanList(planList: ArrayList<JSONObject>) {
        reservationAdapter?.setData(planList)
    }

    /**
     * 获取日程列表
     */
    fun onLoadReservationListAction() {
        // The same uid, token and plan_time parameters are sent to the date-list request, so both
        // responses describe the same selected day.
        val param = HashMap<String, String>()
        param["uid"] = getUId().toString()
        param["token"] = getToken()
        param["plan_time"] = selectedData
        onRequestAction(HttpUrls.RESERVATION_LIST, HttpUrls.getRequestBody(param), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                if (response != null) {
                    // Throws JSONException if the body is not JSON or has no "data" object. An
                    // absent "list" inside it is tolerated.
                    val data = JSONObject(response)
                    val resultData = data.getJSONObject("data")
                    //获取计划列表
                    val listData = ArrayList<JSONObject>()
                    val resultList = resultData.optJSONArray("list")
                    // A missing or empty list leaves listData empty, and setData then clears the
                    // rows of the previous day.
                    if (resultList != null && resultList.length() > 0) {
                        for (i in 0 until resultList.length()) {
                            val item = resultList.optJSONObject(i)
                            listData.add(item)
                        }
                    }
                    //显示计划列表
                    showPlanList(listData)
                    //获取预约日期列表
                    onLoadReservationDateListAction()
                }
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            // Errors are ignored here, so the list and marks keep their previous contents.
            override fun onRequestError(response: String?) {}
        })
    }

    /**
     * 获取预约日期列表
     */
    private fun onLoadReservationDateListAction() {
        val param = HashMap<String, String>()
        param["uid"] = getUId().toString()
        param["token"] = getToken()
        param["plan_time"] = selectedData
        onRequestAction(HttpUrls.RESERVATION_DATE_LIST, HttpUrls.getRequestBody(param), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                if (response != null) {
                    val data = JSONObject(response)
                    //获取有日程的日期
                    val resultList = data.getJSONArray("data")
                    // Cleared before refilling, so marks from an earlier response are not carried
                    // into the new map.
                    dateList.clear()
                    if (resultList.length() > 0) {
                        for (i in 0 until resultList.length()) {
                            val item = JSONObject()
                            item.put("dateTime", resultList.optString(i))
                            dateList.add(item)
                        }
                    }
                    //显示日程日期
                    showPlanDateList(dateList)
                }
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String?) {}
        })
    }

    /**
     * 编辑预约事项
     */
    private fun onReservationEditAction(id: Int, isComplete: Int) {
        val param = HashMap<String, String>()
        param["uid"] = getUId().toString()
        param["token"] = getToken()
        param["id"] = id.toString()
        param["is_complete"] = isComplete.toString()
        // The completion toggle goes to the RESERVATION_ADD endpoint with the item id and the new
        // flag, and a successful reply reloads the list.
        onRequestAction(HttpUrls.RESERVATION_ADD, HttpUrls.getRequestBody(param), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                onLoadReservationListAction()
            }

            override fun onRequestFinish() {
                hideLoading()
                // Stops any refresh or load-more indicator from the refresh layout once the
                // request ends, whatever its result.
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMoreWithNoMoreData()
            }

            override fun onRequestError(response: String?) {}
        })
    }

    /**
     * 删除预约事项
     */
    private fun onReservationDelAction(id: Int) {
        val param = HashMap<String, String>()
        param["uid"] = getUId().toString()
        param["token"] = getToken()
        param["id"] = id.toString()
        onRequestAction(HttpUrls.RESERVATION_DEL, HttpUrls.getRequestBody(param), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                // Reloading after a successful delete also reloads the calendar marks, so a day
                // whose last plan was removed loses its mark.
                onLoadReservationListAction()
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String?) {}
        })
    }

    /**
     * Only year, month and day are set. The object serves both as a calendar mark and, through
     * toString, as its map key.
     */
    private fun getSchemeCalendar(year: Int, month: Int, day: Int): Calendar {
        val calendar = Calendar()
        calendar.year = year
        calendar.month = month
        calendar.day = day
        return calendar
    }

    /**
     * Only logs the new month and the current selection; it starts no request and does not change
     * textDate.
     */
    override fun onMonthChange(year: Int, month: Int) {
        //月份改变Change
        val calendar = calendarView.selectedCalendar
        HHLog.e(">>onMonthChange>>>>>$year>>>>>>>$month>>>>${calendar.year}>>>>${calendar.month}>>>>>>>${calendar.day}")
    }

    private fun onLoadPlanDateListAction(year: Int, month: Int) {}

    override fun onCalendarOutOfRange(calendar: Calendar?) {

    }

    /**
     * Runs for both clicked and non-clicked selections and reloads the list for that day. A null
     * calendar is ignored.
     */
    override fun onCalendarSelect(calendar: Calendar?, isClick: Boolean) {
        HHLog.e(">>onCalendarSelect>>>>>$isClick")
        if (calendar == null) {
            return
        }
        val year = calendar.year
        val month = calendar.month
        val day = calendar.day
        showSelectedDate(year, month, day)
    }
}
