/*
 * Runs the network jobs end to end through the app's own screens and HansoopServer, against the
 * server TestSupport runs. The jobs covered are login, the calendar tab's fetches, the notice
 * page, plan sending and the failure messages. Results arrive after the click that starts them, so
 * tests poll with TestSupport.waitFor on something visible, such as a dialog title or the progress
 * layout going GONE. Several tests end by closing an activity while its task runs, using
 * closeAndFinishTasks, to show that nothing is shown and nothing throws. planNode and
 * createWorkResult build request JSON as field maps keyed by 'und'. page reads back what the
 * WebView's client serves.
 */
package com.galdafen.android.hansoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The network jobs through the app's own screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * The application context, taken in setUp after the reset.
     */
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void loginScreenRefusesWrongPasswordThenStoresSessionAndFullName() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.newIntent(mContext, null)).setup().get();
        // A wrong password shows the "로그인 실패" dialog and leaves MasterData logged out. waitFor
        // polls the latest dialog's title.
        submitLogin(activity, "kim", "wrong");
        TestSupport.waitFor(() -> "로그인 실패".equals(dialogTitle()));
        assertFalse(MasterData.get(mContext).isLogIned());

        // The right password on the same screen then logs in.
        submitLogin(activity, "kim", "kim1234");
        TestSupport.waitFor(() -> "로그인 완료".equals(dialogTitle()));
        MasterData masterData = MasterData.get(mContext);
        assertTrue(masterData.isLogIned());
        // The uid "11" and the full name come from the server's login answer.
        assertEquals("11", masterData.getUID());
        assertEquals("김철수", masterData.getUserName());
        // The session id is also written to the PREF_KEY shared preferences under KEY_SESSION_ID.
        assertEquals(masterData.getSessionID(), mContext.getSharedPreferences(MasterData.PREF_KEY, 0)
                .getString(MasterData.KEY_SESSION_ID, null));
        // The cookie begins with the session cookie's name and '='.
        assertTrue(masterData.getCookie().startsWith("SESSstub="));

        // the screen closed while logging in: the login is kept and nothing is shown
        ActivityController<LoginActivity> closed = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.newIntent(mContext, null)).setup();
        submitLogin(closed.get(), "lee", "lee1234");
        TestSupport.closeAndFinishTasks(closed);
        assertEquals("lee", MasterData.get(mContext).getUserID());
    }

    @Test
    public void calendarTabListsTodaysPlansAndResultsAndOpensTheResultPage() throws Exception {
        TestSupport.login(mContext, "kim", "kim1234");
        TestSupport.loadMaster(mContext);
        // today is in yyyy-MM-dd form. Its first 7 characters give the year-month the plan is
        // filed under.
        String today = FileUtils.getYearMonthDayString(new Date());
        MasterData masterData = MasterData.get(mContext);
        // A plan for node "105" on today is uploaded directly, and a work result with one photo is
        // created for node "103". The tab then has one planned corner and one done corner.
        assertTrue(new HansoopServer().uploadCleanPlan(masterData.getXCsrfToken(), masterData.getCookie(),
                planNode("105", today.substring(0, 7), today)).isSuccess());
        String[] fidAndNid = createWorkResult("103", today);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openCalendarTab(activity);
        // The list arrives after the tab's fetch. Waiting for a known title avoids reading it
        // before it is filled.
        TestSupport.waitFor(() -> activity.findViewById(R.id.corner_recycler_view) != null
                && TestSupport.cornerRows(activity).containsKey("한빛상가 1층"));
        Map<String, View> rows = TestSupport.cornerRows(activity);
        // done today: the result with its photo count, type and serial
        assertEquals("완료(1)", text(rows.get("한빛상가 1층"), R.id.corner_info_top));
        assertEquals("주간청소, 1", text(rows.get("한빛상가 1층"), R.id.corner_info_bottom));
        // to do today: the planned corner with its plan day, and the daily corners; not the others
        assertEquals(FileUtils.getDateWeekString(FileUtils.getDateFromCleanEventDateString(today)),
                text(rows.get("하늘병원 로비"), R.id.corner_info_bottom));
        // "새봄빌딩 본관" is listed although nothing was uploaded for it here. "하늘병원 병동", the corner of
        // node "106" in ScreensTest, is left out.
        assertTrue(rows.containsKey("새봄빌딩 본관"));
        assertFalse(rows.containsKey("하늘병원 병동"));

        // the screen made anew, as when turned: the list is there again
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        openCalendarTab(again);
        // The rows are checked right after idle(), without waitFor, so the new screen has them as
        // soon as the tab opens.
        assertEquals(rows.keySet(), TestSupport.cornerRows(again).keySet());

        // the same month a year ago: that month's results are fetched
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        // A result dated one year back is created for node "102". The picked day is then delivered
        // to the tab fragment with request code 1 and RESULT_OK, as the picker would.
        createWorkResult("102", FileUtils.getYearMonthDayString(yearAgo.getTime()));
        activity.getSupportFragmentManager().findFragmentById(R.id.frame_container).onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra(DatePickerFragment.EXTRA_DATE, FileUtils.getNoTimeDate(yearAgo.getTime())));
        TestSupport.waitFor(() -> activity.findViewById(R.id.progressBar_container).getVisibility() == View.GONE);
        // Only the corner with a result in that month is listed. Today's rows are gone.
        assertEquals("[새봄빌딩 별관]", TestSupport.cornerRows(activity).keySet().toString());

        rows.get("한빛상가 1층").performClick();
        // Robolectric records the started intent without launching it, so the work screen is built
        // from that intent.
        CornerWorkActivity work = Robolectric.buildActivity(CornerWorkActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView webView = work.findViewById(R.id.web_view);
        // The result page is the domain url plus "node/" plus the result's nid.
        String url = HansoopServer.getDomainUrl() + "node/" + fidAndNid[1];
        TestSupport.waitFor(() -> url.equals(shadowOf(webView).getLastLoadedUrl()));
        // the page, fetched with the session's credentials, shows the result's photo
        assertTrue(page(webView, url).contains("<img src=\"files/" + fidAndNid[0] + "\">"));

        // the screen closed while the list is fetched: nothing is shown and nothing throws
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        openCalendarTab(closed.get());
        // update_info starts a refetch just before the activity is closed.
        shadowOf(closed.get()).clickMenuItem(R.id.update_info);
        TestSupport.closeAndFinishTasks(closed);
    }

    @Test
    public void noticeTabLoadsTheNoticePageWithTheSessionCookie() throws Exception {
        // never logged in: the tab opens the login screen and the token task ends without a throw
        MainActivity anonymous = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(anonymous).clearNextStartedActivities(); // the photo tab's own login screen
        ((BottomNavigationView) anonymous.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_notice);
        // waitForTasks lets the token task end. idle() then runs what it posted, and with no login
        // that opens LoginActivity.
        TestSupport.waitForTasks();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(anonymous).getNextStartedActivity().getComponent().getClassName());

        TestSupport.login(mContext, "kim", "kim1234");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_notice);
        // The notice tab loads the domain url plus "notice".
        String url = HansoopServer.getDomainUrl() + "notice";
        TestSupport.waitFor(() -> activity.findViewById(R.id.web_view) != null
                && url.equals(shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl()));
        // The WebView's CookieManager holds the session cookie for the domain.
        assertTrue(CookieManager.getInstance().getCookie(HansoopServer.getDomainUrl())
                .contains(MasterData.get(mContext).getCookie()));
        // "안전교육 실시" is text from the notice page the server returns.
        assertTrue(page(activity.findViewById(R.id.web_view), url).contains("안전교육 실시"));
    }

    @Test
    public void planSentFromPlanScreenComesBackAtItsNextFetch() throws Exception {
        TestSupport.login(mContext, "kim", "kim1234");
        TestSupport.loadMaster(mContext);
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        // Calendar.MONTH is 0-based, hence the + 1. Month index 2 of year 2030 would give 203003
        // and the prefix "2030-03-".
        int yearMonth = next.get(Calendar.YEAR) * 100 + next.get(Calendar.MONTH) + 1;
        String prefix = String.format("%d-%02d-", yearMonth / 100, yearMonth % 100);
        WorkPlanCalendarActivity activity = openPlan(yearMonth, new String[] {prefix + "05", prefix + "20"}).get();
        // sendPlan confirms the dialog. On success the screen finishes with RESULT_OK.
        sendPlan(activity);
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Opened with null plan dates, the screen fetches the stored plan and shows both days,
        // sorted and joined by ", ".
        WorkPlanCalendarActivity again = openPlan(yearMonth, null).get();
        assertEquals(prefix + "05, " + prefix + "20", text(again.findViewById(android.R.id.content), R.id.plan_dates));

        // the screen closed while sending: nothing is shown and nothing throws
        ActivityController<WorkPlanCalendarActivity> closed = openPlan(yearMonth, null);
        sendPlan(closed.get());
        TestSupport.closeAndFinishTasks(closed);
    }

    @Test
    public void refusedOrFailedRequestsGiveTheMessage() throws Exception {
        HansoopServer server = new HansoopServer();
        JSONObject node = planNode("105", "2024-05", "2024-05-03");
        // Without a cookie the upload is refused with the server's message, and fetchMasterData
        // gives null.
        ApiResponse anonymous = server.uploadCleanPlan(server.getXCSRFToken(null), null, node);
        assertFalse(anonymous.isSuccess());
        assertEquals("Access denied: no valid session.", anonymous.getErrorMessage());
        assertNull(server.fetchMasterData(null, null));

        TestSupport.login(mContext, "kim", "kim1234");
        TestSupport.loadMaster(mContext);
        String cookie = MasterData.get(mContext).getCookie();
        // With a valid cookie but a token fetched without one, the CSRF check fails.
        assertEquals("CSRF validation failed.", server.uploadCleanPlan(server.getXCSRFToken(null), cookie, node).getErrorMessage());

        // the server gone: the plan screen's send fails with the network's message
        WorkPlanCalendarActivity activity = openPlan(202405, new String[] {"2024-05-03"}).get();
        // With the server stopped, the send fails. The "전송 실패" dialog carries the connection
        // error's message, and the screen stays open.
        TestSupport.server().stop();
        sendPlan(activity);
        TestSupport.waitFor(() -> "전송 실패".equals(dialogTitle()));
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message).contains("Connect"));
        assertFalse(activity.isFinishing());

        // the calendar's fetch fails: its progress layout goes away
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openCalendarTab(main);
        TestSupport.waitFor(() -> main.findViewById(R.id.progressBar_container).getVisibility() == View.GONE);
    }

    private static void submitLogin(Activity activity, String user, String password) {
        ((TextView) activity.findViewById(R.id.user_id)).setText(user);
        ((TextView) activity.findViewById(R.id.user_password)).setText(password);
        activity.findViewById(R.id.user_login).performClick();
    }

    /**
     * Returns "" rather than null when there is no dialog or no title view, so waitFor predicates
     * can call equals on a literal.
     */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog == null ? null : (TextView) dialog.findViewById(R.id.alertTitle);
        return title == null ? "" : title.getText().toString();
    }

    private ActivityController<WorkPlanCalendarActivity> openPlan(int yearMonth, String[] planDates) {
        // Always node "106". When planDates is null, the screen fetches the stored plan. The
        // method returns only after the load has ended, so callers can send or close at once.
        ActivityController<WorkPlanCalendarActivity> controller = Robolectric.buildActivity(WorkPlanCalendarActivity.class,
                WorkPlanCalendarActivity.newIntent(mContext, "106", yearMonth, null, planDates)).setup();
        TestSupport.waitFor(() -> controller.get().findViewById(R.id.progressBar_container).getVisibility() == View.GONE);
        return controller;
    }

    private static void openCalendarTab(MainActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_calendar);
        // idle() applies the tab switch's fragment transaction.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sendPlan(WorkPlanCalendarActivity activity) {
        // The menu item shows a confirm dialog. Its positive button starts the send.
        shadowOf(activity).clickMenuItem(R.id.send_plan);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static JSONObject planNode(String cornerNid, String yearMonth, String day) throws Exception {
        // The title is yearMonth, "-01_" and the node, for example "2024-05-01_105". The corner is
        // named as "... (105)". Single quotes are turned into double quotes before parsing, so no
        // value may contain a single quote.
        return new JSONObject(("{'type':'clean_plan','title':'" + yearMonth + "-01_" + cornerNid + "',"
                + "'field_corner':{'und':[{'target_id':'... (" + cornerNid + ")'}]},"
                + "'field_year_month':{'und':[{'value':{'date':'" + yearMonth + "'}}]},"
                + "'field_plan_days':{'und':[{'value':{'date':'" + day + "'}}]}}").replace('\'', '"'));
    }

    /** Sends a photo and a work result through HansoopServer as the photo tab does; gives {fid, nid}. */
    private String[] createWorkResult(String cornerNid, String day) throws Exception {
        MasterData masterData = MasterData.get(mContext);
        // A four-byte file in the cache dir is uploaded as the result's photo.
        File photo = new File(mContext.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        HansoopServer server = new HansoopServer();
        // uploadImage's result is the file id, which the work result's field_work_image refers to.
        ApiResponse image = server.uploadImage(masterData.getXCsrfToken(), masterData.getCookie(), photo);
        JSONObject node = new JSONObject(("{'type':'work_result','title':'" + day + "_" + cornerNid + "',"
                + "'field_corner':{'und':[{'target_id':'... (" + cornerNid + ")'}]},"
                + "'field_work_date':{'und':[{'value':{'date':'" + day + "'}}]},"
                + "'field_clean_type':{'und':[{'value':'주간청소'}]},"
                + "'field_work_image':{'und':[{'fid':'" + image.getResult() + "'}]}}").replace('\'', '"'));
        ApiResponse result = server.createWorkResult(masterData.getXCsrfToken(), masterData.getCookie(), node);
        // If creation fails, the server's error message becomes the assertion message.
        assertTrue(result.getErrorMessage(), result.isSuccess());
        return new String[] {image.getResult(), result.getResult()};
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** What the WebView's own client fetches for url, with the credentials it adds. */
    private static String page(WebView webView, String url) {
        // Only the url, main frame and GET matter here. The headers start empty, so any
        // credentials on the fetch come from the client itself.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        Scanner scanner = new Scanner(webView.getWebViewClient().shouldInterceptRequest(webView, request).getData(), "UTF-8");
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole page
        // as one token.
        return scanner.useDelimiter("\\A").next();
    }
}
