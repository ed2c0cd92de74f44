/*
 * Holds the common fields of a stored record: UUID, node id, title, note, parent links and
 * timestamps. getMasterBase fills a given or new instance from a cursor's shared columns.
 * getMasterBaseForOrganization adds the parent UUID from the agent_id column. getMasterBaseFromID
 * finds a record in a list by UUID.
 */
package com.galdafen.android.hansoop;

import android.database.CursorWrapper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class MasterBase {
    private UUID mId;
    private String mTitle;
    private MasterBase mParent;
    private UUID mParentId;
    private String mNodeId;
    private String mNote;
    private Date mCreated;
    private Date mModified;

    public MasterBase() {
        // Nothing for now
    }

    /**
     * A null id gets a random UUID, and created and modified start as one shared Date instance.
     */
    public MasterBase(UUID id, String nodeId, String title, MasterBase parent) {
        mId = (id == null) ? UUID.randomUUID() : id;
        mNodeId = nodeId;
        mTitle = title;
        mParent = parent;
        mModified = mCreated = new Date();
    }

    public static MasterBase getMasterBase(CursorWrapper cursor, MasterBase base) {
        String uuidString = cursor.getString(cursor.getColumnIndex("uuid"));
        String nid = cursor.getString(cursor.getColumnIndex("nid"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String note = cursor.getString(cursor.getColumnIndex("note"));
        long created = cursor.getLong(cursor.getColumnIndex("created"));
        long modified = cursor.getLong(cursor.getColumnIndex("modified"));

        // A passed-in base is filled in place and returned, so a caller can populate an existing
        // object.
        MasterBase retBase = (base == null) ? new MasterBase() : base;

        try {
            // The UUID is parsed first, so a null or malformed uuid column returns null before any
            // field of the passed base changes.
            retBase.mId = UUID.fromString(uuidString);
            retBase.mNodeId = nid;
            retBase.mTitle = title;
            retBase.mNote = note;
            // The columns hold milliseconds since the epoch, the unit Date(long) expects.
            retBase.mCreated = new Date(created);
            retBase.mModified = new Date(modified);
        } catch (Exception e) {
            Log.d("Exception", e.toString());
            return null;
        }

        return retBase;
    }

    public static MasterBase getMasterBaseForOrganization(CursorWrapper cursor, MasterBase base) {
        MasterBase retBase = getMasterBase(cursor, base);

        // Only mParentId is set from the row; the mParent reference stays as it was.
        if (retBase != null) {
            String agentId = cursor.getString(cursor.getColumnIndex("agent_id"));
            try {
                // A bad agent_id returns null even though the base fields were already filled in,
                // so a passed base is left partly updated.
                retBase.mParentId = UUID.fromString(agentId);
            } catch (Exception e) {
                Log.d("Exception", e.toString());
                return null;
            }
        } else {
            return null;
        }

        return retBase;
    }
    /**
     * A linear scan that returns the first match; a null id matches nothing because
     * UUID.equals(null) is false.
     */
    public static MasterBase getMasterBaseFromID(UUID id, ArrayList<MasterBase> masterBases) {
        for (MasterBase base : masterBases) {
            if (base.getId().equals(id)) {
                return base;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        // Returns the title as is, which is null when no title was set.
        return mTitle;
    }

    public UUID getId() {
        return mId;
    }

    public void setId(UUID id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        mNote = note;
    }

    public Date getCreated() {
        return mCreated;
    }

    public void setCreated(Date created) {
        mCreated = created;
    }

    public Date getModified() {
        return mModified;
    }

    public void setModified(Date modified) {
        mModified = modified;
    }

    public MasterBase getParent() {
        return mParent;
    }

    public void setParent(MasterBase parent) {
        mParent = parent;
    }

    public UUID getParentId() {
        return mParentId;
    }

    public void setParentId(UUID parentId) {
        mParentId = parentId;
    }

    public String getNodeId() {
        return mNodeId;
    }

    public void setNodeId(String nodeId) {
        mNodeId = nodeId;
    }
}
