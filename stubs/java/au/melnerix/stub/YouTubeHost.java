package au.melnerix.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

/**
 * Stand-in for the YouTube part of the app's backend (test side, not app code): BackendHost hands it /api/youtube…
 * and /youtube/…, and it answers i.ytimg.com. Every answer is computed from stubs/data: youtube.tsv (videos) and
 * config.properties (youtube.signIn: whether a YouTube sign-in is offered), the request and the clock. Sign-ins
 * (per sign-in code, the ?code= the app sends) and approvals (per userId) wait at a link /youtube/link/{key} on the
 * backend, the page a user opens on a phone: it allows or refuses them; one not answered in 10 minutes expires.
 * Endpoints, and the app code that reads each answer:
 *   GET    /api/youtube?code=             YoutubeClient.load: {title, videos:[{id, title, channel, thumb}], canSignIn,
 *                                         signedIn}; signed out the most viewed, signed in the newest followed
 *   POST   /api/youtube/signin?code=      YoutubeClient.signInStart: {code, url} (409 when not offered)
 *   GET    /api/youtube/signin?code=      YoutubeClient.signInState: {state: pending, done, denied or expired}
 *   DELETE /api/youtube/signin?code=      YoutubeClient.signOut (204)
 *   POST   /api/youtube/gate?user=        YouTubeGate.redeemCode: {url}, a link that gives the account youtube
 *   GET    /api/youtube/gate[?user=]      YouTubeGate.check: {allowed}, the account (or the session's) has youtube
 *   GET    /youtube/link/{key}[/allow|/deny]   the link's page, and its answer
 *   i.ytimg.com/vi/{id}/{name}.jpg        thumbnails: a solid colour from a hash of the id, 320x180
 * The /gate paths need a session (BackendHost.session), the rest the youtube feature (BackendHost.entitled).
 */
final class YouTubeHost implements StubServer.Host {
    static final List<String> NAMES = List.of("i.ytimg.com");
    private static final String BASE = "https://api.tvbackend.example";
    private static final long LINK_MS = 10 * 60_000L;
    /** The letters of a link's key (a sign-in's code to enter): no vowels, so no words. */
    private static final String LETTERS = "BCDFGHJKLMNPQRSTVWXZ";

    /** A sign-in (owner: the sign-in code) or an approval ([gate], owner: the userId) waiting at its link. */
    private static final class Link {
        final boolean gate;
        final String owner;
        final long expires = System.currentTimeMillis() + LINK_MS;
        volatile String state = "pending";

        Link(boolean gate, String owner) {
            this.gate = gate;
            this.owner = owner;
        }

        String state() { return state.equals("pending") && System.currentTimeMillis() > expires ? "expired" : state; }
    }

    private final File videos;
    private final File config;
    private final BackendHost backend;
    /** key -> its link; sign-in code -> its latest sign-in */
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private final Map<String, Link> signIns = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    YouTubeHost(File data, BackendHost backend) {
        videos = new File(data, "youtube.tsv");
        config = new File(data, "config.properties");
        this.backend = backend;
    }

