/*
 * Opens each screen through the app's own intents under Robolectric. The screens are the main
 * activity's bottom tabs, the login checks, the date picker, the plan calendar grid, the zoomable
 * image viewer with delete, and the corner selector's filters and result, plus clean events stored
 * and read back. Each test begins with TestSupport.reset(). Screens that need a user call
 * TestSupport.login, and those that need corners also call TestSupport.loadMaster, before the
 * activity is built. idle() runs posted work on the main looper. shown and title read the fragment
 * in R.id.frame_container and the action bar title. matrix and pinch read the image's matrix and
 * feed it two-finger touch events.
 */
package com.galdafen.android.hansoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.galdafen.android.hansoop.schedule.Schedule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Every screen opens through the app's own code, and the small classes behind them. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class ScreensTest {
    /**
     * The application context, taken in setUp after the reset.
     */
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        mContext = RuntimeEnvironment.getApplication();
    }

    /** Lets this test's tasks end here, so that none of them reaches into the next test. */
    private static void idle() {
        // Fragment transactions committed by a tab switch or a click are applied only when the
        // looper runs, so tests call this before reading shown() or a picker.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(AppCompatActivity activity) {
        // Gives the fragment now filling R.id.frame_container, or null if none is there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static String title(AppCompatActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void mainActivityOpensOnThePhotoTabAndEachTabLoadsItsScreen() throws Exception {
        TestSupport.login(mContext, "kim", "kim1234");
        // setup() takes the activity to resumed and visible. Without any tab being picked, the
        // photo tab is the first one shown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(shown(activity) instanceof PhotoFragment);
        assertEquals("사진등록", title(activity));

        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // Three menu items. Each row of tabs holds the item id, the fragment class expected after
        // the switch, and the action bar title.
        assertEquals(3, navigation.getMenu().size());
        Object[][] tabs = {{R.id.navigation_notice, NoticeFragment.class, "공지사항"},
                {R.id.navigation_calendar, CornerPlanFragment.class, "캘린더"},
                {R.id.navigation_addphoto, PhotoFragment.class, "사진등록"}};
        for (Object[] tab : tabs) {
            navigation.setSelectedItemId((Integer) tab[0]);
            // The title is checked before idle() because it is already set on selection. The
            // fragment is checked after idle(), once the transaction has run.
            assertEquals(tab[2], title(activity));
            idle();
            assertEquals(tab[1], shown(activity).getClass());
        }

        // back on the first screen leaves the app
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void loginWithoutIdOrPasswordGivesAToast() {
        // No login is done first, so MasterData stays logged out throughout.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.newIntent(mContext, null)).setup().get();
        assertEquals("로그인", title(activity));
        // The ID is checked before the password. With both fields empty, the toast asks for the
        // ID. Only after an ID is typed does it ask for the password.
        activity.findViewById(R.id.user_login).performClick();
        assertEquals("사용자 ID를 입력하세요.", ShadowToast.getTextOfLatestToast());

        ((TextView) activity.findViewById(R.id.user_id)).setText("kim");
        activity.findViewById(R.id.user_login).performClick();
        assertEquals("비밀번호를 입력하세요.", ShadowToast.getTextOfLatestToast());
        // Neither refusal logs in.
        assertFalse(MasterData.get(mContext).isLogIned());
    }

    @Test
    public void dateButtonOpensThePickerAndThePickedDayComesBack() throws Exception {
        TestSupport.login(mContext, "kim", "kim1234");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_calendar);
        idle();
        TextView button = activity.findViewById(R.id.button_plan_date);
        // The date button starts at today's date in getDateWeekString's form.
        assertEquals(FileUtils.getDateWeekString(new Date()), button.getText().toString());

        button.performClick();
        idle();
        // The picker is found by its "DialogDate" tag once idle() has run the click's transaction.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogDate");
        assertTrue(picker instanceof DatePickerFragment);
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        // Day 15 of next month is picked. Day 15 exists in every month, and a month ahead makes
        // the new date differ from today.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        ((DatePicker) dialog.findViewById(R.id.dialog_date_picker)).updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), 15);
        // The positive button passes the picked day back to the tab. That updates both the button
        // text and MasterData.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Built from year, month and day only, so its time fields are zero.
        Date picked = new GregorianCalendar(next.get(Calendar.YEAR), next.get(Calendar.MONTH), 15).getTime();
        assertEquals(FileUtils.getDateWeekString(picked), button.getText().toString());
        // the day at 00:00 is the calendar tab's date now
        assertEquals(picked, MasterData.get(mContext).getYearMonthDate());
    }

    @Test
    public void tappingACalendarDayTogglesItInThePlanDates() throws Exception {
        TestSupport.login(mContext, "kim", "kim1234");
        TestSupport.loadMaster(mContext);
        // Node "106" for 202405 with one preset day. The title "하늘병원 병동" shows the corner was
        // found in the loaded master data.
        WorkPlanCalendarActivity activity = Robolectric.buildActivity(WorkPlanCalendarActivity.class,
                WorkPlanCalendarActivity.newIntent(mContext, "106", 202405, null, new String[] {"2024-05-20"})).setup().get();
        // The grid and the plan dates are read only after the load has ended.
        TestSupport.waitFor(() -> activity.findViewById(R.id.progressBar_container).getVisibility() == View.GONE);
        assertEquals("하늘병원 병동", title(activity));
        TextView planDates = activity.findViewById(R.id.plan_dates);
        assertEquals("2024-05-20", planDates.getText().toString());

        // May 2024 starts on a Wednesday: the grid leads with 28-30 April, then the 31 days of May.
        GridView grid = activity.findViewById(R.id.calendar_grid);
        assertEquals(3 + 31, grid.getAdapter().getCount());
        assertEquals("2024-04-28", FileUtils.getYearMonthDayString((Date) grid.getItemAtPosition(0)));
        // 10 May is index 9 among May's days. After the 3 leading April cells, that is grid
        // position 12.
        int may10 = 3 + 9;
        assertEquals("10", ((TextView) grid.getAdapter().getView(may10, null, grid)).getText().toString());
        // The unmarked colour is kept to compare with the colour after the tap.
        int colour = ((TextView) grid.getAdapter().getView(may10, null, grid)).getCurrentTextColor();

        // Tapping adds the day. The dates are shown sorted, so 05-10 comes before the preset
        // 05-20.
        grid.performItemClick(null, may10, may10);
        assertEquals("2024-05-10, 2024-05-20", planDates.getText().toString());
        // the day is marked now
        assertNotEquals(colour, ((TextView) grid.getAdapter().getView(may10, null, grid)).getCurrentTextColor());

        // A second tap on the same day removes it. A leading April cell can be picked too, and it
        // sorts first.
        grid.performItemClick(null, may10, may10);
        assertEquals("2024-05-20", planDates.getText().toString());
        grid.performItemClick(null, 0, 0);
        assertEquals("2024-04-28, 2024-05-20", planDates.getText().toString());
    }

    @Test
    public void imageViewZoomsDragsAndDeletesThePhoto() throws Exception {
        // A 400x300 blue JPEG written to the files dir is the photo the viewer opens by absolute
        // path.
        File photo = new File(mContext.getFilesDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class,
                ImageViewActivity.newIntent(mContext, photo.getAbsolutePath())).setup().get();
        // The TouchImageView is the first child of R.id.fragment_container.
        TouchImageView image = (TouchImageView) ((android.view.ViewGroup) activity.findViewById(R.id.fragment_container)).getChildAt(0);
        assertNotNull(image.getDrawable());
        // Measuring and laying out at 800x1200 gives the view its size, which the fit below
        // depends on.
        image.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 800, 1200);
        // fitted: 400x300 scaled by 2 to the view's width, centred vertically
        assertEquals(2f, matrix(image)[Matrix.MSCALE_X], 0.01);
        // The 300 pixel height scaled by 2 is 600 in a 1200 pixel view. That leaves 600 spare,
        // half of which, 300, is the top offset.
        assertEquals(300f, matrix(image)[Matrix.MTRANS_Y], 0.01);

        // A one-finger drag from (100,100) to (150,130) moves the image by (50,30). The x
        // translation goes from 0 to 50 and the y translation from 300 to 330.
        long t = SystemClock.uptimeMillis();
        image.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        image.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 130, 0));
        image.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150, 130, 0));
        assertEquals(50f, matrix(image)[Matrix.MTRANS_X], 0.01);
        assertEquals(330f, matrix(image)[Matrix.MTRANS_Y], 0.01);

        // The fingers spread from 100 to 300 pixels apart, tripling the span. The scale, which was
        // 2, must end above 2.5. Only this lower bound is checked.
        pinch(image, t + 100, 100, 300);
        assertTrue(matrix(image)[Matrix.MSCALE_X] > 2.5f);

        // Delete asks first. The positive button removes the file and finishes the activity with
        // RESULT_OK.
        shadowOf(activity).clickMenuItem(R.id.delete_photo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(photo.exists());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private static float[] matrix(TouchImageView image) {
        // Nine values in row-major order, read with the Matrix.M* index constants.
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    /** Two fingers around (400, 600) moving apart from a span of 'from' to 'to' pixels. */
    private static void pinch(View view, long t, float from, float to) {
        // PointerProperties ids start at 0, so only the second finger needs its id set to 1.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        // One span per event. With from 100 and to 300, the spans are 100, 100, 200, 300, 300:
        // both fingers down at from, a move to the midpoint, a move to to, and the second finger
        // up at to.
        float[] spans = {from, from, (from + to) / 2, to, to};
        // Pointer index 1 is shifted into the action bits by ACTION_POINTER_INDEX_SHIFT, so
        // POINTER_DOWN and POINTER_UP refer to the second finger.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = 400 - spans[i] / 2;
            coords[1].x = 400 + spans[i] / 2;
            coords[0].y = coords[1].y = 600;
            // The first event carries only the first finger. Every later one carries both,
            // POINTER_UP included, since that event still lists the leaving finger.
            int pointers = i == 0 ? 1 : 2;
            // All events share downTime t and are 20 ms apart. After coords come meta state and
            // button state 0, x and y precision 1, and device id, edge flags, source and flags all
            // 0.
            view.onTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], pointers, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void cornerSelectFiltersByTypeAndAgentKeepsTheDetailSwitchAndReturnsTheTappedCorner() throws Exception {
        TestSupport.login(mContext, "kim", "kim1234");
        TestSupport.loadMaster(mContext);
        MasterData masterData = MasterData.get(mContext);
        // The corner of node "102" supplies the agent and the type, from its first atom, to filter
        // by.
        MasterCorner annex = masterData.getCornerByNodeId("102");
        Schedule.ScheduleType weekly = annex.getSchedule().getSafeAtom(0).getScheduleType();
        CornerSelectActivity activity = startCornerSelect();
        assertEquals("코너 선택", title(activity));
        // Unfiltered, every master corner is listed. cornerRows maps row titles to row views and
        // keeps row order.
        assertEquals(masterData.getCorners().size(), TestSupport.cornerRows(activity).size());

        // the user picks the type and the agent
        Spinner types = activity.findViewById(R.id.spinner_schedule_Type);
        // The type spinner's adapter holds ScheduleType values, so getPosition finds the weekly
        // entry directly.
        types.setSelection(((ArrayAdapter<Schedule.ScheduleType>) types.getAdapter()).getPosition(weekly));
        Spinner agents = activity.findViewById(R.id.spinner_agent);
        // The agent spinner's items are MasterBase objects, matched here by id.
        for (int i = 0; i < agents.getCount(); i++) {
            if (annex.getAgent().getId().equals(((MasterBase) agents.getItemAtPosition(i)).getId())) {
                agents.setSelection(i);
            }
        }
        // idle() lets the filtered list rebuild before its rows are read.
        idle();
        // The expected titles come from master data in list order, using the same two tests: agent
        // id and first atom type.
        List<String> expected = new ArrayList<>();
        for (MasterCorner corner : masterData.getCorners()) {
            if (corner.getAgent().getId().equals(annex.getAgent().getId())
                    && corner.getSchedule().getSafeAtom(0).getScheduleType() == weekly) {
                expected.add(corner.getTitle());
            }
        }
        // This shows the filter narrows the list. If every corner matched, the next check would
        // prove nothing.
        assertTrue(expected.size() < masterData.getCorners().size());
        // The two are compared as lists, so the filtered rows must also keep master order.
        assertEquals(expected, new ArrayList<>(TestSupport.cornerRows(activity).keySet()));

        // the detailed view adds the schedule and the address, and is kept for the next time
        ((SwitchCompat) activity.findViewById(R.id.switch_detail)).setChecked(true);
        // With the switch on, the description ends with a newline, the schedule description, a
        // newline and the address.
        String description = ((TextView) TestSupport.cornerRows(activity).get(annex.getTitle()).findViewById(R.id.corner_description)).getText().toString();
        assertTrue(description, description.endsWith("\n" + annex.getScheduleDescription() + "\n" + annex.getAddress()));
        // A new selector opened afterwards starts with the switch on, so the choice is kept across
        // activities.
        assertTrue(((SwitchCompat) startCornerSelect().findViewById(R.id.switch_detail)).isChecked());

        // opened for a corner and a type, the list keeps the corner's agent and that type
        CornerSelectActivity preset = Robolectric.buildActivity(CornerSelectActivity.class,
                CornerSelectActivity.newIntent(mContext, annex.getId(), weekly.getId())).setup().get();
        idle();
        assertEquals(expected, new ArrayList<>(TestSupport.cornerRows(preset).keySet()));

        // Tapping a row finishes the selector with RESULT_OK and puts the corner's UUID string in
        // the extra "com.galdafen.android.hansoop.corner_select_id".
        TestSupport.cornerRows(activity).get(annex.getTitle()).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(annex.getId().toString(),
                shadowOf(activity).getResultIntent().getStringExtra("com.galdafen.android.hansoop.corner_select_id"));
    }

    private CornerSelectActivity startCornerSelect() {
        // A null corner and type id 0 open the selector unfiltered.
        CornerSelectActivity activity = Robolectric.buildActivity(CornerSelectActivity.class,
                CornerSelectActivity.newIntent(mContext, null, 0)).setup().get();
        idle();
        return activity;
    }

    @Test
    public void storedRowsAreReplacedByUuidAndCleanEventsReadBack() throws Exception {
        MasterData masterData = MasterData.get(mContext);
        UUID cornerId = UUID.randomUUID();
        Date day = FileUtils.getDateFromCleanEventDateString("2024-05-10");
        CleanEvent event = new CleanEvent("901", cornerId, 2, day);
        // The same event is added twice. Stored rows are replaced by id, so one row remains after
        // re-reading.
        masterData.addCleanEvent(event);
        masterData.addCleanEvent(event);

        TestSupport.reset();
        // mCleanEvents is private and is read by reflection. Renaming that field breaks this test.
        Field field = MasterData.class.getDeclaredField("mCleanEvents");
        field.setAccessible(true);
        List<CleanEvent> events = (List<CleanEvent>) field.get(MasterData.get(mContext));
        assertEquals(1, events.size());
        CleanEvent read = events.get(0);
        assertEquals(event.getId(), read.getId());
        assertEquals("901", read.getEventNID());
        assertEquals(cornerId, read.getCornerId());
        assertEquals(2, read.getCleanTypeID());
        // The dates compare equal to the millisecond, so the stored form keeps what
        // getDateFromCleanEventDateString produced.
        assertEquals(day, read.getEventDate());
    }
}
