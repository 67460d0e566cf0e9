package au.melnerix.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Live TV part of the app's backend (test side, not app code): BackendHost hands it /api/iptv/…,
 * /api/epg and /iptv/…. Every answer is computed from stubs/data/iptv.tsv (playlists, channels, programmes, sports
 * events, which account has which playlist linked), the request and the clock. What a user changes lives in memory per
 * userId on top of the file: the playlists linked at the pairing page, a removed playlist, the active standby login,
 * the time of the last link or refresh (status updatedAt, which the TV polls to see a change).
 * Pairing: POST /api/iptv/link gives a code and the page /iptv/link a user opens on a phone to enter it: /iptv/link?code=
 * lists the playlists of iptv.tsv, and ?code=&playlist= links one to the code's account (a code lasts 10 minutes).
 * Endpoints, and the app code that reads each answer (times in epoch seconds); all but the pages, logos and streams
 * need the live feature (BackendHost.entitled):
 *   GET    /api/iptv/status                IptvClient.status: {configured, label, channelCount, updatedAt,
 *                                          guideUpdatedAt, expires, refreshing, error, guideError, maxConnections,
 *                                          logins:[{loginId, label, active}]}
 *   POST   /api/iptv/link                  IptvClient.link: {code, url of the pairing page}
 *   GET    /api/iptv/lineup                IptvClient.lineup: {label, userAgent, maxConnections, channels:[{id, num,
 *                                          name, group, logo, url, altUrl, hls}]}, 204 when none is linked
 *   GET    /api/epg?from=&to=[&ids=]       IptvClient.guide: {channelId:[{start, end, title, desc, realStart}]}
 *   GET    /api/iptv/live-events           IptvClient.liveEvents: [{channelId, title, start, end, live, sport}]
 *   GET    /api/iptv/connections           IptvClient.connections: {active (streams fetched in the last 20 s), max}
 *   POST   /api/iptv/refresh               IptvClient.refresh: 204; status says refreshing for 3 s, then a new updatedAt
 *   DELETE /api/iptv/source                IptvClient.removeChannel: 204, the account has no playlist linked
 *   POST   /api/iptv/logins/{id}/activate  IptvClient.useLogin: the status with that playlist active
 *   DELETE /api/iptv/session               IptvClient.linkToken: 204
 *   /iptv/link[?code=[&playlist=]]         the pairing page
 *   /iptv/logo/{channel}.png               logos: a solid colour from a hash of the id, 96x96
 *   /iptv/live/{name}.ts                   a plain MPEG-TS stream: 3 minutes from now
 *   /iptv/hls/{name}.m3u8, /{name}/{n}.ts  an HLS live stream: 6 s segments numbered by the clock, the last 3 listed
 *   /iptv/gone/{name}.ts                   404, a stream that has gone (drives the app's fail-over)
 * The streams carry a generated signal: silent MPEG-1 Layer II audio (48 kHz mono, 24 ms frames) stamped by the clock.
 */
final class IptvHost implements StubServer.Host {
    private static final String BASE = "https://api.tvbackend.example";
    /** Every channel's first programme began then, and the loop has gone on since. */
    private static final long EPOCH = Instant.parse("2024-01-01T00:00:00Z").getEpochSecond();
    private static final long LINK_MS = 10 * 60_000L, REFRESH_MS = 3000, SEGMENT_S = 6;
    /** 90 kHz ticks per 24 ms frame; bytes of one 64 kbit/s frame. */
    private static final int FRAME_TICKS = 2160, FRAME_BYTES = 192;
    private static final String LETTERS = "BCDFGHJKLMNPQRSTVWXZ";

    record Channel(String playlist, String id, int num, String group, String stream, String alt, String name) {}
    /** What a user changed: the linked playlists (the first active; empty: none) and when they last changed. */
    record Linked(List<String> playlists, long updatedAt, long refreshUntil) {}

    private final File file;
    private final BackendHost backend;
    private final Map<String, Linked> linked = new ConcurrentHashMap<>();
    /** code -> the userId whose pairing page it is, and when it runs out */
    private final Map<String, Map.Entry<String, Long>> codes = new ConcurrentHashMap<>();
    /** stream name -> when it was last fetched */
    private final Map<String, Long> fetched = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    IptvHost(File data, BackendHost backend) {
        file = new File(data, "iptv.tsv");
        this.backend = backend;
    }

    @Override
    public void handle(Call c) throws IOException {
        if (c.path.startsWith("/iptv/")) { outside(c); return; }
        BackendHost.Account a = backend.entitled(c, "live");
        if (a == null) return;
        String user = a.userId();
        Linked l = linked(user);
        String[] s = c.path.split("/"); // "", api, iptv, …
        switch (c.method + " " + c.path) {
            case "GET /api/iptv/status" -> c.json(200, status(l));
            case "POST /api/iptv/link" -> {
                String code = code();
                codes.put(code, Map.entry(user, System.currentTimeMillis() + LINK_MS));
                c.json(200, Json.obj("code", code, "url", BASE + "/iptv/link"));
            }
            case "GET /api/iptv/lineup" -> {
                if (l.playlists.isEmpty()) { c.send(204, "text/plain", new byte[0]); return; }
                String p = l.playlists.get(0);
                String[] row = playlist(p);
                if (row == null) { c.json(502, Json.obj("error", "The playlist " + p + " can't be read")); return; }
                List<Object> list = new ArrayList<>();
                for (Channel ch : channels(p)) {
                    Map<String, Object> o = Json.obj("id", ch.id, "num", ch.num, "name", ch.name, "group", ch.group,
                            "logo", BASE + "/iptv/logo/" + ch.id + ".png", "url", url(ch.stream), "altUrl", ch.alt.equals("-") ? null : url(ch.alt),
                            "hls", ch.stream.startsWith("hls:"));
                    list.add(o);
                }
                c.json(200, Json.obj("label", row[3], "userAgent", "MELNERIX-TV", "maxConnections", Integer.parseInt(row[2]), "channels", list));
            }
            case "GET /api/epg" -> guide(c, l);
            case "GET /api/iptv/live-events" -> {
                long now = System.currentTimeMillis() / 1000, hour = now / 3600 * 3600;
                List<String> ids = l.playlists.isEmpty() ? List.of() : channels(l.playlists.get(0)).stream().map(Channel::id).toList();
                List<Object> list = new ArrayList<>();
                for (String[] r : Data.table(file)) {
                    if (!r[0].equals("event") || !ids.contains(r[1])) continue;
                    long start = hour + Long.parseLong(r[3]) * 60, end = start + Long.parseLong(r[4]) * 60;
                    list.add(Json.obj("channelId", r[1], "title", r[5], "start", start, "end", end, "live", start <= now && now < end, "sport", r[2]));
                }
                c.json(200, list);
            }
            case "GET /api/iptv/connections" -> {
                long now = System.currentTimeMillis();
                c.json(200, Json.obj("active", fetched.values().stream().filter(t -> now - t < 20_000).count(),
                        "max", l.playlists.isEmpty() || playlist(l.playlists.get(0)) == null ? null : Integer.parseInt(playlist(l.playlists.get(0))[2])));
            }
            case "POST /api/iptv/refresh" -> {
                long now = System.currentTimeMillis();
                linked.put(user, new Linked(l.playlists, (now + REFRESH_MS) / 1000, now + REFRESH_MS));
                c.send(204, "text/plain", new byte[0]);
            }
            case "DELETE /api/iptv/source" -> {
                linked.put(user, new Linked(List.of(), System.currentTimeMillis() / 1000, 0));
                c.send(204, "text/plain", new byte[0]);
            }
            case "DELETE /api/iptv/session" -> c.send(204, "text/plain", new byte[0]);
            default -> {
                if (c.method.equals("POST") && s.length == 6 && s[3].equals("logins") && s[5].equals("activate") && l.playlists.contains(s[4])) {
                    List<String> next = new ArrayList<>(l.playlists);
                    next.remove(s[4]);
                    next.add(0, s[4]);
                    Linked n = new Linked(next, System.currentTimeMillis() / 1000, 0);
                    linked.put(user, n);
                    c.json(200, status(n));
                } else {
                    c.json(404, Json.obj("error", "no stand-in for " + c.method + " " + c.path));
                }
            }
        }
    }

    private Map<String, Object> status(Linked l) {
        boolean on = !l.playlists.isEmpty();
        String[] row = on ? playlist(l.playlists.get(0)) : null;
        List<Object> logins = new ArrayList<>();
        for (String p : l.playlists) logins.add(Json.obj("loginId", p, "label", playlist(p) == null ? p : playlist(p)[3], "active", p.equals(l.playlists.get(0))));
        boolean lost = on && row == null;
        return Json.obj("configured", on, "label", on ? (lost ? l.playlists.get(0) : row[3]) : null, "channelCount", on ? channels(l.playlists.get(0)).size() : 0,
                "updatedAt", on ? l.updatedAt : null, "guideUpdatedAt", on ? l.updatedAt : null, "expires", null,
                "refreshing", System.currentTimeMillis() < l.refreshUntil, "error", lost ? "The playlist can't be read" : null, "guideError", null,
                "maxConnections", on && !lost ? Integer.parseInt(row[2]) : null, "logins", logins);
    }

    /** Each channel's programmes (its shows looped from EPOCH) overlapping from..to, for the ids asked (all without). */
    private void guide(Call c, Linked l) throws IOException {
        long from, to;
        try {
            from = Long.parseLong(c.query.getOrDefault("from", ""));
            to = Long.parseLong(c.query.getOrDefault("to", ""));
        } catch (NumberFormatException e) {
            c.json(400, Json.obj("error", "from and to are needed"));
            return;
        }
        List<String> ids = c.query.containsKey("ids") ? Arrays.asList(c.query.get("ids").split(",")) : null;
        Map<String, Object> out = new LinkedHashMap<>();
        if (!l.playlists.isEmpty()) {
            for (Channel ch : channels(l.playlists.get(0))) {
                if (ids != null && !ids.contains(ch.id)) continue;
                List<String[]> shows = Data.table(file).stream().filter(r -> r[0].equals("show") && r[1].equals(ch.id)).toList();
                long loop = shows.stream().mapToLong(r -> Long.parseLong(r[2]) * 60).sum();
                List<Object> list = new ArrayList<>();
                if (loop > 0) {
                    long at = from - Math.floorMod(from - EPOCH, loop);
                    for (int i = 0; at < to && list.size() < 200; i = (i + 1) % shows.size()) {
                        String[] r = shows.get(i);
                        long end = at + Long.parseLong(r[2]) * 60;
                        if (end > from) list.add(Json.obj("start", at, "end", end, "title", r[3], "desc", r.length > 4 ? r[4] : null, "realStart", at));
                        at = end;
                    }
                }
                out.put(ch.id, list);
            }
        }
        c.json(200, out);
    }

    /** The pairing page, logos and streams: no session, as a phone or a player asks. */
    private void outside(Call c) throws IOException {
        String[] s = c.path.split("/"); // "", iptv, kind, …
        String kind = s.length > 2 ? s[2] : "";
        if (kind.equals("link") && s.length == 3) { page(c); return; }
        if (kind.equals("logo") && s.length == 4 && s[3].endsWith(".png")) { logo(c, s[3]); return; }
        long now = System.currentTimeMillis();
        if (kind.equals("live") && s.length == 4 && s[3].endsWith(".ts")) {
            fetched.put(s[3], now);
            c.send(200, "video/mp2t", ts(now * 90 / FRAME_TICKS, 180_000 / 24));
        } else if (kind.equals("hls") && s.length == 4 && s[3].endsWith(".m3u8")) {
            String name = s[3].substring(0, s[3].length() - 5);
            fetched.put(name, now);
            long last = now / 1000 / SEGMENT_S;
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_S + "\n#EXT-X-MEDIA-SEQUENCE:" + (last - 2) + "\n");
            for (long n = last - 2; n <= last; n++) b.append("#EXTINF:").append(SEGMENT_S).append(".0,\n").append(name).append('/').append(n).append(".ts\n");
            c.send(200, "application/vnd.apple.mpegurl", b.toString().getBytes(StandardCharsets.UTF_8));
        } else if (kind.equals("hls") && s.length == 5 && s[4].matches("\\d+\\.ts")) {
            long n = Long.parseLong(s[4].substring(0, s[4].length() - 3));
            // frame numbers from the segment's start; each segment holds the frames starting in it
            long first = (n * SEGMENT_S * 90_000 + FRAME_TICKS - 1) / FRAME_TICKS, end = ((n + 1) * SEGMENT_S * 90_000 + FRAME_TICKS - 1) / FRAME_TICKS;
            c.send(200, "video/mp2t", ts(first, (int) (end - first)));
        } else {
            c.json(404, Json.obj("error", "no stream at " + c.path));
        }
    }

    /**
     * /iptv/link: the page the TV names, asking for the code; ?code= (as typed: case and dashes aside) lists the
     * playlists to link; ?code=&playlist= links one to the code's account.
     */
    private void page(Call c) throws IOException {
        String code = c.query.getOrDefault("code", "").toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "");
        String playlist = c.query.get("playlist");
        Map.Entry<String, Long> owner = codes.get(code);
        String say;
        if (code.isEmpty()) say = "<form>Enter the code on your TV: <input name=code> <button>Next</button></form>";
        else if (owner == null || System.currentTimeMillis() > owner.getValue()) say = "That code didn't work, or it has run out. Ask the TV for a new one.";
        else if (playlist != null && playlist(playlist) != null) {
            Linked l = linked(owner.getKey());
            List<String> next = new ArrayList<>(l.playlists);
            next.remove(playlist);
            next.add(0, playlist);
            linked.put(owner.getKey(), new Linked(next, System.currentTimeMillis() / 1000, 0));
            codes.remove(code);
            say = "Linked " + playlist(playlist)[3] + ". The TV loads it by itself.";
        } else {
            StringBuilder b = new StringBuilder("Choose the playlist for your TV:");
            for (String[] r : Data.table(file)) {
                if (r[0].equals("playlist")) b.append(" <a href=\"/iptv/link?code=").append(code).append("&playlist=").append(r[1]).append("\">").append(r[3]).append("</a>");
            }
            say = b.toString();
        }
        c.send(200, "text/html; charset=utf-8", ("<!doctype html><title>Live TV</title><p>" + say).getBytes(StandardCharsets.UTF_8));
    }

    private static void logo(Call c, String name) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(Math.floorMod(name.hashCode(), 360) / 360f, 0.6f, 0.7f);
        for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
        WeatherHost.png(c, img);
    }

    /** The account's playlists: what a user changed, else iptv.tsv's account line (it changed when the file did). */
    private Linked linked(String user) {
        Linked l = linked.get(user);
        if (l != null) return l;
        List<String> list = Data.table(file).stream().filter(r -> r[0].equals("account") && r[1].equals(user) && !r[2].equals("-"))
                .findFirst().map(r -> Arrays.asList(r[2].split(","))).orElse(List.of());
        return new Linked(list, file.lastModified() / 1000, 0);
    }

    private String[] playlist(String id) {
        return Data.table(file).stream().filter(r -> r[0].equals("playlist") && r[1].equals(id)).findFirst().orElse(null);
    }

    private List<Channel> channels(String playlist) {
        return Data.table(file).stream().filter(r -> r[0].equals("channel") && r[1].equals(playlist))
                .map(r -> new Channel(r[1], r[2], Integer.parseInt(r[3]), r[4], r[5], r[6], r[7])).toList();
    }

    /** ts:NAME, hls:NAME, gone:NAME -> the stream's URL here. */
    private static String url(String stream) {
        String name = stream.substring(stream.indexOf(':') + 1);
        return switch (stream.substring(0, stream.indexOf(':'))) {
            case "hls" -> BASE + "/iptv/hls/" + name + ".m3u8";
            case "gone" -> BASE + "/iptv/gone/" + name + ".ts";
            default -> BASE + "/iptv/live/" + name + ".ts";
        };
    }

    private String code() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 6; i++) b.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        return b.toString();
    }

    // ---- MPEG-TS: PAT, PMT (program 1, PID 0x1000) and one MPEG-1 audio PES per frame on PID 0x100 ----

    /** [count] silent Layer II frames from frame number [first] (PTS = first × 24 ms), PAT and PMT before each second. */
    static byte[] ts(long first, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(count * 2 * 188 + 4096);
        int[] cc = new int[3];
        byte[] frame = new byte[FRAME_BYTES];
        // MPEG-1 Layer II, no CRC, 64 kbit/s, 48 kHz, single channel; all bit allocations 0: silence
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFD; frame[2] = 0x44; frame[3] = (byte) 0xC0;
        for (int i = 0; i < count; i++) {
            if (i % 40 == 0) {
                packet(out, 0, cc, 0, true, section(0x00, 1, new byte[] {0, 1, (byte) 0xF0, 0x00}));
                packet(out, 0x1000, cc, 1, true, section(0x02, 1, new byte[] {(byte) 0xE1, 0x00, (byte) 0xF0, 0x00, 0x03, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00}));
            }
            long pts = ((first + i) * FRAME_TICKS) & 0x1FFFFFFFFL;
            byte[] pes = new byte[14 + FRAME_BYTES];
            pes[2] = 1; pes[3] = (byte) 0xC0;
            int len = 8 + FRAME_BYTES;
            pes[4] = (byte) (len >> 8); pes[5] = (byte) len;
            pes[6] = (byte) 0x80; pes[7] = (byte) 0x80; pes[8] = 5;
            pes[9] = (byte) (0x21 | ((pts >> 29) & 0x0E));
            pes[10] = (byte) (pts >> 22); pes[11] = (byte) (0x01 | ((pts >> 14) & 0xFE));
            pes[12] = (byte) (pts >> 7); pes[13] = (byte) (0x01 | ((pts << 1) & 0xFE));
            System.arraycopy(frame, 0, pes, 14, FRAME_BYTES);
            for (int at = 0; at < pes.length; at += 184) {
                packet(out, 0x100, cc, 2, at == 0, Arrays.copyOfRange(pes, at, Math.min(pes.length, at + 184)));
            }
        }
        return out.toByteArray();
    }

    /** One 188-byte packet; a short payload is padded with an adaptation field of stuffing. */
    private static void packet(ByteArrayOutputStream out, int pid, int[] cc, int ccIdx, boolean start, byte[] payload) {
        byte[] p = new byte[188];
        p[0] = 0x47;
        p[1] = (byte) ((start ? 0x40 : 0) | (pid >> 8));
        p[2] = (byte) pid;
        int pad = 184 - payload.length;
        p[3] = (byte) ((pad > 0 ? 0x30 : 0x10) | (cc[ccIdx]++ & 0x0F));
        int at = 4;
        if (pad > 0) {
            p[4] = (byte) (pad - 1);
            if (pad > 1) p[5] = 0;
            for (int i = 6; i < 4 + pad; i++) p[i] = (byte) 0xFF;
            at = 4 + pad;
        }
        System.arraycopy(payload, 0, p, at, payload.length);
        out.writeBytes(p);
    }

    /** A PSI section (pointer field first) of [table] with id [ext] and the [body] after its 5 header bytes, CRC last. */
    private static byte[] section(int table, int ext, byte[] body) {
        int len = 5 + body.length + 4;
        byte[] s = new byte[1 + 3 + len];
        s[1] = (byte) table;
        s[2] = (byte) (0xB0 | (len >> 8)); s[3] = (byte) len;
        s[4] = (byte) (ext >> 8); s[5] = (byte) ext; s[6] = (byte) 0xC1; s[7] = 0; s[8] = 0;
        System.arraycopy(body, 0, s, 9, body.length);
        int crc = 0xFFFFFFFF;
        for (int i = 1; i < s.length - 4; i++) {
            crc ^= (s[i] & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        for (int k = 0; k < 4; k++) s[s.length - 4 + k] = (byte) (crc >> (24 - 8 * k));
        return s;
    }
}
