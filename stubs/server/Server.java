/*
 * Stand-in for the app's backend: RedteaGoApi (https://api.esim-store.example/ and its test, dev and
 * staging hosts), the key exchange (https://update-server.example/v2/sys/update) and the "my eSIMs"
 * list (ecard/orders), and the Facebook sign-in's Graph API /me (graph.facebook.com). A small
 * HTTPS server, run as its own process, that keeps real state while it
 * runs (users, verification codes, key sessions, orders, balance ledger, promo codes, devices) and
 * speaks the app's protocol: RSA key exchange, AES-CBC (zero IV, PKCS7) bodies and obj, RT-Session-Id,
 * Date header, error codes as app.errors.ErrorCode names them. The catalogue and fixtures come from
 * catalogue.json beside this file. Verification codes are written to the log (stubs/server/server.log).
 *
 * Run from the repository root (JDK 17, no dependencies):
 *   java stubs/server/Server.java [--port 443] [--idle-minutes 30] [--parent PID] [--key-seconds 7200]
 * It stops by itself when idle for the given minutes or when the process --parent names ends.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {

    // ---- settings and fixtures ----
    static String dir = "stubs/server";
    static long keySeconds = 7200;
    static PrintWriter log;
    static PrivateKey serverKey;
    static Map<String, Object> cat;
    static final SecureRandom RND = new SecureRandom();
    static volatile long lastRequest = System.currentTimeMillis();

    // ---- state, guarded by the class lock ----
    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, String[]> codes = new HashMap<>();          // email|type -> {code, expiry ms}
    static final Map<String, Session> sessions = new HashMap<>();        // RT-Session-Id -> key session
    static final Map<String, String> deviceUser = new HashMap<>();       // deviceId -> email
    static final Map<String, String> tokenUser = new HashMap<>();        // login/H5 token -> email
    static final Map<String, Order> orders = new LinkedHashMap<>();      // orderId -> order
    static final Map<String, Order> payOrders = new HashMap<>();         // payOrderNo -> order
    static final Map<String, Integer> promoUses = new HashMap<>();
    static final Map<String, Map<String, Object>> devices = new HashMap<>();
    static final List<Map<String, Object>> feedback = new ArrayList<>();
    static int nextUserId = 1000, nextOrder = 1, nextTxn = 1;

    static class User {
        int id; String email, password, nickName = "", country = "", continent = "", address = "";
        String enterpriseName, userType = "CONSUMER", shareCode;
        long balance;
        Set<String> usedPromos = new HashSet<>();
        List<Map<String, Object>> ledger = new ArrayList<>();
    }

    static class Session {
        String keyB64, cid, email, vouched; byte[] key; long expires;
    }

    static class Order {
        String orderId, payOrderNo, kind, email, payStatus = "NONPAY", token, targetOrderId, esimStatus, esimState, iccid, ac;
        int areaId, dayVolumeId, dayId, packageId, payMethod, day;
        long price, credit, volumeMb, usedMb, createTime, paidTime, expiresTime;
        List<Map<String, Object>> topUps = new ArrayList<>();
    }

    static class ApiError extends RuntimeException {
        final String code;
        ApiError(String code, String msg) { super(msg); this.code = code; }
    }

    // ---- start ----
    public static void main(String[] args) throws Exception {
        int port = 443; long idleMinutes = 30; long parent = -1;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--idle-minutes": idleMinutes = Long.parseLong(args[i + 1]); break;
                case "--parent": parent = Long.parseLong(args[i + 1]); break;
                case "--key-seconds": keySeconds = Long.parseLong(args[i + 1]); break;
                case "--dir": dir = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        log = new PrintWriter(new FileWriter(dir + "/server.log", true), true);
        String pem = new String(Files.readAllBytes(Paths.get(dir, "rsa-private.pem")), StandardCharsets.US_ASCII)
                .replaceAll("(?s).*-----BEGIN PRIVATE KEY-----|-----END PRIVATE KEY-----.*", "").replaceAll("\\s", "");
        serverKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        cat = obj(Json.parse(new String(Files.readAllBytes(Paths.get(dir, "catalogue.json")), StandardCharsets.UTF_8)));
        for (Object o : list(cat.get("users"))) {
            Map<String, Object> m = obj(o);
            User u = newUser(str(m, "email"), str(m, "password"));
            u.nickName = str(m, "nickName", ""); u.country = str(m, "country", ""); u.continent = str(m, "continent", "");
            u.enterpriseName = str(m, "enterpriseName"); u.userType = str(m, "userType", "CONSUMER");
            u.balance = num(m, "balance", 0);
            for (Object e : list(m.get("esims"))) seedEsim(u, obj(e));
        }

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir + "/../server.p12")) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        } catch (java.net.BindException e) {
            log("BUSY  port " + port + " is already in use (another stand-in running?): " + e.getMessage());
            System.exit(2);
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Server::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        log("START listening on loopback port " + port + " (idle stop after " + idleMinutes + " min"
                + (parent > 0 ? ", parent " + parent : "") + ")");

        Runtime.getRuntime().addShutdownHook(new Thread(() -> log("STOP")));
        if (parent > 0) {
            ProcessHandle ph = ProcessHandle.of(parent).orElse(null);
            if (ph == null) { log("QUIT  parent " + parent + " not running"); System.exit(0); }
            ph.onExit().thenRun(() -> { log("QUIT  parent " + ph.pid() + " ended"); System.exit(0); });
        }
        final long idleMs = idleMinutes * 60_000L;
        while (true) {
            Thread.sleep(5_000);
            if (System.currentTimeMillis() - lastRequest > idleMs) { log("QUIT  idle"); System.exit(0); }
        }
    }

    static synchronized void log(String s) {
        String line = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s;
        log.println(line);
        System.out.println(line);
    }

    // ---- HTTP ----
    static void handle(HttpExchange ex) {
        lastRequest = System.currentTimeMillis();
        String path = ex.getRequestURI().getPath();
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/pay/")) { payPage(ex, path); return; }
            if (String.valueOf(ex.getRequestHeaders().getFirst("Host")).startsWith("graph.")) { graph(ex, path, query); return; }
            if (!"POST".equals(ex.getRequestMethod())) { send(ex, 404, "text/plain", "not found"); return; }
            if (path.endsWith("/v2/sys/update")) {
                Map<String, Object> r;
                synchronized (Server.class) { r = keyExchange(body); }
                send(ex, 200, "application/json; charset=utf-8", Json.write(r));
                return;
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            String sid = ex.getRequestHeaders().getFirst("RT-Session-Id");
            boolean eCard = path.contains("ecard");
            Session sess = null;
            Map<String, Object> req;
            String trimmed = body.trim();
            if (trimmed.startsWith("{")) {
                req = obj(Json.parse(trimmed));
                synchronized (Server.class) { sess = sid == null ? null : live(sessions.get(sid)); }
            } else if (trimmed.isEmpty()) {
                if (!eCard) { error(ex, name, "RT_NOBEL_ERROR_206", "No key: request body is empty."); return; }
                req = new LinkedHashMap<>();
            } else {
                synchronized (Server.class) { sess = sid == null ? null : live(sessions.get(sid)); }
                if (sess == null) { error(ex, name, "RT_NOBEL_ERROR_208", "Unknown or expired key session."); return; }
                try {
                    req = obj(Json.parse(new String(aes(Cipher.DECRYPT_MODE, sess.key, Base64.getMimeDecoder().decode(trimmed)), StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    error(ex, name, "RT_NOBEL_ERROR_208", "Body does not decrypt with the session key."); return;
                }
            }
            if (eCard) {
                Map<String, Object> r;
                synchronized (Server.class) { r = eCardOrders(ex, req, sess); }
                send(ex, 200, "application/json; charset=utf-8", Json.write(r));
                return;
            }
            Object result;
            try {
                synchronized (Server.class) { result = dispatch(name, req, query, sess); }
            } catch (ApiError e) {
                error(ex, name, e.code, e.getMessage()); return;
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("success", true); r.put("code", "SUCCESS"); r.put("msg", "");
            if (result != null && sess != null) {
                r.put("obj", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, sess.key, Json.write(result).getBytes(StandardCharsets.UTF_8))));
            } else {
                r.put("obj", result);
            }
            log("OK    " + name + (sess != null ? "" : " (plain)"));
            send(ex, 200, "application/json; charset=utf-8", Json.write(r));
        } catch (Throwable t) {
            log("FAIL  " + path + " " + t);
            try { send(ex, 500, "text/plain", String.valueOf(t)); } catch (Exception ignored) { }
        }
    }

    static void error(HttpExchange ex, String name, String code, String msg) throws Exception {
        log("ERROR " + name + " " + code + " " + msg);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", false); r.put("code", code); r.put("msg", msg); r.put("obj", null);
        send(ex, 200, "application/json; charset=utf-8", Json.write(r));
    }

    static void send(HttpExchange ex, int status, String type, String text) throws Exception {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Stand-in for the Facebook sign-in's Graph API (graph.facebook.com): /me answers the requested fields of the user
     *  that catalogue.json's facebookUsers holds for the access token; anything else gets Graph's OAuth error. */
    static void graph(HttpExchange ex, String path, Map<String, String> query) throws Exception {
        Map<String, Object> user = null;
        for (Object o : list(cat.get("facebookUsers"))) if (str(obj(o), "token").equals(query.get("access_token"))) user = obj(o);
        if (user == null || !path.endsWith("/me")) {
            log("ERROR graph " + path + " 190");
            send(ex, 400, "application/json", "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
            return;
        }
        Map<String, Object> me = new LinkedHashMap<>();
        for (String f : query.getOrDefault("fields", "id").split(",")) if (user.containsKey(f.trim())) me.put(f.trim(), user.get(f.trim()));
        log("OK    graph /me " + user.get("email"));
        send(ex, 200, "application/json", Json.write(me));
    }

    /** The web payment page a payment token points at: "Pay" goes to the "return" host WebPayActivity watches for, with a PayerID. */
    static void payPage(HttpExchange ex, String path) throws Exception {
        String id = path.substring("/pay/".length());
        String html = "<html><body><h3>Stand-in payment page</h3><p>Order " + id + "</p>"
                + "<p><a href=\"https://return/?paymentId=" + id + "&PayerID=PAYER-" + id + "\">Pay</a></p>"
                + "<p><a href=\"https://cancel/?paymentId=" + id + "\">Cancel</a></p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html);
    }

    // ---- crypto ----
    static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(data);
    }

    static byte[] rsa(int mode, java.security.Key key, byte[] data, int block) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(mode, key);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += block) out.write(c.doFinal(data, off, Math.min(block, data.length - off)));
        return out.toByteArray();
    }

    static String sha256hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static Session live(Session s) {
        return s != null && s.expires > System.currentTimeMillis() ? s : null;
    }

    /** Key exchange: {d: b64(RSA(serverPub, {pk, cid?, aesSha256?, meta}))} -> obj = b64(RSA(clientPub, UpdateKeyModel)). */
    static Map<String, Object> keyExchange(String body) throws Exception {
        Map<String, Object> r = new LinkedHashMap<>();
        Map<String, Object> data;
        PublicKey clientKey;
        try {
            byte[] enc = Base64.getMimeDecoder().decode(str(obj(Json.parse(body)), "d"));
            data = obj(Json.parse(new String(rsa(Cipher.DECRYPT_MODE, serverKey, enc, 128), StandardCharsets.UTF_8)));
            clientKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(str(data, "pk"))));
        } catch (Exception e) {
            log("ERROR key exchange: " + e);
            r.put("success", false); r.put("code", "RT_NOBEL_ERROR_208"); r.put("msg", "Key exchange failed."); r.put("obj", null);
            return r;
        }
        Session s = new Session();
        s.key = new byte[16];
        RND.nextBytes(s.key);
        s.keyB64 = Base64.getEncoder().encodeToString(s.key);
        s.cid = sha256hex(s.keyB64);
        s.expires = System.currentTimeMillis() + keySeconds * 1000;
        Session old = sessions.get(str(data, "cid", ""));
        if (old != null) s.email = old.email;   // a renewal keeps the signed-in user
        sessions.put(s.cid, s);
        long now = System.currentTimeMillis();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("aesKey", s.keyB64);
        Map<String, Object> meta = data.get("meta") instanceof Map ? obj(data.get("meta")) : new HashMap<>();
        m.put("requestId", str(meta, "requestId", UUID.randomUUID().toString()));
        m.put("expiredTime", s.expires);
        m.put("serverTime", now);
        m.put("expiredSecond", keySeconds);
        m.put("cid", s.cid);
        byte[] out = rsa(Cipher.ENCRYPT_MODE, clientKey, Json.write(m).getBytes(StandardCharsets.UTF_8), 117);
        log("KEY   session " + s.cid.substring(0, 12) + "... expires in " + keySeconds + " s" + (old != null ? " (renewal)" : ""));
        r.put("success", true); r.put("code", "SUCCESS"); r.put("msg", ""); r.put("obj", Base64.getEncoder().encodeToString(out));
        return r;
    }

    // ---- users ----
    static User newUser(String email, String password) {
        User u = new User();
        u.id = nextUserId++;
        u.email = email;
        u.password = password == null ? null : pw(password);
        u.nickName = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        u.shareCode = "RT" + Integer.toString(100000 + RND.nextInt(899999), 36).toUpperCase();
        users.put(email.toLowerCase(), u);
        return u;
    }

    /** Passwords arrive JSON-quoted (the app's PasswordEncoder is a JSON encoder): compare the text inside. */
    static String pw(String p) {
        if (p != null && p.length() >= 2 && p.startsWith("\"") && p.endsWith("\"")) {
            Object o = Json.parse(p);
            if (o instanceof String) return (String) o;
        }
        return p;
    }

    static User byEmail(String email) {
        return email == null ? null : users.get(email.trim().toLowerCase());
    }

    /** The caller: the request's email, else the user signed in on this key session, else on this device. */
    static User caller(Map<String, Object> req, Session sess) {
        String email = str(req, "email", "");
        if (!email.isEmpty()) {
            User u = byEmail(email);
            if (u == null) throw new ApiError("RT_NOBEL_ERROR_1010", "Your session has expired, please log in again.");
            return u;
        }
        String e = sess != null ? sess.email : null;
        if (e == null) e = deviceUser.get(str(req, "deviceId", ""));
        User u = byEmail(e);
        if (u == null) throw new ApiError("RT_NOBEL_ERROR_1017", "Your session has expired, please log in again.");
        return u;
    }

    static void signIn(User u, Map<String, Object> req, Session sess, Map<String, Object> out) {
        String token = "tk_" + UUID.randomUUID().toString().replace("-", "");
        tokenUser.put(token, u.email);
        String dev = str(req, "deviceId", "");
        if (!dev.isEmpty()) deviceUser.put(dev, u.email);
        String devToken = str(req, "deviceToken", "");
        if (!devToken.isEmpty()) deviceUser.put(devToken, u.email);
        if (sess != null) sess.email = u.email;
        out.put("token", token);
        out.put("email", u.email);
        log("LOGIN " + u.email + " token " + token);
    }

    static void checkCode(String email, String type, String code) {
        String[] c = codes.get(email.toLowerCase() + "|" + type);
        if (c == null || Long.parseLong(c[1]) < System.currentTimeMillis()) throw new ApiError("RT_NOBEL_ERROR_2001", "Check code invalid.");
        if (code == null || !c[0].equals(code.trim())) throw new ApiError("RT_NOBEL_ERROR_2003", "Email and check code not match.");
    }

    static Map<String, Object> userModel(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("email", u.email); m.put("nickName", u.nickName); m.put("country", u.country); m.put("continent", u.continent);
        m.put("address", u.address); m.put("balance", u.balance); m.put("balanceFormatter", money(u.balance));
        m.put("currencyCode", currency("code")); m.put("enterpriseName", u.enterpriseName); m.put("shareCode", u.shareCode);
        m.put("userType", u.userType);
        return m;
    }

    static String currency(String k) { return String.valueOf(obj(cat.get("currency")).get(k)); }

    static String money(long v) { return String.format("%s%.2f", currency("symbol"), v / 10000.0); }

    static void ledger(User u, String bizType, long amount, String bizId, String remark, Map<String, Object> values) {
        u.balance += amount;
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("bizType", bizType); t.put("balance", u.balance); t.put("amount", amount); t.put("currencyCode", currency("code"));
        t.put("icon", null); t.put("remark", remark); t.put("createTime", System.currentTimeMillis()); t.put("transactionId", (long) nextTxn++);
        t.put("subBizType", null); t.put("subBizId", null); t.put("bizId", bizId);
        t.put("balanceFormatter", money(u.balance)); t.put("amountFormatter", (amount < 0 ? "-" : "+") + money(Math.abs(amount)));
        Map<String, Object> ext = new LinkedHashMap<>();
        ext.put("type", bizType); ext.put("values", values);
        t.put("ext", values == null ? null : ext);
        u.ledger.add(0, t);
        log("LEDGER " + u.email + " " + bizType + " " + t.get("amountFormatter") + " -> balance " + money(u.balance));
    }

    // ---- catalogue ----
    static Map<String, Object> area(int id) {
        for (Object o : list(cat.get("areas"))) if (num(obj(o), "id", -1) == id) return obj(o);
        return null;
    }

    static Map<String, Object> areaModel(Map<String, Object> a) {
        Map<String, Object> m = new LinkedHashMap<>();
        int id = (int) num(a, "id", 0);
        m.put("id", id); m.put("name", str(a, "name"));
        Map<String, Object> logo = new LinkedHashMap<>();
        logo.put("iphoneLogoUrl", "https://api.esim-store.example/static/area/" + id + "-logo.png");
        logo.put("backgroundLogoUrl", "https://api.esim-store.example/static/area/" + id + "-background.png");
        m.put("areaLogo", logo);
        long floor = Long.MAX_VALUE;
        for (Object v : list(a.get("volumes"))) for (Object p : list(obj(v).get("packages"))) floor = Math.min(floor, cost(obj(p)));
        m.put("floorPrice", floor == Long.MAX_VALUE ? 0 : floor);
        m.put("isTop", Boolean.TRUE.equals(a.get("isTop")));
        m.put("crossRegional", Boolean.TRUE.equals(a.get("crossRegional")));
        m.put("multiAreaCountry", str(a, "multiAreaCountry"));
        return m;
    }

    static Map<String, Object> description(Map<String, Object> a) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("apn", str(a, "apn")); d.put("network", str(a, "network")); d.put("localOperator", str(a, "localOperator"));
        d.put("useMethod", "Install the eSIM before you travel; turn on data roaming on arrival.");
        d.put("coverageArea", str(a, "name"));
        d.put("activate", "Activates when it first connects to a network in the coverage area.");
        List<Object> nets = new ArrayList<>();
        for (Object n : list(a.get("networks"))) {
            Map<String, Object> net = new LinkedHashMap<>(obj(n));
            net.put("areaLogo", "https://api.esim-store.example/static/area/" + num(a, "id", 0) + "-logo.png");
            nets.add(net);
        }
        d.put("areaNetworkList", nets);
        return d;
    }

    /** What a day package costs: its price, or without a promotion (price 0) its originalPrice. */
    static long cost(Map<String, Object> p) {
        long price = num(p, "price", 0);
        return price > 0 ? price : num(p, "originalPrice", 0);
    }

    /** Finds the area, volume and day package for a dayId (and dayVolumeId when given). */
    static Object[] findPackage(int dayVolumeId, int dayId) {
        for (Object ao : list(cat.get("areas"))) for (Object vo : list(obj(ao).get("volumes"))) {
            Map<String, Object> v = obj(vo);
            if (dayVolumeId != 0 && num(v, "dayVolumeId", 0) != dayVolumeId) continue;
            for (Object po : list(v.get("packages"))) if (num(obj(po), "dayId", 0) == dayId) return new Object[]{obj(ao), v, obj(po)};
        }
        return null;
    }

    static Map<String, Object> paymentMethod(int id) {
        for (Object o : list(cat.get("paymentMethods"))) if (num(obj(o), "id", 0) == id) return obj(o);
        return null;
    }

    // ---- the 35 RedteaGoApi methods ----
    static Object dispatch(String name, Map<String, Object> req, Map<String, String> query, Session sess) {
        switch (name) {
            case "login": return login(req, sess);
            case "loginWithOauth": return loginWithOauth(req, sess);
            case "register": return register(req);
            case "checkRegister": {
                if (byEmail(str(req, "email")) != null) throw new ApiError("RT_NOBEL_ERROR_1001", "The email has been registered.");
                return null;
            }
            case "verificationCode": return verificationCode(req);
            case "passwordVerify": {
                checkCode(str(req, "email", ""), str(req, "codeType", "FINDPASSWORD"), str(req, "verifyCode"));
                return null;
            }
            case "passwordEnter": {
                String email = str(req, "email", "");
                User u = byEmail(email);
                if (u == null) throw new ApiError("RT_NOBEL_ERROR_1028", "The email is not registered, please sign up.");
                checkCode(email, "FINDPASSWORD", str(req, "verifyCode"));
                u.password = pw(str(req, "password"));
                codes.remove(email.toLowerCase() + "|FINDPASSWORD");
                log("PASSWORD reset for " + u.email);
                return null;
            }
            case "updatePassword": {
                User u = caller(req, sess);
                if (u.password == null || !u.password.equals(pw(str(req, "oldPassword")))) throw new ApiError("RT_NOBEL_ERROR_2004", "Old password error.");
                u.password = pw(str(req, "newPassword"));
                log("PASSWORD changed for " + u.email);
                return null;
            }
            case "userInfo": return userModel(caller(req, sess));
            case "updateUserInfo": {
                User u = caller(req, sess);
                if (req.containsKey("nickName") && req.get("nickName") != null) u.nickName = str(req, "nickName");
                if (req.get("country") != null) u.country = str(req, "country");
                if (req.get("continent") != null) u.continent = str(req, "continent");
                if (req.get("address") != null) u.address = str(req, "address");
                if (req.get("enterpriseName") != null) u.enterpriseName = str(req, "enterpriseName");
                return null;
            }
            case "banner": return list(cat.get("banners"));
            case "locales": {
                List<Object> out = new ArrayList<>();
                for (Object co : list(cat.get("continents"))) {
                    Map<String, Object> c = obj(co);
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("continentId", c.get("continentId")); m.put("continentName", c.get("continentName"));
                    m.put("crossRegional", Boolean.TRUE.equals(c.get("crossRegional")));
                    List<Object> as = new ArrayList<>();
                    for (Object id : list(c.get("areas"))) { Map<String, Object> a = area(((Number) id).intValue()); if (a != null) as.add(areaModel(a)); }
                    m.put("areas", as);
                    out.add(m);
                }
                return out;
            }
            case "getRecommendAreas": {
                List<Object> out = new ArrayList<>();
                for (Object ao : list(cat.get("areas"))) if (Boolean.TRUE.equals(obj(ao).get("isTop"))) out.add(areaModel(obj(ao)));
                return out;
            }
            case "plans": {
                Map<String, Object> a = area((int) num(req, "areaId", 0));
                if (a == null) throw new ApiError("RT_NOBEL_ERROR_2009", "Area id is null.");
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("name", str(a, "name"));
                List<Object> vols = new ArrayList<>();
                for (Object vo : list(a.get("volumes"))) {
                    Map<String, Object> v = obj(vo);
                    Map<String, Object> vm = new LinkedHashMap<>();
                    vm.put("dayVolumeId", v.get("dayVolumeId")); vm.put("packageVolume", v.get("packageVolume"));
                    List<Object> ps = new ArrayList<>();
                    for (Object po : list(v.get("packages"))) {
                        Map<String, Object> p = new LinkedHashMap<>(obj(po));
                        if (!p.containsKey("promotionId")) p.put("promotionId", 0);
                        p.put("packageDescription", description(a));
                        ps.add(p);
                    }
                    vm.put("packages", ps);
                    vols.add(vm);
                }
                m.put("volumes", vols);
                return m;
            }
            case "paymentMethods": {
                User u = caller(req, sess);
                boolean creditTopUp = str(req, "bizType", "").toUpperCase().contains("CREDIT");
                List<Object> out = new ArrayList<>();
                for (Object po : list(cat.get("paymentMethods"))) {
                    Map<String, Object> p = obj(po);
                    String credit = str(p, "credit");
                    if (credit != null && (creditTopUp || !credit.equals(u.userType))) continue;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", p.get("id")); m.put("name", p.get("name"));
                    m.put("logoUrl", "https://api.esim-store.example/static/pay/" + p.get("id") + ".png");
                    m.put("notifyUrl", "https://api.esim-store.example/notify/" + p.get("id"));
                    m.put("title", p.get("title")); m.put("subTitle", p.get("subTitle")); m.put("flag", p.get("flag"));
                    if (credit != null) {
                        Map<String, Object> w = new LinkedHashMap<>();
                        w.put("currencyCode", currency("code")); w.put("balance", u.balance); w.put("currencyId", num(obj(cat.get("currency")), "id", 1));
                        w.put("symbol", currency("symbol")); w.put("balanceFormatter", money(u.balance)); w.put("userId", u.id);
                        w.put("rightUserCreditPayment", true);
                        m.put("obj", w);
                    }
                    out.add(m);
                }
                return out;
            }
            case "createDataPlanOrder": return createOrder("DATA", req, sess);
            case "createTopUpPayment": return createOrder("CREDIT", req, sess);
            case "createTopUpOrder": return createOrder("TOPUP", req, sess);
            case "executePayment": case "executeTopUp": case "payOrderConfirm": return execute(req, sess);
            case "asynOrderStatus": case "asynCreditPlanStatus": case "asynDataPlanStatus": {
                Order o = findOrder(req);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("payStatus", o.payStatus);
                return m;
            }
            case "refundAsync": return refund(req, sess);
            case "submitRedeem": return redeem(req, sess);
            case "getPromotion": {
                User u = caller(req, sess);
                Map<String, Object> p = new LinkedHashMap<>(obj(cat.get("promotion")));
                log("PROMO keyWord=" + query.get("keyWord") + " for " + u.email);
                return p;
            }
            case "getShareCode": {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("shareCode", caller(req, sess).shareCode);
                return m;
            }
            case "getTransactions": {
                User u = caller(req, sess);
                long begin = num(req, "beginTime", 0), end = num(req, "endTime", Long.MAX_VALUE);
                String biz = str(req, "bizType");
                List<Object> all = new ArrayList<>();
                for (Map<String, Object> t : u.ledger) {
                    long ct = num(t, "createTime", 0);
                    if (ct >= begin && ct <= end && (biz == null || biz.isEmpty() || biz.equals(t.get("bizType")))) all.add(t);
                }
                int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : (int) num(req, "pageNum", 1);
                int size = query.containsKey("size") ? Integer.parseInt(query.get("size")) : (int) num(req, "pageSize", 20);
                int from = Math.max(0, (page - 1) * size);
                return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + Math.max(size, 0), all.size())));
            }
            case "getCreditPlan": {
                List<Object> out = new ArrayList<>();
                for (Object po : list(cat.get("creditPlans"))) {
                    Map<String, Object> p = new LinkedHashMap<>(obj(po));
                    p.put("currencyCode", currency("code")); p.put("currencyId", num(obj(cat.get("currency")), "id", 1));
                    out.add(p);
                }
                return out;
            }
            case "getDataOrders": {
                Order o = orders.get(str(req, "orderNo", ""));
                if (o == null || !"DATA".equals(o.kind)) throw new ApiError("RT_NOBEL_ERROR_301", "Order does not exist.");
                List<Object> out = new ArrayList<>();
                for (Object to : list(area(o.areaId).get("topUps"))) {
                    Map<String, Object> t = new LinkedHashMap<>(obj(to));
                    t.put("priceFormatter", money(num(t, "price", 0))); t.put("currencyCode", currency("code"));
                    out.add(t);
                }
                return out;
            }
            case "deviceInfo": {
                Map<String, Object> d = devices.computeIfAbsent(str(req, "deviceId", ""), k -> new LinkedHashMap<>());
                for (String k : new String[]{"email", "modelName", "model", "systemVersion", "appVersion", "eid", "uuid", "supportEsim"}) d.put(k, req.get(k));
                log("DEVICE " + str(req, "deviceId", "") + " " + d);
                return null;
            }
            case "updateDeviceToken": {
                Map<String, Object> d = devices.computeIfAbsent(str(req, "deviceId", ""), k -> new LinkedHashMap<>());
                d.put("deviceToken", str(req, "deviceToken", "")); d.put("channelDeviceToken", str(req, "channelDeviceToken", ""));
                d.put("channelCode", str(req, "channelCode", "")); d.put("userId", str(req, "userId", ""));
                log("PUSH  token " + d.get("channelCode") + " " + d.get("channelDeviceToken") + " for " + d.get("userId"));
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("deviceId", str(req, "deviceId", "")); m.put("deviceToken", d.get("deviceToken")); m.put("channelDeviceToken", d.get("channelDeviceToken"));
                return m;
            }
            case "updateAppVersion": {
                Map<String, Object> v = obj(cat.get("appVersion"));
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("updateVersion", num(req, "currentVersionCode", 0) < num(v, "latestVersionCode", 0));
                m.put("latestVersionName", v.get("latestVersionName")); m.put("appSize", v.get("appSize")); m.put("updateContent", v.get("updateContent"));
                return m;
            }
            case "collectFeedback": {
                String text = str(req, "feedback", "");
                if (text.trim().isEmpty()) throw new ApiError("RT_NOBEL_ERROR_2007", "User feedback failed.");
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("email", str(req, "email")); f.put("feedback", text); f.put("time", System.currentTimeMillis());
                feedback.add(f);
                log("FEEDBACK from " + str(req, "email") + ": " + text);
                return null;
            }
            default: throw new ApiError("RT_NOBEL_ERROR_401", "Unknown method " + name);
        }
    }

    static Object login(Map<String, Object> req, Session sess) {
        String email = str(req, "email", "");
        if (email.isEmpty()) email = str(req, "emailH5", "");
        String type = str(req, "loginType", "ACCOUNT_LOGIN");
        if (email.isEmpty()) throw new ApiError("RT_NOBEL_ERROR_1005", "Please enter email and password.");
        User u = byEmail(email);
        // The portal's sign-in (WebJsBridge): after loginWithOauth on this key session, the login carries the portal's source tag, not a password.
        boolean portal = u != null && sess != null && u.email.equals(sess.vouched) && "examplesim".equals(pw(str(req, "password")));
        if (("ACCOUNT_LOGIN".equals(type) || req.get("password") != null) && !portal) {
            if (req.get("password") == null) throw new ApiError("RT_NOBEL_ERROR_1032", "Please enter the password.");
            if (u == null) throw new ApiError("RT_NOBEL_ERROR_1002", "The email is not registered, please sign up.");
            if (u.password == null || !u.password.equals(pw(str(req, "password")))) throw new ApiError("RT_NOBEL_ERROR_1006", "Login failed, your password was entered incorrectly.");
        } else if (u == null) {
            // Google / Facebook sign-in: the SDK vouched for the email; first sign-in creates the account.
            u = newUser(email, null);
            log("USER  created " + email + " by " + type);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        signIn(u, req, sess, out);
        return out;
    }

    static Object loginWithOauth(Map<String, Object> req, Session sess) {
        String email = str(req, "emailH5", "");
        if (email.isEmpty()) throw new ApiError("RT_NOBEL_ERROR_1005", "Please enter email and password.");
        User u = byEmail(email);
        if (u == null) {
            if (num(req, "createNewUser", 0) != 1) throw new ApiError("RT_NOBEL_ERROR_1002", "The email is not registered, please sign up.");
            u = newUser(email, null);
            log("USER  created " + email + " by " + str(req, "type", "oauth"));
        }
        if (sess != null) sess.vouched = u.email;
        Map<String, Object> out = new LinkedHashMap<>();
        signIn(u, req, sess, out);
        return out;
    }

    static Object register(Map<String, Object> req) {
        String email = str(req, "email", "");
        if (email.isEmpty() || !email.contains("@") || req.get("password") == null) throw new ApiError("RT_NOBEL_ERROR_1025", "Password is null or Enter a valid email address.");
        if (byEmail(email) != null) throw new ApiError("RT_NOBEL_ERROR_1001", "The email has been registered.");
        checkCode(email, "REGISTER", str(req, "verifyCode"));
        codes.remove(email.toLowerCase() + "|REGISTER");
        newUser(email, str(req, "password"));
        log("USER  registered " + email);
        return null;
    }

    static Object verificationCode(Map<String, Object> req) {
        String email = str(req, "email", "");
        String type = str(req, "codeType", "FINDPASSWORD");
        if (email.isEmpty() || !email.contains("@")) throw new ApiError("RT_NOBEL_ERROR_2002", "Check code send fail.");
        if ("REGISTER".equals(type) && byEmail(email) != null) throw new ApiError("RT_NOBEL_ERROR_1001", "The email has been registered.");
        if ("FINDPASSWORD".equals(type) && byEmail(email) == null) throw new ApiError("RT_NOBEL_ERROR_1028", "The email is not registered, please sign up.");
        String code = String.format("%06d", RND.nextInt(1_000_000));
        codes.put(email.toLowerCase() + "|" + type, new String[]{code, String.valueOf(System.currentTimeMillis() + 5 * 60_000L)});
        log("CODE  " + email + " " + type + " " + code);
        return null;
    }

    static Object createOrder(String kind, Map<String, Object> req, Session sess) {
        if (str(req, "email", "").isEmpty() && "DATA".equals(kind)) throw new ApiError("RT_NOBEL_EMAIL_402", "The email is empty when the user places an order.");
        User u = caller(req, sess);
        int method = (int) num(req, "payMethod", 0);
        Map<String, Object> pm = paymentMethod(method);
        if (pm == null) throw new ApiError("RT_NOBEL_ERROR_3004", "Payment methods is not exist.");
        Order o = new Order();
        o.kind = kind; o.email = u.email; o.payMethod = method; o.createTime = System.currentTimeMillis();
        o.packageId = (int) num(req, "packageId", 0);
        long amount = num(req, "amount", -1);
        if ("DATA".equals(kind)) {
            Object[] f = findPackage((int) num(req, "dayVolumeId", 0), (int) num(req, "dayId", 0));
            if (f == null) throw new ApiError("RT_NOBEL_ERROR_1022", "Data plan invalid.");
            Map<String, Object> a = obj(f[0]), v = obj(f[1]), p = obj(f[2]);
            o.areaId = (int) num(a, "id", 0); o.dayVolumeId = (int) num(v, "dayVolumeId", 0); o.dayId = (int) num(p, "dayId", 0);
            o.packageId = (int) num(p, "packageId", 0); o.day = (int) num(p, "day", 0); o.volumeMb = num(v, "packageVolume", 0);
            o.price = cost(p);
        } else if ("CREDIT".equals(kind)) {
            Map<String, Object> plan = null;
            for (Object po : list(cat.get("creditPlans"))) if (num(obj(po), "packageId", 0) == o.packageId) plan = obj(po);
            if (plan != null) { o.price = num(plan, "price", 0); o.credit = num(plan, "amount", 0); }
            else if (amount > 0) { o.price = amount; o.credit = amount; }
            else throw new ApiError("RT_NOBEL_ERROR_1022", "Data plan invalid.");
            if (str(pm, "credit") != null) throw new ApiError("RT_NOBEL_ERROR_3004", "Payment methods is not exist.");
        } else {
            Order target = orders.get(str(req, "orderNo", ""));
            if (target == null || !"DATA".equals(target.kind)) throw new ApiError("RT_NOBEL_ERROR_301", "Order does not exist.");
            if (!target.email.equals(u.email)) throw new ApiError("RT_NOBEL_ERROR_302", "The order does not belong to you.");
            Map<String, Object> top = null;
            for (Object to : list(area(target.areaId).get("topUps"))) if (num(obj(to), "packageId", 0) == o.packageId) top = obj(to);
            if (top == null) throw new ApiError("RT_NOBEL_ERROR_1023", "Data plan resource does not exit.");
            o.targetOrderId = target.orderId; o.areaId = target.areaId; o.price = num(top, "price", 0);
            o.volumeMb = num(top, "dataVolume", 0); o.day = (int) num(top, "dayCount", 0);
        }
        if (amount >= 0 && amount != o.price) throw new ApiError("RT_NOBEL_ERROR_304", "Order price does not match.");
        String credit = str(pm, "credit");
        if (credit != null) {
            if (!credit.equals(u.userType)) throw new ApiError("RT_NOBEL_ERROR_3004", "Payment methods is not exist.");
            if (u.balance < o.price) throw new ApiError("RT_NOBEL_ERROR_6008", "Insufficient balance, please recharge your account.");
        }
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        o.orderId = String.format("RT%s%05d", day, nextOrder);
        o.payOrderNo = String.format("PAY%s%05d", day, nextOrder++);
        orders.put(o.orderId, o);
        payOrders.put(o.payOrderNo, o);
        if (credit != null) {
            pay(o, "credit balance");
        } else if (method == 2) {
            o.token = "alipays://platformapi/startapp?saId=10000007&qrcode=https://api.esim-store.example/pay/" + o.payOrderNo;
        } else if (method == 6) {
            o.token = "pi_" + o.payOrderNo + "_secret_" + Long.toHexString(RND.nextLong() & Long.MAX_VALUE);
        } else {
            o.token = "https://api.esim-store.example/pay/" + o.payOrderNo;
        }
        log("ORDER " + o.orderId + " " + kind + " " + money(o.price) + " by " + u.email + " method " + method + " -> " + o.payStatus);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("orderId", o.orderId); m.put("payOrderNo", o.payOrderNo); m.put("token", o.token); m.put("status", o.payStatus);
        m.put("currency", currency("code")); m.put("goods", goods(o)); m.put("next", o.token == null ? null : "PAY"); m.put("currencyName", currency("code"));
        return m;
    }

    /** A seeded user's eSIM (catalogue.json users[].esims): bought and paid as createOrder and pay do, then put in its state. */
    static void seedEsim(User u, Map<String, Object> e) {
        Map<String, Object> req = new LinkedHashMap<>();
        req.put("email", u.email); req.put("payMethod", 4L); req.put("dayId", e.get("dayId"));
        Order o = orders.get(str(obj(createOrder("DATA", req, null)), "orderId"));
        pay(o, "seed");
        o.esimStatus = str(e, "status"); o.esimState = str(e, "state"); o.usedMb = num(e, "usedMb", 0);
        o.expiresTime = e.containsKey("expiresInDays") ? o.paidTime + num(e, "expiresInDays", 0) * 86_400_000L : 0;
        o.createTime = o.paidTime -= 30L * 86_400_000L;   // bought a month before
    }

    static String goods(Order o) {
        Map<String, Object> a = area(o.areaId);
        if ("CREDIT".equals(o.kind)) return "Credit " + money(o.credit);
        return (a == null ? "" : str(a, "name") + " ") + volume(o) + " / " + o.day + " days";
    }

    static String volume(Order o) { return o.volumeMb >= 1024 ? o.volumeMb / 1024 + "GB" : o.volumeMb + "MB"; }

    /** A ledger row's ext values for a row about a plan: its area, days and volume. */
    static Map<String, Object> planValues(Order o) {
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, Object> a = area(o.areaId);
        values.put("areaName", a == null ? null : str(a, "name")); values.put("day", o.day); values.put("dataVolume", o.volumeMb);
        return values;
    }

    /** Marks an order paid: credit methods deduct the balance; data orders get their eSIM; top-ups add to it. */
    static void pay(Order o, String how) {
        if ("PAID".equals(o.payStatus)) return;
        User u = byEmail(o.email);
        Map<String, Object> pm = paymentMethod(o.payMethod);
        if (pm != null && str(pm, "credit") != null) ledger(u, "CONSUME", -o.price, o.orderId, "DATA".equals(o.kind) ? "Data plan" : "Top-up", planValues(o));
        o.payStatus = "PAID";
        o.paidTime = System.currentTimeMillis();
        o.expiresTime = o.paidTime + 180L * 86_400_000L;
        if ("DATA".equals(o.kind)) {
            o.esimStatus = "PENDING"; o.esimState = "To be installed";
            o.iccid = "8985200" + String.format("%012d", Math.abs(RND.nextLong()) % 1_000_000_000_000L);
            o.ac = "LPA:1$smdp.esim-store.example$" + UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase();
        } else if ("CREDIT".equals(o.kind)) {
            ledger(u, "RECHARGE", o.credit, o.orderId, "Credit top-up", null);
        } else {
            Order target = orders.get(o.targetOrderId);
            target.volumeMb += o.volumeMb;
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("orderNo", o.orderId); t.put("dataVolume", o.volumeMb); t.put("dayCount", o.day); t.put("dataPlanType", 1);
            t.put("price", o.price); t.put("createTime", o.paidTime); t.put("priceFormatter", money(o.price));
            t.put("currencyCode", currency("code")); t.put("type", "TOPUP");
            target.topUps.add(t);
        }
        log("PAID  " + o.orderId + " (" + o.payOrderNo + ") " + money(o.price) + " by " + how);
    }

    static Order findOrder(Map<String, Object> req) {
        Order o = orders.get(str(req, "orderId", ""));
        if (o == null) o = payOrders.get(str(req, "payOrderNo", ""));
        if (o == null) o = payOrders.get(str(req, "orderId", ""));
        if (o == null) o = orders.get(str(req, "payOrderNo", ""));
        if (o == null) throw new ApiError("RT_NOBEL_ERROR_301", "Order does not exist.");
        return o;
    }

    /** executePayment / executeTopUp / payOrderConfirm: the processor's answer (a card, a PayerID) pays the order. */
    static Object execute(Map<String, Object> req, Session sess) {
        Order o = findOrder(req);
        User u = caller(req, sess);
        if (!o.email.equals(u.email)) throw new ApiError("RT_NOBEL_ERROR_302", "The order does not belong to you.");
        if ("PAID".equals(o.payStatus)) throw new ApiError("RT_NOBEL_ERROR_305", "Order has been paid");
        if (!"NONPAY".equals(o.payStatus)) throw new ApiError("RT_NOBEL_ERROR_303", "Order`s status is error.");
        if (req.get("amount") != null && num(req, "amount", 0) != o.price) throw new ApiError("RT_NOBEL_ERROR_304", "Order price does not match.");
        Map<String, Object> card = req.get("creditCardInfo") instanceof Map ? obj(req.get("creditCardInfo")) : null;
        String info = str(req, "paymentInfo", "");
        if (card != null && !str(card, "encryptedCardNumber", "").isEmpty()) pay(o, "card " + str(card, "holderName", ""));
        else if (!info.isEmpty()) pay(o, "payer " + info);
        else throw new ApiError("RT_NOBEL_ERROR_3003", "Payment failed, please try again.");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("orderId", o.orderId); m.put("status", o.payStatus); m.put("currencyName", currency("code"));
        return m;
    }

    static Object refund(Map<String, Object> req, Session sess) {
        User u = caller(req, sess);
        Order o = findOrder(req);
        if (!o.email.equals(u.email)) throw new ApiError("RT_NOBEL_ERROR_302", "The order does not belong to you.");
        if (!"PAID".equals(o.payStatus) || !"DATA".equals(o.kind) || !"PENDING".equals(o.esimStatus)) throw new ApiError("RT_NOBEL_ERROR_303", "Order`s status is error.");
        o.esimStatus = "CANCELED"; o.esimState = "Refunded";
        Map<String, Object> pm = paymentMethod(o.payMethod);
        if (pm != null && str(pm, "credit") != null) {
            Map<String, Object> values = planValues(o);
            values.put("extContent", str(req, "refundReason"));
            ledger(u, "REFUND", o.price, o.orderId, "Refund", values);
            o.payStatus = "REFUNDED";
        } else {
            o.payStatus = "REFUNDING";
        }
        log("REFUND " + o.orderId + " -> " + o.payStatus + " reason: " + str(req, "refundReason"));
        return null;
    }

    static Object redeem(Map<String, Object> req, Session sess) {
        User u = caller(req, sess);
        String code = str(req, "code", "").trim().toUpperCase();
        Map<String, Object> p = null;
        for (Object po : list(cat.get("promoCodes"))) if (str(obj(po), "code", "").equalsIgnoreCase(code)) p = obj(po);
        if (p == null) throw new ApiError("RT_NOBEL_ERROR_6007", "Promo code not found.");
        if (Boolean.TRUE.equals(p.get("expired"))) throw new ApiError("RT_NOBEL_ERROR_6015", "This promo code has expired.");
        if (u.usedPromos.contains(code)) throw new ApiError("RT_NOBEL_ERROR_6010", "Promo code has already been used.");
        if (promoUses.getOrDefault(code, 0) >= num(p, "limit", 0)) throw new ApiError("RT_NOBEL_ERROR_6018", "Code redemption limit has been reached.");
        promoUses.merge(code, 1, Integer::sum);
        u.usedPromos.add(code);
        String bizId = "RD" + System.currentTimeMillis();
        ledger(u, "REDEEM", num(p, "redeemValue", 0), bizId, "Promo code " + code, null);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("bizId", bizId); m.put("redeemType", str(p, "redeemType")); m.put("redeemValue", num(p, "redeemValue", 0));
        return m;
    }

    // ---- "my eSIMs" list ----
    static Map<String, Object> eCardOrders(HttpExchange ex, Map<String, Object> req, Session sess) {
        String token = null;
        for (String h : new String[]{"Authorization", "token", "accessToken", "access_token", "Access-Token", "X-Access-Token", "X-Token", "h5-token", "H5-Token"}) {
            String v = ex.getRequestHeaders().getFirst(h);
            if (v != null && !v.isEmpty()) { token = v.startsWith("Bearer ") ? v.substring(7) : v; break; }
        }
        if (token == null) token = str(req, "token");
        String email = token == null ? null : tokenUser.get(token.trim());
        if (email == null && sess != null) email = sess.email;
        Map<String, Object> r = new LinkedHashMap<>();
        User u = byEmail(email);
        if (u == null) {
            log("ERROR ecard/orders 401 unknown token " + token + " headers " + ex.getRequestHeaders().keySet());
            r.put("code", 401); r.put("msg", "Invalid token, please log in again."); r.put("errorCode", "401"); r.put("errorMsg", "Invalid token"); r.put("data", null);
            return r;
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<Object> valid = new ArrayList<>(), invalid = new ArrayList<>();
        for (Order o : orders.values()) {
            if (!o.email.equals(u.email) || !"DATA".equals(o.kind) || o.esimStatus == null) continue;
            Map<String, Object> a = area(o.areaId);
            Map<String, Object> m = new LinkedHashMap<>();
            boolean canceled = "CANCELED".equals(o.esimStatus);
            m.put("areaName", str(a, "name")); m.put("orderNo", o.orderId); m.put("orderStatus", o.esimStatus);
            m.put("orderState", o.esimState);
            m.put("orderTime", utc.format(new Date(o.createTime))); m.put("pushOrderTime", utc.format(new Date(o.paidTime)));
            m.put("pushOrderNo", o.payOrderNo);
            m.put("expiredTime", o.expiresTime == 0 ? null : utc.format(new Date(o.expiresTime)));
            m.put("lastActivationTime", utc.format(new Date(o.paidTime + 180L * 86_400_000L)));
            m.put("cancelTime", canceled ? utc.format(new Date()) : null);
            m.put("activeType", 1); m.put("orderUsage", o.usedMb * 1024L * 1024L); m.put("totalVolume", o.volumeMb * 1024L * 1024L);
            m.put("purchaseQuantity", 1); m.put("language", str(req, "language", "en"));
            m.put("dataPlanId", o.dayId); m.put("productId", o.packageId); m.put("dataPlanType", "QUANTIFY");
            m.put("dataPlanName", volume(o)); m.put("duration", o.day); m.put("dataPlanLocation", str(a, "name"));
            m.put("dataPlanDescription", str(a, "network") + " " + str(a, "localOperator")); m.put("voiceSmsDescription", null);
            m.put("extraInfo", null); m.put("callEnable", 0); m.put("cancellationType", canceled ? 1 : 0);
            m.put("iccid", o.iccid); m.put("ac", o.ac); m.put("uniqueDeviceId", null);
            List<Object> nets = new ArrayList<>();
            for (Object no : list(a.get("networks"))) {
                Map<String, Object> n = obj(no);
                Map<String, Object> ln = new LinkedHashMap<>();
                ln.put("locationName", n.get("areaName"));
                ln.put("locationLogo", "https://api.esim-store.example/static/area/" + o.areaId + "-logo.png");
                ln.put("productId", o.packageId);
                List<Object> ops = new ArrayList<>();
                for (Object op : list(n.get("operatorList"))) {
                    Map<String, Object> x = new LinkedHashMap<>(obj(op));
                    x.put("locationId", o.areaId);
                    ops.add(x);
                }
                ln.put("operatorList", ops);
                nets.add(ln);
            }
            m.put("locationNetworkList", nets);
            (canceled || "OVERDUE".equals(o.esimStatus) ? invalid : valid).add(m);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("validList", valid); data.put("invalidList", invalid);
        r.put("code", 200); r.put("msg", "success"); r.put("errorMsg", ""); r.put("errorCode", ""); r.put("data", data);
        log("OK    ecard/orders for " + u.email + ": " + valid.size() + " valid, " + invalid.size() + " invalid");
        return r;
    }

    // ---- small helpers ----
    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    static String str(Map<String, Object> m, String k) { Object v = m == null ? null : m.get(k); return v == null ? null : String.valueOf(v); }

    static String str(Map<String, Object> m, String k, String def) { String v = str(m, k); return v == null ? def : v; }

    static long num(Map<String, Object> m, String k, long def) {
        Object v = m == null ? null : m.get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) try { return Long.parseLong(((String) v).trim()); } catch (NumberFormatException ignored) { }
        return def;
    }

    /** A minimal JSON reader and writer (objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double). */
    static class Json {
        final String s; int i;
        Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != j.s.length()) throw new IllegalArgumentException("trailing text at " + j.i);
            return v;
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws(); String k = string(); ws();
                    if (s.charAt(i++) != ':') throw new IllegalArgumentException("':' expected at " + i);
                    m.put(k, value()); ws();
                    char d = s.charAt(i++);
                    if (d == '}') return m;
                    if (d != ',') throw new IllegalArgumentException("',' expected at " + i);
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value()); ws();
                    char d = s.charAt(i++);
                    if (d == ']') return l;
                    if (d != ',') throw new IllegalArgumentException("',' expected at " + i);
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw new IllegalArgumentException("value expected at " + st);
            if (n.contains(".") || n.contains("e") || n.contains("E")) return Double.parseDouble(n);
            return Long.parseLong(n);
        }

        String string() {
            if (s.charAt(i) != '"') throw new IllegalArgumentException("string expected at " + i);
            i++;
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        static void write(StringBuilder b, Object v) {
            if (v == null) b.append("null");
            else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, o);
                }
                b.append(']');
            } else if (v instanceof Number || v instanceof Boolean) b.append(v);
            else quote(b, String.valueOf(v));
        }

        static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c == '\r') b.append("\\r");
                else if (c == '\t') b.append("\\t");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
