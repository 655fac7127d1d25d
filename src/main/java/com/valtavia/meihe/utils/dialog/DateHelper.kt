/*
 * Calendar helpers for a date picker: they supply localized month and weekday labels from string
 * resources, the list of days in a given month as `JSONObject`s, weekday lookup, the current date
 * and time fields, and `Calendar`s for the adjacent month or year. Callers pass 1-based months,
 * and each method converts them to `Calendar`'s 0-based `MONTH`. Every method starts from a fresh
 * `Calendar.getInstance()`, so any field a method does not set keeps its value from the current
 * moment.
 */
package com.valtavia.meihe.utils.dialog

import com.valtavia.meihe.R
import com.valtavia.meihe.app.Apps
import org.json.JSONObject
import java.util.ArrayList
import java.util.Calendar

/**
 * 日期帮助类
 */
object DateHelper {

    /**
     * Twelve resource ids in calendar order, so list index 0 is the first month.
     */
    private val MONTH //月份
            = arrayListOf(
        R.string.month1,
        R.string.month2,
        R.string.month3,
        R.string.month4,
        R.string.month5,
        R.string.month6,
        R.string.month7,
        R.string.month8,
        R.string.month9,
        R.string.month10,
        R.string.month11,
        R.string.month12
    )

    /**
     * The list starts with `week7` so that its indices line up with `getDayOfWeek`, where
     * `Calendar.SUNDAY` (1) minus 1 gives 0.
     */
    private val WEEK = arrayListOf(
        R.string.week7,
        R.string.week1,
        R.string.week2,
        R.string.week3,
        R.string.week4,
        R.string.week5,
        R.string.week6
    )//周


    /**
     * 当年所有月份集合
     */
    fun getMonthList(): ArrayList<JSONObject> {
        return ArrayList<JSONObject>().apply {
            MONTH.forEach {
                val jsonObject = JSONObject()
                jsonObject.put("month", Apps.apps.getString(it))
                add(jsonObject)
            }
        }
    }

    /**
     * 获取周集合
     */
    fun getWeekList(): ArrayList<String> {
        return ArrayList<String>().apply {
            WEEK.forEach {
                add(Apps.apps.getString(it))
            }
        }
    }

    /**
     * 获取指定年月的所有日期
     */
    fun getDayList(year: Int, month: Int): ArrayList<JSONObject> {
        val list = ArrayList<JSONObject>()
        val calendar =
            Calendar.getInstance() //获取当前日期
        calendar[Calendar.YEAR] = year
        // The day is forced to 1 so that today's day of month cannot push the target month forward
        // when the fields resolve. Without it, a 31st would turn February into March.
        calendar[Calendar.DAY_OF_MONTH] = 1
        calendar[Calendar.MONTH] = month - 1 //设置为要显示的月份
        // `getActualMaximum` takes the year into account, so February of a leap year yields 29
        // entries and April yields 30.
        val maxDay =
            calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        for (i in 0 until maxDay) {
            val json = JSONObject()
            json.put("year", year)
            json.put("month", month)
            json.put("day", i + 1)
            list.add(json)
        }
        return list
    }

    /**
     * 指定年月日是周几
     */
    fun getDayOfWeek(year: Int, month: Int, day: Int): Int {
        val calendar =
            Calendar.getInstance() //获取当前日期
        calendar[Calendar.YEAR] = year
        calendar[Calendar.MONTH] = month - 1 //设置为要显示的月份
        calendar[Calendar.DAY_OF_MONTH] = day
        // Returns 0 for Sunday through 6 for Saturday.
        return calendar.get(Calendar.DAY_OF_WEEK) - 1
    }

    fun getCurtYear(): Int {
        val calendar =
            Calendar.getInstance() //获取当前日期
        return calendar[Calendar.YEAR]
    }

    fun getCurtMonth(): Int {
        val calendar =
            Calendar.getInstance() //获取当前日期
        // Adds 1 to match the 1-based months used everywhere else in this helper.
        return calendar[Calendar.MONTH] + 1
    }

    fun getCurtDay(): Int {
        val calendar =
            Calendar.getInstance() //获取当前日期
        return calendar[Calendar.DAY_OF_MONTH]
    }

    fun getCurtHour(): Int {
        val calendar =
            Calendar.getInstance() //获取当前日期
        return calendar[Calendar.HOUR_OF_DAY]
    }

    fun getCurtMinute(): Int {
        val calendar =
            Calendar.getInstance() //获取当前日期
        return calendar[Calendar.MINUTE]
    }

    /**
     * Only the year moves back by one; month, day and time stay at the current moment.
     */
    fun getLastYear(year: Int = getCurtYear()): Calendar {
        val calendar = Calendar.getInstance()
        calendar[Calendar.YEAR] = year
        calendar.add(Calendar.YEAR, -1)
        return calendar
    }

    fun getNextYear(year: Int = getCurtYear()): Calendar {
        val calendar = Calendar.getInstance()
        calendar[Calendar.YEAR] = year
        calendar.add(Calendar.YEAR, 1)
        return calendar
    }

    fun getLastMonth(year: Int, month: Int): Calendar {
        val calendar =
            Calendar.getInstance() //获取当前日期
        calendar[Calendar.YEAR] = year
        calendar[Calendar.DAY_OF_MONTH] = 1
        calendar[Calendar.MONTH] = month - 1 //设置为要显示的月份
        // `add` carries across years, so month 1 gives December of the previous year, and in
        // `getNextMonth` month 12 gives January of the next year.
        calendar.add(Calendar.MONTH, -1)
        return calendar.clone() as Calendar
    }

    fun getNextMonth(year: Int, month: Int): Calendar {
        val calendar =
            Calendar.getInstance() //获取当前日期
        calendar[Calendar.YEAR] = year
        calendar[Calendar.DAY_OF_MONTH] = 1
        calendar[Calendar.MONTH] = month - 1 //设置为要显示的月份
        calendar.add(Calendar.MONTH, 1)
        return calendar.clone() as Calendar
    }
}
