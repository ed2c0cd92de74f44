package com.galdafen.android.hansoop;

import java.util.Date;

/**
 * Work state of one corner: its planned flag, planned dates and result record. Dates and record
 * stay null until set, and the reset methods return them to null.
 */
public class WorkCornerInfo {
    private MasterCorner mCorner;
    private boolean mPlannedWork;
    private Date[] mPlandDates;
    private WorkResultRecord mWorkResultRecord;

    public WorkCornerInfo(MasterCorner mCorner) {
        this.mCorner = mCorner;
    }

    public void resetWorkResultRecord() {
        this.mWorkResultRecord = null;
    }

    public void resetPlanDates() { this.mPlandDates = null; }

    /**
     * Returns the stored array itself, so callers share it.
     */
    public Date[] getPlandDates() {
        return mPlandDates;
    }

    public void setPlandDates(Date[] mPlandDates) {
        this.mPlandDates = mPlandDates;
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
