package au.melnerix.stub;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Retro TV part of the app's backend (test side, not app code): BackendHost hands it the paths
 * under /api/retrotv/. Every answer is computed from stubs/data/retrotv.tsv (channels and their tapes) and the
 * clock: each channel plays its tapes in a loop "as live" from a fixed epoch, each tape followed by the channel's
 * bumper, so what is on now and next follows from the time. A tape streams as /media/retrotv-{number}-{n}.mp4?s=
 * (OnDemandHost's tape: a still picture and a tone, as long as the tape), its archive id being that name. Every
 * request needs a session with the retrotv feature (BackendHost.entitled: 403 {error:"feature_off",
 * feature:"retrotv"} without it).
 * Endpoints, and the app code that reads each answer (times in ms, serverTime in each):
 *   GET /api/retrotv/guide?hours=N          RetroTvClient.guide: {from, to, channels:[{number, id, name, blurb, icon,
 *                                           rewind, ready, tapes, hours, programmes:[{title, year?, desc, startsAt,
 *                                           durationMs}]}]}, from the half hour now is in, N hours on
 *   GET /api/retrotv/channels/{id}/now      RetroTvClient.now: the tape on now {url, title, year?, desc, archiveId}
 *                                           or its bumper {bump:true, title, desc}; offsetMs, durationMs, startsAt,
 *                                           endsAt, next (the 3 tapes after); 503 for a channel with no tapes
 */
final class RetroTvHost implements StubServer.Host {
    private static final String BASE = "https://api.tvbackend.example";
    /** Every channel's first tape began then, and the loop has gone on since. */
    private static final long EPOCH = Instant.parse("2024-01-01T00:00:00Z").toEpochMilli();
    private static final long HALF_HOUR = 30 * 60_000L, HOUR = 2 * HALF_HOUR;

    record Tape(String name, String title, int year, String desc, long ms) {}
    record Channel(int number, String id, String icon, boolean rewind, long bumpMs, String name, String blurb, List<Tape> tapes) {}
    /** A tape on air from startsAt, the channel's bumper after it. */
    record Slot(Tape tape, long startsAt) {}

    private final File file;
    private final BackendHost backend;

    RetroTvHost(File data, BackendHost backend) {
        file = new File(data, "retrotv.tsv");
        this.backend = backend;
    }

    @Override
    public void handle(Call c) throws IOException {
        if (backend.entitled(c, "retrotv") == null) return;
        long now = System.currentTimeMillis();
        String[] s = c.path.substring("/api/retrotv/".length()).split("/");
        switch (c.method + " " + s[0] + "/" + s.length) {
            case "GET guide/1" -> guide(c, now);
            case "GET channels/3" -> {
                String id = URLDecoder.decode(s[1], StandardCharsets.UTF_8);
                Channel ch = channels().stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
                if (ch == null || !s[2].equals("now")) c.json(404, Json.obj("error", "no channel " + id));
                else if (ch.tapes.isEmpty()) c.json(503, Json.obj("error", ch.name + " has no tapes yet"));
                else now(c, ch, now);
            }
            default -> c.json(404, Json.obj("error", "no stand-in for " + c.method + " " + c.path));
        }
    }

    private void guide(Call c, long now) throws IOException {
        String h = c.query.get("hours");
        long from = now / HALF_HOUR * HALF_HOUR, to = from + Math.max(1, Math.min(48, h != null && h.matches("\\d{1,3}") ? Integer.parseInt(h) : 8)) * HOUR;
        List<Object> list = new ArrayList<>();
        for (Channel ch : channels()) {
            long ms = ch.tapes.stream().mapToLong(Tape::ms).sum();
            list.add(Json.obj("number", ch.number, "id", ch.id, "name", ch.name, "blurb", ch.blurb, "icon", ch.icon,
                    "rewind", ch.rewind, "ready", !ch.tapes.isEmpty(), "tapes", ch.tapes.size(), "hours", (ms + HOUR - 1) / HOUR,
                    "programmes", slots(ch, from, to).stream().map(RetroTvHost::programme).toList()));
        }
        c.json(200, Json.obj("serverTime", now, "from", from, "to", to, "channels", list));
    }

    private static void now(Call c, Channel ch, long now) throws IOException {
        List<Slot> on = slots(ch, now, now + loop(ch) + 1); // the slot on now, then a whole loop
        Tape t = on.get(0).tape;
        boolean bump = now >= on.get(0).startsAt + t.ms;
        long start = on.get(0).startsAt + (bump ? t.ms : 0), ms = bump ? ch.bumpMs : t.ms;
        Map<String, Object> r = Json.obj("serverTime", now, "bump", bump, "title", bump ? ch.name : t.title, "desc", bump ? ch.blurb : t.desc);
        if (!bump) r.putAll(Json.obj("url", BASE + "/media/" + t.name + ".mp4?s=" + (t.ms + 999) / 1000, "archiveId", t.name));
        if (!bump && t.year > 0) r.put("year", t.year);
        r.putAll(Json.obj("offsetMs", now - start, "durationMs", ms, "startsAt", start, "endsAt", start + ms,
                "next", on.subList(1, Math.min(4, on.size())).stream().map(RetroTvHost::programme).toList()));
        c.json(200, r);
    }

    /** The slots of [ch] that overlap from..to, in order. */
    private static List<Slot> slots(Channel ch, long from, long to) {
        List<Slot> list = new ArrayList<>();
        if (ch.tapes.isEmpty()) return list;
        long at = from - Math.floorMod(from - EPOCH, loop(ch));
        for (int i = 0; at < to; i = (i + 1) % ch.tapes.size()) {
            Tape t = ch.tapes.get(i);
            if (at + t.ms + ch.bumpMs > from) list.add(new Slot(t, at));
            at += t.ms + ch.bumpMs;
        }
        return list;
    }

    private static long loop(Channel ch) {
        return ch.tapes.stream().mapToLong(t -> t.ms + ch.bumpMs).sum();
    }

    private static Map<String, Object> programme(Slot s) {
        Map<String, Object> p = Json.obj("title", s.tape.title, "desc", s.tape.desc, "startsAt", s.startsAt, "durationMs", s.tape.ms);
        if (s.tape.year > 0) p.put("year", s.tape.year);
        return p;
    }

    /** The channels of retrotv.tsv, each with its tapes in order. */
    private List<Channel> channels() {
        List<Channel> list = new ArrayList<>();
        for (String[] r : Data.table(file)) {
            if (r[0].equals("channel")) {
                list.add(new Channel(Integer.parseInt(r[1]), r[2], r[3], r[4].equals("yes"), Integer.parseInt(r[5]) * 1000L, r[6], r[7], new ArrayList<>()));
                continue;
            }
            Channel ch = list.stream().filter(x -> x.id.equals(r[1])).findFirst().orElseThrow();
            String[] m = r[2].split(":");
            ch.tapes.add(new Tape("retrotv-" + ch.number + "-" + (ch.tapes.size() + 1), r[4], r[3].equals("-") ? 0 : Integer.parseInt(r[3]), r[5],
                    (Integer.parseInt(m[0]) * 60L + Integer.parseInt(m[1])) * 1000));
        }
        return list;
    }
}
