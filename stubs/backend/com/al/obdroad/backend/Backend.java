/*
 * Stand-in for the app's REST backend (the diagnostics, authentication and push-registration
 * hosts), which can't be had here. It runs in the same JVM as the tests and the start, on a free
 * loopback port, and answers every endpoint ObdManager calls from what it is sent and what it has
 * stored: OTP codes per number, devices with their PIN, sessions, enrolled mechanics, e-mails.
 * Master data, the file list with its image, the live-data list, the country list and the role of
 * each mobile number come from the data files under stubs/backend-data/backend.
 * Text messages (OTP, PIN reminders) are not sent: they are kept per number, for a test or the
 * start to read as the user would.
 */
package com.al.obdroad.backend;

import com.al.obdroad.common.AppConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import security.crypto.aes.util.CryptoHelper;

public class Backend {

    private static final String DATA = "/backend/";
    private static final String IMAGE_PATH = "/alfresco/d/d/workspace/SpacesStore/";

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final CryptoHelper crypto = new CryptoHelper();

    /** Key material handed out by get_entries, and the adapter key sealed with it by getData. */
    private final JsonObject keys = new JsonObject();
    private final String adapterKey = randomText(16);
    private final String urk = randomText(16);

    private final Map<String, String> otpByMobile = new HashMap<>();
    private final Map<String, List<String>> textsByMobile = new HashMap<>();
    private final Map<String, String> fcmTokenByDevice = new HashMap<>();
    /** Employee id per session id. */
    private final Map<String, String> sessions = new HashMap<>();
    /** Registered user per (plain) device id: empId, username, password, pin, mobile. */
    private final Map<String, Map<String, String>> devices = new HashMap<>();
    private final Map<String, Boolean> registerAccess = new HashMap<>();
    /** Enrolled dealers and mechanics per employee id, in the list reply's spelling. */
    private final Map<String, JsonArray> enrolled = new HashMap<>();
    private final List<Map<String, String>> mails = new ArrayList<>();
    private final List<JsonObject> errorHistory = new ArrayList<>();
    private int nextEmployee = 1001;
    /** Oldest app version served; older ones get the upgrade reply. */
    private String minVersion = "0";

