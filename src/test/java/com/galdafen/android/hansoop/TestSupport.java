package com.galdafen.android.hansoop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Test helper: a fresh stub server and a fresh MasterData for each test, waiting for AsyncTasks,
 * and the log-in and master-data steps that other screens need before them.
 */
public class TestSupport {
    private static StubServer sServer;

    public static void reset() throws Exception {
        // A task left running by the test before must not bring its MasterData back.
        waitForTasks();
        if (sServer != null) {
            sServer.stop();
        }
        sServer = StubServer.start(0);
        System.setProperty("hansoop.server_url", sServer.getUrl());
        Field field = MasterData.class.getDeclaredField("sMasterData");
        field.setAccessible(true);
        field.set(null, null);
    }

    public static StubServer server() {
        return sServer;
    }

    /** Waits until no AsyncTask runs or waits in the pool; their onPostExecute may still be queued. */
    public static void waitForTasks() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /** Closes the screen at once and lets the tasks it started end. */
    public static void closeAndFinishTasks(ActivityController<?> controller) {
        controller.pause().stop().destroy();
        waitForTasks();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for tasks that finish on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs in as LoginFragment does, storing the session, the token and the password. */
    public static void login(Context context, String user, String password) throws Exception {
        MasterData masterData = MasterData.get(context);
        HansoopServer server = new HansoopServer();
        String token = server.getXCSRFToken(masterData.getCookie());
        JSONObject response = new JSONObject(server.getLoginResponse(user, password, token));
        response.put("user_token", Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        masterData.updateLoginInfo(response, token);
        masterData.updateLoginInfo(response, server.getXCSRFToken(masterData.getCookie()));
    }

    /** A corner list's rows (R.id.corner_recycler_view) by title, in the list's order, all laid out. */
    public static Map<String, View> cornerRows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.corner_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        Map<String, View> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.put(((TextView) row.findViewById(R.id.corner_title)).getText().toString(), row);
        }
        return rows;
    }

    /** Fetches the corners from the stub server into MasterData and SQLite. */
    public static void loadMaster(Context context) {
        MasterData masterData = MasterData.get(context);
        HansoopServer server = new HansoopServer();
        String token = server.getXCSRFToken(masterData.getCookie());
        if (!masterData.updateMasterFromServerResponse(server.fetchMasterData(token, masterData.getCookie()))) {
            throw new AssertionError("master data not loaded");
        }
    }
}
