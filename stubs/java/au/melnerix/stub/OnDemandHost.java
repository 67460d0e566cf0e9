package au.melnerix.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the Premium on-demand part of the app's backend (test side, not app code): BackendHost hands it the
 * paths under /api/ondemand/ and /media/, and it answers image.tmdb.org. Every answer is computed from stubs/data:
 * catalog.tsv (titles), genres.tsv (genre ids), services.tsv (the Vault's services), the request and the day (the
 * day's trending order, what is in cinemas, new or coming soon); each user's reminders, watched marks and history
 * live in memory for the life of the JVM. A request with an X-Melnerix-Token must have the premium feature (the app
 * sends none yet). Items are {tmdbId, mediaType, title, year, posterPath, backdropPath, overview, releaseDate, badge?}.
 * Endpoints under /api/ondemand, and the app code that reads each answer:
 *   GET  /home?rows=full[&userId=][&kids=1]             OnDemandClient.home, OnDemandApi.shelvesFrom
 *   GET  /billboard?userId=[&type=][&kids=1]            OnDemandClient.billboard (meta as /meta)
 *   GET  /category?name=[&movieGenre=][&tvGenre=][&type=][&kids=1]   OnDemandClient.category
 *   GET  /cinemas, /coming-soon                          OnDemandClient.cinemas, comingSoon
 *   GET  /kids/check?keys=movie:1,tv:2                   OnDemandClient.kidsCheck
 *   GET  /meta/{type}/{id}                               OnDemandClient.parseMeta
 *   GET  /title/{type}/{id}, /title/{type}/{id}/season/{n}   OnDemandApi.title, season
 *   GET  /recommendations/{type}/{id}[?kids=1]           OnDemandApi.recommendations
 *   GET  /search?q=&page=[&sound=1]                      OnDemandApi.search ({results, people})
 *   GET  /trailer/{type}/{id}[?hq=1]                     OnDemandClient.trailer (one quality: hq is not told apart)
 *   POST /resolve                                        OnDemandApi.resolve (each version of the stream column, ?s= its runtime)
 *        and the title's subtitle files of subtitles.tsv (at /media/subs/{type}-{id}.{lang}.srt?s=, its lines in turn)
 *   GET  /segments?tmdbId=&mediaType=&durationMs=[&season=&episode=]   OnDemandClient.segments (its stream's length D from
 *        the runtime: an episode's recap over D's first 2% after episode 1, its intro 2%-5%, credits from 97%; a film's
 *        credits from 95%)
 *   GET|POST /scrub/{type-id[-season-episode]}           OdScrubSheets, ScrubSource (manifest; sheets at /media/scrub/{key}/{n}.jpg)
 *   GET  /person/{id}[?kids=1]                           OnDemandClient.person
 *   GET|POST /reminders?userId=, POST /reminders/seen?userId=   OnDemandClient.reminders
 *   GET  /outnow?userId=                                 OnDemandClient.outNow (the user's reminded titles now out)
 *   GET|POST /watched?userId=                            OnDemandClient.watchedEntries
 *   GET|POST|DELETE /history?userId=                     MelnerixTvHelpers.recent, record; OnDemandApi.watchEntries
 *   GET  /watchlist?userId=                              MelnerixTvHelpers.all (My List)
 *   POST /watchlist?userId= {tmdbId, mediaType, …}       MelnerixTvHelpers.toggle (on the list: off; else on top)
 *   (each POST/DELETE changing a list above also pushes the new list to the user's group-watch sockets: GroupWatchHost)
 *   GET  /catalog/genres?type=, /catalog/discover?type=[&genre=]&page=, /catalog/services,
 *        /catalog/services/{slug}?page=[&type=]          Catalog.kt (pages of services.tsv's page column, else 20)
 * Outside the prefix: GET /media/{name}.wav[?s=] (a tone, the streams and trailers; s: its seconds, 60 unless told;
 * Range requests answered in part), /media/{name}.mp4[?s=] (the same with a picture: RetroTvHost's
 * tapes), /media/scrub/{key}/{n}.jpg (a thumbnail sheet),
 * GET /api/assets/intro/melnerix_premium_intro.mp4 (ServerAssets: the brand intro, a 3 s tone: WAV bytes, which the
 * player finds by their header whatever the name) and image.tmdb.org/t/p/{size}{path}
 * (a solid colour from a hash of the path; backdrops and stills 16:9, the rest 2:3).
 * graphql.anilist.co (POST {query, variables:{s}}, Ratings.anilist): the catalogue's animated title whose name holds s
 * or is held in it, as {data:{Media:{averageScore, seasonYear, title:{romaji, english}}}} with its score and romaji
 * name from anilist.tsv (Media null when none).
 */
final class OnDemandHost implements StubServer.Host {
    static final List<String> NAMES = List.of("image.tmdb.org", "graphql.anilist.co");
    private static final String BASE = "https://api.tvbackend.example";
    private static final Set<String> KIDS = Set.of("G", "PG", "TV-Y", "TV-Y7", "TV-G");
    private static final int PAGE = 20;

    record Title(int id, String type, String title, LocalDate date, List<String> genres, int runtime, int[] seasons,
                 String cert, String lang, List<String> directors, List<String> services, String stream,
                 List<String[]> cast, String overview) {
        String key() { return type + ":" + id; }
        String year() { return date == null ? null : String.valueOf(date.getYear()); }
        boolean out(LocalDate today) { return date != null && !date.isAfter(today); }
        boolean kids() { return KIDS.contains(cert); }
    }

    private final File catalog;
    private final File genres;
    private final File services;
    private final File lists;
    private final File anilist;
    private final File subtitles;
    private final BackendHost backend;
    /** userId -> key (type:id) -> reminder item; userId -> key (type:id:season:episode) -> watched entry */
    private final Map<String, Map<String, Map<String, Object>>> reminders = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> watched = new ConcurrentHashMap<>();
    /** userId -> Continue entries, first from lists.tsv, then as POST and DELETE /history change them */
    private final Map<String, List<Map<String, Object>>> history = new ConcurrentHashMap<>();
    /** userId -> My List entries, first from lists.tsv, then as POST /watchlist toggles them */
    private final Map<String, List<Map<String, Object>>> myList = new ConcurrentHashMap<>();

    OnDemandHost(File data, BackendHost backend) {
        catalog = new File(data, "catalog.tsv");
        genres = new File(data, "genres.tsv");
        services = new File(data, "services.tsv");
        lists = new File(data, "lists.tsv");
        anilist = new File(data, "anilist.tsv");
        subtitles = new File(data, "subtitles.tsv");
        this.backend = backend;
    }

    @Override
    public void handle(Call c) throws IOException {
        if (c.host.equals("graphql.anilist.co")) { anilist(c); return; }
        if (NAMES.contains(c.host)) { image(c); return; }
        if (c.path.startsWith("/media/subs/")) { srt(c); return; }
        if (c.path.startsWith("/media/")) { media(c); return; }
        if (c.path.equals("/api/assets/intro/melnerix_premium_intro.mp4")) { tone(c, 3, 0); return; }
        if (c.header("X-Melnerix-Token") != null && backend.entitled(c, "premium") == null) return;
        LocalDate today = LocalDate.now();
        List<Title> all = titles(today);
        boolean kids = "1".equals(c.query.get("kids"));
        List<Title> shown = all.stream().filter(t -> !kids || t.kids()).toList();
        String[] s = c.path.substring("/api/ondemand/".length()).split("/");
        String user = c.query.getOrDefault("userId", "");
        Title t = s.length >= 3 && (s[0].equals("title") || s[0].equals("meta") || s[0].equals("recommendations") || s[0].equals("trailer"))
                ? find(all, s[1], s[2]) : null;
        switch (c.method + " " + s[0] + "/" + s.length) {
            case "GET home/1" -> home(c, shown, user, today);
            case "GET billboard/1" -> billboard(c, shown, user, today);
            case "GET category/1" -> category(c, shown, today);
            case "GET cinemas/1" -> c.json(200, Json.obj("shelves", cinemas(all, today)));
            case "GET coming-soon/1" -> c.json(200, Json.obj("items", items(all.stream().filter(x -> !x.out(today) && x.date != null), today)));
            case "GET kids/2" -> c.json(200, Json.obj("kids", Arrays.stream(c.query.getOrDefault("keys", "").split(","))
                    .filter(k -> all.stream().anyMatch(x -> x.key().equals(k) && x.kids())).toList()));
            case "GET meta/3" -> { if (t == null) missing(c); else c.json(200, meta(t)); }
            case "GET title/3" -> { if (t == null) missing(c); else title(c, t, all, today); }
            case "GET title/5" -> season(c, t, s[4]);
            case "GET recommendations/3" -> {
                if (t == null) { missing(c); return; }
                Stream<Title> like = shown.stream().filter(x -> x != t && shared(x, t) > 0 && x.out(today))
                        .sorted(Comparator.comparingInt((Title x) -> -shared(x, t)).thenComparing(x -> trend(x, today)));
                c.json(200, Json.obj("items", items(like, today)));
            }
            case "GET trailer/3" -> c.json(200, Json.obj("url", t == null ? null
                    : BASE + "/media/" + t.type + "-" + t.id + "-trailer.wav", "startMs", 0));
            case "POST resolve/1" -> resolve(c, all);
            case "GET segments/1" -> segments(c, all);
            case "GET scrub/2", "POST scrub/2" -> scrub(c, all, s[1]);
            case "GET person/2" -> person(c, shown, s[1], today);
            case "GET search/1" -> search(c, all, today);
            case "GET reminders/1", "POST reminders/1", "POST reminders/2" -> reminders(c, all, user, s.length == 2, today);
            case "GET watched/1", "POST watched/1" -> watched(c, user);
            case "GET outnow/1" -> c.json(200, Json.obj("items", items(all.stream().filter(x -> x.out(today)
                    && reminders.getOrDefault(user, Map.of()).containsKey(x.key())), today)));
            case "GET watchlist/1", "POST watchlist/1" -> {
                Map<String, Object> in = c.jsonBody();
                List<Map<String, Object>> l = myList.computeIfAbsent(user, u -> new ArrayList<>(list(all, u, "mylist")));
                synchronized (l) {
                    Title w = in != null && in.get("tmdbId") instanceof Number n ? find(all, String.valueOf(in.get("mediaType")), String.valueOf(n.intValue())) : null;
                    if (c.method.equals("POST") && w == null) { missing(c); return; }
                    // POST toggles: a title on the list comes off, any other goes on top.
                    if (w != null && !l.removeIf(e -> e.get("tmdbId").equals(w.id) && e.get("mediaType").equals(w.type))) {
                        l.add(0, Json.obj("tmdbId", w.id, "mediaType", w.type, "season", null, "episode", null, "positionMs", 0L,
                                "durationMs", 0L, "title", w.title, "posterPath", "/" + w.type + "-" + w.id + "-poster.png",
                                "lastWatchedAt", System.currentTimeMillis()));
                    }
                    c.json(200, Json.obj("entries", new ArrayList<>(l)));
                    if (w != null) backend.groupWatch.push(user, "watchlist_updated", new ArrayList<>(l));
                }
            }
            case "GET history/1", "POST history/1", "DELETE history/1" -> {
                Map<String, Object> in = c.jsonBody();
                List<Map<String, Object>> h = history.computeIfAbsent(user, u -> new ArrayList<>(list(all, u, "continue")));
                synchronized (h) {
                    if (in != null && in.get("tmdbId") instanceof Number n) h.removeIf(e -> ((Number) e.get("tmdbId")).intValue() == n.intValue()
                            && (c.method.equals("DELETE") || e.get("mediaType").equals(in.get("mediaType"))));
                    if (in != null && c.method.equals("POST")) h.add(0, in);
                    c.json(200, Json.obj("entries", new ArrayList<>(h)));
                    if (!c.method.equals("GET")) backend.groupWatch.push(user, "history_updated", new ArrayList<>(h));
                }
            }
            case "GET catalog/2", "GET catalog/3" -> catalog(c, all, s, today);
            default -> c.json(404, Json.obj("error", "no stand-in for " + c.method + " " + c.path));
        }
    }

    private void home(Call c, List<Title> shown, String user, LocalDate today) throws IOException {
        List<Object> shelves = new ArrayList<>();
        List<Title> trending = shown.stream().filter(t -> t.out(today)).sorted(Comparator.comparing(t -> trend(t, today))).toList();
        shelves.add(shelf("trending", "Trending now", items(trending.stream(), today)));
        shelves.add(shelf("new", "New on Premium", items(trending.stream().filter(t -> t.date.isAfter(today.minusDays(60)))
                .sorted(Comparator.comparing(Title::date).reversed()), today)));
        Integer recsAt = null;
        Title last = lastWatched(shown, user);
        if (last != null) {
            recsAt = shelves.size();
            shelves.add(shelf("recs", "Because you watched " + last.title, items(trending.stream()
                    .filter(t -> t != last && shared(t, last) > 0), today)));
        }
        shelves.add(shelf("movies", "Movies", items(trending.stream().filter(t -> t.type.equals("movie")), today)));
        shelves.add(shelf("tv", "TV shows", items(trending.stream().filter(t -> t.type.equals("tv")), today)));
        // a shelf per genre that three or more titles share, the largest first
        trending.stream().flatMap(t -> t.genres.stream()).collect(Collectors.groupingBy(g -> g, LinkedHashMap::new, Collectors.counting()))
                .entrySet().stream().filter(e -> e.getValue() >= 3).sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .forEach(e -> shelves.add(Json.obj("kind", "genre", "title", e.getKey(), "section", e.getKey(),
                        "items", items(trending.stream().filter(t -> t.genres.contains(e.getKey())), today))));
        List<Object> coming = items(shown.stream().filter(t -> t.date != null && !t.out(today)).sorted(Comparator.comparing(Title::date)), today);
        shelves.add(Json.obj("kind", "coming", "title", "Coming soon", "items", coming, "comingSoon", true));
        shelves.removeIf(sh -> ((List<?>) ((Map<?, ?>) sh).get("items")).isEmpty());
        c.json(200, Json.obj("shelves", shelves, "seed", today.toEpochDay(), "hero", items(trending.stream().limit(5), today), "recsAt", recsAt));
    }

    /** The day's pick for the user: like what the user watched last, else the day's top trending title. */
    private void billboard(Call c, List<Title> shown, String user, LocalDate today) throws IOException {
        String type = c.query.get("type");
        Title last = lastWatched(shown, user);
        List<Title> pool = shown.stream().filter(t -> t.out(today) && (type == null || t.type.equals(type)))
                .sorted(Comparator.comparing(t -> trend(t, today))).toList();
        Title like = last == null ? null : pool.stream().filter(t -> t != last && shared(t, last) > 0).findFirst().orElse(null);
        Title pick = like != null ? like : pool.isEmpty() ? null : pool.get(0);
        if (pick == null) { c.json(200, Json.obj("item", null)); return; }
        c.json(200, Json.obj("item", item(pick, today), "meta", meta(pick),
                "reason", like != null ? "Because you watched " + last.title : "Trending today"));
    }

    /** A genre category: its titles (of the asked type) by the day's order, newest first, and without a type movies and shows apart. */
    private void category(Call c, List<Title> shown, LocalDate today) throws IOException {
        String name = c.query.getOrDefault("name", ""), type = c.query.get("type");
        Predicate<Title> in = t -> t.out(today) && (type == null || t.type.equals(type))
                && t.genres.contains(genreName(t.type, c.query.get(t.type.equals("tv") ? "tvGenre" : "movieGenre")));
        List<Title> hits = shown.stream().filter(in).sorted(Comparator.comparing(t -> trend(t, today))).toList();
        List<Object> shelves = new ArrayList<>();
        shelves.add(shelf("category", "Popular in " + name, items(hits.stream(), today)));
        shelves.add(shelf("category", "New in " + name, items(hits.stream().sorted(Comparator.comparing(Title::date).reversed()), today)));
        if (type == null) shelves.add(shelf("category", name + " movies", items(hits.stream().filter(t -> t.type.equals("movie")), today)));
        if (type == null) shelves.add(shelf("category", name + " shows", items(hits.stream().filter(t -> t.type.equals("tv")), today)));
        shelves.removeIf(sh -> ((List<?>) ((Map<?, ?>) sh).get("items")).isEmpty());
        c.json(200, Json.obj("shelves", shelves));
    }

    /** In cinemas: movies out in the last 45 days; coming: movies with a later date. */
    private List<Object> cinemas(List<Title> all, LocalDate today) {
        List<Object> shelves = new ArrayList<>();
        shelves.add(shelf("cinemas", "In cinemas", items(all.stream().filter(t -> inCinemas(t, today)), today)));
        shelves.add(Json.obj("kind", "coming", "title", "Coming to cinemas", "comingSoon", true, "items",
                items(all.stream().filter(t -> t.type.equals("movie") && t.date != null && !t.out(today)), today)));
        return shelves;
    }

    private void title(Call c, Title t, List<Title> all, LocalDate today) throws IOException {
        List<Object> seasons = null;
        if (t.type.equals("tv")) {
            seasons = new ArrayList<>();
            for (int n = 1; n <= t.seasons.length; n++) {
                seasons.add(Json.obj("seasonNumber", n, "episodeCount", t.seasons[n - 1], "name", "Season " + n,
                        "year", t.date == null ? null : String.valueOf(t.date.plusYears(n - 1).getYear())));
            }
        }
        List<Object> cast = t.cast.stream().map(m -> (Object) Json.obj("id", personId(m[0]), "name", m[0],
                "character", m.length > 1 ? m[1] : null, "profilePath", "/person-" + personId(m[0]) + ".png")).toList();
        Map<String, Object> o = item(t, today);
        o.putAll(Json.obj("runtimeMin", t.runtime, "seasons", seasons, "genres", t.genres, "cast", cast,
                "inCinemas", inCinemas(t, today), "directors", t.directors.stream().map(d -> Json.obj("id", personId(d), "name", d)).toList(),
                "originalLanguage", t.lang, "certification", t.cert));
        c.json(200, o);
    }

    /** A season's episodes: weekly from the season's start (the title's date plus a year a season). */
    private void season(Call c, Title t, String n) throws IOException {
        int season = n.matches("\\d{1,3}") ? Integer.parseInt(n) : 0;
        if (t == null || season < 1 || season > t.seasons.length) { missing(c); return; }
        List<Object> episodes = new ArrayList<>();
        for (int e = 1; e <= t.seasons[season - 1]; e++) {
            LocalDate air = t.date == null ? null : t.date.plusYears(season - 1).plusWeeks(e - 1);
            episodes.add(Json.obj("episodeNumber", e, "name", "Episode " + e, "overview", t.title + ", season " + season + ", episode " + e + ".",
                    "stillPath", "/still-" + t.id + "-" + season + "-" + e + ".png", "runtimeMin", t.runtime, "airDate", air == null ? null : air.toString()));
        }
        c.json(200, Json.obj("episodes", episodes));
    }

    /** Request {tmdbId, mediaType, season?, episode?, query, …}; the title's stream (an episode's: with ?season=&episode=, not ?s=, which /media reads as seconds). */
    private void resolve(Call c, List<Title> all) throws IOException {
        Map<String, Object> in = c.jsonBody();
        if (in == null || !(in.get("tmdbId") instanceof Number id) || !(in.get("mediaType") instanceof String type)) {
            c.json(400, Json.obj("error", "tmdbId and mediaType are needed"));
            return;
        }
        Title t = find(all, type, String.valueOf(id.intValue()));
        int season = in.get("season") instanceof Number n ? n.intValue() : 0, episode = in.get("episode") instanceof Number n ? n.intValue() : 0;
        boolean there = t != null && !t.stream.equals("-") && (season == 0 || season <= t.seasons.length && episode >= 1 && episode <= t.seasons[season - 1]);
        // Each version of the stream column in turn (one the stand-in can't serve fails in the player, as a dead link does).
        String at = (season > 0 ? "?season=" + season + "&episode=" + episode + "&" : "?") + "s=" + (t == null ? 60 : seconds(t));
        String scrubKey = t == null ? null : t.type + "-" + t.id + (season > 0 ? "-" + season + "-" + episode : "");
        List<Object> sources = !there ? List.of() : Arrays.stream(t.stream.split(",")).map(u -> (Object) Json.obj("url", u + at,
                "label", u.substring(u.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT), "scrubKey", scrubKey)).toList();
        // The title's own name (a show's for its episodes): the player, Continue and the held tile show it as the title.
        String name = t == null ? "" : t.title;
        // The title's subtitle files of subtitles.tsv, as long as its stream (?s=).
        List<Object> subs = !there ? List.of() : Data.table(subtitles).stream().filter(r -> r[0].equals(t.type) && r[1].equals(String.valueOf(t.id)))
                .map(r -> (Object) Json.obj("url", BASE + "/media/subs/" + t.type + "-" + t.id + "." + r[2] + ".srt?s=" + seconds(t),
                        "language", r[2], "label", r[3], "streamMatch", List.of(), "forced", false)).toList();
        c.json(200, Json.obj("sources", sources, "title", name, "subtitles", subs, "subtitlesPending", false));
    }

    /** /media/subs/{type}-{id}.{lang}.srt?s=: its subtitles.tsv row's lines in turn, a cue every 5 s over s seconds. */
    private void srt(Call c) throws IOException {
        String[] key = c.path.substring("/media/subs/".length()).split("[-.]");
        String[] row = Data.table(subtitles).stream().filter(r -> key.length == 4 && r[0].equals(key[0]) && r[1].equals(key[1]) && r[2].equals(key[2]))
                .findFirst().orElse(null);
        if (row == null) { missing(c); return; }
        String[] lines = row[4].split(" \\| ");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i * 5 < Math.max(1, intOr(c.query.get("s"), 60)); i++) {
            out.append(i + 1).append('\n').append(srtTime(i * 5_000L)).append(" --> ").append(srtTime(i * 5_000L + 3_000L)).append('\n')
                    .append(lines[i % lines.length]).append("\n\n");
        }
        c.send(200, "application/x-subrip; charset=utf-8", out.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static String srtTime(long ms) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d,%03d", ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000);
    }

    private void person(Call c, List<Title> shown, String id, LocalDate today) throws IOException {
        List<Title> in = shown.stream().filter(t -> Stream.concat(t.cast.stream().map(m -> m[0]), t.directors.stream())
                .anyMatch(p -> String.valueOf(personId(p)).equals(id)))
                .sorted(Comparator.comparing(Title::date, Comparator.nullsFirst(Comparator.<LocalDate>naturalOrder())).reversed()).toList();
        if (in.isEmpty()) { missing(c); return; }
        String name = Stream.concat(in.get(0).cast.stream().map(m -> m[0]), in.get(0).directors.stream())
                .filter(p -> String.valueOf(personId(p)).equals(id)).findFirst().orElseThrow();
        List<Object> movies = new ArrayList<>(), tv = new ArrayList<>();
        StringBuilder bio = new StringBuilder(name + " has " + in.size() + (in.size() == 1 ? " title" : " titles") + " here:");
        for (Title t : in) {
            String role = t.cast.stream().filter(m -> m[0].equals(name) && m.length > 1).map(m -> m[1]).findFirst().orElse(null);
            Map<String, Object> item = item(t, today);
            item.put("character", role);
            (t.type.equals("tv") ? tv : movies).add(item);
            bio.append(" ").append(t.title).append(t.year() == null ? "" : " (" + t.year() + ")").append(role == null ? ", directing;" : ", as " + role + ";");
        }
        c.json(200, Json.obj("id", personId(name), "name", name, "biography", bio.substring(0, bio.length() - 1) + ".",
                "profilePath", "/person-" + personId(name) + ".png", "knownForDepartment", in.stream()
                        .anyMatch(t -> t.directors.contains(name)) ? "Directing" : "Acting", "movies", movies, "tv", tv));
    }

    /** Titles whose title, cast or genres hold every word of q (with sound=1: or sound like them); people by name. */
    private void search(Call c, List<Title> all, LocalDate today) throws IOException {
        List<String> words = Arrays.stream(norm(c.query.getOrDefault("q", "")).split(" ")).filter(w -> !w.isEmpty()).toList();
        boolean sound = "1".equals(c.query.get("sound"));
        Predicate<String> hit = text -> !words.isEmpty() && words.stream().allMatch(w -> norm(text).contains(w)
                || sound && Arrays.stream(norm(text).split(" ")).anyMatch(x -> soundKey(x).equals(soundKey(w))));
        int page = Math.max(1, intOr(c.query.get("page"), 1));
        List<Title> found = all.stream().filter(t -> hit.test(t.title + " " + String.join(" ", t.genres) + " "
                + t.cast.stream().map(m -> m[0]).collect(Collectors.joining(" ")))).sorted(Comparator.comparing(t -> trend(t, today))).toList();
        Map<String, List<Object>> known = new LinkedHashMap<>();
        for (Title t : all) {
            for (String[] m : t.cast) if (hit.test(m[0])) known.computeIfAbsent(m[0], n -> new ArrayList<>()).add(item(t, today));
        }
        List<Object> people = page > 1 ? List.of() : known.entrySet().stream().map(e -> (Object) Json.obj("id", personId(e.getKey()),
                "name", e.getKey(), "profilePath", "/person-" + personId(e.getKey()) + ".png", "knownFor", e.getValue(), "department", "Acting")).toList();
        c.json(200, Json.obj("results", items(found.stream().skip((page - 1L) * PAGE).limit(PAGE), today), "people", people));
    }

    /** POST {title fields…, remind}: adds or drops the title; /seen marks those out as seen. Answers the user's list. */
    private void reminders(Call c, List<Title> all, String user, boolean seen, LocalDate today) throws IOException {
        Map<String, Map<String, Object>> mine = reminders.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
        Map<String, Object> in = c.jsonBody();
        if (c.method.equals("POST") && !seen) {
            if (in == null || !(in.get("tmdbId") instanceof Number id) || !(in.get("mediaType") instanceof String type)) {
                c.json(400, Json.obj("error", "tmdbId and mediaType are needed"));
                return;
            }
            if (Boolean.TRUE.equals(in.get("remind"))) mine.put(type + ":" + id.intValue(), Json.obj("seen", false));
            else mine.remove(type + ":" + id.intValue());
        }
        List<Object> items = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : mine.entrySet()) {
            Title t = all.stream().filter(x -> x.key().equals(e.getKey())).findFirst().orElse(null);
            if (t == null) continue;
            if (seen && t.out(today)) e.getValue().put("seen", true);
            Map<String, Object> r = item(t, today);
            r.putAll(Json.obj("airDate", t.date == null ? null : t.date.toString(), "status", t.out(today) ? "out" : "upcoming",
                    "announced", t.date != null, "seen", e.getValue().get("seen")));
            items.add(r);
        }
        c.json(200, Json.obj("items", items));
    }

    /** POST {tmdbId, mediaType, season?, episode?, title, posterPath, watched}: marks or unmarks (no episode: the whole title). */
    private void watched(Call c, String user) throws IOException {
        Map<String, Map<String, Object>> mine = watched.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
        Map<String, Object> in = c.jsonBody();
        if (c.method.equals("POST")) {
            if (in == null || !(in.get("tmdbId") instanceof Number id) || !(in.get("mediaType") instanceof String type)) {
                c.json(400, Json.obj("error", "tmdbId and mediaType are needed"));
                return;
            }
            Integer season = in.get("season") instanceof Number n ? n.intValue() : null, episode = in.get("episode") instanceof Number n ? n.intValue() : null;
            String key = type + ":" + id.intValue() + ":" + season + ":" + episode;
            if (Boolean.TRUE.equals(in.get("watched"))) {
                String poster = in.get("posterPath") instanceof String p && !p.isEmpty() ? p : null;
                mine.put(key, Json.obj("tmdbId", id.intValue(), "mediaType", type, "season", season, "episode", episode,
                        "title", in.getOrDefault("title", ""), "posterPath", poster, "watchedAt", System.currentTimeMillis()));
            } else if (season == null) mine.keySet().removeIf(k -> k.startsWith(type + ":" + id.intValue() + ":"));
            else mine.remove(key);
        }
        List<Map<String, Object>> entries = mine.values().stream().sorted(Comparator.comparing(e -> -(long) e.get("watchedAt"))).toList();
        c.json(200, Json.obj("entries", entries));
        if (c.method.equals("POST")) backend.groupWatch.push(user, "watched_updated", entries);
    }

    private void catalog(Call c, List<Title> all, String[] s, LocalDate today) throws IOException {
        String type = c.query.get("type");
        int page = Math.max(1, intOr(c.query.get("page"), 1));
        int size = PAGE;
        Stream<Title> hits;
        switch (s[1] + "/" + s.length) {
            case "genres/2" -> {
                List<Object> list = new ArrayList<>();
                for (String[] g : Data.table(genres)) {
                    if (g[0].equals(type) && all.stream().anyMatch(t -> t.type.equals(type) && t.genres.contains(g[2]))) {
                        list.add(Json.obj("id", Integer.parseInt(g[1]), "name", g[2]));
                    }
                }
                c.json(200, Json.obj("genres", list));
                return;
            }
            case "services/2" -> {
                c.json(200, Json.obj("services", Data.table(services).stream().map(r -> Json.obj("slug", r[0], "name", r[1])).toList()));
                return;
            }
            case "discover/2" -> hits = all.stream().filter(t -> t.type.equals(type) && t.out(today)
                    && (c.query.get("genre") == null || t.genres.contains(genreName(t.type, c.query.get("genre")))));
            case "services/3" -> {
                hits = all.stream().filter(t -> t.services.contains(s[2]) && t.out(today) && (type == null || t.type.equals(type)));
                // A service's listing pages by its page column of services.tsv, when given.
                for (String[] r : Data.table(services)) if (r[0].equals(s[2]) && r.length > 2) size = intOr(r[2], PAGE);
            }
            default -> {
                c.json(404, Json.obj("error", "no stand-in for " + c.method + " " + c.path));
                return;
            }
        }
        c.json(200, Json.obj("items", items(hits.sorted(Comparator.comparing(t -> trend(t, today))).skip((page - 1L) * size).limit(size), today)));
    }

    /**
     * A tone WAV (8 kHz, 16 bit, mono, 60 s or ?s= seconds): its pitch from a hash of the name, a beat each second. Made
     * as it is sent, and in part for a Range request (bytes=N-[M]: 206), as a player seeking in it asks; sent at its own
     * rate after its first 5 s, as a streaming server does (a player under Robolectric counts the PCM it is handed as
     * played, so a stream sent at once would play out in seconds).
     */
    private static void media(Call c) throws IOException {
        if (c.path.startsWith("/media/scrub/")) { sheet(c); return; }
        int seconds = Math.max(1, intOr(c.query.get("s"), 60)), seed = (c.path + c.query).hashCode();
        if (c.path.endsWith(".mp4")) { tape(c, seconds, seed); return; }
        if (!c.path.endsWith(".wav")) { c.json(404, Json.obj("error", "no stand-in for " + c.path)); return; }
        tone(c, seconds, seed);
    }

    /**
     * A tape with a picture (RetroTvHost's): an MP4, index first, of a 176x144 H.263 track of one frame a second (the
     * same few bytes each, every one a sync sample: a pass-through decoder hands them on as a frame) and the tone as
     * 16-bit PCM, one chunk a second (the frame, then its second of tone); sent as tone sends.
     */
    private static void tape(Call c, int seconds, int seed) throws IOException {
        int rate = 8000, frame = 8, chunk = frame + rate * 2;
        double hz = 220 + Math.floorMod(seed, 440);
        byte[] head = new byte[0];
        for (int pass = 0; pass < 2; pass++) {
            ByteBuffer v = ByteBuffer.allocate(78 + 15).putInt(0).putShort((short) 0).putShort((short) 1).put(new byte[16])
                    .putShort((short) 176).putShort((short) 144).putInt(0x480000).putInt(0x480000).putInt(0).putShort((short) 1)
                    .put(new byte[32]).putShort((short) 24).putShort((short) -1).put(box("d263", new byte[] {'s', 't', 'u', 'b', 0, 10, 0}));
            ByteBuffer a = ByteBuffer.allocate(28).putInt(0).putShort((short) 0).putShort((short) 1).put(new byte[8])
                    .putShort((short) 1).putShort((short) 16).putInt(0).putInt(rate << 16);
            byte[] moov = box("moov", box("mvhd", ints(0, 0, 0, 1000, seconds * 1000, 0x10000, 0x1000000, 0, 0, 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000, 0, 0, 0, 0, 0, 0, 3)),
                    trak(1, "vide", 1, seconds, box("s263", v.array()), frame, 1, head.length, chunk),
                    trak(2, "soun", rate, seconds, box("sowt", a.array()), 2, rate, head.length + frame, chunk));
            head = concat(box("ftyp", "isom".getBytes(), ints(0), "isom".getBytes()), moov, ints((int) (8 + (long) chunk * seconds)), "mdat".getBytes());
        }
        byte[] h = head;
        send(c, "video/mp4", h.length + (long) chunk * seconds, chunk, o -> {
            if (o < h.length) return h[(int) o];
            long k = (o - h.length) / chunk, r = (o - h.length) % chunk - frame, i = k * rate + r / 2;
            short s = (short) (Math.sin(2 * Math.PI * hz * i / rate) * (i % rate < rate * 4 / 5 ? 6000 : 1500));
            return (byte) (r < 0 ? 0x5a : r % 2 == 0 ? s : s >> 8);
        });
    }

    /** A track of [seconds] one-second chunks of [perChunk] samples of [size] bytes each, the first at [base]. */
    private static byte[] trak(int id, String kind, int scale, int seconds, byte[] entry, int size, int perChunk, int base, int chunk) {
        int[] stco = new int[seconds + 2];
        stco[1] = seconds;
        for (int k = 0; k < seconds; k++) stco[k + 2] = base + k * chunk;
        return box("trak", box("tkhd", ints(3, 0, 0, id, 0, seconds * 1000, 0, 0, 0, kind.equals("soun") ? 0x1000000 : 0,
                        0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000, kind.equals("vide") ? 176 << 16 : 0, kind.equals("vide") ? 144 << 16 : 0)),
                box("mdia", box("mdhd", ints(0, 0, 0, scale, seconds * scale, 0x55c40000)), box("hdlr", ints(0, 0), kind.getBytes(), ints(0, 0, 0), new byte[1]),
                        box("minf", box("stbl", box("stsd", ints(0, 1), entry), box("stts", ints(0, 1, seconds * perChunk, scale / perChunk)),
                                box("stsc", ints(0, 1, 1, perChunk, 1)), box("stsz", ints(0, size, seconds * perChunk)), box("stco", ints(stco))))));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(ints(8 + body.length), type.getBytes(), body);
    }

    private static byte[] ints(int... v) {
        ByteBuffer b = ByteBuffer.allocate(v.length * 4);
        for (int x : v) b.putInt(x);
        return b.array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    private static void tone(Call c, int seconds, int seed) throws IOException {
        int rate = 8000;
        long n = (long) rate * seconds, total = 44 + n * 2;
        double hz = 220 + Math.floorMod(seed, 440);
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt((int) (36 + n * 2)).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt((int) (n * 2));
        send(c, "audio/wav", total, rate * 2, o -> {
            long i = (o - 44) / 2;
            short v = o < 44 ? 0 : (short) (Math.sin(2 * Math.PI * hz * i / rate) * (i % rate < rate * 4 / 5 ? 6000 : 1500));
            return o < 44 ? h.get((int) o) : (byte) ((o - 44) % 2 == 0 ? v : v >> 8);
        });
    }

    /** Sends [total] bytes ([byteAt] each), or the part a Range asks (206), at [perSecond] bytes a second after the first 5 s. */
    private static void send(Call c, String type, long total, long perSecond, java.util.function.LongFunction<Byte> byteAt) throws IOException {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(c.header("Range")));
        boolean part = m.matches() && Long.parseLong(m.group(1)) < total;
        long from = part ? Long.parseLong(m.group(1)) : 0, to = part && !m.group(2).isEmpty() ? Math.min(total - 1, Long.parseLong(m.group(2))) : total - 1;
        c.stream(part ? 206 : 200, type, to - from + 1, part ? Map.of("Content-Range", "bytes " + from + "-" + to + "/" + total) : Map.of(), out -> {
            byte[] buf = new byte[16000];
            int k = 0;
            long start = System.nanoTime();
            for (long o = from; o <= to; o++) {
                buf[k++] = byteAt.apply(o);
                if (k == buf.length || o == to) {
                    out.write(buf, 0, k);
                    k = 0;
                    long due = start + (o - from - perSecond * 5) * 1_000_000_000L / perSecond - System.nanoTime();
                    if (due > 0) try { Thread.sleep(due / 1_000_000); } catch (InterruptedException e) { return; }
                }
            }
        });
    }

    /** A stream's length in seconds, as resolve names it (?s=): the title's runtime. */
    /** /segments: the recap, intro and credits of a title or episode, from its runtime (see the endpoint list above). */
    private void segments(Call c, List<Title> all) throws IOException {
        Title t = find(all, c.query.getOrDefault("mediaType", ""), c.query.getOrDefault("tmdbId", ""));
        if (t == null) { missing(c); return; }
        long d = seconds(t) * 1000L;
        int episode = c.query.containsKey("episode") ? Integer.parseInt(c.query.get("episode")) : 0;
        boolean tv = t.type.equals("tv") && episode > 0;
        c.json(200, Json.obj("recap", tv && episode > 1 ? Json.obj("startMs", 0, "endMs", d * 2 / 100) : null,
                "intro", tv ? Json.obj("startMs", d * 2 / 100, "endMs", d * 5 / 100) : null,
                "credits", Json.obj("startMs", d * (tv ? 97 : 95) / 100)));
    }

    private static int seconds(Title t) { return Math.max(60, t.runtime * 60); }

    /**
     * /scrub/{key} (key type-id or type-id-season-episode, as resolve gives it): the manifest of the stream's thumbnail
     * sheets, one frame each 10 s, 10 x 10 frames of 160 x 90 a sheet, every sheet ready (made on request by sheet()).
     */
    private void scrub(Call c, List<Title> all, String key) throws IOException {
        String[] k = key.split("-");
        Title t = k.length >= 2 ? find(all, k[0], k[1]) : null;
        if (t == null || t.stream.equals("-")) { c.json(404, Json.obj("error", "scrub sheets: not known")); return; }
        long durationMs = seconds(t) * 1000L;
        List<Object> sheets = new ArrayList<>();
        for (int i = 0; i * 100 * 10_000L < durationMs; i++) sheets.add(Json.obj("index", i, "url", BASE + "/media/scrub/" + key + "/" + i + ".jpg"));
        c.json(200, Json.obj("intervalMs", 10_000, "cols", 10, "rows", 10, "frameWidth", 160, "frameHeight", 90, "durationMs", durationMs,
                "sheets", sheets, "complete", true, "making", false));
    }

    /** /media/scrub/{key}/{n}.jpg: sheet n, each frame a colour turning with its time and a bar as long as its time in the hour. */
    private static void sheet(Call c) throws IOException {
        String[] p = c.path.split("/");
        int n = p.length == 5 && p[4].matches("\\d+\\.jpg") ? Integer.parseInt(p[4].replace(".jpg", "")) : -1;
        if (n < 0) { c.json(404, Json.obj("error", "no stand-in for " + c.path)); return; }
        BufferedImage img = new BufferedImage(1600, 900, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        for (int f = 0; f < 100; f++) {
            long ms = (n * 100L + f) * 10_000L;
            int x = f % 10 * 160, y = f / 10 * 90;
            g.setColor(Color.getHSBColor(ms % 600_000 / 600_000f, 0.5f, 0.6f));
            g.fillRect(x, y, 160, 90);
            g.setColor(Color.WHITE);
            g.fillRect(x + 8, y + 76, (int) (144 * Math.min(1, ms / 3_600_000.0)), 6);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", out);
        c.send(200, "image/jpeg", out.toByteArray());
    }

    /** /t/p/{size}{path}: a solid colour from a hash of the path, as wide as the size says. */
    private static void image(Call c) throws IOException {
        String[] p = c.path.split("/", 5);
        if (p.length < 5 || !p[1].equals("t") || !p[2].equals("p")) { c.json(404, Json.obj("error", "no stand-in for " + c.path)); return; }
        int w = p[3].matches("w\\d{2,4}") ? Integer.parseInt(p[3].substring(1)) : 780;
        boolean wide = p[4].contains("backdrop") || p[4].contains("still");
        BufferedImage img = new BufferedImage(w, wide ? w * 9 / 16 : w * 3 / 2, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(Math.floorMod(p[4].hashCode(), 360) / 360f, 0.45f, 0.55f);
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        WeatherHost.png(c, img);
    }

    /** The user's [which] list of lists.tsv as history entries, titles and posters from the catalogue, newest first. */
    private List<Map<String, Object>> list(List<Title> all, String user, String which) {
        List<Map<String, Object>> out = new ArrayList<>();
        long at = System.currentTimeMillis();
        for (String[] r : Data.table(lists)) {
            Title t = r[0].equals(user) && r[1].equals(which) ? find(all, r[2], r[3]) : null;
            if (t == null) continue;
            out.add(Json.obj("tmdbId", t.id, "mediaType", t.type, "season", r[4].equals("-") ? null : Integer.parseInt(r[4]),
                    "episode", r[5].equals("-") ? null : Integer.parseInt(r[5]), "positionMs", Long.parseLong(r[6]),
                    "durationMs", Long.parseLong(r[7]), "title", t.title, "posterPath", "/" + t.type + "-" + t.id + "-poster.png",
                    "lastWatchedAt", at - out.size() * 60_000L));
        }
        return out;
    }

    /** The titles of catalog.tsv, relative dates made absolute for [today]. */
    private List<Title> titles(LocalDate today) {
        List<Title> list = new ArrayList<>();
        for (String[] r : Data.table(catalog)) {
            LocalDate date = r[3].equals("-") ? null : r[3].startsWith("today") ? today.plusDays(Integer.parseInt(r[3].substring(5))) : LocalDate.parse(r[3]);
            List<String[]> cast = Arrays.stream(r[12].split(",")).map(m -> m.split(":", 2)).toList();
            list.add(new Title(Integer.parseInt(r[0]), r[1], r[2], date, List.of(r[4].split(",")), Integer.parseInt(r[5]),
                    r[6].equals("-") ? new int[0] : Arrays.stream(r[6].split(",")).mapToInt(Integer::parseInt).toArray(),
                    r[7], r[8], r[9].equals("-") ? List.of() : List.of(r[9].split(",")), r[10].equals("-") ? List.of() : List.of(r[10].split(",")),
                    r[11], cast, r[13]));
        }
        return list;
    }

    private Map<String, Object> item(Title t, LocalDate today) {
        return Json.obj("tmdbId", t.id, "mediaType", t.type, "title", t.title, "year", t.year(),
                "posterPath", "/" + t.type + "-" + t.id + "-poster.png", "backdropPath", "/" + t.type + "-" + t.id + "-backdrop.png",
                "overview", t.overview, "releaseDate", t.date == null ? null : t.date.toString(),
                "badge", t.out(today) && t.date.isAfter(today.minusDays(30)) ? "New" : null);
    }

    private List<Object> items(Stream<Title> titles, LocalDate today) {
        return titles.map(t -> (Object) item(t, today)).collect(Collectors.toList());
    }

    private static Map<String, Object> shelf(String kind, String title, List<Object> items) {
        return Json.obj("kind", kind, "title", title, "items", items);
    }

    /** As /meta answers it and the billboard carries it. */
    private static Map<String, Object> meta(Title t) {
        return Json.obj("typeLabel", t.type.equals("tv") ? "Series" : "Film", "genre", t.genres.get(0), "year", t.year(),
                "runtimeMin", t.runtime, "seasons", t.type.equals("tv") ? t.seasons.length : null, "certification", t.cert);
    }

    private void anilist(Call c) throws IOException {
        Map<String, Object> req = c.jsonBody();
        String s = req != null && req.get("variables") instanceof Map<?, ?> v && v.get("s") instanceof String q ? norm(q) : "";
        Map<String, String[]> scores = Data.table(anilist).stream().collect(Collectors.toMap(r -> r[1] + ":" + r[0], r -> r, (a, b) -> a));
        Title hit = s.isEmpty() ? null : titles(LocalDate.now()).stream()
                .filter(t -> t.genres.contains("Animation") && scores.containsKey(t.key()))
                .filter(t -> norm(t.title).contains(s) || s.contains(norm(t.title))).findFirst().orElse(null);
        String[] r = hit == null ? null : scores.get(hit.key());
        c.json(200, Json.obj("data", Json.obj("Media", hit == null ? null : Json.obj("averageScore", Integer.parseInt(r[2]),
                "seasonYear", hit.date == null ? null : hit.date.getYear(), "title", Json.obj("romaji", r[3], "english", hit.title)))));
    }

    private Title lastWatched(List<Title> shown, String user) {
        return watched.getOrDefault(user, Map.of()).values().stream().max(Comparator.comparing(e -> (long) e.get("watchedAt")))
                .flatMap(e -> shown.stream().filter(t -> t.id == (int) e.get("tmdbId") && t.type.equals(e.get("mediaType"))).findFirst()).orElse(null);
    }

    private static Title find(List<Title> all, String type, String id) {
        return all.stream().filter(t -> t.type.equals(type) && String.valueOf(t.id).equals(id)).findFirst().orElse(null);
    }

    /** The day's trending order: a hash of the title and the day. */
    private static int trend(Title t, LocalDate today) {
        return (t.key() + "@" + today).hashCode();
    }

    private static boolean inCinemas(Title t, LocalDate today) {
        return t.type.equals("movie") && t.out(today) && t.date.isAfter(today.minusDays(45));
    }

    /** How many genres two titles share, movie and TV spellings as one (as PremiumGenres merges them). */
    private static int shared(Title a, Title b) {
        return (int) a.genres.stream().map(OnDemandHost::twin).filter(g -> b.genres.stream().map(OnDemandHost::twin).anyMatch(g::equals)).count();
    }

    private static String twin(String g) {
        return switch (g) {
            case "Science Fiction", "Sci-Fi & Fantasy" -> "Sci-Fi";
            case "Action & Adventure" -> "Action";
            default -> g;
        };
    }

    /** The name genres.tsv gives the genre [id] of [type], or "" */
    private String genreName(String type, String id) {
        return Data.table(genres).stream().filter(g -> g[0].equals(type) && g[1].equals(id)).map(g -> g[2]).findFirst().orElse("");
    }

    /** A person's id: a hash of the name. */
    private static int personId(String name) {
        return Math.floorMod(name.hashCode(), 900_000) + 100_000;
    }

    private static String norm(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** Sounds-like key: the first letter, then the consonants with repeats made one. */
    private static String soundKey(String w) {
        return w.isEmpty() ? "" : w.charAt(0) + w.substring(1).replace("ph", "f").replaceAll("[aeiouyhw]", "").replaceAll("(.)\\1+", "$1");
    }

    private static int intOr(String s, int or) {
        return s != null && s.matches("\\d{1,6}") ? Integer.parseInt(s) : or;
    }

    private static void missing(Call c) throws IOException {
        c.json(404, Json.obj("error", "not in the catalogue: " + c.path));
    }
}
