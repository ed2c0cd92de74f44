/*
 * Builds a month grid inside this LinearLayout. initControl inflates the layout, adds the weekday
 * labels, wires the tap and long-press listeners, and draws the current month. updateCalendar
 * lists one midnight Date per cell, starting at the Sunday on or before the 1st, and hands them to
 * a fresh CalendarAdapter. The set of marked days, mEvents, is shared between updateCalendar,
 * which replaces it, and getView, which checks each cell against it through isEvent.
 * setCurrentCalendar redraws with the existing marks first and only then calls the handler's
 * setEvents.
 */
package com.galdafen.android.hansoop;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/**
 * A month as a grid of 7 columns, weeks starting on Sunday: the days of the previous month that
 * fill the first week, then the days of the month. Marked days are drawn highlighted; a tap on a
 * day calls the handler's onDayPress with that day, a long press onDayLongPress.
 */
public class CalendarView extends LinearLayout {
    /**
     * Labels in Sunday-first order, which matches updateCalendar counting the leading cells from
     * Calendar.SUNDAY.
     */
    private static final String[] WEEKDAYS = {"일", "월", "화", "수", "목", "금", "토"};

    /**
     * Grid callbacks; setEvents is called after every month change made through
     * setCurrentCalendar, not after updateCalendar.
     */
    public interface EventHandler {
        void onDayPress(Date date);
        void onDayLongPress(Date date);
        void setEvents();
    }

    /**
     * Only the year and month of this calendar matter, because updateCalendar moves a copy of it
     * to day 1 before building cells.
     */
    private Calendar mCurrentCalendar = Calendar.getInstance(Locale.KOREAN);
    /**
     * Days to highlight; isEvent compares only year, month and day, so the time part of each Date
     * is ignored.
     */
    private HashSet<Date> mEvents = new HashSet<>();
    /**
     * Read by getView while drawing; setting it does not redraw, so it shows from the next
     * updateCalendar or the next time a cell is drawn.
     */
    private boolean mPlanMode;
    private EventHandler mEventHandler;

    private TextView mTitleText;
    private GridView mGrid;

    public CalendarView(Context context) {
        super(context);
        initControl(context);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl(context);
    }

    private void initControl(Context context) {
        setOrientation(VERTICAL);
        // The layout is inflated into this view itself, so the findViewById calls below search
        // this view's own children.
        LayoutInflater.from(context).inflate(R.layout.control_calendar, this);

        mTitleText = (TextView) findViewById(R.id.calendar_date_display);
        mGrid = (GridView) findViewById(R.id.calendar_grid);

        LinearLayout header = (LinearLayout) findViewById(R.id.calendar_header);
        for (String weekday : WEEKDAYS) {
            TextView label = new TextView(context);
            label.setText(weekday);
            label.setGravity(Gravity.CENTER);
            // Width 0 with weight 1 gives each of the seven labels an equal share of the header
            // width.
            header.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mEventHandler != null) {
                    // The item is the cell's Date, which for leading cells is a day of the
                    // previous month.
                    mEventHandler.onDayPress((Date) parent.getItemAtPosition(position));
                }
            }
        });
        mGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mEventHandler != null) {
                    mEventHandler.onDayLongPress((Date) parent.getItemAtPosition(position));
                }
                // Returning true consumes the long press, so the tap listener does not also run
                // for it.
                return true;
            }
        });

        // Draws the month with an empty mark set so the grid has cells before any handler is set.
        updateCalendar(mEvents);
    }

    /**
     * Shows the month of the given calendar and asks the handler, if any, for its events.
     */
    public void setCurrentCalendar(Calendar calendar) {
        // A clone, so later changes to the caller's calendar do not move the shown month.
        mCurrentCalendar = (Calendar) calendar.clone();
        updateCalendar(mEvents);
        if (mEventHandler != null) {
            mEventHandler.setEvents();
        }
    }

    public void setPlanMode(boolean planMode) {
        mPlanMode = planMode;
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * Redraws the shown month with the given days marked; days are compared by year, month and day.
     */
    public void updateCalendar(HashSet<Date> events) {
        // The caller's set is kept by reference, not copied; null becomes an empty set so isEvent
        // can loop without a check.
        mEvents = (events == null) ? new HashSet<Date>() : events;

        ArrayList<Date> cells = new ArrayList<>();
        Calendar calendar = (Calendar) mCurrentCalendar.clone();
        // Day 1 with the time fields zeroed makes every cell Date fall at midnight of its day.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int month = calendar.get(Calendar.MONTH);
        // Example: if the 1st is a Wednesday, DAY_OF_WEEK is 4 and SUNDAY is 1, so 3 leading cells
        // come from the previous month.
        int leadingDays = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        // No trailing cells are added: a 30-day month starting on a Wednesday gives 33 cells, so
        // the last row can be short.
        int cellCount = leadingDays + calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Start on the Sunday of the first week
        calendar.add(Calendar.DAY_OF_MONTH, -leadingDays);
        for (int i = 0; i < cellCount; i++) {
            cells.add(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // A new adapter on each redraw; the month index lets it dim the leading cells.
        mGrid.setAdapter(new CalendarAdapter(getContext(), cells, month));
        // Adds 1 because Calendar months count from 0.
        mTitleText.setText(String.format(Locale.KOREAN, "%d년 %d월", mCurrentCalendar.get(Calendar.YEAR), month + 1));
    }

    /**
     * A linear scan over all marks for each cell drawn, so drawing costs cells times marks.
     */
    private boolean isEvent(Calendar day) {
        Calendar eventDay = Calendar.getInstance(Locale.KOREAN);
        for (Date event : mEvents) {
            eventDay.setTime(event);
            if (eventDay.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                    && eventDay.get(Calendar.MONTH) == day.get(Calendar.MONTH)
                    && eventDay.get(Calendar.DAY_OF_MONTH) == day.get(Calendar.DAY_OF_MONTH)) {
                return true;
            }
        }
        return false;
    }

    private class CalendarAdapter extends ArrayAdapter<Date> {
        private int mMonth;

        CalendarAdapter(Context context, ArrayList<Date> days, int month) {
            super(context, R.layout.control_calendar_day, days);
            mMonth = month;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses a recycled cell when given one; the cast below requires the day layout's root
            // to be a TextView.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.control_calendar_day, parent, false);
            }
            TextView dayText = (TextView) view;

            Calendar day = Calendar.getInstance(Locale.KOREAN);
            day.setTime(getItem(position));
            dayText.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));

            boolean marked = isEvent(day);
            dayText.setTypeface(null, marked ? Typeface.BOLD : Typeface.NORMAL);
            // The dim color wins over the marked color for leading cells, but bold still applies
            // to them.
            if (day.get(Calendar.MONTH) != mMonth) {
                dayText.setTextColor(getResources().getColor(R.color.text_dimm));
            } else if (marked) {
                dayText.setTextColor(getResources().getColor(R.color.text_tint));
            } else {
                dayText.setTextColor(getResources().getColor(R.color.text_normal));
            }
            // In plan mode the planned days are also filled, so they stand out on the grid.
            dayText.setBackgroundResource(marked && mPlanMode ? R.color.plan_day : 0);

            return dayText;
        }
    }
}
