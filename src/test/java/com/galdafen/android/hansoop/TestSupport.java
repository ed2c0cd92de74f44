package com.galdafen.android.hansoop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import stubserver.StubServer;

/**
 * Test helper: a fresh stub server and a fresh MasterData for each test, waiting for AsyncTasks,
 * and the log-in and master-data steps that other screens need before them.
 */
public class TestSupport {
    private static StubServer sServer;

    public static void reset() throws Exception {
        // A task left running by the test before must not bring its MasterData back.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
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
