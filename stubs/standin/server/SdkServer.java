// Stand-in for the SDK's own server (sign-in, billing, config, notices, real-name, upload, click
// events, gift list), which can't be had here. A small HTTP server on 127.0.0.1 that tests and the
// start command run in-process; start() points the client at it through the system property
// sdk.server (read by HttpConstants). It never marks an order paid by itself: only a test's own
// markPaid does, or a platform-currency pay from a balance that only a test's setWallet gives.
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SdkServer {

    /** The key of Utils.encrypt (AES/ECB/PKCS5Padding over its UTF-8 bytes, Base64). */
    public static final String ENCRYPT_KEY = "YOUR_ENCRYPT_KEY";
    /** CommonRequestInfo.LOGIN_SESSION_SALT: passwdHash = md5(password + salt). */
    public static final String SALT = "YOUR_LOGIN_SESSION_SALT";

    private static class User {
        String id, name, hash = "", phone = "", platformUid = "", session = "";
        String realName = "", idNumber = "";
        int isIdauth, currency, discount;

        JSONObject info() {
            return new JSONObject().fluentPut("user_id", id).fluentPut("user_name", name)
                    .fluentPut("user_phone", phone).fluentPut("session_id", session)
                    .fluentPut("guid", Long.parseLong(id)).fluentPut("platform_uid", platformUid)
                    .fluentPut("is_bindphone", phone.isEmpty() ? 0 : 1).fluentPut("is_idauth", isIdauth)
                    .fluentPut("is_adult", 1).fluentPut("platform_currency", currency).fluentPut("pkg_discount", discount)
                    .fluentPut("id_auth", isIdauth == 1 ? 1 : 0).fluentPut("remaining_time", "")
                    .fluentPut("notice_popup", "").fluentPut("notice_no_popup", "");
        }
    }

    private final HttpServer server;
    private final Random random = new Random();
    private String appKey = "standin_app_key";
    private int nextId = 10001;
    private int idAuthRet = 0;
    private final List<User> users = new ArrayList<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final Set<String> paid = new HashSet<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, JSONObject> fixedAnswers = new HashMap<>();
    private final Map<String, JSONArray> coupons = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final JSONArray notices = new JSONArray();
    private final JSONArray gifts = new JSONArray();
    private final List<JSONObject> requests = new ArrayList<>();
    private final JSONObject config = new JSONObject().fluentPut("show_float", 1).fluentPut("show_float_customer", 1)
            .fluentPut("force_permission", 0).fluentPut("quick_register", 1).fluentPut("use_jrtt", 0)
            .fluentPut("jrtt_report_limit", 1).fluentPut("idauth", 1).fluentPut("force_idauth", 0)
            .fluentPut("idauth_on_pay", 0).fluentPut("sdk_type", 0).fluentPut("qq_customer", "")
            .fluentPut("wx_gzh_name", "").fluentPut("wx_pay_refer", "");

    private SdkServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Binds 127.0.0.1 on a free port and sets the system property sdk.server to its address. */
    public static SdkServer start() {
        try {
            SdkServer s = new SdkServer();
            s.server.start();
            System.setProperty("sdk.server", s.url());
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- hooks for tests and the start command ----

    public synchronized void setAppKey(String key) { appKey = key; }

    /** Sets a key of the config answer's data. */
    public synchronized void setConfig(String key, Object value) { config.put(key, value); }

    /** Adds a notice popup; gameId is the app id or "0" for every game. */
    public synchronized void addNotice(String gameId, String title, String content) {
        notices.add(new JSONObject().fluentPut("game_id", gameId).fluentPut("title", title).fluentPut("content", content));
    }

    /** Adds a coupon of the user; endTime in epoch seconds. */
    public synchronized void addCoupon(String userId, int id, int condition, int price, long endTime) {
        coupons.computeIfAbsent(userId, k -> new JSONArray()).add(new JSONObject().fluentPut("id", id)
                .fluentPut("condition", condition).fluentPut("price", price).fluentPut("end_time", "" + endTime));
    }

    /** Adds a gift {name, beginUseTime, expiredTime, content, sn, instructions, expired} to GET /gift/list. */
    public synchronized void addGift(Map<String, Object> gift) { gifts.add(new JSONObject(gift)); }

    /** From now on the apitype is answered {"ret":ret,"msg":msg} whatever the request. */
    public synchronized void setRet(String apitype, int ret, String msg) {
        fixedAnswers.put(apitype, fail(ret, msg));
    }

    /** Ends setRet for the apitype: it is answered as usual again. */
    public synchronized void clearRet(String apitype) { fixedAnswers.remove(apitype); }

    /** The answer of heartbeat and enterserver, e.g. -4001 with the anti-addiction message. */
    public synchronized void setHeartbeatRet(int ret, String msg) {
        setRet("heartbeat", ret, msg);
        setRet("enterserver", ret, msg);
    }

    /** The real-name result: 0 verified, 1 pending (ask again later), 2 show the form. */
    public synchronized void setIdAuthRet(int ret) { idAuthRet = ret; }

    /** The user's platform-currency balance (100 a yuan) and package discount (percent paid, 0 none). */
    public synchronized void setWallet(String userId, int currency, int discount) {
        byId(userId).currency = currency;
        byId(userId).discount = discount;
    }

    /** Marks an order paid, by the server's order id or the game's order id. */
    public synchronized void markPaid(String orderId) { paid.add(orderId); }

    /** The SMS code last made by send_code for the phone and type, or null. */
    public synchronized String codeFor(String phone, String type) { return codes.get(phone + "|" + type); }

    /** Registers a user with a plain password; returns the user_id. */
    public synchronized String addUser(String name, String password) {
        User u = newUser(name);
        u.hash = md5(password + SALT);
        return u.id;
    }

    /** The user fields login answers for a user found by id, name or phone, or null. */
    public synchronized JSONObject user(String idOrName) {
        User u = byId(idOrName) != null ? byId(idOrName) : byName(idOrName);
        return u == null ? null : u.info();
    }

    /** Every request body received (decrypted /api/index.php bodies and click events), in order. */
    public synchronized List<JSONObject> requests() { return new ArrayList<>(requests); }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        Object out;
        try {
            synchronized (this) {
                if (path.equals("/api/index.php")) {
                    out = api(JSON.parseObject(decrypt(new String(body, StandardCharsets.UTF_8))));
                } else if (path.endsWith("/clickevent")) {
                    requests.add(JSON.parseObject(new String(body, StandardCharsets.UTF_8)));
                    out = new JSONObject().fluentPut("code", 0);
                } else if (path.equals("/sdk/file_upload.php")) {
                    out = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
                } else if (path.equals("/gift/list")) {
                    out = ok().fluentPut("data", new JSONObject().fluentPut("giftList", gifts));
                } else if (path.startsWith("/pay/")) {
                    type = "text/html; charset=utf-8";
                    out = payPage(path.substring(5));
                } else if (path.equals("/update/game.apk")) {
                    type = "application/vnd.android.package-archive";
                    // The update download is a fixed short text sent under the package content
                    // type, not an installable APK as a real update server would send, so
                    // installing it fails.
                    out = "stand-in update package".getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                    type = "application/octet-stream";
                    out = files.get(path.substring(7));
                } else {
                    out = fail(-1, "unknown path " + path);
                }
            }
        } catch (Exception e) {
            out = fail(-1, "bad request: " + e);
        }
        byte[] bytes = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** A body that is not JSON is the Base64 of Utils.encrypt. */
    private static String decrypt(String text) throws Exception {
        if (text.trim().startsWith("{")) {
            return text;
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ENCRYPT_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
    }

    private JSONObject api(JSONObject req) {
        requests.add(req);
        String apitype = "" + req.getString("apitype");
        if (req.containsKey("sign") && !sign(req).equalsIgnoreCase(req.getString("sign"))) {
            return fail(-1, "sign error");
        }
        if (fixedAnswers.containsKey(apitype)) {
            return (JSONObject) fixedAnswers.get(apitype).clone();
        }
        if (apitype.endsWith("_platform_login")) {
            return platformLogin(req, apitype.substring(0, apitype.length() - "_platform_login".length()));
        }
        if (apitype.endsWith("_create_order") || apitype.equals("open")) {
            return createOrder(req, apitype.equals("open"));
        }
        switch (apitype) {
            case "config":
                return ok().fluentPut("data", config);
            case "notice":
                return ok().fluentPut("data", new JSONObject().fluentPut("popup", notices));
            case "send_code":
                return sendCode(req);
            case "register":
                return register(req);
            case "login":
                return login(req);
            case "update":
                return update(req);
            case "pay_check":
                return payCheck(req.getString("game_order_id"));
            case "user_coupon_list":
                return ok().fluentPut("data", coupons.getOrDefault(req.getString("user_id"), new JSONArray()));
            case "id_auth_v2":
            case "id_auth_query":
                return idAuth(req);
            case "add_work_order":
                // A ticket from an account with a bound phone carries that phone and no code.
                User author = byId(req.getString("user_id"));
                boolean ownPhone = author != null && !author.phone.isEmpty() && author.phone.equals(req.getString("user_phone"));
                return ownPhone || codeOk(req.getString("user_phone"), "workorder", req.getString("code"))
                        ? ok() : fail(1, "验证码错误");
            case "event":
            case "enterserver":
            case "heartbeat":
            case "user_collection":
            case "check_under_age_action":
            case "checkindulege":
                return ok();
            default:
                return fail(-1, "unknown apitype " + apitype);
        }
    }

    // ---- users ----

    private JSONObject sendCode(JSONObject req) {
        String phone = req.getString("phone");
        if (phone == null || phone.isEmpty()) {
            return fail(1, "手机号不能为空");
        }
        // No SMS goes out: the six-digit code is only kept under phone|type for codeFor and codeOk
        // to read, while send_code on a real SMS-backed server delivers the code to the phone.
        codes.put(phone + "|" + req.getString("type"), String.format("%06d", random.nextInt(1000000)));
        return ok();
    }

    private JSONObject register(JSONObject req) {
        String name = req.getString("name");
        String code = req.getString("code");
        if (name == null || name.isEmpty() || byName(name) != null) {
            return fail(1, "用户名已存在");
        }
        // A phone registration carries the SMS code sent to that phone; a quick one sends "".
        if (code != null && !code.isEmpty() && !codeOk(name, "register", code)) {
            return fail(1, "验证码错误");
        }
        User u = newUser(name);
        u.hash = req.getString("passwd");
        if (code != null && !code.isEmpty()) {
            u.phone = name;
        }
        return ok().fluentPut("data", new JSONObject().fluentPut("user_id", u.id));
    }

    private JSONObject login(JSONObject req) {
        User u = byName(req.getString("name"));
        if (u == null || u.hash.isEmpty()
                || !md5(req.getString("app_id") + appKey + u.hash + req.getString("time")).equalsIgnoreCase(req.getString("token"))) {
            return fail(1, "用户名或密码错误");
        }
        u.session = md5(u.id + System.nanoTime());
        return ok().fluentPut("data", u.info());
    }

    private JSONObject platformLogin(JSONObject req, String platform) {
        String uid = req.getString("channel_uid");
        if (uid == null || uid.isEmpty()) {
            return fail(1, "channel_uid is empty");
        }
        User u = null;
        for (User x : users) {
            if (uid.equals(x.platformUid)) {
                u = x;
            }
        }
        if (u == null) {
            u = newUser(platform + "_" + uid);
            u.platformUid = uid;
        }
        u.session = md5(u.id + System.nanoTime());
        return ok().fluentPut("data", u.info());
    }

    private JSONObject update(JSONObject req) {
        User u = byName(req.getString("name"));
        String type = "" + req.getString("type");
        String data = "" + req.getString("data");
        String code = req.getString("code");
        if (u == null) {
            return fail(1, "用户不存在");
        }
        switch (type) {
            case "bindphone":
                if (!codeOk(data, "bind_phone", code)) {
                    return fail(1, "验证码错误");
                }
                u.phone = data;
                return ok().fluentPut("data", new JSONObject().fluentPut("data", data));
            case "unbind_phone":
                if (!data.equals(u.phone) || !codeOk(data, type, code)) {
                    return fail(1, "手机号或验证码错误");
                }
                u.phone = "";
                return ok();
            case "reset_passwd":
                // name is the phone the code was sent to; data is the new passwdHash.
                if (!codeOk(req.getString("name"), type, code)) {
                    return fail(1, "验证码错误");
                }
                if (!md5(req.getString("app_id") + appKey + data + req.getString("time")).equalsIgnoreCase(req.getString("token"))) {
                    return fail(1, "token error");
                }
                u.hash = data;
                return ok();
            default:
                return fail(-1, "unknown type " + type);
        }
    }

    /** Real-name: a submit carries real_name and id_number; a query (or is_idauth 2) asks the state. */
    private JSONObject idAuth(JSONObject req) {
        User u = byId(req.getString("user_id"));
        if (u == null) {
            return fail(-1, "用户不存在");
        }
        String idNumber = req.getString("id_number");
        if (idNumber != null) {
            String realName = req.getString("real_name");
            if (realName == null || realName.isEmpty() || !idNumber.matches("\\d{17}[\\dXx]")) {
                return fail(-1, "姓名或身份证号码有误");
            }
            u.realName = realName;
            u.idNumber = idNumber;
        } else if (u.isIdauth == 1) {
            return ok();
        } else if (u.idNumber.isEmpty()) {
            return fail(2, "请先实名认证");
        }
        u.isIdauth = idAuthRet == 0 ? 1 : idAuthRet == 1 ? 2 : 0;
        return idAuthRet == 0 ? ok() : fail(idAuthRet, idAuthRet == 1 ? "实名认证审核中" : "请重新实名认证");
    }

    private User newUser(String name) {
        User u = new User();
        u.id = "" + nextId++;
        u.name = name;
        users.add(u);
        return u;
    }

    private User byId(String id) {
        for (User u : users) {
            if (u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    /** By account name, else by bound phone (reset_passwd names the phone). */
    private User byName(String name) {
        for (User u : users) {
            if (u.name.equals(name)) {
                return u;
            }
        }
        for (User u : users) {
            if (!u.phone.isEmpty() && u.phone.equals(name)) {
                return u;
            }
        }
        return null;
    }

    private boolean codeOk(String phone, String type, String code) {
        String kept = codes.get(phone + "|" + type);
        return kept != null && kept.equals(code);
    }

    // ---- orders ----

    private JSONObject createOrder(JSONObject req, boolean h5) {
        User u = byId(req.getString("user_id"));
        if (u == null) {
            return fail(1, "用户不存在");
        }
        String id = "SO" + System.currentTimeMillis() + orders.size();
        String money = req.getString("money");
        if (h5) {
            // The user's coupon named by user_coupon_id takes its price off when the money reaches its
            // condition; a discount (sent only without a coupon) is the percent paid.
            float due = Float.parseFloat(money);
            for (Object c : coupons.getOrDefault(u.id, new JSONArray())) {
                JSONObject coupon = (JSONObject) c;
                if (coupon.getString("id").equals(req.getString("user_coupon_id")) && coupon.getIntValue("condition") <= due) {
                    due -= coupon.getIntValue("price");
                }
            }
            if (req.getIntValue("discount") > 0) {
                due = due * req.getIntValue("discount") / 100;
            }
            // Platform currency (pay_type 1) pays at once, with the account password's hash.
            if (req.getIntValue("pay_type") == 1) {
                if (!u.hash.equals(req.getString("user_passwd"))) {
                    return fail(1, "密码错误");
                }
                if (u.currency < due * 100) {
                    return fail(1, "平台币余额不足");
                }
                u.currency -= Math.round(due * 100);
                paid.add(id);
            }
            money = "" + due;
        }
        orders.put(id, new JSONObject().fluentPut("order_id", id).fluentPut("app_order_id", req.getString("app_order_id"))
                .fluentPut("user_id", req.getString("user_id")).fluentPut("money", money)
                .fluentPut("pay_type", req.getInteger("pay_type")));
        if (h5) {
            return ok().fluentPut("data", new JSONObject().fluentPut("pay_url", url() + "/pay/" + id));
        }
        // handle has no /notify path, so a request to this notify_url gets ret -1 with "unknown
        // path"; no payment callback is taken here, while a real notify_url receives the payment
        // result.
        JSONObject extend = new JSONObject().fluentPut("notify_url", url() + "/notify");
        return ok().fluentPut("request_id", req.getString("request_id"))
                .fluentPut("data", new JSONObject().fluentPut("order_id", id).fluentPut("extend", extend));
    }

    /** By the server's order id or the game's (app_order_id). */
    private JSONObject order(String id) {
        for (JSONObject o : orders.values()) {
            if (o.getString("order_id").equals(id) || id != null && id.equals(o.getString("app_order_id"))) {
                return o;
            }
        }
        return null;
    }

    private JSONObject payCheck(String id) {
        JSONObject o = order(id);
        boolean isPaid = paid.contains(id)
                || o != null && (paid.contains(o.getString("order_id")) || paid.contains(o.getString("app_order_id")));
        if (!isPaid) {
            return o == null ? fail(2, "订单不存在") : fail(1, "订单未支付");
        }
        float money = o == null ? 0 : Float.parseFloat(o.getString("money"));
        return ok().fluentPut("data", new JSONObject().fluentPut("money", money).fluentPut("reporttype", 0));
    }

    /** The page of an open order's pay_url: it leads to the WeChat (pay_type 6) or Alipay (5) app. */
    private String payPage(String id) {
        JSONObject o = orders.get(id);
        if (o == null) {
            return "<html><body>order not found</body></html>";
        }
        String link = Integer.valueOf(6).equals(o.getInteger("pay_type"))
                ? "weixin://wap/pay?order_id=" + id : "alipays://platformapi/startapp?order_id=" + id;
        return "<html><body><a id=\"pay\" href=\"" + link + "\">pay " + o.getString("money") + "</a>"
                + "<script>location.href=\"" + link + "\";</script></body></html>";
    }

    // ---- upload ----

    /** Multipart parts file, time, file_type, sign (sign = md5(file_type + time + app_key)). */
    private JSONObject upload(String contentType, byte[] body) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, String> parts = new HashMap<>();
        String fileName = null;
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) {
                continue;
            }
            parts.put(name.group(1), part.substring(split + 4, part.length() - 2));
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, split));
            if (file.find()) {
                fileName = file.group(1).substring(file.group(1).lastIndexOf('/') + 1);
            }
        }
        if (!md5(parts.get("file_type") + parts.get("time") + appKey).equalsIgnoreCase(parts.get("sign"))) {
            return fail(-1, "sign error");
        }
        if (fileName == null || fileName.isEmpty()) {
            return fail(1, "no file");
        }
        files.put(fileName, parts.get("file").getBytes(StandardCharsets.ISO_8859_1));
        return ok().fluentPut("data", new JSONObject().fluentPut("file_url", url() + "/files/" + fileName));
    }

    // ---- helpers ----

    /** CommonRequestInfo.createSign: the values sorted by key, joined, plus app_key, md5. */
    private String sign(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : new TreeMap<>(params).entrySet()) {
            if (!e.getKey().equals("sign") && e.getValue() != null) {
                sb.append(e.getValue());
            }
        }
        return md5(sb + appKey);
    }

    private static JSONObject ok() {
        return new JSONObject().fluentPut("ret", 0).fluentPut("msg", "ok");
    }

    private static JSONObject fail(int ret, String msg) {
        return new JSONObject().fluentPut("ret", ret).fluentPut("msg", msg);
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
