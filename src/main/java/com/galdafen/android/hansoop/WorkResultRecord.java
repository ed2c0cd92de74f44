/*
 * Holds one work result record: corner nid, date, result nid, photo count, serial and schedule
 * type, all filled through setters after the no-argument constructor.
 */
package com.galdafen.android.hansoop;

import java.util.Date;

public class WorkResultRecord {
    private String mCornerNid;
    private Date mDate;
    private String mWorkResultNid;
    private int mPhotoCount;
    private String mSerial;
    private String mScheduleType;

    /**
     * Only the photo count gets a value here; the string and date fields stay null until their
     * setters are called.
     */
    public WorkResultRecord() {
        mPhotoCount = 0;
    }

    public String getCornerNid() {
        return mCornerNid;
    }

    public void setCornerNid(String mCornerNid) {
        this.mCornerNid = mCornerNid;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date mDate) {
        this.mDate = mDate;
    }

    public String getWorkResultNid() {
        return mWorkResultNid;
    }

    public void setWorkResultNid(String mWorkResultNid) {
        this.mWorkResultNid = mWorkResultNid;
    }

    public int getPhotoCount() {
        return mPhotoCount;
    }

    public void setPhotoCount(int mPhotoCount) {
        this.mPhotoCount = mPhotoCount;
    }

    public String getSerial() {
        return mSerial;
    }

    public void setSerial(String mSerial) {
        this.mSerial = mSerial;
    }

    public String getScheduleType() { return mScheduleType; }

    public void setScheduleType(String mScheduleType) { this.mScheduleType = mScheduleType; }
}
