/*
 * Holds one corner's plan for a month: the corner nid, a Date standing for the year-month, and the
 * plan dates.
 */
package com.galdafen.android.hansoop;

import java.util.Date;

public class WorkPlanRecord {
    private String mCornerNid;
    private Date mDates[];
    private Date mYearMonth;

    public WorkPlanRecord(String cornerNid, Date yearMonth, Date[] dates) {
        mCornerNid = cornerNid;
        mYearMonth = yearMonth;
        // The caller's array is stored as is, so later changes to it show through getDates.
        mDates = dates;
    }

    public String getCornerNid() {
        return mCornerNid;
    }

    public void setCornerNid(String mCornerNid) {
        this.mCornerNid = mCornerNid;
    }

    public Date[] getDates() {
        return mDates;
    }

    public void setDates(Date[] mDates) {
        this.mDates = mDates;
    }

    public Date getYearMonth() { return mYearMonth; }

    public void setYearMonth(Date mYearMonth) { this.mYearMonth = mYearMonth; }
}
