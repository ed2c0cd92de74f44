/*
 * Robolectric tests that drive MainActivity's photo tab against the test server and the SQLite
 * store: logging in and loading corners through TestSupport, picking a corner by handing back a
 * CornerSelectActivity result, faking the camera by writing a GPS-tagged JPEG to the requested
 * output Uri, and sending. Sending needs a picked corner and at least one photo, as the toast test
 * shows. Other tests cover the corner update menu, a send the server refuses, log out, and
 * renewing a login older than twenty minutes when MainActivity starts.
 */
package com.galdafen.android.hansoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdafen.android.hansoop.database.BaseHelper;
import com.galdafen.android.hansoop.schedule.Schedule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The photo tab, the master data update, log out and staying logged in. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {
    /**
     * Latitude written into each fake photo's EXIF; the uploaded images are checked against it.
     */
    private static final double LATITUDE = 37.4979;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        mApp = RuntimeEnvironment.getApplication();
        // FileProvider keeps its roots in a static cache, but each test has its own files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection opens it; clearing it makes FileProvider rebuild its
        // roots from this test's files folder.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Login and master load come before the activity starts, so MainActivity comes up logged in
     * with corners stored.
     */
    private MainActivity startWithCorners() throws Exception {
        TestSupport.login(mApp, "kim", "kim1234");
        TestSupport.loadMaster(mApp);
        return start();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The corner comes back as CornerSelectActivity returns it. */
    private static void pickCorner(MainActivity a, MasterCorner corner) {
        a.findViewById(R.id.button_corner).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        // CornerSelectActivity never runs here; the reply carries the corner's UUID under the
        // extra key the photo tab reads back.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("com.galdafen.android.hansoop.corner_select_id", corner.getId().toString()));
        idle();
    }

    /** Plays the camera: writes a JPEG with a GPS position to EXTRA_OUTPUT and returns RESULT_OK. */
    private static boolean takePhoto(MainActivity a) throws Exception {
        Thread.sleep(5); // photo names hold the millisecond
        a.findViewById(R.id.button_take_photo).performClick();
        Intent camera = shadowOf(a).getNextStartedActivity();
        // A null intent means the tap started no camera, which is how the over-limit case is
        // detected.
        if (camera == null) {
            return false;
        }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The green 64x48 bitmap is compressed to JPEG, then rewritten losslessly with an EXIF set
        // whose GPS is given as longitude then latitude, the argument order of Sanselan's
        // setGPSInDegrees.
        TiffOutputSet exif = new TiffOutputSet();
        exif.setGPSInDegrees(127.0276, LATITUDE);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes to the Uri the activity put in EXTRA_OUTPUT, as a camera app would, before
        // reporting RESULT_OK with no data.
        try (OutputStream os = a.getContentResolver().openOutputStream(output)) {
            new ExifRewriter().updateExifMetadataLossless(jpeg.toByteArray(), os, exif);
        }
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        return true;
    }

    private static int thumbnails(MainActivity a) {
        return ((LinearLayout) a.findViewById(R.id.photo_list)).getChildCount();
    }

    /** "title|message" of the dialog on screen, or "". */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog is still the latest one, so isShowing filters it out and waitFor
        // keeps polling.
        if (d == null || !d.isShowing()) {
            return "";
        }
        return ((TextView) d.findViewById(R.id.alertTitle)).getText() + "|"
                + ((TextView) d.findViewById(android.R.id.message)).getText();
    }

    @Test
    public void updateCornersMenuStoresTheServersCornersWithTheirSchedules() throws Exception {
        TestSupport.login(mApp, "kim", "kim1234");
        MainActivity a = start();
        // Logged in but no master loaded, so the store starts empty.
        assertTrue(MasterData.get(a).getCorners().isEmpty());

        shadowOf(a).clickMenuItem(R.id.update_corners);
        // The update runs in the background; polling the in-memory corners waits for it to land.
        TestSupport.waitFor(() -> !MasterData.get(a).getCorners().isEmpty());

        // A new MasterData reads them back from SQLite.
        TestSupport.reset();
        MasterData fresh = MasterData.get(mApp);
        // Expected corners come from the same stub file the test server serves, read relative to
        // the working directory.
        JSONArray corners = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
                StandardCharsets.UTF_8)).getJSONArray("corners");
        assertEquals(corners.length(), fresh.getCorners().size());
        for (int i = 0; i < corners.length(); i++) {
            JSONObject c = corners.getJSONObject(i);
            MasterCorner corner = fresh.getCornerById(UUID.fromString(c.getString("UUID")));
            // Titles in the stub JSON carry &amp; escapes; the stored title holds the plain
            // ampersand.
            assertEquals(c.getString("title").replace("&amp;", "&"), corner.getTitle());
            assertEquals(c.getString("agent"), corner.getAgent().getTitle());
            assertEquals(c.getString("customer"), corner.getOrganization().getTitle());
            // The schedule is rebuilt from the three clean fields and compared through toString.
            Schedule expected = Schedule.initFromMaster(c.getString("clean 1"), c.getString("clean 2"), c.getString("clean 3"));
            assertEquals(expected.toString(), corner.getSchedule().toString());
        }
    }

    @Test
    public void cornerPickedInCornerSelectShowsOnTheButtonWithItsCleaningType() throws Exception {
        MainActivity a = startWithCorners();
        Button button = a.findViewById(R.id.button_corner);
        assertEquals("코너를 선택하세요", button.getText().toString());

        button.performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(CornerSelectActivity.class.getName(), pick.getComponent().getClassName());
        CornerSelectActivity select = Robolectric.buildActivity(CornerSelectActivity.class, pick).setup().get();
        idle();
        // The list opens on the photo tab's cleaning type; the user widens it to every type.
        ((Spinner) select.findViewById(R.id.spinner_schedule_Type)).setSelection(0);
        idle();
        // Taps the first listed corner whose first cleaning type is not the spinner's default one.
        Map<String, View> rows = TestSupport.cornerRows(select);
        MasterCorner picked = null;
        for (MasterCorner c : MasterData.get(a).getCorners()) {
            // A corner whose first type differs from the spinner's default makes the final spinner
            // check meaningful; picked == null stops later matches from being clicked too.
            if (picked == null && rows.containsKey(c.getTitle()) && c.getSchedule().getSafeAtom(0).getScheduleType() != Schedule.ScheduleType.DAILY) {
                picked = c;
                rows.get(c.getTitle()).performClick();
            }
        }
        assertNotNull(picked);
        // Tapping a row finishes CornerSelectActivity with its result, which is then relayed to
        // MainActivity as its activity result.
        assertTrue(select.isFinishing());

        shadowOf(a).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        idle();
        assertEquals(picked.getTitle(), button.getText().toString());
        assertEquals(picked.getSchedule().getSafeAtom(0).getScheduleType(),
                ((Spinner) a.findViewById(R.id.spinner_clean_type)).getSelectedItem());
    }

    @Test
    public void photosTakenAreSentAsTheDaysWorkResultWithTheirExif() throws Exception {
        MainActivity a = startWithCorners();
        MasterData masterData = MasterData.get(a);
        MasterCorner corner = masterData.getCorners().get(0);
        pickCorner(a, corner);

        // The loop fills the daily limit, which the toast below gives as 4, and each photo adds
        // exactly one thumbnail.
        for (int i = 1; i <= MasterData.MAX_DAILY_PHOTO_COUNT; i++) {
            assertTrue(takePhoto(a));
            assertEquals(i, thumbnails(a));
        }
        // One more is refused.
        assertFalse(takePhoto(a));
        assertEquals("사진은 4장까지 등록할 수 있습니다.", ShadowToast.getTextOfLatestToast());

        // A tap opens the photo in ImageViewActivity, whose delete ends with RESULT_OK.
        ((LinearLayout) a.findViewById(R.id.photo_list)).getChildAt(0).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, view).setup().get();
        shadowOf(viewer).clickMenuItem(R.id.delete_photo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the delete finishes the viewer with RESULT_OK; relaying that result makes
        // MainActivity drop the thumbnail, leaving 3.
        shadowOf(a).receiveResult(view, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        idle();
        assertEquals(3, thumbnails(a));

        a.findViewById(R.id.button_send).performClick();
        TestSupport.waitFor(() -> dialogText().startsWith("전송"));
        // Only the first six characters, the title and the separator, are compared; the message
        // after them is not pinned here.
        assertEquals("전송 완료|", dialogText().substring(0, 6));
        assertEquals(0, thumbnails(a));
        File folder = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The three sent photos move into the archive folder, and the pictures folder then holds
        // only that one entry.
        assertEquals(3, new File(folder, FileUtils.ARCHIVE_IMAGE_FOLDER).list().length);
        assertEquals(1, folder.list().length);

        // The server holds the result with the three images, their EXIF kept.
        HansoopServer server = new HansoopServer();
        String cookie = masterData.getCookie();
        // Reads the month's results back with a CSRF token for the stored session cookie; exactly
        // one result means the three photos went up as one day's entry.
        JSONArray results = new JSONArray(server.fetchWorkResultOfMonthMobile(server.getXCSRFToken(cookie), cookie, "kim", new Date()));
        assertEquals(1, results.length());
        JSONObject result = results.getJSONObject(0);
        assertEquals(corner.getNodeId(), result.getString("corner-nid"));
        assertEquals(FileUtils.getYearMonthDayString(new Date()), result.getString("work-date"));
        Schedule.ScheduleType type = corner.getSchedule().getSafeAtom(0).getScheduleType();
        assertEquals(type.getName(), result.getString("clean-type"));
        // wrok-image is the key as the server returns it.
        JSONArray images = result.getJSONArray("wrok-image");
        assertEquals(3, images.length());
        for (int i = 0; i < images.length(); i++) {
            // Each image is fetched with the session cookie and its EXIF read; a latitude within
            // 0.001 degrees shows the GPS tags came through the upload.
            URLConnection connection = new URL(images.getJSONObject(i).getString("url")).openConnection();
            connection.setRequestProperty("Cookie", cookie);
            TiffImageMetadata exif = ((JpegImageMetadata) Sanselan.getMetadata(connection.getInputStream().readAllBytes())).getExif();
            assertEquals(LATITUDE, exif.getGPS().getLatitudeAsDegreesNorth(), 0.001);
        }

        // Recorded locally as a CleanEvent.
        try (Cursor c = new BaseHelper(a).getReadableDatabase()
                .rawQuery("SELECT event_nid, corner_id, clean_type_id FROM clean_event", null)) {
            // One clean_event row holds the server's nid for the result, the corner's UUID and the
            // cleaning type id; moveToNext returning false rules out a second row.
            assertTrue(c.moveToFirst());
            assertEquals(result.getString("nid"), c.getString(0));
            assertEquals(corner.getId().toString(), c.getString(1));
            assertEquals(type.getId(), c.getInt(2));
            assertFalse(c.moveToNext());
        }
    }

    @Test
    public void sendRefusedByTheServerShowsItsMessageAndKeepsThePhotos() throws Exception {
        TestSupport.login(mApp, "kim", "kim1234");
        TestSupport.loadMaster(mApp);
        // A new server knows no session: the stored one is stale.
        TestSupport.reset();
        MainActivity a = start();
        pickCorner(a, MasterData.get(a).getCorners().get(0));
        takePhoto(a);

        a.findViewById(R.id.button_send).performClick();
        TestSupport.waitFor(() -> !dialogText().isEmpty());
        // The server's refusal text becomes the dialog message, and the photo stays on the tab so
        // it can be sent again.
        assertEquals("전송 실패|Access denied: no valid session.", dialogText());
        assertEquals(1, thumbnails(a));

        // the screen closed while sending and updating the corners: nothing is shown, nothing throws
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        // The send and the corner update are started and the activity is then closed through
        // TestSupport.closeAndFinishTasks; the test only needs all of this to finish without an
        // exception.
        pickCorner(closed.get(), MasterData.get(a).getCorners().get(0));
        closed.get().findViewById(R.id.button_send).performClick();
        shadowOf(closed.get()).clickMenuItem(R.id.update_corners);
        TestSupport.closeAndFinishTasks(closed);
    }

    @Test
    public void sendWithoutCornerOrPhotoGivesAToast() throws Exception {
        MainActivity a = startWithCorners();
        a.findViewById(R.id.button_send).performClick();
        // With no corner picked, send stops at the corner toast; with a corner but no photo it
        // stops at the no-photo toast and starts no activity.
        assertEquals("코너를 선택하세요.", ShadowToast.getTextOfLatestToast());

        pickCorner(a, MasterData.get(a).getCorners().get(0));
        a.findViewById(R.id.button_send).performClick();
        assertEquals("전송할 사진이 없습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void logOutForgetsThePasswordAndLeadsToLogin() throws Exception {
        TestSupport.login(mApp, "kim", "kim1234");
        MainActivity a = start();
        // A logged-in start opens no other screen.
        assertNull(shadowOf(a).getNextStartedActivity());

        shadowOf(a).clickMenuItem(R.id.logout);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Log out clears the login flag and removes the stored password from the preferences.
        assertFalse(MasterData.get(a).isLogIned());
        assertNull(mApp.getSharedPreferences(MasterData.PREF_KEY, Context.MODE_PRIVATE).getString(MasterData.KEY_USER_PW, null));

        // Logged out, the photo tab opens the login screen when it starts.
        MainActivity next = start();
        assertEquals(LoginActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginOlderThanTwentyMinutesIsRenewedWhenMainActivityResumes() throws Exception {
        TestSupport.login(mApp, "kim", "kim1234");
        SharedPreferences pref = mApp.getSharedPreferences(MasterData.PREF_KEY, Context.MODE_PRIVATE);
        String oldSession = pref.getString(MasterData.KEY_SESSION_ID, null);
        // 21 * 60 * 1000 = 1,260,000 ms, one minute past the twenty-minute limit in the test name.
        long old = System.currentTimeMillis() - 21 * 60 * 1000;
        // commit writes synchronously, so the aged time is stored before the reset.
        pref.edit().putLong(MasterData.KEY_LAST_LOGINED, old).commit();
        TestSupport.reset();

        start();
        // Renewal runs in the background after start; a newer stored login time shows it ran, and
        // a changed session id shows a fresh login instead of reuse of the old session.
        TestSupport.waitFor(() -> pref.getLong(MasterData.KEY_LAST_LOGINED, 0) > old);
        assertFalse(oldSession.equals(pref.getString(MasterData.KEY_SESSION_ID, null)));
        assertTrue(MasterData.get(mApp).isLogIned());
    }
}
