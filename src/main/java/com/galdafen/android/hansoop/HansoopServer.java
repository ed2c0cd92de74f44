/*
 * Each public method builds a path and query, then goes through request, which opens an
 * HttpURLConnection to getDomainUrl() plus that path, sets the cookie and X-CSRF-Token only when
 * given, writes an optional body and reads the reply into an ApiResponse. Methods returning String
 * pass that response through getText. uploadImage and createWorkResult pass it through takeField,
 * which swaps the body for one JSON field. Instances hold no state; PhotoFragment fetches a token
 * with getXCSRFToken before its other calls.
 */
package com.galdafen.android.hansoop;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONObject;

/**
 * The app's client of its web server. Every request carries the session cookie ("name=id") and,
 * where there is one, the X-CSRF-Token header. A refused request or a network failure gives an
 * ApiResponse that is not successful with the server's message, or null where text is expected.
 */
public class HansoopServer {
    private static final String TAG = "HansoopServer";
    /**
     * Used for both the connect and the read timeout, 15 seconds each.
     */
    private static final int TIMEOUT_MILLI_SEC = 15000;

    /**
     * The server's base URL from the system property hansoop.server_url, always ending in "/".
     */
    public static String getDomainUrl() {
        // If the property value has no trailing slash, one is added, so relative paths such as
        // "api/master" join without a leading slash.
        String url = System.getProperty("hansoop.server_url", "http://localhost:8080/");
        return url.endsWith("/") ? url : url + "/";
    }

    public String getXCSRFToken(String cookie) {
        // Sent without a token, since this is the call that obtains one.
        return getText(request("GET", "services/session/token", null, cookie, null, null));
    }

    public String getLoginResponse(String userId, String password, String token) {
        try {
            JSONObject body = new JSONObject();
            body.put("username", userId);
            body.put("password", password);
            // Sends the token but no cookie; a JSONException from building the body is caught and
            // also gives null.
            return getText(postJson("api/user/login", token, null, body));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    public String getUserNameFromUid(String token, String cookie, String uid) {
        // encode turns a null uid into an empty parameter value.
        return getText(request("GET", "api/user-name?uid=" + encode(uid), token, cookie, null, null));
    }

    public ApiResponse fetchWorkPlanOfPerson(String token, String cookie, String userId, String yearMonth) {
        return request("GET", "api/plans?user=" + encode(userId) + "&year-month=" + encode(yearMonth),
                token, cookie, null, null);
    }

    public ApiResponse fetchWorkPlanOfCorner(String cookie, String cornerNid, String yearMonth) {
        // Unlike the other fetches, this one sends no CSRF token, only the cookie.
        return request("GET", "api/plans?corner=" + encode(cornerNid) + "&year-month=" + encode(yearMonth),
                null, cookie, null, null);
    }

    public ApiResponse uploadCleanPlan(String csrf, String cookie, JSONObject node) {
        // No takeField here, so on success getResult() is the whole response body.
        return postJson("api/node", csrf, cookie, node);
    }

    /**
     * The user's work results from the first day of the month of date on, or null.
     */
    public String fetchWorkResultOfMonthMobile(String token, String cookie, String userId, Date date) {
        // A null date gives null without any request.
        if (date == null) {
            return null;
        }
        String path = "api/results?user=" + encode(userId) + "&date=" + encode(FileUtils.getYearMonthDayString(date));
        return getText(request("GET", path, token, cookie, null, null));
    }

    public String fetchMasterData(String token, String cookie) {
        return getText(request("GET", "api/master", token, cookie, null, null));
    }

    /**
     * Sends the file's bytes unchanged. On success getResult() is the server's file id.
     */
    public ApiResponse uploadImage(String token, String cookie, File imageFile) {
        byte[] bytes;
        try {
            // readAll closes the stream; a file that cannot be opened gives a failed response
            // before any network call.
            bytes = readAll(new FileInputStream(imageFile));
        } catch (IOException e) {
            return failure(e.toString());
        }
        ApiResponse response = request("POST", "api/file", token, cookie, "application/octet-stream", bytes);
        // takeField changes the response only when the upload succeeded.
        return takeField(response, "fid");
    }

    /**
     * Creates a work-result node. On success getResult() is the new node's nid.
     */
    public ApiResponse createWorkResult(String token, String cookie, JSONObject node) {
        return takeField(postJson("api/node", token, cookie, node), "nid");
    }

    private ApiResponse postJson(String path, String token, String cookie, JSONObject body) {
        return request("POST", path, token, cookie, "application/json",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * On success, getResultObject() holds the parsed body and getResult() the one field as a
     * string: a body {"nid":"12"} with key "nid" gives "12". A body that is not JSON, or lacks the
     * key, turns the response into a failure carrying the exception text.
     */
    private ApiResponse takeField(ApiResponse response, String key) {
        if (response.isSuccess()) {
            try {
                JSONObject object = new JSONObject(response.getResult());
                response.setResultObject(object);
                response.setResult(object.getString(key));
            } catch (Exception e) {
                response.setSuccess(false);
                response.setErrorMessage(e.toString());
            }
        }
        return response;
    }

    private ApiResponse request(String method, String path, String token, String cookie, String contentType, byte[] body) {
        ApiResponse response = new ApiResponse();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(getDomainUrl() + path).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MILLI_SEC);
            conn.setReadTimeout(TIMEOUT_MILLI_SEC);
            conn.setUseCaches(false);
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            if (token != null) {
                conn.setRequestProperty("X-CSRF-Token", token);
            }
            if (body != null) {
                // setDoOutput must come before getOutputStream; Content-Type is set only when a
                // body is sent.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // Writing the body first matters: getResponseCode completes the request and reads the
            // status.
            int code = conn.getResponseCode();
            // Only 2xx counts as success; any other code reads the error stream instead.
            boolean success = code >= 200 && code < 300;
            InputStream in = success ? conn.getInputStream() : conn.getErrorStream();
            // getErrorStream may give null when the server sent no body; that reads as empty text.
            String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            response.setSuccess(success);
            if (success) {
                response.setResult(text);
            } else {
                // An empty error body becomes "HTTP " plus the code, e.g. "HTTP 404", so the
                // message is never empty.
                response.setErrorMessage(text.isEmpty() ? "HTTP " + code : text);
            }
        } catch (Exception e) {
            Log.e(TAG, path + ": " + e.toString());
            // Any exception, timeouts included, replaces the partly filled response with a fresh
            // failure.
            response = failure(e.toString());
        } finally {
            if (conn != null) {
                // Runs on every path, success or exception.
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * Package-visible so PhotoFragment can report its own exceptions in the same ApiResponse
     * shape.
     */
    static ApiResponse failure(String message) {
        ApiResponse response = new ApiResponse();
        response.setSuccess(false);
        response.setErrorMessage(message);
        return response;
    }

    private static String getText(ApiResponse response) {
        return response.isSuccess() ? response.getResult() : null;
    }

    private static String encode(String value) {
        try {
            // Null becomes an empty string before encoding.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8 KB chunks until read returns -1; the finally closes the input even when a
        // read fails.
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
