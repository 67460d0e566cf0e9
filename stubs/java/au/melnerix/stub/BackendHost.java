package au.melnerix.stub;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Stand-in for the app's own backend (test side, not app code): one service that the code names four ways. Every
 * answer is computed from stubs/data: codes.tsv (sign-in codes and their accounts), config.properties and sites.tsv
 * (the remote config); tokens it issues, and features given to an account (YouTubeHost's approvals), live in memory
 * for the life of the JVM.
 * Endpoints, and the app code that reads each answer:
 *   POST /api/tv/redeem   AppArt.redeemKey
 *   GET  /api/tv/me       MelnerixAccountClient.refreshMe
 *   GET  /api/config      RemoteConfigClient.fetch
 *   GET  /api/avatars     ProfileAvatars.gallery (the profile-picture gallery, from avatars.tsv)
 *   /api/ondemand/…, /media/…   OnDemandHost (Premium)
 *   /api/retrotv/…              RetroTvHost (Retro TV: the guide and what is on now, scheduled as live from retrotv.tsv)
 *   /api/iptv/…, /api/epg, /iptv/…   IptvHost (Live TV: status, pairing, lineup, guide, live events and the streams,
 *                               from iptv.tsv)
 *   /api/youtube…, /youtube/…   YouTubeHost (the YouTube row from youtube.tsv, the YouTube sign-in and the account's
 *                               YouTube approval, answered at a link page on the backend)
 * Error bodies have the shapes MelnerixAuth.onResponse reads: 401 {code:"SESSION_INVALID"},
 * 403 {code:"ACCOUNT_PENDING"|"ACCOUNT_DECLINED"}, 403 {error:"feature_off", feature}.
 * The app-key header (ConfigAuth.applyKeyOnly) is not checked: its name is not known yet.
 */
final class BackendHost implements StubServer.Host {
    static final List<String> NAMES = List.of("api.tvbackend.example", "api.kestrel.example", "api.tvapp.example", "api.example");
    /** The feature ids, as MelnerixFeatures.ALL. */
    static final List<String> FEATURES = List.of("premium", "live", "retrotv", "youtube", "arcade");
    /** Wrong codes allowed per device in 15 minutes before redeem answers 429. */
    private static final int MAX_MISSES = 5;
    private static final long MISS_WINDOW_MS = 15 * 60_000L;

    record Account(String code, String userId, String name, String status, boolean refuse, Set<String> features) {}

    private final File codes;
    private final File config;
    private final File sites;
    private final File avatars;
    /** token -> the code it was issued for */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** deviceId -> times of its wrong codes */
    private final Map<String, Deque<Long>> misses = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** userId -> features given in memory (YouTubeHost's approvals), on top of those codes.tsv gives */
    final Map<String, Set<String>> granted = new ConcurrentHashMap<>();
    final OnDemandHost onDemand;
    final RetroTvHost retroTv;
    final YouTubeHost youTube;
    final IptvHost iptv;

    BackendHost(File data) {
        codes = new File(data, "codes.tsv");
        config = new File(data, "config.properties");
        sites = new File(data, "sites.tsv");
        avatars = new File(data, "avatars.tsv");
        onDemand = new OnDemandHost(data, this);
        retroTv = new RetroTvHost(data, this);
        youTube = new YouTubeHost(data, this);
        iptv = new IptvHost(data, this);
    }

    @Override
    public void handle(Call c) throws IOException {
        if (c.path.startsWith("/api/ondemand/") || c.path.startsWith("/media/")) { onDemand.handle(c); return; }
        if (c.path.startsWith("/api/retrotv/")) { retroTv.handle(c); return; }
        if (c.path.startsWith("/api/youtube") || c.path.startsWith("/youtube/")) { youTube.handle(c); return; }
        if (c.path.startsWith("/api/iptv/") || c.path.equals("/api/epg") || c.path.startsWith("/iptv/")) { iptv.handle(c); return; }
        switch (c.method + " " + c.path) {
            case "POST /api/tv/redeem" -> redeem(c);
            case "GET /api/tv/me" -> me(c);
            case "GET /api/config" -> config(c);
            case "GET /api/avatars" -> avatars(c);
            default -> c.json(404, Json.obj("error", "no stand-in for " + c.method + " " + c.path));
        }
    }

    /** Request {code, deviceId, device, model, appVersion}; answer {token:"mx_…", userId, name}. */
    private void redeem(Call c) throws IOException {
        Map<String, Object> in = c.jsonBody();
        // the app sends the code upper-cased with all but A-Z and 0-9 taken out; the same is done here
        String code = in != null && in.get("code") instanceof String s ? s.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "") : "";
        String deviceId = in != null && in.get("deviceId") instanceof String s ? s : "";
        long now = System.currentTimeMillis();
        Deque<Long> missed = misses.computeIfAbsent(deviceId, d -> new ConcurrentLinkedDeque<>());
        missed.removeIf(t -> now - t > MISS_WINDOW_MS);
        if (missed.size() >= MAX_MISSES) {
            // no "error" text, so the app shows its own "Too many tries. Wait 15 minutes, then try again."
            c.json(429, Json.obj("code", "TOO_MANY_TRIES"));
            return;
        }
        Account a = account(code);
        if (a == null) {
            missed.add(now);
            // the app shows "error" as it is
            c.json(400, Json.obj("error", "That code didn't work. Check it and try again.", "code", "CODE_INVALID"));
            return;
        }
        if (a.refuse && (a.status.equals("pending") || a.status.equals("declined"))) {
            c.json(403, Json.obj("error", "account " + a.status, "code", a.status.equals("pending") ? "ACCOUNT_PENDING" : "ACCOUNT_DECLINED"));
            return;
        }
        String token = "mx_" + HexFormat.of().formatHex(bytes(24));
        tokens.put(token, a.code);
        System.out.println("stub: code " + a.code + " -> " + a.userId + " (device " + deviceId + ")");
        c.json(200, Json.obj("token", token, "userId", a.userId, "name", a.name));
    }

    /** Answer {status, maintenanceMessage, name, features:{premium, live, retrotv, youtube, arcade}}. */
    private void me(Call c) throws IOException {
        Account a = session(c);
        if (a == null) return;
        Map<String, Object> features = new LinkedHashMap<>();
        for (String f : FEATURES) features.put(f, a.features.contains(f));
        c.json(200, Json.obj("status", a.status, "maintenanceMessage", notice(Data.props(config)), "name", a.name, "features", features));
    }

    /** Answer {sites:[{name, url, image?}], features:{premium, …: bool}, maintenanceMessage, updatedAt}. */
    private void config(Call c) throws IOException {
        // the app sends no token here yet; one that it does send must be live
        if (c.header("X-Melnerix-Token") != null && session(c) == null) return;
        Properties p = Data.props(config);
        List<Object> list = new ArrayList<>();
        for (String[] r : Data.table(sites)) {
            Map<String, Object> site = Json.obj("name", r[0], "url", r[1]);
            if (r.length > 2 && !r[2].equals("-")) site.put("image", r[2]);
            list.add(site);
        }
        Map<String, Object> features = new LinkedHashMap<>();
        for (String f : FEATURES) features.put(f, Boolean.parseBoolean(p.getProperty("feature." + f, "true").trim()));
        String updatedAt = Instant.ofEpochMilli(Math.max(config.lastModified(), sites.lastModified())).truncatedTo(ChronoUnit.SECONDS).toString();
        c.json(200, Json.obj("sites", list, "features", features, "maintenanceMessage", notice(p), "updatedAt", updatedAt));
    }

    /** Answer {categories:[{id, label}], avatars:[{id, label, category, path, image?, focus:{x, y, zoom}, show?}]}. */
    private void avatars(Call c) throws IOException {
        // a token that is sent must be live
        if (c.header("X-Melnerix-Token") != null && session(c) == null) return;
        List<Object> categories = new ArrayList<>();
        List<Object> list = new ArrayList<>();
        for (String[] r : Data.table(avatars)) {
            if (r[0].equals("category") && r.length >= 3) categories.add(Json.obj("id", r[1], "label", r[2]));
            if (!r[0].equals("avatar") || r.length < 10) continue;
            Map<String, Object> a = Json.obj("id", r[1], "label", r[8], "category", r[2], "path", r[3],
                "focus", Json.obj("x", Double.parseDouble(r[5]), "y", Double.parseDouble(r[6]), "zoom", Double.parseDouble(r[7])));
            if (r[4].equals("backdrop")) a.put("image", "backdrop");
            if (!r[9].equals("-")) a.put("show", r[9]);
            list.add(a);
        }
        c.json(200, Json.obj("categories", categories, "avatars", list));
    }

    /**
     * The account of the request's X-Melnerix-Token, or null after answering 401 {code:"SESSION_INVALID"}
     * (MelnerixAuth then signs the TV out).
     */
    Account session(Call c) throws IOException {
        String token = c.header("X-Melnerix-Token");
        String code = token == null ? null : tokens.get(token);
        Account a = code == null ? null : account(code);
        if (a == null) c.json(401, Json.obj("code", "SESSION_INVALID"));
        return a;
    }

    /**
     * For endpoints behind a feature (later issues): the session's account, or null after answering as MelnerixAuth
     * reads it: 401 SESSION_INVALID (also for a locked account), 403 ACCOUNT_PENDING / ACCOUNT_DECLINED, or
     * 403 {error:"feature_off", feature} when the account or the remote config has the feature off.
     */
    Account entitled(Call c, String feature) throws IOException {
        Account a = session(c);
        if (a == null) return null;
        switch (a.status) {
            case "active" -> {
                if (a.features.contains(feature) && Boolean.parseBoolean(Data.props(config).getProperty("feature." + feature, "true").trim())) return a;
                c.json(403, Json.obj("error", "feature_off", "feature", feature));
            }
            case "pending" -> c.json(403, Json.obj("code", "ACCOUNT_PENDING"));
            case "declined" -> c.json(403, Json.obj("code", "ACCOUNT_DECLINED"));
            default -> c.json(401, Json.obj("code", "SESSION_INVALID"));
        }
        return null;
    }

    /** The row of codes.tsv for [code], with the features [granted] its userId, or null. */
    private Account account(String code) {
        for (String[] r : Data.table(codes)) {
            if (r.length >= 6 && r[0].equals(code)) {
                Set<String> features = new HashSet<>(granted.getOrDefault(r[1], Set.of()));
                if (!r[5].equals("-")) features.addAll(Arrays.asList(r[5].split(",")));
                return new Account(r[0], r[1], r[2], r[3], r[4].equals("refuse"), features);
            }
        }
        return null;
    }

    /** The account of [userId] (its first row in codes.tsv), or null. */
    Account user(String userId) {
        return Data.table(codes).stream().filter(r -> r.length >= 6 && r[1].equals(userId)).findFirst().map(r -> account(r[0])).orElse(null);
    }

    private static String notice(Properties p) {
        String m = p.getProperty("maintenanceMessage", "").trim();
        return m.isEmpty() ? null : m;
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }
}
