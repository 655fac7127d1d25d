package com.valtavia.meihe.widget.calendarview;

import java.io.Serializable;

/**
 * 日历中的一天，month 从 1 开始
 */
public class Calendar implements Serializable {
    public int year, month, day;

    /**
     * "yyyyMMdd", e.g. 20240305; CalendarView looks scheme dates up by this key.
     */
    @Override
    public String toString() {
        return year + (month < 10 ? "0" : "") + month + (day < 10 ? "0" : "") + day;
    }
}