    @Override
    public void handle(Call c) throws IOException {
        if (NAMES.contains(c.host)) { thumb(c); return; }
        if (c.path.startsWith("/youtube/link/")) { link(c); return; }
        boolean gate = c.path.equals("/api/youtube/gate");
        BackendHost.Account a = gate ? backend.session(c) : backend.entitled(c, "youtube");
        if (a == null) return;
        String code = c.query.getOrDefault("code", ""), user = c.query.getOrDefault("user", a.userId());
        if (!gate && code.isEmpty()) { c.json(400, Json.obj("error", "code is needed")); return; }
        boolean offered = Boolean.parseBoolean(Data.props(config).getProperty("youtube.signIn", "true").trim());
        Link in = signIns.get(code);
        boolean signedIn = in != null && in.state().equals("done");
        switch (c.method + " " + c.path) {
            case "GET /api/youtube" -> c.json(200, Json.obj("title", signedIn ? "From your subscriptions" : "Popular on YouTube",
                    "videos", Data.table(videos).stream().filter(r -> !signedIn || r[3].equals("yes"))
                            .sorted(Comparator.comparingLong((String[] r) -> signedIn ? Long.parseLong(r[2]) : -Long.parseLong(r[1])))
                            .map(r -> Json.obj("id", r[0], "title", r[5], "channel", r[4], "thumb", "https://i.ytimg.com/vi/" + r[0] + "/mqdefault.jpg")).toList(),
                    "canSignIn", offered, "signedIn", signedIn));
            case "POST /api/youtube/signin" -> {
                if (!offered) { c.json(409, Json.obj("error", "YouTube sign-in is not offered")); return; }
                String key = key();
                Link l = new Link(false, code);
                links.put(key, l);
                signIns.put(code, l);
                c.json(200, Json.obj("code", key, "url", BASE + "/youtube/link/" + key));
            }
            case "GET /api/youtube/signin" -> c.json(200, Json.obj("state", in == null ? "expired" : in.state()));
            case "DELETE /api/youtube/signin" -> { signIns.remove(code); c.send(204, "text/plain", new byte[0]); }
            case "POST /api/youtube/gate" -> {
                String key = key();
                links.put(key, new Link(true, user));
                c.json(200, Json.obj("url", BASE + "/youtube/link/" + key));
            }
            case "GET /api/youtube/gate" -> {
                BackendHost.Account u = backend.user(user);
                c.json(200, Json.obj("allowed", u != null && u.features().contains("youtube")));
            }
            default -> c.json(404, Json.obj("error", "no stand-in for " + c.method + " " + c.path));
        }
    }

    /** /youtube/link/{key}: the page the user opens, asking; /allow and /deny answer it (an approval gives youtube). */
    private void link(Call c) throws IOException {
        String[] s = c.path.split("/"); // "", youtube, link, key[, answer]
        Link l = s.length > 3 ? links.get(s[3]) : null;
        String say;
        if (l == null || l.state().equals("expired")) say = "This link has run out. Ask the TV for a new one.";
        else if (!l.state.equals("pending")) say = "This link has been answered already.";
        else if (s.length == 5 && (s[4].equals("allow") || s[4].equals("deny"))) {
            if (l.gate && s[4].equals("allow")) backend.granted.computeIfAbsent(l.owner, u -> ConcurrentHashMap.newKeySet()).add("youtube");
            l.state = s[4].equals("allow") ? "done" : "denied";
            say = s[4].equals("allow") ? "Done. The TV carries on by itself." : "Refused. The TV will say so.";
        } else {
            say = (l.gate ? "Let MELNERIX account " + l.owner + " use YouTube?" : "Sign the TV in to YouTube?")
                    + " <a href=\"" + c.path + "/allow\">Allow</a> <a href=\"" + c.path + "/deny\">Refuse</a>";
        }
        c.send(200, "text/html; charset=utf-8", ("<!doctype html><title>YouTube</title><p>" + say).getBytes(StandardCharsets.UTF_8));
    }

    /** /vi/{id}/{name}.jpg: a solid colour from a hash of the id. */
    private static void thumb(Call c) throws IOException {
        String[] p = c.path.split("/");
        if (p.length != 4 || !p[1].equals("vi") || !p[3].endsWith(".jpg")) { c.json(404, Json.obj("error", "no stand-in for " + c.path)); return; }
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(Math.floorMod(p[2].hashCode(), 360) / 360f, 0.5f, 0.6f);
        for (int y = 0; y < 180; y++) for (int x = 0; x < 320; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        c.send(200, "image/jpeg", out.toByteArray());
    }

    /** A link's key, as a sign-in code to enter: XXXX-XXXX. */
    private String key() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) b.append(i == 4 ? "-" : "").append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        return b.toString();
    }
}
