package com.galdafen.android.hansoop.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite tables: agent, organization, corner and clean_event. Each row has the columns
 * of MasterBase; uuid is unique, so an insert with CONFLICT_REPLACE replaces the row of the same
 * uuid.
 */
public class BaseHelper extends SQLiteOpenHelper {
    private static final int VERSION = 1;
    private static final String DATABASE_NAME = "hansoop.db";
    private static final String BASE_COLUMNS = "_id integer primary key autoincrement, "
            + "uuid text not null unique, nid text, title text, active integer, note text, "
            + "created integer, modified integer";

    public BaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table agent(" + BASE_COLUMNS + ")");
        db.execSQL("create table organization(" + BASE_COLUMNS + ", agent_id text)");
        db.execSQL("create table corner(" + BASE_COLUMNS + ", address text, latitude real, longitude real, "
                + "organization_id text, agent_id text, clean_1 text, clean_2 text, clean_3 text, "
                + "frequency_1 text, frequency_2 text)");
        db.execSQL("create table clean_event(" + BASE_COLUMNS + ", event_nid text, corner_id text, "
                + "clean_type_id integer, event_date integer, image_file_names text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
