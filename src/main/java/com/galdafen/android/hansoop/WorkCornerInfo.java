/*
 * Holds the work state of one corner: whether work is planned, its plan dates and a result record,
 * each of which can be set or cleared back to null.
 */
package com.galdafen.android.hansoop;

import java.util.Date;

public class WorkCornerInfo {
    /**
     * Set only in the constructor, since there is no setter.
     */
    private MasterCorner mCorner;
    /**
     * False until setPlannedWork is called.
     */
    private boolean mPlannedWork;
    private Date[] mPlanDates;
    private WorkResultRecord mWorkResultRecord;

    public WorkCornerInfo(MasterCorner mCorner) {
        this.mCorner = mCorner;
    }

    /**
     * After this, getWorkResultRecord returns null until a new record is set.
     */
    public void resetWorkResultRecord() {
        this.mWorkResultRecord = null;
    }

    public void resetPlanDates() { this.mPlanDates = null; }

    public Date[] getPlanDates() {
        return mPlanDates;
    }

    public void setPlanDates(Date[] mPlanDates) {
        this.mPlanDates = mPlanDates;
    }

    public WorkResultRecord getWorkResultRecord() {
        return this.mWorkResultRecord;
    }

    public void setWorkResultRecord(WorkResultRecord workResultRecord) {
        this.mWorkResultRecord = workResultRecord;
    }

    public MasterCorner getCorner() {
        return this.mCorner;
    }

    public boolean isPlannedWork() {
        return mPlannedWork;
    }

    public void setPlannedWork(boolean plannedWork) {
        mPlannedWork = plannedWork;
    }
}
