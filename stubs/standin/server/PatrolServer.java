// Stands in for the app's backend server (the patrol backend at ROOT_IP_PORT / ApiConfig / server_address):
// a small HTTP server on 127.0.0.1 that answers the requests of ../shared/PROTOCOLS.md section 1 from what it
// holds: the users of a users file, the tokens it issued at login, and what the app uploads (tracks, records,
// attachments, logs, bindings, app info...). Tests seed the rest (notices, address book, positions, firmware,
// business configuration, events, tasks, the latest app version) through plain methods.
//
// Run: java -cp <classes> standin.server.PatrolServer <port> <users-file>
// Users file: a JSON array of objects; "phone" and "password" (plain) are required, every other key is a
// profile field answered by getLoginUserInfo.do (user_id, real_name, user_department, sos_sms_phone,
// sos_call_phone, sex, education, nation, maritalStatus, position, org_id, org_bh, org_name, user_role,
// zqcode, zqInfo, tdt_tk, layer_version, enable_trtccalling, drawingReviewNo; func_arg_authority as an object
// or JSON text). Optional: "server_address" (default: this server), "enabled" (false -> code 2),
// "secret" (a Base32 two-factor secret, see Totp), "submit_rules" (default "0").
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

public class PatrolServer {

    /** A user of the users file. */
    public static class User {
        public final String phone;
        public String passwordMd5;
        /** The two-factor secret (Base32), issued at the first security-key request. */
        public String secret;
        public final Map<String, Object> fields = new LinkedHashMap<>();
        /** Last position {lon, lat} from a heartbeat or {@link #setPosition}; null when unknown. */
        public double[] position;

        User(String phone) {
            this.phone = phone;
        }

        public String str(String key) {
            Object v = fields.get(key);
            return v == null ? "" : v instanceof String ? (String) v : (v instanceof Map || v instanceof List) ? Json.write(v) : String.valueOf(v);
        }
    }

    /** A track uploaded with uploadTrack.do (or the supplement action track/modify). */
    public static class Track {
        public String phone, trackId, distance, time, startTime, endTime, placeName, pointModel;
        public List<List<String>> points = new ArrayList<>();
        public boolean supplement;
    }

    private static class Notice {
        String phone, content, sender, time;
        int urgency;
        final Set<String> deliveredTo = new HashSet<>();
    }

    private static final String DT = "yyyy-MM-dd HH:mm:ss";
    private static final List<String> USER_INFO_REQUIRED = Arrays.asList("user_id", "real_name", "user_department",
            "sos_sms_phone", "sos_call_phone", "sex", "education", "nation", "maritalStatus", "position");
    private static final List<String> NOT_USER_INFO = Arrays.asList("phone", "password", "secret", "server_address",
            "enabled", "submit_rules", "business_version");

    private HttpServer http;
    private ExecutorService executor;
    private final KeyPair keys;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> lastToken = new HashMap<>();
    private final List<Req> requests = new ArrayList<>();
    private final Map<String, Track> tracks = new LinkedHashMap<>();
    private final List<String> records = new ArrayList<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final Map<String, String> orgs = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> addressBook = new LinkedHashMap<>();
    private final List<Map<String, Object>> members = new ArrayList<>();
    private final Map<String, Integer> workTypes = new HashMap<>();
    private final Map<String, String> businessConfigs = new LinkedHashMap<>();
    private final Map<String, byte[]> businessIcons = new HashMap<>();
    private final List<Map<String, Object>> tasks = new ArrayList<>();
    private int businessVersion = 1;
    private String firmwareVersion, firmwareFile;
    private byte[] firmwareImage;
    private String appVersion, appUpdateInfo = "", appDownloadAddress = "";
    private boolean appForceUpdate;
    private int nextEventId = 1;

