/*
 * Stand-in of the company's web server (the real one can't be had here), for the tests and the
 * start command. A small working server on the JDK's com.sun.net.httpserver with org.json: users,
 * corners and notices come from stubs/server/data.json (system property stubserver.data may name
 * another file); sessions, CSRF tokens, clean plans, work results and their images live in memory.
 *
 *   GET  services/session/token        the session's CSRF token (anonymous callers get a fresh one)
 *   POST api/user/login                {"username","password"} -> sessid, session_name, token, user{uid,name}
 *   GET  api/user-name?uid=            [{"User Name": full name}]
 *   GET  api/master                    the corners
 *   GET  api/plans?user=&year-month=   that user's plans from that month on
 *   GET  api/plans?corner=&year-month= that corner's plans of that month
 *   GET  api/results?user=&date=       that user's work results from the first day of date's month on
 *   POST api/file                      the image's bytes -> {"fid"}
 *   POST api/node                      a clean_plan or work_result node -> {"nid"}
 *   GET  files/<fid>, notice, node/<nid>   the stored image, the notice page, a work result's page
 * Everything but the token and the login needs a session cookie; a POST also needs its X-CSRF-Token.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    private static final String SESSION_NAME = "SESSstub";
    private static final Pattern CORNER_REF = Pattern.compile("\\((\\d+)\\)\\s*$");

    private final HttpServer mServer;
    private final JSONObject mData;
    private final Map<String, JSONObject> mSessions = new HashMap<>();   // session id -> {user, token}
    private final List<JSONObject> mPlans = new ArrayList<>();
    private final List<JSONObject> mResults = new ArrayList<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private int mNextId = 1000;
    private volatile boolean mStopped;

    private StubServer(int port, JSONObject data) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Loads the data file and serves on port (0: a free port). */
    public static StubServer start(int port) throws IOException {
        String file = System.getProperty("stubserver.data", "stubs/server/data.json");
        try {
            return new StubServer(port, new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
        } catch (org.json.JSONException e) {
            throw new IOException(file + ": " + e.getMessage());
        }
    }

    public String getUrl() {
        return "http://localhost:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        if (!mStopped) {
            mStopped = true;
            mServer.stop(0);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server at " + server.getUrl());
    }

    private static class Refused extends Exception {
        final int mCode;

        Refused(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            boolean post = ex.getRequestMethod().equals("POST");
            byte[] body = readAll(ex.getRequestBody());
            JSONObject session = findSession(ex);
            if (path.equals("services/session/token")) {
                send(ex, 200, "text/plain", session != null ? session.getString("token") : newKey());
                return;
            }
            if (post && path.equals("api/user/login")) {
                sendJson(ex, login(new JSONObject(new String(body, StandardCharsets.UTF_8))).toString());
                return;
            }
            if (session == null) {
                throw new Refused(403, "Access denied: no valid session.");
            }
            if (post && !session.getString("token").equals(ex.getRequestHeaders().getFirst("X-CSRF-Token"))) {
                throw new Refused(403, "CSRF validation failed.");
            }
            String user = session.getJSONObject("user").getString("name");
            if (post && path.equals("api/file")) {
                String fid = newId();
                mFiles.put(fid, body);
                sendJson(ex, new JSONObject().put("fid", fid).toString());
            } else if (post && path.equals("api/node")) {
                String nid = createNode(new JSONObject(new String(body, StandardCharsets.UTF_8)), user);
                sendJson(ex, new JSONObject().put("nid", nid).toString());
            } else if (post) {
                throw new Refused(404, "Not found: " + path);
            } else if (path.equals("api/user-name")) {
                JSONObject u = find(list(mData.getJSONArray("users")), "uid", query.get("uid"));
                sendJson(ex, (u == null ? new JSONArray() : new JSONArray().put(new JSONObject().put("User Name", u.getString("full name")))).toString());
            } else if (path.equals("api/master")) {
                sendJson(ex, mData.getJSONArray("corners").toString());
            } else if (path.equals("api/plans")) {
                sendJson(ex, plans(query).toString());
            } else if (path.equals("api/results")) {
                sendJson(ex, results(required(query, "user"), required(query, "date")).toString());
            } else if (path.startsWith("files/") && mFiles.containsKey(path.substring(6))) {
                send(ex, 200, "image/jpeg", mFiles.get(path.substring(6)));
            } else if (path.equals("notice")) {
                StringBuilder html = new StringBuilder("<h1 class=\"page-div-title\">공지사항</h1><div class=\"view-content\"><ul>");
                for (JSONObject n : list(mData.getJSONArray("notices"))) {
                    html.append("<li><b>").append(esc(n.getString("title"))).append("</b> ").append(esc(n.getString("date")))
                            .append("<p>").append(esc(n.getString("body"))).append("</p></li>");
                }
                sendPage(ex, "공지사항", html.append("</ul></div>").toString());
            } else if (path.startsWith("node/") && find(mResults, "nid", path.substring(5)) != null) {
                JSONObject r = find(mResults, "nid", path.substring(5));
                StringBuilder html = new StringBuilder("<h1 class=\"page-div-title\">").append(esc(corner(r.getString("corner")).getString("title")))
                        .append("</h1><div class=\"view-content\"><p>").append(esc(r.getString("date"))).append(", ")
                        .append(esc(r.getString("type"))).append("</p>");
                for (int i = 0; i < r.getJSONArray("fids").length(); i++) {
                    html.append("<img src=\"files/").append(r.getJSONArray("fids").getString(i)).append("\">");
                }
                sendPage(ex, r.getString("title"), html.append("</div>").toString());
            } else {
                throw new Refused(404, "Not found: " + path);
            }
        } catch (Refused e) {
            send(ex, e.mCode, "text/plain", e.getMessage());
        } catch (Exception e) {
            send(ex, 406, "text/plain", "Not acceptable: " + e.getMessage());
        }
    }

    private JSONObject login(JSONObject body) throws Exception {
        for (JSONObject u : list(mData.getJSONArray("users"))) {
            if (u.getString("name").equals(body.optString("username")) && u.getString("pass").equals(body.optString("password"))) {
                String sessid = newKey();
                JSONObject user = new JSONObject().put("uid", u.getString("uid")).put("name", u.getString("name"));
                mSessions.put(sessid, new JSONObject().put("user", user).put("token", newKey()));
                return new JSONObject().put("sessid", sessid).put("session_name", SESSION_NAME)
                        .put("token", mSessions.get(sessid).getString("token")).put("user", user);
            }
        }
        throw new Refused(401, "Wrong username or password.");
    }

    /** Stores a clean_plan (replacing that corner's plan of that month) or a work_result. */
    private String createNode(JSONObject node, String user) throws Exception {
        String type = node.getString("type");
        Matcher m = CORNER_REF.matcher(und(node, "field_corner").getString("target_id"));
        if (!m.find() || corner(m.group(1)) == null) {
            throw new Refused(406, "Unknown corner.");
        }
        JSONObject stored = new JSONObject().put("nid", newId()).put("corner", m.group(1)).put("author", user)
                .put("title", node.optString("title"));
        if (type.equals("clean_plan")) {
            String yearMonth = und(node, "field_year_month").getJSONObject("value").getString("date").substring(0, 7);
            JSONArray dates = new JSONArray();
            JSONArray days = node.getJSONObject("field_plan_days").getJSONArray("und");
            for (int i = 0; i < days.length(); i++) {
                dates.put(days.getJSONObject(i).getJSONObject("value").getString("date").substring(0, 10));
            }
            for (JSONObject p : new ArrayList<>(mPlans)) {
                if (p.getString("corner").equals(m.group(1)) && p.getString("year-month").equals(yearMonth)) {
                    mPlans.remove(p);
                }
            }
            mPlans.add(stored.put("year-month", yearMonth).put("dates", dates));
        } else if (type.equals("work_result")) {
            JSONArray fids = new JSONArray();
            JSONArray images = node.getJSONObject("field_work_image").getJSONArray("und");
            for (int i = 0; i < images.length(); i++) {
                String fid = images.getJSONObject(i).getString("fid");
                if (!mFiles.containsKey(fid)) {
                    throw new Refused(406, "Unknown file " + fid + ".");
                }
                fids.put(fid);
            }
            stored.put("date", und(node, "field_work_date").getJSONObject("value").getString("date").substring(0, 10));
            mResults.add(stored.put("type", und(node, "field_clean_type").getString("value")).put("fids", fids));
        } else {
            throw new Refused(406, "Unknown node type " + type + ".");
        }
        return stored.getString("nid");
    }

    private JSONArray plans(Map<String, String> query) throws Exception {
        String yearMonth = required(query, "year-month");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : mPlans) {
            boolean ofPerson = query.containsKey("user") && p.getString("author").equals(query.get("user"))
                    && p.getString("year-month").compareTo(yearMonth) >= 0;
            boolean ofCorner = p.getString("corner").equals(query.get("corner")) && p.getString("year-month").equals(yearMonth);
            if (ofPerson || ofCorner) {
                found.add(p);
            }
        }
        found.sort((a, b) -> (a.optString("year-month") + a.optString("corner")).compareTo(b.optString("year-month") + b.optString("corner")));
        JSONArray array = new JSONArray();
        for (JSONObject p : found) {
            JSONArray dates = new JSONArray();
            for (int i = 0; i < p.getJSONArray("dates").length(); i++) {
                dates.put(new JSONObject().put("value", p.getJSONArray("dates").getString(i) + " 00:00:00"));
            }
            array.put(new JSONObject().put("corner-nid", p.getString("corner")).put("year-month", p.getString("year-month"))
                    .put("plan-dates", dates));
        }
        return array;
    }

    /** The user's results from the first day of date's month on; serial = running number of its corner's results in that month. */
    private JSONArray results(String user, String date) throws Exception {
        String first = date.substring(0, 8) + "01";
        JSONArray array = new JSONArray();
        for (JSONObject r : mResults) {
            if (!r.getString("author").equals(user) || r.getString("date").compareTo(first) < 0) {
                continue;
            }
            int serial = 0;
            for (JSONObject o : mResults) {
                if (o.getString("corner").equals(r.getString("corner"))
                        && o.getString("date").startsWith(r.getString("date").substring(0, 8))
                        && (o.getString("date") + o.getString("nid")).compareTo(r.getString("date") + r.getString("nid")) <= 0) {
                    serial++;
                }
            }
            JSONArray images = new JSONArray();
            for (int i = 0; i < r.getJSONArray("fids").length(); i++) {
                String fid = r.getJSONArray("fids").getString(i);
                images.put(new JSONObject().put("fid", fid).put("url", getUrl() + "files/" + fid));
            }
            array.put(new JSONObject().put("corner-nid", r.getString("corner")).put("work-date", r.getString("date"))
                    .put("nid", r.getString("nid")).put("serial", String.valueOf(serial))
                    .put("clean-type", r.getString("type")).put("wrok-image", images));
        }
        return array;
    }

    private JSONObject findSession(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_NAME) && mSessions.containsKey(pair[1])) {
                    return mSessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    private JSONObject corner(String nid) throws Exception {
        return find(list(mData.getJSONArray("corners")), "nid", nid);
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) throws Exception {
        for (JSONObject o : list) {
            if (o.getString(key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private static JSONObject und(JSONObject node, String field) throws Exception {
        return node.getJSONObject(field).getJSONArray("und").getJSONObject(0);
    }

    private static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static String required(Map<String, String> query, String key) throws Refused {
        if (!query.containsKey(key)) {
            throw new Refused(406, "Missing argument " + key + ".");
        }
        return query.get(key);
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                String[] pair = part.split("=", 2);
                query.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length == 2 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private String newId() {
        return String.valueOf(mNextId++);
    }

    private static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json);
    }

    private static void sendPage(HttpExchange ex, String title, String content) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><base href=\"/\"><title>"
                + esc(title) + "</title></head><body><div class=\"breadcrumb\"></div>" + content
                + "<div id=\"layout-bottom\"></div></body></html>");
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type.startsWith("text/plain") ? "text/plain; charset=utf-8" : type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
