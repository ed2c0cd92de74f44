/*
 * Holds one corner record: its schedule, address, coordinates, linked agent and organization, and
 * cleaning text. getMasterCorner builds it from a cursor row, filling the base fields first and
 * then looking up the agent and organization ids in lists the caller supplies. The static helpers
 * trim an address, format a distance for display, and pick the corners nearest to a point. The
 * nearest-corner helper also writes the matching distances, sorted, into an array the caller
 * passes in.
 */
package com.galdafen.android.hansoop;

import android.database.CursorWrapper;
import android.location.Location;
import android.util.Log;

import com.galdafen.android.hansoop.schedule.Schedule;
import com.galdafen.android.hansoop.schedule.ScheduleAtom;

import java.util.ArrayList;
import java.util.UUID;

public class MasterCorner extends MasterBase {
    private Schedule mSchedule;
    private double mLatitude;
    private double mLongitude;
    private String mAddress;
    private double mDistance;       // 이건 저장되는게 아니라 그때그때 정보 받아와서 세팅되는 것

    /**
     * Set from the caller's agent list when the factory reads a row; stays null when the row has
     * no agent id.
     */
    private MasterBase mAgent;
    private MasterBase mOrganization;

    // 청소 관련 정보
    private String mClean1Str;
    private String mClean2Str;
    private String mClean3Str;


    public MasterCorner() {
        super();
    }

    /**
     * The schedule is stored as given; methods that read it (getSafeActiveScheduleAtom, and
     * getScheduleDescription's fallback) need it to be non-null.
     */
    public MasterCorner(UUID uuid, String nodeId, String title, MasterBase agent, MasterBase organization, Schedule schedule) {
        super(uuid, nodeId, title, null);
        mSchedule = schedule;
        mAgent = agent;
        mOrganization = organization;
    }

    // Getters & Setters
    public Schedule getSchedule() {
        return mSchedule;
    }
    public void setSchedule(Schedule s) {
        mSchedule = s;
    }
    /**
     * Passes day straight to the schedule, so calling this on an instance whose schedule was never
     * set throws NullPointerException.
     */
    public ScheduleAtom getSafeActiveScheduleAtom(int day) {
        return mSchedule.getSafeAtom(day);
    }

    /**
     * An exact zero in either coordinate counts as no location; for example, 37.5 with 0.0 returns
     * false. getNearestCorners uses this check to skip such corners.
     */
    public boolean hasLocation() {
        return mLatitude != 0 && mLongitude != 0;
    }
    public boolean hasAddress() {
        return mAddress != null && !mAddress.isEmpty();
    }
    /**
     * Cleaning text wins only when the first string is non-null and the second is non-null and
     * non-empty. For example, "A" and "B" give "A, B", while "A" and "" fall back to the
     * schedule's text.
     */
    public String getScheduleDescription() {
        // 일단 청소 정보 있으면 그걸로 적용
        if(mClean1Str != null && mClean2Str != null && !mClean2Str.isEmpty()) {
            return (mClean1Str + ", " + mClean2Str);
        }
        else {
            return getSchedule().toString();
        }
    }

    /**
     * Returns null for null or empty input. Otherwise it drops a leading "대한민국 " (5 chars) and
     * returns everything else unchanged.
     */
    public static String getCleanAddress(String address) {
        String cleanAddress = null;

        if(address == null || address.isEmpty()) {
            return cleanAddress;
        }
        cleanAddress = address;

        // 이제 자른다
        if(address.indexOf("대한민국 ") == 0) {
            cleanAddress = address.substring(5);
        }

        return cleanAddress;
    }
    /**
     * Picks a unit and precision by range: 950 gives "950 M", 2345 gives "2.35 KM", 54321 gives
     * "54 KM", and anything from 100000 up gives "100+KM".
     */
    public static String getSmartDistanceString(double meters) {
        if(meters < 1000) {
            return String.format("%.0f M", meters);
        }
        else if(meters < 10000) {
            return String.format("%.2f KM", (meters / 1000));
        }
        else if(meters < 100000) {
            return String.format("%.0f KM", (meters / 1000));
        }
        return "100+KM";
    }
    /**
     * The length of distances sets how many corners are wanted. The result holds at most that many
     * corners, nearest first, and null comes back when either array is empty. Slots in distances
     * past the number of corners found are left untouched.
     */
    public static MasterCorner[] getNearestCorners(MasterCorner corners[], double latitude, double longitude, float distances[]) {
        if(corners.length <= 0 || distances.length <= 0) {
            return null;
        }

        int nRequired = distances.length;
        ArrayList<MasterCorner> masterCorners = new ArrayList<>();
        ArrayList<Float> fSortedDistances = new ArrayList<>();
        // Location.distanceBetween writes its result into this one-element array, which is reused
        // for every corner.
        float fDistanceBetweenTwoPoints[] = new float[1];

        for(MasterCorner mc : corners) {
            if(mc.hasLocation()) {
                Location.distanceBetween(latitude, longitude, mc.getLatitude(), mc.getLongitude(), fDistanceBetweenTwoPoints);

                // 자 이제 이걸 해 넣자. 찾는다.
                int insertAt = -1;
                float fDist = fDistanceBetweenTwoPoints[0];
                // The strict comparison puts a corner after any already-kept corner at the same
                // distance, so ties keep input order.
                for(int i=0 ; i<masterCorners.size() ; i++) {
                    if(fSortedDistances.get(i) > fDist) {
                        insertAt = i;
                        break;
                    }
                }

                // 적절한 위치에 넣게 된 경우 (가까운 순)
                if(insertAt >= 0) {
                    masterCorners.add(insertAt, mc);
                    fSortedDistances.add(insertAt, fDist);

                    // 원하던 갯수보다 넘쳤다면, last를 pop
                    if(masterCorners.size() > nRequired) {
                        for(int i=nRequired ; i<masterCorners.size() ; i++) {
                            masterCorners.remove(i);
                            fSortedDistances.remove(i);
                        }
                    }
                }
                // 적절한 위치가 없는 경우, MAX보다 작기만 하면 넣는다.
                else {
                    // A corner farther than everything kept is appended only while there is still
                    // room.
                    if(masterCorners.size() < nRequired) {
                        masterCorners.add(mc);
                        fSortedDistances.add(fDist);

                        // 원하던 갯수보다 넘쳤다면, last를 pop
                        if(masterCorners.size() > nRequired) {
                            masterCorners.remove(nRequired);
                            fSortedDistances.remove(nRequired);
                        }
                    }
                }
            }
        }

        MasterCorner nearestCorners[] = new MasterCorner[masterCorners.size()];
        masterCorners.toArray(nearestCorners);

        // 거리 array도 카피해 준다. 가까운 순 sorted
        for (int i = 0; i < nRequired && i < fSortedDistances.size(); i++ ) {
            distances[i] = fSortedDistances.get(i);
        }

        return nearestCorners;
    }