    private PatrolServer() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        keys = g.generateKeyPair();
    }

    // ------------------------------------------------------------------ start / stop

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: PatrolServer <port> <users-file>");
            System.exit(2);
        }
        PatrolServer s = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        // the default business configuration: business.json beside the users file, when there is one
        Path business = Paths.get(args[1]).resolveSibling("business.json");
        if (Files.isRegularFile(business)) s.setBusinessConfig("", new String(Files.readAllBytes(business), StandardCharsets.UTF_8));
        System.out.println("PatrolServer (backend stand-in) listening on " + s.baseUrl() + " with " + s.users.size() + " users");
        Thread.currentThread().join();
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the users of a users file. */
    public static PatrolServer start(int port, Path usersFile) throws Exception {
        return start(port, new String(Files.readAllBytes(usersFile), StandardCharsets.UTF_8));
    }

    /** Starts with users given as users-file text (a JSON array). */
    @SuppressWarnings("unchecked")
    public static PatrolServer start(int port, String usersJson) throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : (List<Object>) Json.parse(usersJson)) list.add((Map<String, Object>) o);
        return start(port, list);
    }

    /** Starts with users given as maps (the keys of the users file). */
    public static PatrolServer start(int port, List<Map<String, Object>> users) throws Exception {
        PatrolServer s = new PatrolServer();
        for (Map<String, Object> u : users) s.addUser(u);
        s.listen(port);
        return s;
    }

    private int port;

    private void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "patrol-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        this.port = port();
    }

    /** Comes back on the same port after stop(), keeping what it holds (users, issued tokens, uploads). */
    public void restart() throws IOException {
        listen(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT" */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ------------------------------------------------------------------ seeding

    public synchronized User addUser(Map<String, Object> map) {
        User u = new User(String.valueOf(map.get("phone")));
        u.fields.putAll(map);
        Object pw = map.get("password");
        u.passwordMd5 = md5Hex(pw == null ? "" : String.valueOf(pw));
        if (map.get("secret") != null) u.secret = String.valueOf(map.get("secret"));
        users.put(u.phone, u);
        return u;
    }

    /** Puts a user on the map (teammates nearby / organisation positions). */
    public synchronized void setPosition(String phone, double lon, double lat) {
        users.get(phone).position = new double[]{lon, lat};
    }

    /** A notice for one user's next heartbeat (phone null = every user). */
    public synchronized void addNotice(String phone, String content, String sender, int urgency) {
        Notice n = new Notice();
        n.phone = phone;
        n.content = content;
        n.sender = sender;
        n.urgency = urgency;
        n.time = now();
        notices.add(n);
    }

    /** An organisation for the organisation list (organisations of users are listed too). */
    public synchronized void addOrg(String orgBh, String orgName) {
        orgs.put(orgBh, orgName);
    }

    /** An address book entry of an organisation, sent as given (users of the organisation are listed first). */
    public synchronized void addAddressEntry(String orgBh, Map<String, Object> entry) {
        addressBook.computeIfAbsent(orgBh, k -> new ArrayList<>()).add(new LinkedHashMap<>(entry));
    }

    /** The card firmware the version file and image downloads serve. */
    public synchronized void setFirmware(String version, String fileName, byte[] image) {
        firmwareVersion = version;
        firmwareFile = fileName;
        firmwareImage = image;
    }

    /** The business configuration for a key ("" = the one sent when no key is asked); raises business_version. */
    public synchronized void setBusinessConfig(String key, String json) {
        businessConfigs.put(key == null ? "" : key, json);
        businessVersion++;
    }

    /** An event for the admin event list (keys id, guid, lon, lat, collection_time, upload_date, handle_type, org_bh...). */
    public synchronized void addEvent(Map<String, Object> event) {
        Map<String, Object> e = new LinkedHashMap<>(event);
        e.putIfAbsent("id", nextEventId++);
        e.putIfAbsent("handle_type", "0");
        e.putIfAbsent("upload_date", now());
        events.add(e);
    }

    /** The latest app version the update check compares the app's version with. */
    public synchronized void setLatestApp(String version, String updateInfo, String downloadAddress, boolean force) {
        appVersion = version;
        appUpdateInfo = updateInfo;
        appDownloadAddress = downloadAddress;
        appForceUpdate = force;
    }

    /** Sets the card work type (0 walk, 1 vehicle) of the user's group. */
    public synchronized void setWorkType(String phone, int type) {
        workTypes.put(group(users.get(phone)), type);
    }

    /** Makes every issued token unknown (the next request with one is refused: code 9). */
    public synchronized void revokeTokens() {
        tokens.clear();
    }

    // ------------------------------------------------------------------ inspecting

    public synchronized User user(String phone) {
        return users.get(phone);
    }

    /** True when the server holds this plain password for the user. */
    public synchronized boolean passwordIs(String phone, String plain) {
        User u = users.get(phone);
        return u != null && u.passwordMd5.equals(md5Hex(plain));
    }

    /** The last token issued to the user (null if none). */
    public synchronized String tokenOf(String phone) {
        return lastToken.get(phone);
    }

    public synchronized List<Track> tracks() {
        return new ArrayList<>(tracks.values());
    }

    /** Texts of the records received with dataTableOpt.do (decoded). */
    public synchronized List<String> records() {
        return new ArrayList<>(records);
    }

    /** Card bindings (personId, name, phone, department, deviceId, fileUrl, group). */
    public synchronized List<Map<String, Object>> members() {
        return new ArrayList<>(members);
    }

    public synchronized int workType(String phone) {
        return workTypes.getOrDefault(group(users.get(phone)), 0);
    }

    /** Every request received, in order. */
    public synchronized List<Req> requests() {
        return new ArrayList<>(requests);
    }

    /** Requests whose path ends with the suffix, e.g. "/uploadAppLog", "/uploadAttach.do", "/heartBeat.do". */
    public synchronized List<Req> requests(String suffix) {
        List<Req> l = new ArrayList<>();
        for (Req r : requests) if (r.path.endsWith(suffix)) l.add(r);
        return l;
    }

    // ------------------------------------------------------------------ HTTP

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                requests.add(r);
                reply = answer(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain;charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        ex.close();
    }

    /** E1/E2 reply: Base64 of code + payload. */
    private static Reply coded(String code, String payload) {
        byte[] b = Base64.getEncoder().encode((code + payload).getBytes(StandardCharsets.UTF_8));
        return new Reply(200, "text/plain;charset=utf-8", b);
    }

    private static Reply json(Object o) {
        return new Reply(200, "application/json;charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    /** E3 reply. */
    private static Reply api(String code, String message, Object data) {
        return json(Json.obj("code", code, "message", message, "data", data, "detail", ""));
    }

    private static Reply notFound(String path) {
        return new Reply(404, "text/plain;charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
    }

    private Reply answer(Req r) throws Exception {
        String p = r.path;
        // sign-in and user
        if (p.endsWith("/sthly-v1/userLogin")) return passwordLogin(r);
        if (p.endsWith("/twoFactorAuth/userLogin")) return twoFactorLogin(r);
        if (p.endsWith("/verify/getPublicKey")) return json(Json.obj("success", true, "datas",
                Json.write(Json.obj("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())))));
        if (p.endsWith("/verify/getSecurityKey")) return securityKey(r);
        if (p.endsWith("/getLoginUserInfo.do")) return userInfo(r);
        if (p.endsWith("/updatePassword.do")) return updatePassword(r);
        if (p.endsWith("/updateLoginUserInfo.do")) return updateUserInfo(r);
        // tracks, heartbeat, notices
        if (p.endsWith("/uploadTrack.do") || p.endsWith("/track/modify")) return uploadTrack(r, p.endsWith("/track/modify"));
        if (p.endsWith("/track/page")) return trackPage(r);
        if (p.endsWith("/heartBeat.do")) return heartBeat(r);
        if (p.endsWith("/sendUserPosition.do")) return sendPosition(r);
        // address book, organisations, teammates
        if (p.endsWith("/getAddressList.do")) return addressList(r);
        if (p.endsWith("/getOrgLevelList.do")) return orgList(r);
        if (p.endsWith("/getMateDetails.do") || p.endsWith("/getMateDetailsById.do")) return mateDetails(r, p.endsWith("ById.do"));
        if (p.endsWith("/queryHlyOnlineInfoByCircle.do")) return nearby(r);
        if (p.endsWith("/getHlyPosition.do")) return orgPositions(r);
        // records, attachments, events, business configuration
        if (p.endsWith("/dataTableOpt.do")) return dataTableOpt(r);
        if (p.endsWith("/uploadAttach.do")) return auth(r) == null ? coded("9", "") : coded("0", "");
        if (p.endsWith("/event/file/attribute/add")) return auth(r) == null ? json(Json.obj("status", 9)) : json(Json.obj("status", 1));
        if (p.endsWith("/getEventList.do")) return eventList(r);
        if (p.endsWith("/eventHandle.do")) return eventHandle(r);
        if (p.endsWith("/getBusinessJson.do")) return businessJson(r);
        if (p.contains("/businessIco/")) {
            byte[] png = businessIcons.get(p.substring(p.lastIndexOf('/') + 1));
            return png == null ? notFound(p) : new Reply(200, "image/png", png);
        }
        if (p.endsWith("/mission_info.do")) return auth(r) == null ? json(Json.obj("code", "106", "msg", "token失效"))
                : json(Json.obj("code", "100", "data", Json.obj("enableUpload", 1, "enableDownload", 1)));
        // patrol card group
        if (p.endsWith("/device/binding")) return bind(r);
        if (p.endsWith("/device/group/memberList")) return memberList(r);
        if (p.endsWith("/device/uploadTrackPoints") || p.endsWith("/device/uploadTrackState.do"))
            return json(Json.obj("text", auth(r) == null ? "9" : "1000"));
        if (p.endsWith("/device/group/getSettings")) {
            User u = auth(r);
            return u == null ? api("1009", "token失效", null) : api("1000", "成功", Json.obj("code", workTypes.getOrDefault(group(u), 0)));
        }
        if (p.endsWith("/device/group/modifyWorkType")) return modifyWorkType(r);
        if (p.endsWith("/device/group/deleteMemberByUserId")) return deleteMember(r);
        if (p.endsWith("/user/getUserByTel")) return userByTel(r);
        // logs, app info, update check
        if (p.endsWith("/update/v1/verifyAppUpdate")) return verifyUpdate(r);
        if (p.endsWith("/update/v1/uploadAppInfo")) return json(Json.obj("code", "1000", "message", "成功"));
        if (p.endsWith("/app/uploadAppLog") || p.endsWith("/app/uploadAppInfo"))
            return json(auth(r) == null ? Json.obj("success", false, "msg", "token失效") : Json.obj("success", true));
        // card firmware
        if (p.endsWith("/patrolcard/version.txt")) {
            if (firmwareVersion == null) return notFound(p);
            return json(Json.obj("version", firmwareVersion, "fileName", firmwareFile));
        }
        if (p.contains("/patrolcard/") && firmwareFile != null && p.endsWith("/" + firmwareFile))
            return new Reply(200, "application/octet-stream", firmwareImage);
        // tasks ("oneTask")
        if (p.endsWith("/oneTask/hasUpdateRecord")) return taskUpdated(r);
        if (p.endsWith("/oneTask/getTaskListByUserId")) return taskList(r);
        if (p.endsWith("/oneTask/uploadTask")) return json(Json.obj("code", "1000", "message", "成功"));
        if (p.endsWith("/fileserver/newImgfile/imgupload.do") || p.endsWith("/fileserver/newUpload/uploader"))
            return json(Json.obj("status", r.file() != null));
        if (p.equals("/")) return new Reply(200, "text/plain;charset=utf-8",
                ("PatrolServer: " + users.size() + " users, " + tracks.size() + " tracks").getBytes(StandardCharsets.UTF_8));
        return notFound(p);
    }

    // ------------------------------------------------------------------ sign-in and user

    private User auth(Req r) {
        String phone = tokens.get(r.s("token"));
        return phone == null ? null : users.get(phone);
    }

    private static boolean passwordOk(User u, String given) {
        return given != null && (u.passwordMd5.equalsIgnoreCase(given) || u.passwordMd5.equals(md5Hex(given)));
    }

    /** Checks a login and answers E2 (also read as E1): 0[{token...}], 1 bad user or password, 2 not enabled. */
    private Reply login(User u, String password, String code, boolean twoFactor) {
        if (u == null || !passwordOk(u, password)) return coded("1", Json.write(Json.obj("msg", "用户名或密码错误")));
        if (Boolean.FALSE.equals(u.fields.get("enabled")) || "false".equals(u.str("enabled"))) return coded("2", "");
        if (twoFactor && !Totp.check(u.secret, code, System.currentTimeMillis()))
            return coded("1", Json.write(Json.obj("msg", "动态口令错误")));
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.phone);
        lastToken.put(u.phone, token);
        String address = u.str("server_address").isEmpty() ? baseUrl() : u.str("server_address");
        Object version = u.fields.containsKey("business_version") ? u.str("business_version") : String.valueOf(businessVersion);
        String rules = u.str("submit_rules").isEmpty() ? "0" : u.str("submit_rules");
        return coded("0", "[" + Json.write(Json.obj("token", token, "server_address", address,
                "business_version", version, "submit_rules", rules)) + "]");
    }

    private Reply passwordLogin(Req r) {
        return login(users.get(r.s("userName")), r.p("password"), null, false);
    }

    private Reply twoFactorLogin(Req r) {
        return login(users.get(rsaDecrypt(r.s("userName"))), rsaDecrypt(r.s("password")), r.p("code"), true);
    }

    private Reply securityKey(Req r) throws Exception {
        User u = users.get(rsaDecrypt(r.s("userName")));
        if (u == null || !passwordOk(u, rsaDecrypt(r.s("password"))))
            return json(Json.obj("success", false, "code", "1", "msg", "用户名或密码错误", "errorMsg", ""));
        if (u.secret == null) u.secret = Totp.newSecret();
        return json(Json.obj("success", true, "datas", Json.write(Json.obj("secretKey", privateEncrypt(u.secret)))));
    }

    private Map<String, Object> userInfoMap(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : USER_INFO_REQUIRED) m.put(k, "");
        for (String k : u.fields.keySet()) if (!NOT_USER_INFO.contains(k)) m.put(k, u.str(k));
        m.put("phone", u.phone);
        return m;
    }

    private Reply userInfo(Req r) {
        User u = auth(r);
        if (u == null) return coded("9", "");
        return coded("0", "[" + Json.write(userInfoMap(u)) + "]");
    }

    private Reply updatePassword(Req r) {
        User u = auth(r);
        if (u == null) return coded("9", "");
        if (!passwordOk(u, r.p("oldPassword"))) return coded("2", "");
        String given = r.s("newPassword");
        u.passwordMd5 = given.matches("[0-9a-fA-F]{32}") ? given.toLowerCase(Locale.ROOT) : md5Hex(given);
        return coded("0", "");
    }

    private Reply updateUserInfo(Req r) {
        User u = auth(r);
        if (u == null) return coded("9", "");
        if (r.p("name") != null) u.fields.put("real_name", r.p("name"));
        for (String k : Arrays.asList("sex", "education", "nation", "maritalStatus", "position", "SMS", "emergencyContactPhone")) {
            if (r.p(k) != null) u.fields.put(k, r.p(k));
        }
        return coded("0", "");
    }

    /** Hex of RSA (public key, PKCS#1) -> text, decrypted with the private key; other text is returned as is. */
    private String rsaDecrypt(String hex) {
        try {
            byte[] in = new byte[hex.length() / 2];
            for (int k = 0; k < in.length; k++) in[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(c.doFinal(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return hex;
        }
    }

    /** RSA-1024 with the private key, PKCS#1 v1.5, 117-byte chunks, Base64 (the app decrypts with the public key). */
    private String privateEncrypt(String text) throws Exception {
        byte[] in = text.getBytes(StandardCharsets.UTF_8);
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < in.length; off += 117) out.write(c.doFinal(in, off, Math.min(117, in.length - off)));
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    // ------------------------------------------------------------------ tracks, heartbeat, notices

    @SuppressWarnings("unchecked")
    private Reply uploadTrack(Req r, boolean supplement) {
        User u = auth(r);
        if (u == null) return coded("9", "");
        Track t = new Track();
        t.phone = u.phone;
        t.trackId = r.s("trackId");
        t.distance = r.s("distance");
        t.time = r.s("time");
        t.startTime = r.s("startTime");
        t.endTime = r.s("endTime");
        t.placeName = r.s("placeName");
        t.pointModel = r.s("pointModel");
        t.supplement = supplement;
        try {
            for (Object row : (List<Object>) Json.parse(r.s("points"))) {
                List<String> point = new ArrayList<>();
                for (Object v : (List<Object>) row) point.add(String.valueOf(v));
                t.points.add(point);
            }
        } catch (RuntimeException e) {
            return coded("1", "points");
        }
        tracks.put(u.phone + "/" + t.trackId, t);
        return coded("0", "");
    }

    private Reply trackPage(Req r) throws Exception {
        User u = auth(r);
        if (u == null) return json(Json.obj("status", "9", "data", new ArrayList<>()));
        String from = r.s("startTime"), to = r.s("endTime");
        List<Object> rows = new ArrayList<>();
        SimpleDateFormat in = new SimpleDateFormat(DT, Locale.ROOT);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT);
        for (Track t : tracks.values()) {
            if (!t.phone.equals(u.phone)) continue;
            if (!from.isEmpty() && t.startTime.compareTo(from) < 0) continue;
            if (!to.isEmpty() && t.startTime.compareTo(to) > 0) continue;
            rows.add(Json.obj("trackUUID", t.trackId, "startTime", iso.format(in.parse(t.startTime)),
                    "endTime", iso.format(in.parse(t.endTime)), "trackTime", number(t.time), "trackDistance", number(t.distance)));
        }
        return json(Json.obj("status", "0", "data", page(rows, r.s("pagenum"), r.s("rowsnum"), rows.size())));
    }

    private void keepPosition(User u, String position) {
        try {
            String[] xy = position.replace("[", "").replace("]", "").split(",");
            double lon = Double.parseDouble(xy[0].trim()), lat = Double.parseDouble(xy[1].trim());
            if (lon != -1 || lat != -1) u.position = new double[]{lon, lat};
        } catch (RuntimeException ignored) {
            // no position sent
        }
    }

    /** Keeps the position and answers the user's undelivered notices (plain JSON, "massage" as the app spells it). */
    private Reply heartBeat(Req r) {
        User u = auth(r);
        if (u == null) return json(Json.obj("status", "9", "data", Json.obj("massage", new ArrayList<>())));
        keepPosition(u, r.s("position"));
        List<Object> list = new ArrayList<>();
        for (Notice n : notices) {
            if ((n.phone == null || n.phone.equals(u.phone)) && n.deliveredTo.add(u.phone)) {
                list.add(Json.obj("content", n.content, "time", n.time, "sender", n.sender, "urgency", String.valueOf(n.urgency)));
            }
        }
        return json(Json.obj("status", "0", "data", Json.obj("massage", list)));
    }

    private Reply sendPosition(Req r) {
        User u = auth(r);
        if (u == null) return coded("9", "");
        keepPosition(u, r.s("position"));
        return coded("0", "");
    }

    // ------------------------------------------------------------------ address book, organisations, teammates

    private Reply addressList(Req r) {
        User u = auth(r);
        if (u == null) return coded("9", "");
        String org = r.s("c_orgbh").isEmpty() ? u.str("org_bh") : r.s("c_orgbh");
        List<Object> rows = new ArrayList<>();
        for (User o : users.values()) {
            if (org.equals(o.str("org_bh"))) rows.add(Json.obj("user_id", o.str("user_id"), "name", o.str("real_name"),
                    "phone", o.phone, "department", o.str("user_department"), "position", o.str("position")));
        }
        rows.addAll(addressBook.getOrDefault(org, new ArrayList<>()));
        return coded("0", Json.write(Json.obj("data", page(rows, r.s("pagenum"), r.s("rowsnum"), 12))));
    }

    private Reply orgList(Req r) {
        if (auth(r) == null) return coded("9", "");
        Map<String, String> all = new LinkedHashMap<>();
        for (User o : users.values()) if (!o.str("org_bh").isEmpty()) all.put(o.str("org_bh"), o.str("org_name"));
        all.putAll(orgs);
        List<Object> rows = new ArrayList<>();
        for (Map.Entry<String, String> e : all.entrySet()) rows.add(Json.obj("department_bh", e.getKey(), "department_name", e.getValue()));
        return coded("0", Json.write(Json.obj("data", rows)));
    }

    private Reply mateDetails(Req r, boolean byId) {
        if (auth(r) == null) return coded("9", "");
        for (User o : users.values()) {
            if (byId ? o.str("user_id").equals(r.s("i_userid")) : o.phone.equals(r.s("tel"))) {
                return coded("0", "[" + Json.write(Json.obj("name", o.str("real_name"), "sex", o.str("sex"),
                        "nation", o.str("nation"), "tel", o.phone, "emergencyContactPhone", o.str("emergencyContactPhone"),
                        "education", o.str("education"), "SMS", o.str("SMS").isEmpty() ? o.str("sos_sms_phone") : o.str("SMS"),
                        "maritalStatus", o.str("maritalStatus"))) + "]");
            }
        }
        return coded("1", "");
    }

    private static Map<String, Object> positionRow(User o) {
        return Json.obj("user_id", o.str("user_id"), "real_name", o.str("real_name"), "user_lon", String.valueOf(o.position[0]),
                "user_lat", String.valueOf(o.position[1]), "user_tel", o.phone);
    }

    /** Other users with a known position within radius metres of (x = lon, y = lat). */
    private Reply nearby(Req r) {
        User u = auth(r);
        if (u == null) return coded("9", "");
        double x = number(r.s("x")), y = number(r.s("y"));
        double radius = r.s("radius").isEmpty() ? 10000 : number(r.s("radius"));
        List<Object> rows = new ArrayList<>();
        for (User o : users.values()) {
            if (o != u && o.position != null && metres(x, y, o.position[0], o.position[1]) <= radius) rows.add(positionRow(o));
        }
        return coded("0", Json.write(rows));
    }

    private Reply orgPositions(Req r) {
        if (auth(r) == null) return coded("9", "");
        List<Object> rows = new ArrayList<>();
        for (User o : users.values()) if (o.position != null && o.str("org_bh").equals(r.s("org_bh"))) rows.add(positionRow(o));
        return coded("0", Json.write(rows));
    }

    private static double metres(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ------------------------------------------------------------------ records, events, business configuration

    /** Keeps the record text; objects with a GUID and a position become events, a bare {GUID} deletes one. */
    private Reply dataTableOpt(Req r) {
        String data = r.s("data");
        try {
            data = URLDecoder.decode(data, "UTF-8");
        } catch (Exception ignored) {
            // not encoded twice
        }
        records.add(data);
        try {
            collectEvents(Json.parse(data));
        } catch (RuntimeException ignored) {
            // not JSON: kept as text only
        }
        return coded("0", "");
    }

    @SuppressWarnings("unchecked")
    private void collectEvents(Object o) {
        if (o instanceof String && (((String) o).trim().startsWith("{") || ((String) o).trim().startsWith("["))) {
            try {
                collectEvents(Json.parse((String) o));
            } catch (RuntimeException ignored) {
                // plain text value
            }
        } else if (o instanceof List) {
            for (Object v : (List<Object>) o) collectEvents(v);
        } else if (o instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) o;
            Object guid = m.get("GUID");
            if (guid != null) {
                events.removeIf(e -> String.valueOf(guid).equals(String.valueOf(e.get("guid"))));
                if (m.containsKey("LONGITUDE") && m.containsKey("LATITUDE")) {
                    addEvent(Json.obj("guid", String.valueOf(guid), "lon", number(String.valueOf(m.get("LONGITUDE"))),
                            "lat", number(String.valueOf(m.get("LATITUDE"))),
                            "collection_time", m.get("COLLECTION_TIME") == null ? now() : String.valueOf(m.get("COLLECTION_TIME")),
                            "describe", m.get("SJ_MIAOSHU") == null ? "" : String.valueOf(m.get("SJ_MIAOSHU"))));
                }
            } else {
                for (Object v : m.values()) collectEvents(v);
            }
        }
    }

    /** Events filtered by handle_type ("10"/empty = all), org_bh, event_type and the date range, paged. */
    private Reply eventList(Req r) {
        if (auth(r) == null) return coded("9", "");
        String handle = r.s("handle_type"), org = r.s("org_bh"), type = r.s("event_type");
        String from = r.s("start_date"), to = r.s("end_date");
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> e : events) {
            String time = String.valueOf(e.get("collection_time"));
            if (!handle.isEmpty() && !handle.equals("10") && !handle.equals(String.valueOf(e.get("handle_type")))) continue;
            if (!org.isEmpty() && e.get("org_bh") != null && !String.valueOf(e.get("org_bh")).startsWith(org)) continue;
            if (!type.isEmpty() && e.get("event_type") != null && !type.equals(String.valueOf(e.get("event_type")))) continue;
            if (!from.isEmpty() && time.compareTo(from) < 0) continue;
            if (!to.isEmpty() && time.substring(0, Math.min(time.length(), to.length())).compareTo(to) > 0) continue;
            rows.add(e);
        }
        return coded("0", Json.write(Json.obj("data", Json.obj("events", page(rows, r.s("pagenum"), r.s("rowsnum"), 10)))));
    }

    private Reply eventHandle(Req r) {
        User u = auth(r);
        if (u == null) return coded("9", "");
        for (Map<String, Object> e : events) {
            if (r.s("event_uuid").equals(String.valueOf(e.get("guid")))) {
                for (String k : Arrays.asList("handle_type", "handle_describe", "handle_time", "handle_user")) {
                    if (r.p(k) != null) e.put(k, r.p(k));
                }
                return coded("0", "");
            }
        }
        return coded("1", "");
    }

    /** The business configuration as stored (raw text); the key "" one when no key is asked or known. */
    private Reply businessJson(Req r) {
        String config = businessConfigs.get(r.s("key"));
        if (config == null) config = businessConfigs.get("");
        if (config == null) return coded("1", "");
        return new Reply(200, "application/json;charset=utf-8", config.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ patrol card group

    /** The group a user's card bindings belong to: the organisation (or the phone without one). */
    private static String group(User u) {
        return u == null ? "" : u.str("org_bh").isEmpty() ? u.phone : u.str("org_bh");
    }

    private static Map<String, Object> person(User o) {
        return Json.obj("personId", o.str("user_id"), "name", o.str("real_name"), "phone", o.phone,
                "department", o.str("user_department"), "fileUrl", "");
    }

    private Reply bind(Req r) {
        User u = auth(r);
        if (u == null) return api("1009", "token失效", null);
        User o = users.get(r.s("deviceUserTel"));
        if (o == null) return api("1001", "用户手机号不存在", null);
        String device = r.s("deviceId"), g = group(u);
        members.removeIf(m -> g.equals(m.get("group")) && (o.phone.equals(m.get("phone")) || device.equals(m.get("deviceId"))));
        Map<String, Object> m = person(o);
        m.put("deviceId", device);
        m.put("group", g);
        members.add(m);
        return api("1000", "成功", person(o));
    }

    /** FirmwareInfo shape; item keys are those whose getters TeamTrackCardActivity reads for each meaning. */
    private Reply memberList(Req r) {
        User u = auth(r);
        if (u == null) return json(Json.obj("name", "1009", "version", "token失效"));
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> m : members) {
            if (!group(u).equals(m.get("group"))) continue;
            items.add(Json.obj("updateTime", m.get("personId"), // getFileId(): user id
                    "fileName", m.get("name"),                  // getFileSize(): name
                    "fileId", m.get("phone"),                   // getFilePath(): phone
                    "fileSize", m.get("deviceId"),              // getUpdateTime(): card number
                    "md5", m.get("department"),                 // getFileUrl(): department
                    "fileUrl", m.get("fileUrl"),                // getFileName()
                    "filePath", ""));                           // getMd5()
        }
        return json(Json.obj("name", "1000", "version", "成功", "detail", Json.obj("items", items)));
    }

    private Reply modifyWorkType(Req r) {
        User u = auth(r);
        if (u == null) return api("1009", "token失效", null);
        try {
            workTypes.put(group(u), Integer.parseInt(r.s("workType").trim()));
        } catch (NumberFormatException e) {
            return api("1001", "工作类型错误", null);
        }
        return api("1000", "成功", null);
    }

    private Reply deleteMember(Req r) {
        User u = auth(r);
        if (u == null) return api("1009", "token失效", null);
        String id = r.s("deviceUserId");
        boolean removed = members.removeIf(m -> group(u).equals(m.get("group")) && id.equals(String.valueOf(m.get("personId"))));
        return removed ? api("1000", "删除成功", null) : api("1001", "成员不存在", null);
    }

    private Reply userByTel(Req r) {
        if (auth(r) == null) return api("1009", "token失效", null);
        String tel = r.p("tel") != null ? r.s("tel") : r.p("deviceUserTel") != null ? r.s("deviceUserTel") : r.s("phone");
        User o = users.get(tel);
        return o == null ? api("1001", "用户手机号不存在", null) : api("1000", "成功", person(o));
    }

    // ------------------------------------------------------------------ update check, tasks

    /** code "1000" with need_update true when the latest version is newer than app_version, else "1001". */
    private Reply verifyUpdate(Req r) {
        boolean newer = appVersion != null && compareVersions(appVersion, r.s("app_version")) > 0;
        Map<String, Object> data = Json.obj("need_update", newer, "version", appVersion == null ? "" : appVersion,
                "update_info", newer ? appUpdateInfo : "", "download_address", newer ? appDownloadAddress : "",
                "force_update", newer && appForceUpdate, "exinfo", "");
        return newer ? json(Json.obj("code", "1000", "message", "1:" + appUpdateInfo, "data", data))
                : json(Json.obj("code", "1001", "message", "0:已是最新版本", "data", data));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\."), y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int k = 0; k < Math.max(x.length, y.length); k++) {
            long p = k < x.length && !x[k].isEmpty() ? Long.parseLong(x[k]) : 0;
            long q = k < y.length && !y[k].isEmpty() ? Long.parseLong(y[k]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private List<Map<String, Object>> tasksOf(String userId) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> t : tasks) if (t.get("userId") == null || String.valueOf(t.get("userId")).equals(userId)) l.add(t);
        return l;
    }

    private Reply taskUpdated(Req r) {
        String since = r.s("updateTime");
        boolean updated = false;
        for (Map<String, Object> t : tasksOf(r.s("userId"))) {
            if (since.isEmpty() || since.equals("0") || String.valueOf(t.get("updateTime")).compareTo(since) > 0) updated = true;
        }
        return json(Json.obj("code", "1000", "datas", Json.obj("status", updated ? "1" : "0")));
    }

    private Reply taskList(Req r) {
        List<Object> rows = new ArrayList<>(tasksOf(r.s("userId")));
        return json(Json.obj("code", "1000", "datas", Json.obj("tasks", page(rows, r.s("pageIndex"), r.s("pageSize"), 10))));
    }

    // ------------------------------------------------------------------ helpers

    /** Page n (1-based) of rows, size rows each (the default when not a number). */
    private static List<Object> page(List<Object> rows, String n, String size, int defaultSize) {
        int p, s;
        try {
            p = Math.max(1, Integer.parseInt(n.trim()));
        } catch (NumberFormatException e) {
            p = 1;
        }
        try {
            s = Math.max(1, Integer.parseInt(size.trim()));
        } catch (NumberFormatException e) {
            s = Math.max(1, defaultSize);
        }
        long from = (long) (p - 1) * s;
        if (from >= rows.size()) return new ArrayList<>();
        return new ArrayList<>(rows.subList((int) from, (int) Math.min(rows.size(), from + s)));
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat(DT, Locale.ROOT).format(new Date());
    }

    /** Lowercase hex MD5 of the UTF-8 text (how the app sends passwords). */
    public static String md5Hex(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x & 0xFF));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
