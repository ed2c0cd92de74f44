/*
 * Checks the rules the jobs rely on, partly as plain calls and partly through MasterData and the
 * plan screen under Robolectric: schedules parsed from master texts and read back from database
 * strings, distance and address strings and the nearest-corner sort, photo file names that carry
 * their date, the master update that replaces stored corners, and the plan-send warning. Every
 * test starts from TestSupport.reset(). Tests that need server data call TestSupport.login and
 * then TestSupport.loadMaster, in that order. sendPlanMessage opens the plan screen for node "106"
 * in May 2024 and returns the confirm dialog's text. corner builds a bare corner at a given
 * position.
 */
package com.galdafen.android.hansoop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.galdafen.android.hansoop.schedule.Schedule;
import com.galdafen.android.hansoop.schedule.ScheduleAtom;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules that the jobs rest on: schedules, distances, file names and the master data update. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before
    public void setUp() throws Exception {
        // Runs before each test so no MasterData state carries over. test masterUpdate calls it
        // again before re-reading, so the checks after it see what was stored, not the objects
        // already in memory.
        TestSupport.reset();
    }

    @Test
    public void schedulesParseFromMasterTextsAndSurviveTheDatabaseString() {
        // Each '/'-separated word becomes one atom, printed after the type name and joined with '
        // + '. Here the word '월2' prints as '일2'.
        Schedule daily = Schedule.initFromMaster("일일청소", "월2/대1", "");
        assertEquals("일일청소, 일2 + 대1", daily.toString());
        Schedule weekly = Schedule.initFromMaster("주간청소", "주3", "");
        assertEquals("주간청소, 주3", weekly.toString());
        // A single word of another type keeps the master type first.
        Schedule mixed = Schedule.initFromMaster("일일청소", "간이2", "");
        assertSame(Schedule.ScheduleType.DAILY, mixed.getSafeAtom(0).getScheduleType());
        assertSame(Schedule.ScheduleType.IRREGULAR, mixed.getSafeAtom(1).getScheduleType());
        // The master text '격월' gives the first atom an outer frequency of 2.
        assertEquals(2, Schedule.initFromMaster("소독", "격월", "").getSafeAtom(0).getOuterFrequency());
        // A word of an unknown prefix is taken as the type's plain atom, alone or beside another.
        String plain = Schedule.initFromMaster("일일청소", "일일", "").toString();
        assertEquals(plain, Schedule.initFromMaster("일일청소", "일2", "").toString());
        assertEquals(plain + " + 대1", Schedule.initFromMaster("일일청소", "일2/대1", "").toString());
        // Stored as database strings and read back, a schedule prints the same.
        ScheduleAtom first = weekly.getSafeAtom(0);
        // Only the first atom's database string is read back. That is enough because the weekly
        // schedule parsed from '주3' has that one atom.
        assertEquals(weekly.toString(), new Schedule(first.makeDbString(), null).toString());
        // Three comma-separated numbers are refused with null rather than an atom, so callers of
        // getFromDbString must check for null.
        assertNull(ScheduleAtom.getFromDbString("5,2,3"));
    }

    @Test
    public void distancesAndAddressesReadAsShown() {
        // Traced by these four values: 999.4 m rounds to whole metres, "999 M". 1234 m prints as
        // kilometres with two decimals in the default locale's format. 12345 m prints as whole
        // kilometres, "12 KM". 100000 m prints as "100+KM".
        assertEquals("999 M", MasterCorner.getSmartDistanceString(999.4));
        assertEquals(String.format("%.2f KM", 1.234), MasterCorner.getSmartDistanceString(1234));
        assertEquals("12 KM", MasterCorner.getSmartDistanceString(12345));
        assertEquals("100+KM", MasterCorner.getSmartDistanceString(100000));
        // The leading country word and its space are dropped. An empty address gives null, not an
        // empty string.
        assertEquals("서울", MasterCorner.getCleanAddress("대한민국 서울"));
        assertNull(MasterCorner.getCleanAddress(""));

        // far is 0.57 degrees of latitude from the query point, near 0.07 (about 7.8 km), nearest
        // 0.01 (about 1.1 km), and nowhere sits at (0, 0).
        MasterCorner far = corner(37.0, 127.0), near = corner(37.5, 127.0), nowhere = corner(0, 0), nearest = corner(37.56, 127.0);
        float[] distances = new float[2];
        // With a two-slot distances array, the result holds the two corners closest to (37.57,
        // 127.0), nearest first. far and nowhere are left out.
        MasterCorner[] sorted = MasterCorner.getNearestCorners(new MasterCorner[] {far, near, nowhere, nearest}, 37.57, 127.0, distances);
        assertArrayEquals(new MasterCorner[] {nearest, near}, sorted);
        // distances is filled in the same order as the returned corners, so index 0 belongs to
        // nearest.
        assertTrue(distances[0] < distances[1]);
    }

    @Test
    public void photoFileNamesCarryTheirDate() {
        // The value ends in 123 milliseconds, and Date.equals compares milliseconds, so the round
        // trip passes only if the name keeps them.
        Date date = new Date(1767225600123L);
        String name = FileUtils.getUniqueImageFileName(date);
        assertEquals(date, FileUtils.getDateFromImageFileName(name));
        // A captured name splits into three parts. An upload name built for "101" and "0" does not
        // split, which is how the two kinds of name are told apart.
        assertEquals(3, FileUtils.splitImageFileName(name).length);
        // Upload names are not taken for captured ones.
        assertNull(FileUtils.splitImageFileName(FileUtils.getUploadImageFileName(date, "101", "0")));

        Calendar calendar = Calendar.getInstance();
        // A year-month string maps to day 1 of that month. The one-digit month form "2026-3" gives
        // null, so the month needs two digits.
        calendar.setTime(FileUtils.getDateFromYearMonthString("2026-03"));
        assertEquals(2026, calendar.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, calendar.get(Calendar.MONTH));
        assertEquals(1, calendar.get(Calendar.DAY_OF_MONTH));
        assertNull(FileUtils.getDateFromYearMonthString("2026-3"));
    }

    @Test
    public void masterUpdateDropsRemovedCornersAndKeepsKnownAddresses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.login(context, "kim", "kim1234");
        TestSupport.loadMaster(context);
        MasterData masterData = MasterData.get(context);
        // The count and the first corner's address are taken before the update, to compare against
        // after re-reading.
        int count = masterData.getCorners().size();
        MasterCorner kept = masterData.getCorners().get(0);
        String address = kept.getAddress();
        assertTrue(kept.hasAddress());

        HansoopServer server = new HansoopServer();
        // The full list is fetched with a token got from the stored cookie. The loop copies every
        // corner but the last, so the update removes exactly one.
        JSONArray corners = new JSONArray(server.fetchMasterData(server.getXCSRFToken(masterData.getCookie()), masterData.getCookie()));
        JSONArray fewer = new JSONArray();
        for (int i = 0; i < corners.length() - 1; i++) {
            JSONObject corner = corners.getJSONObject(i);
            if (corner.getString("UUID").equals(kept.getId().toString())) {
                // The kept corner arrives with an empty address. The test expects its stored
                // address to survive the update.
                corner.put("address", "");
            }
            fewer.put(corner);
        }
        // a corner without agent or customer is stored and read back too
        JSONObject alone = fewer.getJSONObject(1);
        alone.remove("agent UUID");
        alone.remove("customer UUID");
        assertTrue(masterData.updateMasterFromServerResponse(fewer.toString()));
        // An entry without a UUID makes the update return false. The count check after re-reading
        // shows it did not replace the stored corners.
        assertFalse(masterData.updateMasterFromServerResponse("[{\"title\": \"no uuid\"}]"));

        TestSupport.reset();
        MasterData reread = MasterData.get(context);
        assertEquals(count - 1, reread.getCorners().size());
        assertEquals(address, reread.getCornerById(kept.getId()).getAddress());
        assertEquals(alone.getString("title"), reread.getCornerById(UUID.fromString(alone.getString("UUID"))).getTitle());
    }

    @Test
    public void planSendWarnsWhenMostDaysFallOutsideTheMonth() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.login(context, "kim", "kim1234");
        TestSupport.loadMaster(context);
        // Plans for May 2024. With 04-30 and 05-03, one day of two lies outside the month and
        // there is no warning. With 04-10, 04-11 and 05-03, two of three lie outside and the
        // warning appears.
        assertFalse(sendPlanMessage(context, "2024-05-03", "2024-04-30").contains("주의"));
        assertTrue(sendPlanMessage(context, "2024-05-03", "2024-04-10", "2024-04-11").contains("주의"));
        // A single day of the other month late in it is taken for this month's start.
        assertFalse(sendPlanMessage(context, "2024-04-28").contains("주의"));
        // A lone 04-28 falls among the April days the May grid shows before the 1st (see
        // ScreensTest). A lone 04-10 does not, so it warns.
        assertTrue(sendPlanMessage(context, "2024-04-10").contains("주의"));
    }

    private static String sendPlanMessage(Context context, String... days) {
        // 202405 is year * 100 + month, the form ServerJobsTest also computes. days become the
        // screen's preset plan dates.
        WorkPlanCalendarActivity activity = Robolectric.buildActivity(WorkPlanCalendarActivity.class,
                WorkPlanCalendarActivity.newIntent(context, "106", 202405, null, days)).setup().get();
        // The menu is used only once the screen's load has ended and its progress layout is GONE.
        TestSupport.waitFor(() -> activity.findViewById(R.id.progressBar_container).getVisibility() == android.view.View.GONE);
        shadowOf(activity).clickMenuItem(R.id.send_plan);
        // The send item shows a dialog. Its message is read, then the dialog is dismissed without
        // pressing a button, so no plan is sent.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    private static MasterCorner corner(double latitude, double longitude) {
        // Only the id and the position matter to the distance test. "n", "t", the two nulls and an
        // empty Schedule fill the other constructor slots.
        MasterCorner corner = new MasterCorner(UUID.randomUUID(), "n", "t", null, null, new Schedule());
        corner.setLatitude(latitude);
        corner.setLongitude(longitude);
        return corner;
    }
}