    // Factory
    public static MasterCorner getMasterCorner(CursorWrapper cs, MasterCorner data, ArrayList<MasterBase> agents, ArrayList<MasterBase> organizations) {
        // Reuses data when given, or else fills a new instance. A null from the base parse ends
        // the row here, before any corner column is read.
        data = (MasterCorner) MasterBase.getMasterBase(cs, data == null ? new MasterCorner() : data);
        if(data == null) {
            return null;
        }

        // Looks columns up by name, so the cursor must be a query that includes each of these
        // columns.
        String freq1 = cs.getString(cs.getColumnIndex("frequency_1"));
        String freq2 = cs.getString(cs.getColumnIndex("frequency_2"));
        String addr = cs.getString(cs.getColumnIndex("address"));
        double lat = cs.getDouble(cs.getColumnIndex("latitude"));
        double lng = cs.getDouble(cs.getColumnIndex("longitude"));
        String orgID = cs.getString(cs.getColumnIndex("organization_id"));
        String agentID = cs.getString(cs.getColumnIndex("agent_id"));
        String clean1 = cs.getString(cs.getColumnIndex("clean_1"));
        String clean2 = cs.getString(cs.getColumnIndex("clean_2"));
        String clean3 = cs.getString(cs.getColumnIndex("clean_3"));

        try {
            // Corner
            data.setSchedule(new Schedule(freq1, freq2));
            data.setAddress(addr);
            data.setLatitude(lat);
            data.setLongitude(lng);
            // A null agent or organization id leaves that one null. A malformed id makes
            // UUID.fromString throw. The whole row then yields null, though the setters above have
            // already changed data.
            data.setAgent(agentID == null ? null : MasterBase.getMasterBaseFromID(UUID.fromString(agentID), agents));
            data.setOrganization(orgID == null ? null : MasterBase.getMasterBaseFromID(UUID.fromString(orgID), organizations));

            data.setClean1Str(clean1);
            data.setClean2Str(clean2);
            data.setClean3Str(clean3);

        } catch(Exception e) {
            Log.d("Exception", e.toString());
            return null;
        }
        return data;
    }

    // Getters & Setters
    public double getLatitude() {
        return mLatitude;
    }
    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }
    public double getLongitude() {
        return mLongitude;
    }
    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }
    public String getAddress() {
        return mAddress;
    }
    public void setAddress(String address) {
        mAddress = address;
    }
    public double getDistance() {
        return mDistance;
    }
    public void setDistance(double distance) {
        mDistance = distance;
    }
    public MasterBase getAgent() {
        return mAgent;
    }
    public void setAgent(MasterBase b) {
        mAgent = b;
    }
    public MasterBase getOrganization() {
        return mOrganization;
    }
    public void setOrganization(MasterBase b) {
        mOrganization = b;
    }

    public String getClean1Str() {
        return mClean1Str;
    }
    public void setClean1Str(String mClean1Str) {
        this.mClean1Str = mClean1Str;
    }
    public String getClean2Str() {
        return mClean2Str;
    }
    public void setClean2Str(String mClean2Str) {
        this.mClean2Str = mClean2Str;
    }
    public String getClean3Str() {
        return mClean3Str;
    }
    public void setClean3Str(String mClean3Str) {
        this.mClean3Str = mClean3Str;
    }
}
