// Stands in for the app's backend server (registration, catalogue, campaigns, rewards, operator billing, usage, analytics): a JDK HTTP server on 127.0.0.1.
package com.meltario.stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers every path that RequestExecutor posts to. Tests drive it through codeFor, otpFor, markPaid,
 * setMinAppVersion, revoke, suspend, setOperator, forceStatus (outages) and read what the app sent through
 * recorded, isCompleted, usageFor and usageForContent.
 */
public class BackendServer {

    interface Route {
        JSONObject handle(JSONObject body) throws Exception;
    }

    /** An error reply: {"error":{"message","errorCode"[,"updateUrl"]}} with an HTTP status. */
    static class Reply extends Exception {
        final int status;
        final int errorCode;
        String updateUrl;

        Reply(int status, String message, int errorCode) {
            super(message);
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    private static final long DAY = 24L * 3600 * 1000;

    private final HttpServer server;
    private final Map<String, Route> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger ids = new AtomicInteger(1000);
    private final Map<String, String> codes = new ConcurrentHashMap<>();        // phone number -> SMS code
    private final Map<String, String> guids = new ConcurrentHashMap<>();        // phone number -> external user GUID
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();    // phone number or GUID -> user
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>(); // auth token -> user
    private final Map<String, String> sessionVersions = new ConcurrentHashMap<>(); // auth token -> app version signed in with
    private final Map<String, Integer> operators = new ConcurrentHashMap<>();   // line -> operator id set by a test
    private volatile String minAppVersion;                                      // older apps are told to upgrade (308)
    private volatile String updateUrl;
    private final Map<String, Reply> forced = new ConcurrentHashMap<>();        // path -> error to answer
    private final Map<String, List<JSONObject>> records = new ConcurrentHashMap<>();
    private final Map<String, String> completions = new ConcurrentHashMap<>();  // claimId -> completedOn
    private final Map<Integer, Long> usage = new ConcurrentHashMap<>();         // campaignId -> bytes
    private final Map<Integer, Long> contentUsage = new ConcurrentHashMap<>();  // contentId -> bytes
    private final Map<String, String> otps = new ConcurrentHashMap<>();         // token/campaignId -> OTP
    private final Map<Integer, JSONObject> purchases = new ConcurrentHashMap<>();
    private final JSONArray catalog = new JSONArray();
    private final Map<String, Map<Integer, JSONObject>> claims = new ConcurrentHashMap<>(); // userId -> campaignId -> claim
    private final List<JSONObject> places = new java.util.concurrent.CopyOnWriteArrayList<>(); // near-me places
    private final JSONArray amounts = new JSONArray();
    private final JSONArray amountRanges = new JSONArray();
    private volatile int magnifyBalance = -1;                                   // top-up limit, -1: none
    private volatile long paymentWindow = 10 * 60 * 1000L;                      // an unpaid purchase fails after this
    private final Map<String, JSONArray> roamingPacks = new ConcurrentHashMap<>(); // device id -> roaming packs

    private BackendServer() throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "BackendServer");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serve);
        routes.put("auth/authenticate", this::authenticate);
        routes.put("auth/verifyCode", b -> register(verifiedNumber(b), b));
        routes.put("auth/external/authenticate", this::sendCode);
        routes.put("auth/external/verify", b -> new JSONObject().put("userGUID",
                guids.computeIfAbsent(verifiedNumber(b), n -> UUID.randomUUID().toString())).put("isTestUser", false));
        routes.put("catalog", b -> {
            JSONObject user = user(b);
            return new JSONObject().put("offers", catalogFor(user)).put("operatorId", operatorOf(user))
                    .put("serverTime", time(System.currentTimeMillis()));
        });
        routes.put("offers/claim", this::claim);
        routes.put("offers/nearby", this::nearby);
        routes.put("topup/amounts", b -> {
            user(b);
            return new JSONObject().put("amounts", amounts).put("amountRanges", amountRanges).put("magnifyBalance", magnifyBalance);
        });
        routes.put("campaign/complete", this::completeCampaign);
        routes.put("rewards/topup", this::topUp);
        routes.put("billing/purchase", this::requestPurchase);
        routes.put("billing/validate", this::validatePurchase);
        routes.put("billing/verify", b -> verify(b, true));
        routes.put("subscriptions/verify", b -> verify(b, false));
        routes.put("usage/upload", this::addUsage);
        routes.put("mpcc/activePacks", b -> {
            if (b.optString("deviceId").isEmpty()) throw new Reply(400, "deviceId required", 0);
            JSONArray packs = roamingPacks.get(b.getString("deviceId"));
            return new JSONObject().put("status", 1).put("packs", packs == null ? new JSONArray() : packs);
        });
        routes.put("analytics", b -> record("analytics", b));
        routes.put("stats/api", b -> record("stats/api", b));
        addOffer(1, "claim-1", "Sponsored app data", "SPONSORED", null);
        addOffer(2, "claim-2", "Data pack 1 GB", "DATAPACK", new JSONObject().put("productId", "pack-1gb").put("price", "10000").put("recurring", false));
        addOffer(3, "claim-3", "Weekly data pack", "SUBSCRIPTION", new JSONObject().put("productId", "pack-weekly").put("price", "25000").put("recurring", true));
        addApp(3, "com.example.video", "Video");
        addPlace(1, "Corner Cafe", "12 Main Street", 10.7769, 106.7009);
        addPlace(1, "Central Market", "1 Market Square", 10.7725, 106.6980);
        int[] values = {50, 100, 200, 500, 1000, 2000};
        for (int i = 0; i < values.length; i++) {
            amounts.put(new JSONObject().put("code", String.valueOf(90 + i)).put("name", "AirTime").put("amount", values[i]).put("data", values[i] * 30L));
        }
        amountRanges.put(new JSONObject().put("min", 100).put("max", 1000).put("step", 1));
    }

    /** Starts on a free port and points the app at it (system property freeway.base_url). */
    public static BackendServer start() throws IOException, JSONException {
        BackendServer backend = new BackendServer();
        backend.server.start();
        System.setProperty("freeway.base_url", "http://127.0.0.1:" + backend.server.getAddress().getPort() + "/");
        System.setProperty("freeway.public_ip_url", "http://127.0.0.1:" + backend.server.getAddress().getPort() + "/ip");
        return backend;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("freeway.base_url");
        System.clearProperty("freeway.public_ip_url");
    }

    /** The SMS code last issued to the number, or null. */
    public String codeFor(String phoneNumber) {
        return codes.get(phoneNumber);
    }

    /** The OTP sent for the latest purchase request of the campaign, or null. */
    public String otpFor(int campaignId) {
        for (Map.Entry<String, String> e : otps.entrySet()) {
            if (e.getKey().endsWith("/" + campaignId)) return e.getValue();
        }
        return null;
    }

    /** The operator confirms payment of the purchase; until then it stays pending. */
    public boolean markPaid(int purchaseId) throws JSONException {
        JSONObject purchase = purchases.get(purchaseId);
        if (purchase == null) return false;
        long now = System.currentTimeMillis();
        synchronized (purchase) {
            purchase.put("paid", true).put("purchasedOn", time(now)).put("expiringOn", time(now + 30 * DAY)).put("expiresAt", now + 30 * DAY);
        }
        return true;
    }

    /** The operator pauses (e.g. for want of balance) or resumes a paid subscription. */
    public boolean setPaused(int purchaseId, boolean paused) throws JSONException {
        JSONObject purchase = purchases.get(purchaseId);
        if (purchase == null) return false;
        synchronized (purchase) {
            purchase.put("paused", paused);
        }
        return true;
    }

    /** The paid subscription runs out now: checks answer invalid with code 1 (expired). */
    public boolean expire(int purchaseId) throws JSONException {
        JSONObject purchase = purchases.get(purchaseId);
        if (purchase == null) return false;
        synchronized (purchase) {
            purchase.put("expiresAt", System.currentTimeMillis() - 1);
        }
        return true;
    }

    /** How long the operator waits for payment before an unpaid purchase fails. */
    public void setPaymentWindow(long millis) {
        paymentWindow = millis;
    }

    /** The latest purchase id opened for the campaign, or 0. */
    public int purchaseIdFor(int campaignId) {
        int id = 0;
        for (JSONObject purchase : purchases.values()) {
            if (purchase.optInt("campaignId") == campaignId) id = Math.max(id, purchase.optInt("purchaseId"));
        }
        return id;
    }

    /** An app whose data the offer covers; returns the content id its usage is counted under. */
    public int addApp(int campaignId, String packageName, String appName) throws JSONException {
        int contentId = ids.incrementAndGet();
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject offer = catalog.getJSONObject(i);
            if (offer.getInt("campaignId") != campaignId) continue;
            if (!offer.has("offers")) offer.put("offers", new JSONArray());
            offer.getJSONArray("offers").put(new JSONObject().put("packageName", packageName).put("appName", appName).put("contentId", contentId));
        }
        return contentId;
    }

    /** A place near which the campaign's data is sponsored. */
    public void addPlace(int campaignId, String name, String address, double latitude, double longitude) throws JSONException {
        places.add(new JSONObject().put("campaignId", campaignId).put("name", name).put("address", address)
                .put("latitude", latitude).put("longitude", longitude));
    }

    /** The operator offers the line of deviceId a roaming data pack; active: the subscriber has turned it on. */
    public void addRoamingPack(String deviceId, String packId, boolean active) throws JSONException {
        roamingPacks.computeIfAbsent(deviceId, d -> new JSONArray()).put(new JSONObject().put("packId", packId).put("active", active));
    }

    /** The most a top-up may be (-1: no limit). */
    public void setMagnifyBalance(int limit) {
        magnifyBalance = limit;
    }

    /** Requests from an app older than version (sent as appVersion, or signed in with) get 308 with updateUrl. */
    public void setMinAppVersion(String version, String url) {
        minAppVersion = version;
        updateUrl = url;
    }

    /** The token is no longer valid: every user route answers 401 to it. */
    public void revoke(String token) {
        sessions.remove(token);
    }

    /** The user's account is suspended: every user route answers 402 to its tokens. */
    public void suspend(String userId) throws JSONException {
        for (JSONObject user : users.values()) {
            synchronized (user) {
                if (user.optString("userId").equals(userId)) user.put("suspended", true);
            }
        }
    }

    /** The operator of the line (a phone number, or the GUID a device signed in with); 0: none supported. */
    public void setOperator(String line, int operatorId) {
        operators.put(line, operatorId);
    }

    /** Answers every later request to path with status (0 ends it), as in an outage. */
    public void forceStatus(String path, int status) {
        forceStatus(path, status, 0, null);
    }

    /** The same, with the error's errorCode and, for an upgrade (308), the updateUrl of the new version. */
    public void forceStatus(String path, int status, int errorCode, String updateUrl) {
        Reply reply = new Reply(status, "Forced status", errorCode);
        reply.updateUrl = updateUrl;
        if (status == 0) forced.remove(path);
        else forced.put(path, reply);
    }

    /** The bodies posted to a recording path ("analytics", "stats/api", "auth/authenticate"). */
    public List<JSONObject> recorded(String path) {
        List<JSONObject> list = records.get(path);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public boolean isCompleted(String claimId) {
        return completions.containsKey(claimId);
    }

    public long usageFor(int campaignId) {
        return usage.getOrDefault(campaignId, 0L);
    }

    public long usageForContent(int contentId) {
        return contentUsage.getOrDefault(contentId, 0L);
    }

    public void addOffer(int campaignId, String claimId, String name, String type, JSONObject plan) throws JSONException {
        JSONObject offer = new JSONObject().put("campaignId", campaignId).put("claimId", claimId).put("name", name).put("type", type);
        catalog.put(plan == null ? offer : offer.put("plans", new JSONArray().put(plan.put("appStoreProductId", plan.optString("productId")))));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        int status = 200;
        String text;
        try {
            if (path.equals("ip")) {
                text = exchange.getRemoteAddress().getAddress().getHostAddress();
            } else {
                Route route = routes.get(path);
                if (route == null) throw new Reply(404, "Unknown path " + path, 0);
                Reply forcedReply = forced.get(path);
                if (forcedReply != null) throw forcedReply;
                String body = read(exchange.getRequestBody());
                JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
                String version = request.optString("appVersion", sessionVersions.getOrDefault(request.optString("token"), ""));
                if (minAppVersion != null && !version.isEmpty() && older(version, minAppVersion)) {
                    Reply upgrade = new Reply(308, "A new version of the app is required", 0);
                    upgrade.updateUrl = updateUrl;
                    throw upgrade;
                }
                text = route.handle(request).toString();
            }
        } catch (Reply r) {
            status = r.status;
            text = error(r.getMessage(), r.errorCode, r.updateUrl);
        } catch (JSONException e) {
            status = 400;
            text = error("Malformed request: " + e.getMessage(), 0, null);
        } catch (Exception e) {
            status = 500;
            text = error(String.valueOf(e), 0, null);
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", path.equals("ip") ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** With phoneNumber: sends a code to it. With userGUID (external or device identity): signs the user in. */
    private JSONObject authenticate(JSONObject body) throws Exception {
        record("auth/authenticate", body);
        if (!body.optString("phoneNumber").isEmpty()) return sendCode(body);
        String guid = body.optString("userGUID");
        if (guid.isEmpty()) throw new Reply(400, "phoneNumber or userGUID required", 0);
        return register(guid, body);
    }

    private JSONObject sendCode(JSONObject body) throws Exception {
        String number = body.optString("phoneNumber");
        if (number.isEmpty()) throw new Reply(400, "phoneNumber required", 0);
        codes.put(number, String.format(Locale.US, "%04d", random.nextInt(10000)));
        return new JSONObject().put("message", "Verification code sent");
    }

    /** The number whose pending code the body carries; the code is used up. */
    private String verifiedNumber(JSONObject body) throws Reply {
        String number = body.optString("phoneNumber");
        String code = codes.get(number);
        if (code == null || !code.equals(body.optString("code"))) throw new Reply(401, "Invalid verification code", 2);
        codes.remove(number);
        return number;
    }

    private JSONObject register(String key, JSONObject body) throws JSONException {
        JSONObject user = users.get(key);
        boolean isNew = user == null;
        if (isNew) {
            String userId = String.valueOf(ids.incrementAndGet());
            user = new JSONObject().put("userId", userId).put("customerId", "C" + userId).put("line", key)
                    .put("isTestUser", body.optBoolean("isTestUser")).put("balance", 0L);
            users.put(key, user);
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        sessionVersions.put(token, body.optString("appVersion"));
        return new JSONObject().put("userId", user.getString("userId")).put("customerId", user.getString("customerId"))
                .put("token", token).put("isTestUser", user.getBoolean("isTestUser")).put("isNewUser", isNew)
                .put("isSubscriptionSupported", true).put("clientConfig", new JSONObject())
                .put("serverTime", time(System.currentTimeMillis()));
    }

    private JSONObject user(JSONObject body) throws Reply {
        JSONObject user = sessions.get(body.optString("token"));
        if (user == null) throw new Reply(401, "Invalid access token", 0);
        if (user.optBoolean("suspended")) throw new Reply(402, "Account suspended", 0);
        return user;
    }

    /** A number's operator is told by its two-digit prefix; other lines have none unless a test set one. */
    private int operatorOf(JSONObject user) {
        String line = user.optString("line");
        Integer set = operators.get(line);
        if (set != null) return set;
        return line.matches("\\d{2,}") ? Integer.parseInt(line.substring(0, 2)) : 0;
    }

    /** Dotted versions compared part by part as numbers: 2.0 is older than 2.1 and 10.0. */
    private static boolean older(String version, String than) {
        String[] a = version.split("\\."), b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private JSONObject completeCampaign(JSONObject body) throws Exception {
        user(body);
        String claimId = body.optString("claimId");
        String now = time(System.currentTimeMillis());
        if (claimId.isEmpty()) return new JSONObject().put("status", 0).put("serverTime", now);
        return new JSONObject().put("status", 1).put("completedOn", completions.computeIfAbsent(claimId, c -> now)).put("serverTime", now);
    }

    private JSONObject topUp(JSONObject body) throws Exception {
        JSONObject user = user(body);
        long amount = body.optLong("amount", -1);
        if (amount <= 0 || body.optString("type").isEmpty()) throw new Reply(400, "type and a positive amount required", 0);
        synchronized (user) {
            user.put("balance", user.getLong("balance") + amount);
            return new JSONObject().put("balance", String.valueOf(user.getLong("balance")));
        }
    }

    /** The operator sends an OTP for this purchase request. */
    private JSONObject requestPurchase(JSONObject body) throws Exception {
        user(body);
        if (body.optString("serviceId").isEmpty() || body.optInt("id") <= 0) throw new Reply(400, "serviceId and id required", 0);
        otps.put(body.optString("token") + "/" + body.optInt("id"), String.format(Locale.US, "%04d", random.nextInt(10000)));
        return new JSONObject().put("message", "OTP sent");
    }

    /** Opens a purchase, unpaid until markPaid; an OTP that was sent must be given back. */
    private JSONObject validatePurchase(JSONObject body) throws Exception {
        JSONObject user = user(body);
        if (body.optString("serviceId").isEmpty() || body.optInt("id") <= 0) throw new Reply(400, "serviceId and id required", 0);
        String key = body.optString("token") + "/" + body.optInt("id");
        String otp = otps.get(key);
        if ((otp != null || body.has("otp")) && (otp == null || !otp.equals(body.optString("otp")))) throw new Reply(403, "Invalid OTP", 0);
        otps.remove(key);
        int purchaseId = ids.incrementAndGet();
        purchases.put(purchaseId, new JSONObject().put("purchaseId", purchaseId).put("userId", user.getString("userId"))
                .put("campaignId", body.optInt("id")).put("appStoreProductId", body.optString("serviceId")).put("paid", false)
                .put("openedAt", System.currentTimeMillis()));
        return new JSONObject().put("purchaseId", purchaseId);
    }

    /**
     * Paid purchases are valid, or paused, or invalid once expired (code 1); unpaid ones pending (billing)
     * until the payment window closes, else invalid; others invalid.
     */
    private JSONObject verify(JSONObject body, boolean billing) throws Exception {
        String userId = user(body).getString("userId");
        JSONArray ids = body.optJSONArray("subscriptionIds");
        JSONObject reply = new JSONObject().put("valid", new JSONArray()).put("pending", new JSONArray())
                .put("invalid", new JSONArray()).put("paused", new JSONArray()).put("serverTime", time(System.currentTimeMillis()));
        for (int i = 0; ids != null && i < ids.length(); i++) {
            int id = ids.optInt(i);
            JSONObject purchase = purchases.get(id);
            JSONObject entry = new JSONObject().put("purchaseId", id);
            if (purchase == null || !userId.equals(purchase.getString("userId"))) {
                reply.getJSONArray("invalid").put(entry.put("message", "Unknown purchase"));
            } else synchronized (purchase) {
                if (purchase.getBoolean("paid") && purchase.getLong("expiresAt") < System.currentTimeMillis()) {
                    reply.getJSONArray("invalid").put(entry.put("message", "Subscription expired").put("code", 1));
                    if (!billing) purchase.put("invalidTold", true); // the app has heard: the catalogue drops it
                } else if (purchase.getBoolean("paid") && purchase.optBoolean("paused")) {
                    reply.getJSONArray("paused").put(entry.put("purchasedOn", purchase.getString("purchasedOn")).put("message", "Subscription paused"));
                } else if (purchase.getBoolean("paid")) {
                    reply.getJSONArray("valid").put(entry.put("purchasedOn", purchase.getString("purchasedOn"))
                            .put("expiringOn", purchase.getString("expiringOn")).put("appStoreProductId", purchase.getString("appStoreProductId")));
                } else if (billing && System.currentTimeMillis() - purchase.getLong("openedAt") < paymentWindow) {
                    reply.getJSONArray("pending").put(entry);
                } else {
                    reply.getJSONArray("invalid").put(entry.put("message", "Payment not received"));
                }
            }
        }
        return reply;
    }

    /** Sums the uploaded sponsored bytes (down + up) per campaign and per content id. */
    private JSONObject addUsage(JSONObject body) throws Exception {
        user(body);
        JSONObject totals = new JSONObject();
        JSONArray entries = body.optJSONObject("campaignUsage") != null ? body.getJSONObject("campaignUsage").optJSONArray("sponsoredUsage") : null;
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            JSONObject items = entry.optJSONObject("usage");
            long bytes = 0;
            for (java.util.Iterator<String> it = items != null ? items.keys() : new ArrayList<String>().iterator(); it.hasNext(); ) {
                String contentId = it.next();
                JSONObject item = items.getJSONObject(contentId);
                long itemBytes = item.optLong("downlinkBytes") + item.optLong("uplinkBytes");
                contentUsage.merge(Integer.parseInt(contentId), itemBytes, Long::sum);
                bytes += itemBytes;
            }
            int campaignId = entry.getInt("campaignId");
            totals.put(String.valueOf(campaignId), usage.merge(campaignId, bytes, Long::sum));
        }
        return new JSONObject().put("status", 1).put("usage", totals);
    }

    /**
     * The catalogue as the user sees it: offers they claimed are active, with their own claim id and completion;
     * a paid purchase is held until it expires and a subscription check has been told so.
     */
    private JSONArray catalogFor(JSONObject user) throws JSONException {
        Map<Integer, JSONObject> mine = claims.getOrDefault(user.getString("userId"), new HashMap<>());
        JSONArray offers = new JSONArray();
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject offer = new JSONObject(catalog.getJSONObject(i).toString());
            JSONObject claim = mine.get(offer.getInt("campaignId"));
            if (claim != null) {
                offer.put("active", true).put("claimId", claim.getString("claimId")).put("claimedOn", claim.getString("claimedOn"))
                        .put("offerExpiryTime", claim.getLong("offerExpiryTime"));
                String completedOn = completions.get(claim.getString("claimId"));
                if (completedOn != null) offer.put("completed", true).put("completedOn", completedOn);
            }
            for (JSONObject bought : purchases.values()) synchronized (bought) {
                if (bought.getInt("campaignId") == offer.getInt("campaignId") && bought.getString("userId").equals(user.getString("userId"))
                        && bought.getBoolean("paid") && (bought.getLong("expiresAt") >= System.currentTimeMillis() || !bought.optBoolean("invalidTold"))
                        && bought.getInt("purchaseId") > offer.optInt("purchaseId")) {
                    offer.put("active", true).put("verified", true).put("purchaseId", bought.getInt("purchaseId")).put("paused", bought.optBoolean("paused"))
                            .put("purchasedOn", bought.getString("purchasedOn")).put("expiringOn", bought.getString("expiringOn"));
                }
            }
            offers.put(offer);
        }
        return offers;
    }

    /** Claims a free catalogue offer for the user for one day; claiming it again returns the same claim. */
    private JSONObject claim(JSONObject body) throws Exception {
        String userId = user(body).getString("userId");
        int campaignId = body.optInt("campaignId");
        JSONObject offer = null;
        for (int i = 0; i < catalog.length(); i++) {
            if (catalog.getJSONObject(i).getInt("campaignId") == campaignId) offer = catalog.getJSONObject(i);
        }
        if (offer == null) throw new Reply(404, "Unknown offer " + campaignId, 0);
        if (offer.has("plans")) throw new Reply(400, "This pack is bought from the operator", 0);
        long now = System.currentTimeMillis();
        JSONObject claim = claims.computeIfAbsent(userId, u -> new ConcurrentHashMap<>()).computeIfAbsent(campaignId, c -> {
            try {
                return new JSONObject().put("claimId", UUID.randomUUID().toString()).put("claimedOn", time(now)).put("offerExpiryTime", now + DAY);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        return new JSONObject(claim.toString()).put("campaignId", campaignId).put("status", 1).put("serverTime", time(now));
    }

    /** The places within 5 km of {latitude, longitude}, nearest first, with their distance in metres. */
    private JSONObject nearby(JSONObject body) throws Exception {
        user(body);
        if (!body.has("latitude") || !body.has("longitude")) throw new Reply(400, "latitude and longitude required", 0);
        double lat = Math.toRadians(body.getDouble("latitude")), lon = Math.toRadians(body.getDouble("longitude"));
        List<JSONObject> near = new ArrayList<>();
        for (JSONObject place : places) {
            double pLat = Math.toRadians(place.getDouble("latitude")), pLon = Math.toRadians(place.getDouble("longitude"));
            double h = Math.pow(Math.sin((pLat - lat) / 2), 2) + Math.cos(lat) * Math.cos(pLat) * Math.pow(Math.sin((pLon - lon) / 2), 2);
            double metres = 2 * 6371000 * Math.asin(Math.sqrt(h));
            if (metres <= 5000) near.add(new JSONObject(place.toString()).put("distance", Math.round(metres)));
        }
        near.sort((a, b) -> Long.compare(a.optLong("distance"), b.optLong("distance")));
        return new JSONObject().put("offers", new JSONArray(near));
    }

    private JSONObject record(String path, JSONObject body) throws JSONException {
        records.computeIfAbsent(path, p -> java.util.Collections.synchronizedList(new ArrayList<>())).add(body);
        return new JSONObject().put("status", 1);
    }

    private static String error(String message, int errorCode, String updateUrl) {
        try {
            return new JSONObject().put("error", new JSONObject().put("message", message).put("errorCode", errorCode)
                    .put("updateUrl", updateUrl)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        return buffer.toString("UTF-8");
    }
}
