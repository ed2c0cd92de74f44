package com.galdafen.android.hansoop;

import android.database.CursorWrapper;
import android.util.Log;

import java.util.Date;
import java.util.UUID;

/**
 * A work result sent to the server: the server's node id, the corner, the cleaning type and the
 * day. Stored in the clean_event table.
 */
public class CleanEvent extends MasterBase {
    private String mEventNID;
    private UUID mCornerId;
    private int mCleanTypeID;
    private Date mEventDate;

    private CleanEvent() {
        super();
    }

    public CleanEvent(String eventNid, UUID cornerId, int cleanTypeId, Date eventDate) {
        super(null, eventNid, FileUtils.getYearMonthDayString(eventDate), null);
        mEventNID = eventNid;
        mCornerId = cornerId;
        mCleanTypeID = cleanTypeId;
        mEventDate = eventDate;
    }

    /**
     * Reads the row under the cursor; a row without a valid corner id gives null.
     */
    public static CleanEvent getCleanEvent(CursorWrapper cursor, CleanEvent base) {
        CleanEvent event = (CleanEvent) MasterBase.getMasterBase(cursor, base == null ? new CleanEvent() : base);
        if (event == null) {
            return null;
        }

        try {
            event.mEventNID = cursor.getString(cursor.getColumnIndex("event_nid"));
            event.mCornerId = UUID.fromString(cursor.getString(cursor.getColumnIndex("corner_id")));
            event.mCleanTypeID = cursor.getInt(cursor.getColumnIndex("clean_type_id"));
            event.mEventDate = new Date(cursor.getLong(cursor.getColumnIndex("event_date")));
        } catch (Exception e) {
            Log.d("Exception", e.toString());
            return null;
        }

        return event;
    }

    public String getEventNID() {
        return mEventNID;
    }

    public UUID getCornerId() {
        return mCornerId;
    }

    public int getCleanTypeID() {
        return mCleanTypeID;
    }

    public Date getEventDate() {
        return mEventDate;
    }
}
