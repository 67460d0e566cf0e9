package au.melnerix.stub;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the sports schedule hosts the Live TV Sports page reads (test side, not app code): ESPN's scoreboards
 * and the TAB's racing meetings, computed from stubs/data/sports.tsv (games and meetings, their start in minutes from
 * the hour now is in), the date asked and the clock, read again on every request. A game or meeting belongs to the
 * date its start falls on in this machine's time zone (the app asks by the device's dates).
 * Endpoints, and the app code that reads each answer:
 *   site.api.espn.com      GET /apis/site/v2/sports/{sport}/{league}/scoreboard?dates=YYYYMMDD   SportsSchedule.load:
 *                          {events:[{id, name, date (ISO Z), status:{type:{state pre|in|post, shortDetail}},
 *                          competitions:[{competitors:[{team:{displayName}}], broadcasts:[{names}], venue:{fullName}}]}]}
 *   api.beta.tab.com.au    GET /v1/tab-info-service/racing/dates/{yyyy-MM-dd}/meetings?jurisdiction=NSW   meetingsFor:
 *                          {meetings:[{meetingDate, meetingName, venueMnemonic, location, raceType, trackCondition,
 *                          races:[{raceNumber, raceName, raceDistance, raceStartTime (ISO Z), raceStatus}]}]}
 */
final class SportsHost implements StubServer.Host {
    static final List<String> NAMES = List.of("site.api.espn.com", "api.beta.tab.com.au");

    private final File file;

    SportsHost(File data) {
        file = new File(data, "sports.tsv");
    }

    @Override
    public void handle(Call c) throws IOException {
        long now = System.currentTimeMillis() / 1000, hour = now / 3600 * 3600;
        ZoneId zone = ZoneId.systemDefault();
        String[] p = c.path.split("/");
        // "", apis, site, v2, sports, {sport}, {league}, scoreboard
        if (c.host.equals("site.api.espn.com") && p.length == 8 && p[7].equals("scoreboard")) {
            LocalDate day = LocalDate.parse(c.query.getOrDefault("dates", ""), DateTimeFormatter.BASIC_ISO_DATE);
            List<Object> events = new ArrayList<>();
            for (String[] r : Data.table(file)) {
                // game  league-path  id  start  minutes  home  away  broadcasts  venue
                if (!r[0].equals("game") || !r[1].equals(p[5] + "/" + p[6])) continue;
                long start = hour + Long.parseLong(r[3]) * 60, end = start + Long.parseLong(r[4]) * 60;
                if (!Instant.ofEpochSecond(start).atZone(zone).toLocalDate().equals(day)) continue;
                String state = now < start ? "pre" : now < end ? "in" : "post";
                String detail = state.equals("pre") ? "Scheduled" : state.equals("in") ? (now - start) / 60 + "'" : "FT";
                events.add(Json.obj("id", r[2], "name", r[6] + " at " + r[5], "date", Instant.ofEpochSecond(start).toString(),
                        "status", Json.obj("type", Json.obj("state", state, "shortDetail", detail)),
                        "competitions", List.of(Json.obj(
                                "competitors", List.of(Json.obj("team", Json.obj("displayName", r[5])), Json.obj("team", Json.obj("displayName", r[6]))),
                                "broadcasts", List.of(Json.obj("names", Arrays.asList(r[7].split(",")))),
                                "venue", Json.obj("fullName", r[8])))));
            }
            c.json(200, Json.obj("events", events));
            return;
        }
        // "", v1, tab-info-service, racing, dates, {yyyy-MM-dd}, meetings
        if (c.host.equals("api.beta.tab.com.au") && p.length == 7 && p[3].equals("racing") && p[6].equals("meetings")) {
            LocalDate day = LocalDate.parse(p[5]);
            List<Object> meetings = new ArrayList<>();
            for (String[] r : Data.table(file)) {
                // meeting  raceType  name  mnemonic  location  track  first  races  gap  distance
                if (!r[0].equals("meeting")) continue;
                long first = hour + Long.parseLong(r[6]) * 60, gap = Long.parseLong(r[8]) * 60;
                if (!Instant.ofEpochSecond(first).atZone(zone).toLocalDate().equals(day)) continue;
                List<Object> races = new ArrayList<>();
                for (int n = 1; n <= Integer.parseInt(r[7]); n++) {
                    long start = first + (n - 1) * gap;
                    races.add(Json.obj("raceNumber", n, "raceName", r[2] + " Race " + n, "raceDistance", Integer.parseInt(r[9]) + 200 * (n % 3),
                            "raceStartTime", Instant.ofEpochSecond(start).toString(), "raceStatus", now < start ? "Open" : now < start + 300 ? "Closed" : "Final"));
                }
                Map<String, Object> m = Json.obj("meetingDate", day.toString(), "meetingName", r[2].toUpperCase(), "venueMnemonic", r[3],
                        "location", r[4], "raceType", r[1], "trackCondition", r[5], "races", races);
                meetings.add(m);
            }
            c.json(200, Json.obj("meetings", meetings));
            return;
        }
        c.json(404, Json.obj("error", "no stand-in for " + c.host + c.path));
    }
}
