/*
 * Draws one month as a grid of plain views and rebuilds every child whenever the shown month, the
 * selection or the marked days change. State lives in the today, selected and shown year and month
 * fields. showMonth reads all of them, while changeMonth and the day clicks update them and redraw
 * before notifying listeners. Days are compared through their Calendar.toString keys, so equal
 * dates match even when they are different objects.
 */
package com.valtavia.meihe.widget.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * 月历：一行星期，下面每行 7 天；今天用主题色字，选中日为主题色圆底，有标记（scheme）的日子下方带圆点
 */
public class CalendarView extends LinearLayout {
    private static final int THEME_COLOR = Color.parseColor("#16CFD0");
    private static final String WEEK = "日一二三四五六";

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    /**
     * Fixed at construction, so a view kept open past midnight still treats the old day as today.
     */
    private final Calendar mToday;
    private Calendar mSelected;
    private int mYear, mMonth;//显示的月份
    /**
     * The caller's map is stored as given, not copied, and is looked up with Calendar.toString
     * keys on each redraw.
     */
    private Map<String, Calendar> mSchemes = new HashMap<>();
    private OnMonthChangeListener mMonthChangeListener;
    private OnCalendarSelectListener mCalendarSelectListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        java.util.Calendar now = java.util.Calendar.getInstance();
        mToday = day(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1,
                now.get(java.util.Calendar.DAY_OF_MONTH));
        // The view starts on today's month with today selected.
        mSelected = mToday;
        mYear = mToday.year;
        mMonth = mToday.month;
        showMonth();
    }

    public int getCurYear() {
        return mToday.year;
    }

    public int getCurMonth() {
        return mToday.month;
    }

    public int getCurDay() {
        return mToday.day;
    }

    public Calendar getSelectedCalendar() {
        return mSelected;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        mMonthChangeListener = listener;
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        mCalendarSelectListener = listener;
    }

    /**
     * Marks the days whose Calendar.toString() is a key of the map; replaces earlier marks.
     */
    public void setSchemeDate(Map<String, Calendar> schemes) {
        mSchemes = schemes;
        showMonth();
    }

    public void scrollToPre(boolean smoothScroll) {
        changeMonth(-1);
    }

    public void scrollToNext(boolean smoothScroll) {
        changeMonth(1);
    }

    private void changeMonth(int step) {
        // Counts in months so the year carries over: January 2024 minus one is 2024*12+0-1 =
        // 24287, which gives year 2023 and month 12.
        int index = mYear * 12 + mMonth - 1 + step;
        mYear = index / 12;
        mMonth = index % 12 + 1;
        // a new month selects today in the current month, else its first day, and reports it (not a click)
        mSelected = mYear == mToday.year && mMonth == mToday.month ? mToday : day(mYear, mMonth, 1);
        // Redraws before the listeners run, so they see the new month already on screen.
        showMonth();
        if (mCalendarSelectListener != null) {
            mCalendarSelectListener.onCalendarSelect(mSelected, false);
        }
        if (mMonthChangeListener != null) {
            mMonthChangeListener.onMonthChange(mYear, mMonth);
        }
    }

    private void showMonth() {
        removeAllViews();
        LinearLayout row = addRow();
        for (int i = 0; i < WEEK.length(); i++) {
            TextView cell = addCell(row, String.valueOf(WEEK.charAt(i)));
            cell.setTextColor(Color.parseColor("#999999"));
        }
        java.util.Calendar first = java.util.Calendar.getInstance();
        // clear drops the current time fields so that only the set date counts.
        first.clear();
        first.set(mYear, mMonth - 1, 1);
        // Number of blank cells before day 1, since columns start on Sunday; a month starting on
        // Wednesday gets 3.
        int offset = first.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
        int days = first.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        // One loop covers both blanks and days, and every seventh index opens a new row; offset 3
        // with 31 days fills 34 cells in 5 rows.
        for (int i = 0; i < offset + days; i++) {
            if (i % 7 == 0) {
                row = addRow();
            }
            if (i < offset) {
                addCell(row, "");
                continue;
            }
            final Calendar calendar = day(mYear, mMonth, i - offset + 1);
            TextView cell = addCell(row, String.valueOf(calendar.day));
            String key = calendar.toString();
            // The selected style is applied instead of the today colour when both are the same
            // day.
            if (key.equals(mSelected.toString())) {
                cell.setBackground(circle(THEME_COLOR));
                cell.setTextColor(Color.WHITE);
            } else {
                cell.setTextColor(key.equals(mToday.toString()) ? THEME_COLOR : Color.parseColor("#333333"));
            }
            // The dot goes into the cell's FrameLayout from addCell, at the bottom centre of the
            // frame.
            if (mSchemes.containsKey(key)) {
                View dot = new View(getContext());
                dot.setBackground(circle(Color.parseColor("#F1616C")));
                ((FrameLayout) cell.getParent()).addView(dot,
                        new FrameLayout.LayoutParams(dp(5), dp(5), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            }
            // A click redraws the month and reports the day as clicked; the captured calendar is a
            // new object built in this pass.
            cell.setOnClickListener(v -> {
                mSelected = calendar;
                showMonth();
                if (mCalendarSelectListener != null) {
                    mCalendarSelectListener.onCalendarSelect(calendar, true);
                }
            });
        }
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setWeightSum(7);
        // Every row, the weekday header included, is 44dp tall.
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));
        return row;
    }

    /**
     * A 34dp square text in the middle of a cell that takes a seventh of the row.
     */
    private TextView addCell(LinearLayout row, String text) {
        FrameLayout frame = new FrameLayout(getContext());
        // Zero width with weight 1 against the weight sum of 7 gives each frame a seventh of the
        // row.
        row.addView(frame, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setTextSize(14);
        cell.setGravity(Gravity.CENTER);
        frame.addView(cell, new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER));
        return cell;
    }

    private static GradientDrawable circle(int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        return circle;
    }

    private static Calendar day(int year, int month, int day) {
        Calendar calendar = new Calendar();
        calendar.year = year;
        calendar.month = month;
        calendar.day = day;
        return calendar;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 5dp at density 2.75 is 13.75, plus 0.5, so 14.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
