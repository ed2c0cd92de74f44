/*
 * Holds one frequency entry of a schedule: a ScheduleType, a CalendarUnit, and outer, inner and
 * intrinsic frequencies. getFromDbString and makeDbString convert it to and from five
 * comma-separated integers in the order type id, unit id, intrinsic, outer, inner. toString and
 * shortString hand the fields to the type's getDescription.
 */
package com.galdafen.android.hansoop.schedule;

public class ScheduleAtom {
    /**
     * Null when the atom was constructed with an unknown type id.
     */
    private Schedule.ScheduleType mScheduleType;
    private Schedule.CalendarUnit mCalendarUnit;
    // EX) "격월"에서 2
    private int mOuterFrequency;
    // EX) "월2"에서 2
    private int mInnerFrequency;
    private int mIntrinsicFrequency; // 평일 주1~주4

    /**
     * Takes outer before inner, the reverse of their order in the stored string. Intrinsic starts
     * at 0 and is set separately.
     */
    public ScheduleAtom(int scheduleTypeId, Schedule.CalendarUnit cu, int outer, int inner) {
        mScheduleType = Schedule.ScheduleType.getScheduleType(scheduleTypeId);
        mCalendarUnit = cu;
        mOuterFrequency = outer;
        mInnerFrequency = inner;
        mIntrinsicFrequency = 0;
    }

    /**
     * Needs exactly five tokens: "4,1,0,1,2" gives DAILY type, DAILY unit, intrinsic 0, outer 1,
     * inner 2. Any other count, or any token that is not an integer, gives null. An unknown unit
     * id becomes NONE.
     */
    public static ScheduleAtom getFromDbString(String input) {
        ScheduleAtom atom = null;
        String[] tokens = input.split(",");
        if (tokens.length == 5) {
            try {
                int typeId = Integer.parseInt(tokens[0]);
                Schedule.CalendarUnit calendarUnit = Schedule.CalendarUnit.getCalendarUnit(Integer.parseInt(tokens[1]));
                int intrinsic = Integer.parseInt(tokens[2]);
                int outer = Integer.parseInt(tokens[3]);
                int inner = Integer.parseInt(tokens[4]);
                atom = new ScheduleAtom(typeId, calendarUnit, outer, inner);
                try {
                    atom.setIntrinsicFrequency(intrinsic);
                } catch (Exception e) {
                    // skip
                }
            } catch (Exception e) {
                // skip
            }
        }
        return atom;
    }

    /**
     * Writes the fields in the order getFromDbString reads them, so "4,1,0,1,2" round-trips.
     */
    public String makeDbString() {
        String result = "";
        result = result + mScheduleType.getId();
        result = result + ",";
        result = result + mCalendarUnit.getId();
        result = result + ",";
        result = result + mIntrinsicFrequency;
        result = result + ",";
        result = result + mOuterFrequency;
        result = result + ",";
        result = result + mInnerFrequency;
        return result;
    }

    @Override
    public String toString() {
        // The description's ofreq receives the inner frequency and its number receives the outer
        // one. IRREGULAR, MONTHLY, inner 2, outer 1 gives "간이청소, 월2".
        return mScheduleType.getDescription(mCalendarUnit, mIntrinsicFrequency, mInnerFrequency, mOuterFrequency, false);
    }

    public String shortString() {
        return mScheduleType.getDescription(mCalendarUnit, mIntrinsicFrequency, mInnerFrequency, mOuterFrequency, true);
    }


    public Schedule.ScheduleType getScheduleType() {
        return mScheduleType;
    }

    public void setScheduleType(Schedule.ScheduleType scheduleType) {
        mScheduleType = scheduleType;
    }

    public Schedule.CalendarUnit getCalendarUnit() {
        return mCalendarUnit;
    }

    public void setCalendarUnit(Schedule.CalendarUnit calendarUnit) {
        mCalendarUnit = calendarUnit;
    }

    public int getOuterFrequency() {
        return mOuterFrequency;
    }

    public void setOuterFrequency(int frequency) {
        mOuterFrequency = frequency;
    }

    public int getInnerFrequency() {
        return mInnerFrequency;
    }

    public void setInnerFrequency(int frequency) {
        mInnerFrequency = frequency;
    }

    public int getIntrinsicFrequency() {
        return mIntrinsicFrequency;
    }

    public void setIntrinsicFrequency(int frequency) {
        mIntrinsicFrequency = frequency;
    }
}