    private Backend() throws IOException {
        for (String name : new String[]{"clientId", "clientSecret", "secretKey", "initVector",
                "appIv", "userInfoIv", "danlawIv", "feedIv"}) {
            keys.addProperty(name, randomText(16));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a stand-in on a free loopback port. */
    public static Backend start() throws IOException {
        return new Backend();
    }

    /** Points the app at this stand-in (both hosts). */
    public Backend use() {
        AppConfig.obdBaseUrl = baseUrl();
        AppConfig.notifyBaseUrl = baseUrl();
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sets the oldest app version (the Version header) that is served. */
    public synchronized void requireVersion(String version) {
        minVersion = version;
    }

    /** Text messages sent to a mobile number, oldest first. */
    public synchronized List<String> texts(String mobile) {
        List<String> texts = textsByMobile.get(mobile);
        return texts == null ? new ArrayList<String>() : new ArrayList<>(texts);
    }

    /** The push token registered for a device id. */
    public synchronized String fcmToken(String deviceId) {
        return fcmTokenByDevice.get(deviceId);
    }

    /** Support e-mails received (body, from, to, subject). */
    public synchronized List<Map<String, String>> mails() {
        return new ArrayList<>(mails);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(IMAGE_PATH)) {
                byte[] image = readData(path.substring(IMAGE_PATH.length()));
                send(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image, "image/png");
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String session = exchange.getRequestHeaders().getFirst("jsessionid");
            JsonElement reply;
            synchronized (this) {
                reply = answer(path, body, session, exchange);
            }
            send(exchange, reply == null ? 404 : 200,
                    (reply == null ? "{}" : reply.toString()).getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, reply("E", "Server error").toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private JsonElement answer(String path, String body, String session, HttpExchange exchange) throws Exception {
        String employee = session == null ? null : sessions.get(session);
        if (older(exchange.getRequestHeaders().getFirst("Version"), minVersion)) {
            JsonObject link = new JsonObject();
            link.addProperty("url", baseUrl() + "/update");
            return reply("E", path.startsWith("/Authentication/") ? "Please update the latest version"
                    : "There is a newer version available for download", link);
        }
        switch (path) {
            case "/OBDWeb/rest/services/get_entries":
                return reply("S", "", keys);
            case "/OBDWeb/rest/services/getData": {
                JsonObject data = new JsonObject();
                data.addProperty("urk", urk);
                data.addProperty("key", crypto.encrypt(adapterKey, key("danlawIv"), key("feedIv")));
                return reply("S", "", data);
            }
            case "/Authentication/rest/webservices/countryList": {
                JsonObject reply = new JsonObject();
                reply.addProperty("status", "S");
                reply.addProperty("messgage", "");
                reply.add("country_list", data("countries.json"));
                return reply;
            }
            case "/Registration/rest/fcm/register": {
                JsonObject request = json(body);
                if (!"Mobility".equals(exchange.getRequestHeaders().getFirst("ClientID"))
                        || exchange.getRequestHeaders().getFirst("Authorization") == null
                        || text(request, "fcmToken").isEmpty() || text(request, "deviceId").isEmpty()) {
                    return reply("E", "Registration refused");
                }
                fcmTokenByDevice.put(text(request, "deviceId"), text(request, "fcmToken"));
                return reply("S", "Registered");
            }
            case "/OBDWeb/rest/otp/send": {
                JsonObject request = json(body);
                String mobile = text(request, "mobileNumber");
                if (!mobile.matches("[0-9]{7,15}") || text(request, "countryCode").isEmpty()) {
                    return reply("E", "Invalid mobile number");
                }
                String otp = String.format("%06d", random.nextInt(1000000));
                otpByMobile.put(mobile, otp);
                sendText(mobile, "Dear user, your OTP for e-Diagnostics is " + otp + ". Thank you");
                return reply("S", "OTP sent");
            }
            case "/OBDWeb/rest/otp/verify": {
                JsonObject request = json(body);
                String mobile = text(request, "mobileNumber");
                String otp = otpByMobile.get(mobile);
                if (otp == null || !otp.equals(text(request, "otp"))) {
                    return reply("E", "Invalid OTP");
                }
                otpByMobile.remove(mobile);
                JsonElement role = data("roles.json").getAsJsonObject().get(mobile);
                JsonObject user = new JsonObject();
                user.addProperty("employeeId", "M" + mobile);
                user.addProperty("userName", "User " + mobile);
                user.addProperty("sessionId", newSession("M" + mobile));
                user.addProperty("roleName", role == null ? "RS Mechanic" : role.getAsString());
                return reply("S", "", user);
            }
            case "/Authentication/rest/webservices/initial":
            case "/Authentication/rest/fingerprint/get_access": {
                String device = decrypt(text(json(body), "imei"), AppConfig.VECTOR);
                if (device == null) {
                    return reply("E", "Unknown device");
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("hadPin", devices.containsKey(device));
                reply.addProperty("serviceId", "OBD");
                reply.addProperty("serviceUrl", baseUrl());
                if (path.endsWith("/initial")) {
                    reply.addProperty("accessToken", randomText(24));
                    reply.addProperty("accessExpiry", String.valueOf(System.currentTimeMillis() + 3600000L));
                }
                return reply("S", "", reply);
            }
            case "/Authentication/rest/webservices/newregister": {
                JsonObject request = json(body);
                String device = decrypt(text(request, "imei"), AppConfig.VECTOR);
                String username = decrypt(text(request, "username"), AppConfig.VECTOR);
                String password = decrypt(text(request, "password"), AppConfig.VECTOR);
                if (device == null || username == null || password == null) {
                    return reply("E", "Invalid registration");
                }
                if (devices.containsKey(device)) {
                    return reply("E", "This device is already registered");
                }
                if (!text(request, "pin").matches("[0-9]{4}")) {
                    return reply("E", "PIN must be 4 digits");
                }
                Map<String, String> user = new HashMap<>();
                user.put("empId", "E" + nextEmployee++);
                user.put("username", username);
                user.put("password", password);
                user.put("pin", text(request, "pin"));
                user.put("mobile", text(request, "mobile"));
                devices.put(device, user);
                registerAccess.put(user.get("empId"), true);
                return reply("s", "Registered successfully");
            }
            case "/Authentication/rest/webservices/pinauthenticate": {
                JsonObject request = json(body);
                Map<String, String> user = devices.get(decrypt(text(request, "imei"), AppConfig.GCM_VECTOR));
                if (user == null || !AppConfig.API_KEY.equals(text(request, "apiKey"))
                        || !user.get("pin").equals(text(request, "pin"))) {
                    return reply("E", "Invalid PIN");
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("empId", user.get("empId"));
                reply.addProperty("registeredPn", user.get("mobile"));
                reply.addProperty("jwt", newSession(user.get("empId")));
                return reply("s", "", reply);
            }
            case "/Authentication/rest/fingerprint/verifing_access": {
                JsonObject request = json(body);
                Map<String, String> user = devices.get(decrypt(text(request, "imei"), AppConfig.GCM_VECTOR));
                if (user == null || !AppConfig.API_KEY.equals(text(request, "apiKey"))
                        || !"yes".equals(decrypt(text(request, "accessStatus"), AppConfig.GCM_VECTOR))) {
                    return reply("E", "Fingerprint access denied");
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("empId", user.get("empId"));
                reply.addProperty("sessionId", newSession(user.get("empId")));
                return reply("s", "", reply);
            }
            case "/Authentication/rest/webservices/forgetpin": {
                Map<String, String> user = devices.get(form(body).get("imei"));
                if (user == null) {
                    return reply("E", "This device is not registered");
                }
                sendText(user.get("mobile"), "Dear user, your PIN for e-Diagnostics is " + user.get("pin") + ". Thank you");
                return reply("S", "Your PIN has been sent to your registered mobile number");
            }
            case "/OBDWeb/rest/services/register_access": {
                Boolean access = registerAccess.get(form(body).get("userid"));
                JsonObject reply = new JsonObject();
                reply.addProperty("registerAccess", access != null && access);
                return reply(access == null ? "E" : "s", access == null ? "Unknown user" : "", reply);
            }
            case "/Authentication/rest/webservices/email": {
                mails.add(form(body));
                return reply("S", "Mail sent");
            }
            case "/OBDWeb/rest/excel/master_data":
                return data("master_data.json");
            default:
                break;
        }
        // The remaining services need a session.
        if (employee == null) {
            JsonObject expired = new JsonObject();
            expired.addProperty("status", "SE");
            return reply("SE", "Session Expired", expired);
        }
        switch (path) {
            case "/OBDWeb/rest/services/mech_register": {
                JsonObject request = json(body);
                String mail = text(request, "mailId");
                if (text(request, "name").isEmpty() || !text(request, "mobileNo").matches("[0-9]{7,15}")
                        || !mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return reply("E", "Invalid registration details");
                }
                JsonObject row = new JsonObject();
                row.addProperty("mechanic_name", text(request, "name"));
                row.addProperty("mechanic_mobile_number", text(request, "mobileNo"));
                row.addProperty("country_code", text(request, "countryCode"));
                row.addProperty("email_id", mail);
                row.addProperty("imei", text(request, "deviceId"));
                row.addProperty("role", text(request, "userType"));
                if (request.has("dealerName")) row.addProperty("dealer_name", text(request, "dealerName"));
                if (request.has("dealerCode")) row.addProperty("dealer_code", text(request, "dealerCode"));
                enrolled(employee).add(row);
                return reply("S", text(request, "userType") + " registered successfully");
            }
            case "/OBDWeb/rest/services/get_mechanic_list": {
                JsonObject reply = new JsonObject();
                reply.add("data", enrolled(employee));
                return reply("S", "", reply);
            }
            case "/OBDWeb/rest/services/error_history": {
                JsonArray ids = new JsonArray();
                for (JsonElement entry : json(body).getAsJsonArray("errorHistory")) {
                    errorHistory.add(entry.getAsJsonObject());
                    ids.add(entry.getAsJsonObject().get("id"));
                }
                JsonObject reply = new JsonObject();
                reply.add("Updated_ids", ids);
                return reply("S", "History saved", reply);
            }
            case "/OBDWeb/rest/security/getSecurityAccess": {
                // The key for a seed: each byte of the seed inverted, as hex.
                String seed = text(json(body), "seed");
                StringBuilder key = new StringBuilder();
                for (int i = 0; i + 1 < seed.length(); i += 2) {
                    key.append(String.format("%02X", ~Integer.parseInt(seed.substring(i, i + 2), 16) & 0xFF));
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("key", key.toString());
                return reply("S", "", reply);
            }
            case "/OBDWeb/rest/alfresco/file_data": {
                JsonObject images = new JsonObject();
                images.add("data", data("files.json"));
                JsonObject reply = new JsonObject();
                reply.addProperty("baseURL", baseUrl());
                reply.addProperty("synchTime", String.valueOf(System.currentTimeMillis()));
                reply.add("obdImages", images);
                return reply("S", "", reply);
            }
            case "/OBDWeb/rest/livedata/details": {
                JsonObject reply = new JsonObject();
                reply.addProperty("status", "S");
                reply.addProperty("response_code", 1002);
                reply.add("LiveData", data("live_data.json"));
                return reply;
            }
            default:
                return null;
        }
    }

    /** True when dotted version a is below b; a missing version counts as oldest. */
    private static boolean older(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt("0" + x[i].replaceAll("\\D", "")) : 0;
            int q = i < y.length ? Integer.parseInt("0" + y[i]) : 0;
            if (p != q) return p < q;
        }
        return false;
    }

    private JsonArray enrolled(String employee) {
        if (!enrolled.containsKey(employee)) enrolled.put(employee, new JsonArray());
        return enrolled.get(employee);
    }

    private String newSession(String employee) {
        String session = randomText(32);
        sessions.put(session, employee);
        return session;
    }

    private void sendText(String mobile, String text) {
        if (!textsByMobile.containsKey(mobile)) textsByMobile.put(mobile, new ArrayList<String>());
        textsByMobile.get(mobile).add(text);
    }

    private String key(String name) {
        return keys.get(name).getAsString();
    }

    /** Opens a field that ObdManager sealed with CryptoHelper (vector as key, secret as IV); null if it doesn't open. */
    private String decrypt(String sealed, String vector) {
        try {
            return crypto.decrypt(sealed, vector, AppConfig.AES_SECRET);
        } catch (Exception e) {
            return null;
        }
    }

    private static JsonObject reply(String status, String message) {
        return reply(status, message, new JsonObject());
    }

    private static JsonObject reply(String status, String message, JsonObject fields) {
        JsonObject reply = fields.deepCopy();
        reply.addProperty("Status", status);
        reply.addProperty("Message", message);
        return reply;
    }

    private static JsonObject json(String body) {
        JsonElement element = body.isEmpty() ? null : JsonParser.parseString(body);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /** A data file (JSON, comments allowed) from the test resources. */
    private static JsonElement data(String name) throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream(DATA + name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readData(String name) throws IOException {
        if (name.contains("/") || name.contains("..")) return null;
        try (InputStream in = Backend.class.getResourceAsStream(DATA + name)) {
            return in == null ? null : readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String randomText(int length) {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) text.append(letters.charAt(random.nextInt(letters.length())));
        return text.toString();
    }
}
