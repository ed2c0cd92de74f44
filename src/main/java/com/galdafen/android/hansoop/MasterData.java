/*
 * Holds one process-wide cache of master data (agents, organizations, corners and clean events)
 * read from SQLite tables, together with the logged-in user's session state mirrored in
 * SharedPreferences. get builds the instance once. Its constructor opens a writable database and
 * loads agents and organizations before corners and clean events, because those later loaders link
 * records to organizations by id. It then restores the user fields from preferences.
 * updateMasterFromServerResponse parses a JSON corner list, derives agents and organizations from
 * it, deletes rows absent from the new list, upserts the rest and swaps the cached lists. Login
 * state is written by updateLoginInfo and refreshed in the background by processAutoLoginIfNeeded
 * once the last login is more than 20 minutes old.
 */
package com.galdafen.android.hansoop;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.galdafen.android.hansoop.database.BaseHelper;
import com.galdafen.android.hansoop.schedule.Schedule;
import com.galdafen.android.hansoop.schedule.ScheduleAtom;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MasterData
{
    public static final Integer MAX_DAILY_PHOTO_COUNT = 4;
    public static final boolean TEST_EXEC = true;

    /**
     * Name of the preferences file; the keys below name the entries that the constructor reads and
     * that updateLoginInfo and makeLogout write.
     */
    public static final String PREF_KEY = "com.galdafen.hansoop.preference";
    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_USER_ID = "user_id";
    /**
     * Holds the Base64 form of the password, which ProcessAutoLogin decodes; the same string is
     * also read as an optional key of the login response JSON.
     */
    public static final String KEY_USER_PW = "user_token";
    /**
     * Used only as a key inside the login response JSON, never as a preference key.
     */
    public static final String KEY_JSON_USER_NAME = "User Name";
    public static final String KEY_SESSION_NAME = "session_name";
    public static final String KEY_SESSION_ID = "session_id";
    public static final String KEY_XCSRF_TOKEN = "xcsrf_token";
    public static final String KEY_UID = "uid";
    public static final String KEY_LOGINED = "logined";
    public static final String KEY_LAST_LOGINED = "last_logined";

    /**
     * Created lazily by get and then reused for the life of the process.
     */
    private static MasterData sMasterData;
//계산월
    private Date mYearMonthDate;
//근무기록
    private WorkPlanRecord[] mWorkPlans;
    private WorkResultRecord[] mWorkResults;

    /**
     * True while a ProcessAutoLogin task is pending; it is raised before the task starts and
     * cleared in onPostExecute, so repeated calls in between do not start another task.
     */
    private boolean mNowInAutoLogin = false;

    /**
     * Called from ProcessAutoLogin.onPostExecute on the main thread, once the background login has
     * finished, whether or not it succeeded.
     */
    public void resetNowInAutoLogin()
    {
        mNowInAutoLogin = false;
    }

    public String getUserID()
    {
        return mUserID;
    }

    public String getUID()
    {
        return mUID;
    }

    public String getXCsrfToken()
    {
        return mXCsrfToken;
    }

    public String getSessionName()
    {
        return mSessionName;
    }

    public String getSessionID()
    {
        return mSessionID;
    }

    /**
     * True after updateLoginInfo succeeds, false after makeLogout, and restored from preferences
     * at construction.
     */
    public boolean isLogIned()
    {
        return mLogIned;
    }

    public String getUserBase64PW()
    {
        return mUserBase64PW;
    }

    /**
     * Returns true only when this call starts a new background login; the login itself finishes
     * later, off the calling thread. Nothing happens without a non-empty stored password. Example:
     * last login at 1,000,000 ms and now at 2,300,000 ms gives a difference of 1,300,000, which
     * exceeds 1,200,000, so a task is started.
     */
    public boolean processAutoLoginIfNeeded()
    {
        boolean processed = false;

        String userBase64Pw = getUserBase64PW();
        if (userBase64Pw != null && !TextUtils.isEmpty(userBase64Pw)) {
            //1. 마지막 로그인 시간 비교 20분 이상이면 자동 로그인 수행하도록 함
              Long lastLoginTimeMilliSec = mLastLogined;
              Long curLoginTimeMilliSec = new Date().getTime();

             Long diff = curLoginTimeMilliSec - lastLoginTimeMilliSec;
             // 20 minutes × 60 seconds × 1000 ms = 1,200,000 ms.
             final Long MAX_MINUTE_MILLI_SEC = 1200000L; // 20분

             // The comparison is strict, so exactly 20 minutes after the last login does not
             // trigger a re-login.
             if(diff > MAX_MINUTE_MILLI_SEC && mNowInAutoLogin == false)
             {
                 //1.1. 로그인 수행하는 AsyncTask 하나 만들고
                 mNowInAutoLogin = true;
                 processed = true;
                 // The flag has already been raised before execute, so a call made while this task
                 // is still running sees it and returns false.
                 new ProcessAutoLogin().execute(this);
             }
        }

        return processed;
    }

    /**
     * Only the first call's context is used; later calls ignore their argument and return the same
     * instance.
     */
    public static MasterData get(Context context)
    {
        if(sMasterData == null){
            sMasterData = new MasterData(context);
        }
        return sMasterData;
    }

    /**
     * The application context is kept rather than the given one, so the long-lived singleton does
     * not hold on to an Activity.
     */
    private MasterData(Context context)
    {
        mContext = context.getApplicationContext();
        // The database is opened once here and is used by every loader and writer below for the
        // lifetime of the instance.
        mDatabase = new BaseHelper(mContext).getWritableDatabase();
        // Order matters: corners receive mAgents and mOrganizations, and both corners and clean
        // events resolve their parents through getOrganizationById, so those two lists must be
        // loaded first.
        makeAgentsFromDB();
        makeOrganizationFromDB();
        makeCornerFromDB();
        makeCleanEventsFromDB();
        SharedPreferences pref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        //1.1. 사용자 ID
        String userID = pref.getString(KEY_USER_ID, null);
        // User fields are restored only when a user ID was stored; otherwise every session field
        // stays null and mLastLogined stays unset.
        if(userID != null){
            mUserID = userID;
            //1.2. 사용자 패스워드
            mUserBase64PW = pref.getString(KEY_USER_PW, null);
            //1.3. UID
            mUID = pref.getString(KEY_UID, null);
            //1.4. User Name
            mUserName =pref.getString(KEY_USER_NAME, null);
            //1.5. XCsrfToken
            mXCsrfToken =pref.getString(KEY_XCSRF_TOKEN, null);
            //1.6. Session Name
            mSessionName = pref.getString(KEY_SESSION_NAME, null);
            //1.7. Session ID
            mSessionID = pref.getString(KEY_SESSION_ID, null);
            //1.8. Logined
            mLogIned = pref.getBoolean(KEY_LOGINED, false);
            //1.9. 마지막 로그인 시간
            mLastLogined = pref.getLong(KEY_LAST_LOGINED,0l);
        }
    }

    /**
     * Returns true only when the response has a "user" object holding both "uid" and "name"; a
     * missing key makes getString throw, and the catch turns that into false.
     */
    public static boolean isValidUserLoginResponse(JSONObject responseJson)
    {
        boolean valid = false;
        if(responseJson.has("user")){
            try {
                JSONObject userJson = responseJson.getJSONObject("user");
                if(userJson != null){
                    String uid = userJson.getString("uid");
                    String userName = userJson.getString("name");
                    if(uid != null && userName != null){
                        valid = true;
                    }
                }
            } catch (Exception e) {
            }
        }
        return valid;
    }

    /**
     * Parses a login response and, on success, persists every session field and stamps the current
     * time as the last login, which restarts the 20-minute auto-login window. The do-while(false)
     * lets each break skip the persistence step. Required keys are user.uid, user.name, "sessid"
     * and "session_name"; "user_token" and "User Name" are optional and keep their previous values
     * when absent. Fields are assigned as they are read, so a response that fails partway leaves
     * the fields read before the failure changed in memory while nothing is written to
     * preferences.
     */
    public boolean updateLoginInfo(JSONObject responseJson, String xCSRFToken)
    {
        boolean validInfo = false;
        do {
            //1. responseJson에서 사용자 정보 필드 값들을 가져와
            String userID, sessionName, sessionID;
            JSONObject userJson;
            try {
                userJson = responseJson.getJSONObject("user");
                if(userJson == null)
                    break;
                //1.1. UID
                mUID = userJson.getString("uid");
                userID = userJson.getString("name");
                if(mUID == null || userID == null)
                    break;
                //사용자 ID
                mUserID = userID;
                //1.2. 사용자 패스워드
                if(responseJson.has(KEY_USER_PW)){
                    mUserBase64PW = responseJson.getString(KEY_USER_PW);
                }
                //1.3. User Name
                if(responseJson.has(KEY_JSON_USER_NAME)){
                    mUserName =responseJson.getString(KEY_JSON_USER_NAME);
                }
                //1.4. Session ID
                sessionID = responseJson.getString("sessid");
                mSessionID = sessionID;
                //1.5. Session Name
                sessionName = responseJson.getString(KEY_SESSION_NAME);
                mSessionName =  sessionName;

                // The CSRF token comes from the caller, not from the response JSON.
                mXCsrfToken = xCSRFToken;
                // Set before the preference write, so the method reports success even if that
                // write throws.
                validInfo = true;
            } catch (Exception e) {
                break;
            }
            //1. 얻은 정보들을 SharedPreference에 쓴다
            try{
                SharedPreferences pref = mContext.getSharedPreferences(MasterData.PREF_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = pref.edit();
                prefEditor.putString(MasterData.KEY_USER_ID, mUserID);
                prefEditor.putString(MasterData.KEY_USER_PW, mUserBase64PW);
                prefEditor.putString(MasterData.KEY_USER_NAME, mUserName);
                prefEditor.putString(MasterData.KEY_UID, mUID);
                prefEditor.putString(MasterData.KEY_XCSRF_TOKEN, mXCsrfToken);
                prefEditor.putString(MasterData.KEY_SESSION_NAME, mSessionName);
                prefEditor.putString(MasterData.KEY_SESSION_ID, mSessionID);
                mLogIned = true;
                prefEditor.putBoolean(MasterData.KEY_LOGINED, true);
                Long curLoginTimeMilliSec = new Date().getTime();
                mLastLogined = curLoginTimeMilliSec;
                prefEditor.putLong(MasterData.KEY_LAST_LOGINED, curLoginTimeMilliSec);
                // commit writes synchronously, so the values are on disk before this method
                // returns.
                prefEditor.commit();
            } catch (Exception e)  {
            }
        }while (false);
        return validInfo;
    }

    /**
     * Builds a "name=id" cookie from the session fields; for example, session name "SESSa" and id
     * "xyz" give "SESSa=xyz". It returns null if either part is missing.
     */
    public String getCookie()
    {
        String cookie = null;
        do {
             if(mSessionName == null ||  mSessionID == null)
                 break;
            cookie = mSessionName + "=" + mSessionID;
        }while (false);
       return cookie;
    }

    /**
     * Removes only the stored password and marks the user as logged out; the other fields are
     * rewritten with their current values, and the last-login time is left as it is. mUserBase64PW
     * in memory keeps its value.
     */
    public void makeLogout()
    {
        SharedPreferences pref = mContext.getSharedPreferences(MasterData.PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();

        prefEditor.putString(MasterData.KEY_USER_ID, mUserID);
        prefEditor.putString(MasterData.KEY_USER_PW, null);
        prefEditor.putString(MasterData.KEY_USER_NAME, mUserName);
        prefEditor.putString(MasterData.KEY_UID, mUID);
        prefEditor.putString(MasterData.KEY_XCSRF_TOKEN, mXCsrfToken);
        prefEditor.putString(MasterData.KEY_SESSION_NAME, mSessionName);
        prefEditor.putString(MasterData.KEY_SESSION_ID, mSessionID);
        mLogIned = false;
        prefEditor.putBoolean(MasterData.KEY_LOGINED, false);

        prefEditor.commit();
    }

    /**
     * An inner class, so besides updating the MasterData passed as its single parameter it also
     * assigns the enclosing instance's mXCsrfToken directly. It fetches a CSRF token with the
     * current session cookie, logs in with the stored user ID and decoded password, and applies
     * the response only if it passes isValidUserLoginResponse.
     */
    private class ProcessAutoLogin extends AsyncTask<MasterData,Void,MasterData>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected MasterData doInBackground(MasterData... params) {
            MasterData md = null;
            if (params.length == 1) {
                md = params[0];
                String cookie = md.getCookie();
                String userName = md.getUserID();
                String userBase64PW = md.getUserBase64PW();

                // Reverses the Base64 storage: NO_WRAP decoding followed by UTF-8 gives back the
                // plain password string.
                byte[] decodedByte = Base64.decode(userBase64PW, Base64.NO_WRAP);
                String userPW = new String(decodedByte, StandardCharsets.UTF_8);

                // The token is requested first because getLoginResponse needs it; both calls run
                // on the AsyncTask background thread.
                mXCsrfToken = (new HansoopServer()).getXCSRFToken(cookie);
                String userJsonString = (new HansoopServer()).getLoginResponse(userName, userPW, mXCsrfToken);
                try {
                    JSONObject userJSONObject = new JSONObject(userJsonString);
                    // An invalid or unparsable response leaves the stored login unchanged, and the
                    // flag is still cleared afterwards in onPostExecute.
                    if(isValidUserLoginResponse(userJSONObject)){
                        md.updateLoginInfo(userJSONObject, mXCsrfToken);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return md;
        }

        @Override
        protected void onPostExecute(MasterData md) {
            super.onPostExecute(md);
            md.resetNowInAutoLogin();
        }
    }

    /*
       Master Data Fields
     */
    private Context mContext;
    /**
     * A writable handle opened in the constructor and shared by all queries, inserts, updates and
     * deletes in this class.
     */
    private SQLiteDatabase mDatabase;
    /**
     * The cached lists are rebuilt from the database by the make...FromDB methods and replaced
     * wholesale by updateMasterFromServerResponse.
     */
    private ArrayList<MasterCorner> mCorners;
    private ArrayList<MasterBase> mAgents;
    private ArrayList<MasterBase> mOrganizations;
    private ArrayList<CleanEvent> mCleanEvents;

    // user 정보들
    private String mUserName;
    private String mUserID;
    private String mUserBase64PW;
    private String mUID;
    private String mXCsrfToken;
    private String mSessionName;
    private String mSessionID;
    private boolean mLogIned = false;
    /**
     * Epoch milliseconds of the last successful login; processAutoLoginIfNeeded compares it
     * against the current time.
     */
    private Long mLastLogined;

    /**
     * Linear scan over the cached corners; returns null for a null id or when no corner matches.
     */
    public MasterCorner getCornerById(UUID id)
    {
        MasterCorner corner = null;
        if(id != null){
            for(MasterCorner it : mCorners){
                if(it.getId().compareTo(id) == 0){
                    corner = it;
                    break;
                }
            }
        }
        return corner;
    }

    /**
     * Same linear scan as getCornerById, but it matches on the server node id string.
     */
    public MasterCorner getCornerByNodeId(String nid)
    {
        MasterCorner corner = null;
        if(nid != null){
            for(MasterCorner it : mCorners){
                if(it.getNodeId().compareTo(nid) == 0){
                    corner = it;
                    break;
                }
            }
        }
        return corner;
    }

    public MasterBase getAgentById(UUID id)
    {
        MasterBase agent = null;

        if(id != null){
            for(MasterBase it : mAgents){
                if(it.getId().equals(id)){
                    agent = it;
                    break;
                }
            }
        }
        return agent;
    }

    public MasterBase getOrganizationById(UUID id)
    {
        MasterBase org = null;

        if(id != null){
            for(MasterBase it : mOrganizations){
                if(it.getId().equals(id)){
                    org = it;
                    break;
                }
            }
        }
        return org;
    }

    /**
     * With forDropdown set, a placeholder with a null id is put at index 0 and the agents follow,
     * so 3 agents give an array of 4 and agent k sits at index k+1. Without it, the cached agents
     * are returned in order.
     */
    public MasterBase[] getAgentList(boolean forDropdown)
    {
        ArrayList<MasterBase> agents = new ArrayList<MasterBase>();
        if(forDropdown){
            MasterBase dropdownSelectItem = new MasterBase(null, null, "업체: 선택안함",null);
            // The id is cleared after construction, whatever the constructor assigned, so callers
            // can recognise the placeholder by its null id.
            dropdownSelectItem.setId(null);
            agents.add(dropdownSelectItem);

            for(MasterBase it : mAgents){
                agents.add(it);
            }
        }else{
            agents = mAgents;
        }
        return agents.toArray(new MasterBase[agents.size()]);
    }

    /**
     * Returns the live cached list, not a copy, so changes the caller makes to it change the
     * cache.
     */
    public ArrayList<MasterCorner> getCorners()
    {
        if(mCorners==null){
            mCorners = new ArrayList<MasterCorner>();
        }
        return mCorners;
    }

    /**
     * Replaces mAgents with every row of the agent table, in the order the query returns them.
     */
    public void makeAgentsFromDB()
    {
        Cursor cursor = mDatabase.query("agent",null, null, null,null,null,null);
        CursorWrapper cursorWrapper = new CursorWrapper(cursor);
        mAgents = new ArrayList<MasterBase>();

        try {
            cursorWrapper.moveToFirst();
            // On an empty table moveToFirst fails and isAfterLast is already true, so the list
            // stays empty.
            while (!cursorWrapper.isAfterLast()){
                MasterBase agent = MasterBase.getMasterBase(cursorWrapper, null);
                mAgents.add(agent);

                cursorWrapper.moveToNext();
            }
        }finally {
            // Closing the wrapper also closes the underlying cursor, even if row parsing throws.
            cursorWrapper.close();
        }
    }

    public void makeOrganizationFromDB()
    {
        Cursor cursor = mDatabase.query("organization",null, null, null,null,null,null);
        CursorWrapper cursorWrapper = new CursorWrapper(cursor);
        mOrganizations= new ArrayList<MasterBase>();

        try {
            cursorWrapper.moveToFirst();
            while (!cursorWrapper.isAfterLast()){
                MasterBase org = MasterBase.getMasterBase(cursorWrapper, null);

                if (org != null) {
                    mOrganizations.add(org);
                }

                cursorWrapper.moveToNext();
            }
        }finally {
            cursorWrapper.close();
        }
    }

    /**
     * Needs mAgents and mOrganizations to be loaded already, since they are passed in to resolve
     * each corner's links; rows that give null are skipped.
     */
    public void makeCornerFromDB()
    {
        Cursor cursor = mDatabase.query("corner",null, null, null,null,null,null);
        CursorWrapper cursorWrapper = new CursorWrapper(cursor);
        mCorners = new ArrayList<MasterCorner>();

        try {
            cursorWrapper.moveToFirst();
            while (!cursorWrapper.isAfterLast()){
                MasterCorner corner = MasterCorner.getMasterCorner(cursorWrapper, null, mAgents, mOrganizations);
                if ( corner != null ) {
                    // A corner whose parent id does not match any cached organization gets a null
                    // parent.
                    if (corner.getParentId() != null) {
                        corner.setParent(getOrganizationById(corner.getParentId()));
                    }
                    mCorners.add(corner);
                }
                cursorWrapper.moveToNext();
            }
        }finally {
            cursorWrapper.close();
        }
    }

    /**
     * Rebuilds the clean event list from the clean_event table, linking each event to its parent
     * organization in the same way corners are linked; rows that give null are skipped.
     */
    public void makeCleanEventsFromDB()
    {
        Cursor cursor = mDatabase.query("clean_event",null, null, null,null,null,null);
        CursorWrapper cursorWrapper = new CursorWrapper(cursor);
        mCleanEvents = new ArrayList<CleanEvent>();

        try {
            cursorWrapper.moveToFirst();
            while (!cursorWrapper.isAfterLast()){
                CleanEvent cleanEvent = CleanEvent.getCleanEvent(cursorWrapper, null);

                if (cleanEvent != null) {
                    if (cleanEvent.getParentId() != null) {
                        cleanEvent.setParent(getOrganizationById(cleanEvent.getParentId()));
                    }
                    mCleanEvents.add(cleanEvent);
                }

                cursorWrapper.moveToNext();
            }
        }finally {
            cursorWrapper.close();
        }
    }

    /**
     * Columns shared by the agent, organization and corner rows. The row is always marked active
     * as 1, and times are stored as epoch milliseconds. The id, created and modified values must
     * be non-null.
     */
    private ContentValues getBaseContentValues(MasterBase baseRecord)
    {
        ContentValues values = new ContentValues();
        values.put("uuid", baseRecord.getId().toString());
        values.put("nid", baseRecord.getNodeId());
        values.put("title", baseRecord.getTitle());
        values.put("active",1);
        values.put("note",baseRecord.getNote());
        values.put("created", baseRecord.getCreated().getTime());
        values.put("modified", baseRecord.getModified().getTime());

        return values;
    }

    private ContentValues getOrganizationContentValues(MasterBase org)
    {
        ContentValues values = getBaseContentValues(org);
        MasterBase agent = org.getParent();
        // An explicit NULL is written when there is no parent, so a replace or update also clears
        // an earlier agent link.
        if(agent != null)
        {
            values.put("agent_id", agent.getId().toString());
        }
        else
        {
            values.putNull("agent_id");
        }
        return values;
    }

    /**
     * Adds the address, location, agent and organization ids and raw clean strings to the base
     * columns, and writes the schedule's frequency atoms as text. At most two atoms are stored: 3
     * atoms give frequency_1 and frequency_2, while 1 atom gives only frequency_1 and leaves
     * frequency_2 out of the values.
     */
    private ContentValues getCornerContentValues(MasterCorner corner)
    {
        ContentValues values = getBaseContentValues(corner);
        values.put("address", corner.getAddress());
        values.put("latitude", corner.getLatitude());
        values.put("longitude", corner.getLongitude());
        MasterBase agent = corner.getAgent();
        UUID agentId = agent != null ? agent.getId() : null;
        MasterBase organization = corner.getOrganization();
        UUID organizationId = organization != null ? organization.getId() : null;

        values.put("organization_id", organizationId != null ? organizationId.toString() : null);
        values.put("agent_id", agentId != null? agentId.toString() : null);
        values.put("clean_1", corner.getClean1Str());
        values.put("clean_2", corner.getClean2Str());
        values.put("clean_3", corner.getClean3Str());

        Schedule schedule = corner.getSchedule();
        // The corner must carry a schedule; a null schedule would throw here.
        ArrayList<ScheduleAtom> scList = schedule.getFrequencyAtoms();
        int scCount = Math.min(scList.size(),2);

        for (int i = 0; i < scCount; ++i) {
            ScheduleAtom scAtom = scList.get(i);
            String scAtomKey = i == 0 ? "frequency_1" : "frequency_2";
            String scAtomString =  scAtom.makeDbString(); // 스케줄 값
            values.put(scAtomKey, scAtomString);
        }
        return values;
    }

    private ContentValues getCleanEventContentValues(CleanEvent cleanEvent)
    {
        ContentValues values = getBaseContentValues(cleanEvent);
        values.put("event_nid", cleanEvent.getEventNID());
        // The corner id must be non-null.
        values.put("corner_id", cleanEvent.getCornerId().toString());
        values.put("clean_type_id", cleanEvent.getCleanTypeID());
        values.put("event_date",cleanEvent.getEventDate().getTime());
        values.put("image_file_names",cleanEvent.getEventNID());

        return values;
    }

    /**
     * CONFLICT_REPLACE makes this an upsert: a row that clashes on a unique constraint is deleted
     * and the new one is inserted. The cached mCleanEvents list is not changed.
     */
    public void addCleanEvent(CleanEvent cleanEvent)
    {
        ContentValues values = getCleanEventContentValues(cleanEvent);
        mDatabase.insertWithOnConflict("clean_event", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * An upsert into the agent table only; the cached mAgents list is left as it is.
     */
    public void addAgent(MasterBase agent)
    {
        ContentValues values = getBaseContentValues(agent);
        mDatabase.insertWithOnConflict("agent",null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Matches by uuid; if no row has that uuid, nothing changes.
     */
    public void updateAgent(MasterBase agent)
    {
        String uuidString = agent.getId().toString();
        ContentValues values = getBaseContentValues(agent);
        mDatabase.update("agent",values, "uuid = ?", new String[] { uuidString });
    }

    public void addOrganization(MasterBase org)
    {
        ContentValues values = getOrganizationContentValues(org);
        mDatabase.insertWithOnConflict("organization",null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateOrganization(MasterBase org)
    {
        String uuidString = org.getId().toString();
        ContentValues values = getOrganizationContentValues(org);
        mDatabase.update("organization",values, "uuid = ?", new String[] { uuidString });
    }

    public void addCorner(MasterCorner corner)
    {
        ContentValues values = getCornerContentValues(corner);
        mDatabase.insertWithOnConflict("corner",null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateCorner(MasterCorner corner)
    {
        String uuidString = corner.getId().toString();
        ContentValues values = getCornerContentValues(corner);
        mDatabase.update("corner",values, "uuid = ?", new String[] { uuidString });
    }

    /**
     * Syncs all master tables with a server JSON array in which each object describes one corner
     * plus its optional agent and customer. Parsing finishes completely before any database write,
     * so a single bad field makes the method return false with both the tables and the caches
     * untouched. Agents and organizations are derived from the corners and deduplicated by UUID.
     * For each kind, rows missing from the new data are deleted, the new records are upserted, and
     * then the cached list is replaced. Clean events are not touched.
     */
    public boolean updateMasterFromServerResponse(String masterJson)
    {
        boolean done = false;
        if(masterJson != null && !masterJson.isEmpty()){
            ArrayList<MasterBase> agents = new ArrayList<MasterBase>();
            ArrayList<MasterBase> orgs = new ArrayList<MasterBase>();
            ArrayList<MasterCorner> corners = new ArrayList<MasterCorner>();
            boolean jsonParseOK = false;
            try {
                    JSONArray array = new JSONArray(masterJson);
                    for(int i = 0; i < array.length(); ++i){
                        JSONObject cornerObj = array.getJSONObject(i);
                        String title = cornerObj.getString("title");
                        // Titles arrive HTML-escaped; for example "A &amp; B" becomes "A & B".
                        title = title.replace("&amp;","&");
                        Log.e("Corner Title:",title);
                        String uuid = cornerObj.getString("UUID");
                        String nid = cornerObj.getString("nid");
                        UUID agentId = null, orgId = null;
                        // Agent and customer are optional per corner; without them the corner's
                        // agent or organization is null. A malformed UUID throws and fails the
                        // whole parse.
                        if(cornerObj.has("agent UUID")){
                            String agentIdString = cornerObj.getString("agent UUID");
                            agentId = UUID.fromString(agentIdString);
                        }
                        if(cornerObj.has("customer UUID")){
                            String orgIdString = cornerObj.getString("customer UUID");
                            orgId = UUID.fromString(orgIdString);
                        }
                        // agent
                        MasterBase agent = null, org = null;
                        if(agentId != null){
                            // An agent already built for an earlier corner is reused, so corners
                            // that share an agent share one object and the agent is stored once.
                            agent = MasterBase.getMasterBaseFromID(agentId,agents);
                            if(agent == null){
                                String agentName = cornerObj.getString("agent");
                                String agentNID = cornerObj.getString("agent ID");
                                agent = new MasterBase(agentId,agentNID,agentName,null);
                                agents.add(agent);
                            }
                        }
                       org = null;
                        if (orgId != null) {
                            org = MasterBase.getMasterBaseFromID(orgId, orgs);
                            if (org == null) {
                                String orgName = cornerObj.getString("customer");
                                String orgNID = cornerObj.getString("customer ID");
                                org = new MasterBase(orgId, orgNID, orgName, null);
                                orgs.add(org);
                            }
                        }
                        String clean1Str, clean2Str, clean3Str;
                        clean1Str = cornerObj.getString("clean 1");
                        clean2Str = cornerObj.getString("clean 2");
                        clean3Str = cornerObj.getString("clean 3");
                        Log.e("corner",title + ": " + clean1Str + ", " + clean2Str);
                        // The schedule is parsed from the three clean strings, and the raw strings
                        // are also kept on the corner for the clean_1 to clean_3 columns.
                        Schedule schedule = Schedule.initFromMaster(clean1Str, clean2Str, clean3Str);
                        MasterCorner corner = new MasterCorner(UUID.fromString(uuid), nid, title, agent, org, schedule);
                        corner.setClean1Str(clean1Str);
                        corner.setClean2Str(clean2Str);
                        corner.setClean3Str(clean3Str);
                        String addressStr = cornerObj.getString("address");
                        if(addressStr != null){
                            corner.setAddress(addressStr);
                        }
                        String latitude = cornerObj.getString("latitude");
                        // An empty value leaves the coordinate as it is; a non-numeric value
                        // throws NumberFormatException and fails the whole parse.
                        if (latitude != null && !latitude.isEmpty()){
                            corner.setLatitude(Double.valueOf(latitude));
                        }
                        String longitude = cornerObj.getString("longitude");
                        if (longitude != null && !longitude.isEmpty()){
                            corner.setLongitude(Double.valueOf(longitude));
                        }
                        corners.add(corner);
                    }
                    jsonParseOK = true;
            } catch (Exception e) {
                Log.e("error",e.toString());
                jsonParseOK = false;
            }

            // The writes below run only after every corner parsed, so the database never gets a
            // partial update from a bad response.
            if(jsonParseOK){
                boolean found = false;
                // 없어진 Agents 삭제
                for(MasterBase it: mAgents){
                    found = false;
                    for(MasterBase pit: agents){
                        if(pit.getId().equals(it.getId())){
                            found = true;
                            break;
                        }
                    }
                    if(found == false){
                        mDatabase.delete("agent",
                                "uuid = ?",
                                new String[]{it.getId().toString()});
                    }
                }
                //업데이트 agent 또는 추가
                for(MasterBase it: agents){
                    addAgent(it);
                }
                mAgents = agents;

                // 없어진 Customer 삭제
                for(MasterBase it: mOrganizations){
                    found = false;
                    for(MasterBase pit: orgs){
                        if(pit.getId().equals(it.getId())){
                            found = true;
                            break;
                        }
                    }
                    if(found == false){
                        mDatabase.delete("organization",
                                "uuid = ?",
                                new String[]{it.getId().toString()});
                    }
                }

                // 업데이트 customer 또는 추가
                for(MasterBase it: orgs){
                    addOrganization(it);
                }
                mOrganizations = orgs;

                // The old cached corners must be scanned before mCorners is replaced, because they
                // supply the values that are carried over into the new corners.
                for(MasterCorner it: mCorners) {
                    found = false;
                   for(MasterCorner pit: corners){
                       if(pit.getId().equals(it.getId())){
                           // 서버는 주소를 지울수 없다.
                           if (!pit.hasAddress() && it.hasAddress()) {
                               pit.setAddress(it.getAddress());
                           }
                           // 서버는 위치 정보를 지울수 없다.
                           if (!pit.hasLocation() && it.hasLocation()) {
                               pit.setLatitude(it.getLatitude());
                               pit.setLongitude(it.getLongitude());
                           }
                           found = true;
                           break;
                       }
                   }
                    // A corner that is no longer in the server list has its row deleted.
                    if (found == false) {
                        mDatabase.delete("corner",
                                "uuid = ?",
                                new String[]{it.getId().toString()});
                    }
                }

                for(MasterCorner it: corners){
                    addCorner(it);
                }
                // Replacing the cache last keeps mCorners in step with the rows just written.
                mCorners = corners;
                done = true;
            }
        }
        return done;
    }

    public String getUserName()
    {
        return mUserName;
    }

    public void setUserName(String userName)
    {
        this.mUserName = userName;
    }

    public WorkPlanRecord[] getWorkPlans()
    {
        return mWorkPlans;
    }

    public WorkResultRecord[] getWorkResults(){
        return mWorkResults;
    }

    public Date getYearMonthDate()
    {
        return mYearMonthDate;
    }

    public void setYearMonthDate(Date mYearMonthDate)
    {
        this.mYearMonthDate = mYearMonthDate;
    }

    /**
     * Stores the given array reference as is; a later getWorkPlans returns that same array.
     */
    public void updateWorkPlans(WorkPlanRecord[] workPlans)
    {
        mWorkPlans = workPlans;
    }

    public void updateWorkResults(WorkResultRecord[] workResults)
    {
        mWorkResults = workResults;
    }

    /**
     * Clears both work record arrays, so both getters return null until new records are set.
     */
    public void resetWorkRecords()
    {
        mWorkPlans = null;
        mWorkResults = null;
    }

}
