/*
 * Answers the weather, location, geocoding, radar and map-tile hosts from the place table, which
 * is read again on every request, so no answer reflects real weather or where the caller really
 * is. Every coordinate is served by the nearest row of the table. Every value comes from that row,
 * the date and the clock. The answers copy the public services' shapes only for the fields built
 * here.
 */
package au.melnerix.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stand-in for the weather hosts the app names (test side, not app code). Every answer is computed from
 * stubs/data/weather.tsv (places and their climate), the request and the clock, by a small deterministic model:
 * a day's rain chance, code and temperature offsets from a hash of place and date, the season from the day of the
 * year, sunrise, sunset and UV from the sun's height, temperature on a curve from the day's min at sunrise to its
 * max at 3pm, and one rain field over the world (moving showers, a function of place and time) for the radar.
 * Hosts, and the app code that reads each answer:
 *   ipapi.co/json/, ipwho.is/                        Weather.parsePlace (the data file's first place)
 *   nominatim.openstreetmap.org/reverse              parseReverse (DeviceLocation.kt)
 *   geocoding-api.open-meteo.com/v1/search           Weather.searchPlaces
 *   api.open-meteo.com/v1/forecast                   Weather.parseWeather; several coordinates: RadarForecastLoader
 *   air-quality-api.open-meteo.com/v1/air-quality    Weather.withAir
 *   api.weather.bom.gov.au/v1/locations/{geohash}/…  BomWeather.parse
 *   api.rainviewer.com/public/weather-maps.json      RainRadar.parseFrames; tiles on tilecache.rainviewer.com
 *   services.arcgisonline.com …/MapServer/tile/…     RainRadar.mapLayer
 */
final class WeatherHost implements StubServer.Host {
    static final List<String> NAMES = List.of("ipapi.co", "ipwho.is", "nominatim.openstreetmap.org",
            "geocoding-api.open-meteo.com", "api.open-meteo.com", "air-quality-api.open-meteo.com",
            "api.weather.bom.gov.au", "api.rainviewer.com", "tilecache.rainviewer.com", "services.arcgisonline.com");
    private static final Pattern BOM = Pattern.compile("/v1/locations/([0-9b-hjkmnp-z]{6,})/(forecasts/daily|forecasts/hourly|observations)");
    private static final Pattern RADAR_TILE = Pattern.compile("/v2/radar/(\\d+)/(256|512)/(\\d+)/(\\d+)/(\\d+)/\\d+/\\d+_\\d+\\.png");
    private static final Pattern MAP_TILE = Pattern.compile("/ArcGIS/rest/services/Canvas/(World_Dark_Gray_Base|World_Dark_Gray_Reference)/MapServer/tile/(\\d+)/(\\d+)/(\\d+)");
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    /** A row of weather.tsv; lat/lon may be moved to the asked coordinates (same climate). */
    record Place(String name, String admin1, String cc, double lat, double lon, ZoneId zone,
                 double max, double min, double swing, double rain, double wind) {
        Place at(double la, double lo) { return new Place(name, admin1, cc, la, lo, zone, max, min, swing, rain, wind); }
    }

    /** One day at a place: temperatures °C, rain chance %, rain mm, WMO code, sun times, the hour rain centres on. */
    record Day(double max, double min, int pop, double mm, int code, Instant rise, Instant set, Instant noon,
               double rainHour, double wind, int dir) {}

    /** The weather at one moment: °C, km/h, %, mm in the hour. */
    record Hour(double temp, double feels, int code, boolean day, int humidity, double wind, int dir, double uv, int pop, double mm) {}

    private final File places;

    WeatherHost(File data) {
        places = new File(data, "weather.tsv");
    }

    @Override
    public void handle(Call c) throws IOException {
        List<Place> all = new ArrayList<>();
        for (String[] r : Data.table(places)) {
            all.add(new Place(r[0], r[1], r[2], d(r[3]), d(r[4]), ZoneId.of(r[5]), d(r[6]), d(r[7]), d(r[8]), d(r[9]), d(r[10])));
        }
        Place home = all.get(0);
        switch (c.host + c.path) {
            // The first place in weather.tsv comes back whatever address the request is from,
            // while ipapi.co locates the caller's IP; the ipwho.is case on the next line does the
            // same.
            case "ipapi.co/json/" -> c.json(200, Json.obj("city", home.name, "country_code", home.cc, "latitude", home.lat, "longitude", home.lon));
            case "ipwho.is/" -> c.json(200, Json.obj("success", true, "city", home.name, "country_code", home.cc,
                    "latitude", home.lat, "longitude", home.lon));
            // Any format query is ignored: the answer is always JSON with only city, state and
            // country_code, while Nominatim answers in the format asked and with a fuller address.
            case "nominatim.openstreetmap.org/reverse" -> {
                if (!c.query.containsKey("lat") || !c.query.containsKey("lon")) {
                    c.json(400, Json.obj("error", Json.obj("code", 400, "message", "Parameter 'lat' or 'lon' missing.")));
                    return;
                }
                Place p = nearest(all, d(c.query.get("lat")), d(c.query.get("lon")));
                c.json(200, Json.obj("address",
                        Json.obj("city", p.name, "state", p.admin1, "country_code", p.cc.toLowerCase(Locale.ROOT))));
            }
            case "geocoding-api.open-meteo.com/v1/search" -> search(c, all);
            case "api.open-meteo.com/v1/forecast" -> forecast(c, all);
            case "air-quality-api.open-meteo.com/v1/air-quality" -> air(c, all);
            case "api.rainviewer.com/public/weather-maps.json" -> frames(c);
            default -> {
                Matcher m;
                if (c.host.equals("api.weather.bom.gov.au") && (m = BOM.matcher(c.path)).matches()) bom(c, all, m.group(1), m.group(2));
                else if (c.host.equals("tilecache.rainviewer.com") && (m = RADAR_TILE.matcher(c.path)).matches()) radarTile(c, m);
                else if (c.host.equals("services.arcgisonline.com") && (m = MAP_TILE.matcher(c.path)).matches()) {
                    // Base: plain dark grey; Reference (names, borders): nothing to draw, so transparent
                    boolean base = m.group(1).endsWith("Base");
                    BufferedImage img = new BufferedImage(256, 256, base ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
                    if (base) for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++) img.setRGB(x, y, 0x2A2B2E);
                    png(c, img);
                } else c.json(404, Json.obj("error", "no stand-in for " + c.host + c.path));
            }
        }
    }

    /** Open-Meteo geocoding: places whose name starts with, then contains, the query; {} when none. */
    private void search(Call c, List<Place> all) throws IOException {
        String q = c.query.getOrDefault("name", "").trim().toLowerCase(Locale.ROOT);
        int count = Integer.parseInt(c.query.getOrDefault("count", "10"));
        List<Object> results = new ArrayList<>();
        // like Open-Meteo: under 2 letters nothing, 2 letters an exact name only
        for (int pass = 0; pass < 2 && q.length() >= 2; pass++) {
            for (Place p : all) {
                String n = p.name.toLowerCase(Locale.ROOT);
                boolean hit = pass == 0 ? (q.length() == 2 ? n.equals(q) : n.startsWith(q)) : q.length() > 2 && !n.startsWith(q) && n.contains(q);
                if (hit && results.size() < count) {
                    // Results carry only these five fields, and any language parameter is ignored;
                    // Open-Meteo's results also hold an id, timezone, country name and more.
                    results.add(Json.obj("name", p.name, "latitude", p.lat, "longitude", p.lon, "country_code", p.cc, "admin1", p.admin1));
                }
            }
        }
        c.json(200, results.isEmpty() ? Json.obj() : Json.obj("results", results));
    }

    /**
     * Open-Meteo forecast for one coordinate (an object) or several (an array, one object each): current, minutely_15,
     * hourly and daily with the fields asked for, in the units asked for; times local (timezone=auto: the nearest
     * place's zone) as "yyyy-MM-ddTHH:mm", or unix seconds with timeformat=unixtime.
     */
    private void forecast(Call c, List<Place> all) throws IOException {
        String[] lats = c.query.getOrDefault("latitude", "").split(","), lons = c.query.getOrDefault("longitude", "").split(",");
        if (lats[0].isEmpty() || lats.length != lons.length) {
            c.json(400, Json.obj("error", true, "reason", "Parameter 'latitude' and 'longitude' must have the same number of elements"));
            return;
        }
        // Only fahrenheit and mph are read: other wind units such as ms or kn, and
        // precipitation_unit=inch, fall back to km/h and mm here, while Open-Meteo converts them.
        boolean f = "fahrenheit".equals(c.query.get("temperature_unit")), mph = "mph".equals(c.query.get("wind_speed_unit"));
        boolean unix = "unixtime".equals(c.query.get("timeformat"));
        String tz = c.query.getOrDefault("timezone", "GMT");
        int days = Integer.parseInt(c.query.getOrDefault("forecast_days", "7"));
        Instant now = Instant.now();
        List<Object> out = new ArrayList<>();
        try {
            for (int i = 0; i < lats.length; i++) {
                double la = d(lats[i]), lo = d(lons[i]);
                Place p = nearest(all, la, lo).at(la, lo);
                ZoneId zone = tz.equals("auto") ? p.zone : ZoneId.of(tz);
                ZonedDateTime midnight = now.atZone(zone).truncatedTo(ChronoUnit.DAYS);
                Map<String, Object> o = Json.obj("latitude", la, "longitude", lo, "utc_offset_seconds", now.atZone(zone).getOffset().getTotalSeconds(),
                        "timezone", zone.getId());
                if (c.query.containsKey("current")) {
                    ZonedDateTime t = Instant.ofEpochSecond(now.getEpochSecond() / 900 * 900).atZone(zone);
                    Map<String, Object> cur = Json.obj("time", time(t, unix));
                    for (String name : c.query.get("current").split(",")) cur.put(name, field(name, p, t, f, mph));
                    o.put("current", cur);
                }
                if (c.query.containsKey("minutely_15")) {
                    // with forecast_minutely_15 from the current quarter hour, else from midnight
                    String n = c.query.get("forecast_minutely_15");
                    ZonedDateTime start = n == null ? midnight : Instant.ofEpochSecond(now.getEpochSecond() / 900 * 900).atZone(zone);
                    o.put("minutely_15", series(c.query.get("minutely_15"), p, start, 15, n == null ? days * 96 : Integer.parseInt(n), f, mph, unix));
                }
                if (c.query.containsKey("hourly")) o.put("hourly", series(c.query.get("hourly"), p, midnight, 60, days * 24, f, mph, unix));
                if (c.query.containsKey("daily")) {
                    Map<String, Object> daily = Json.obj("time", new ArrayList<>());
                    for (int k = 0; k < days; k++) {
                        LocalDate date = midnight.toLocalDate().plusDays(k);
                        add(daily, "time", unix ? (Object) date.atStartOfDay(zone).toEpochSecond() : date.toString());
                        Day day = day(p, date);
                        for (String name : c.query.get("daily").split(",")) {
                            add(daily, name, switch (name) {
                                case "temperature_2m_max" -> temp(day.max, f);
                                case "temperature_2m_min" -> temp(day.min, f);
                                case "precipitation_probability_max" -> day.pop;
                                case "precipitation_sum" -> round(day.mm, 1);
                                case "weather_code" -> day.code;
                                case "uv_index_max" -> round(uv(p, day.noon, day.code), 2);
                                case "sunrise" -> time(day.rise.atZone(zone), unix);
                                case "sunset" -> time(day.set.atZone(zone), unix);
                                // Only these eight daily variables exist here; any other name ends
                                // in the 400 below, while Open-Meteo serves many more.
                                default -> throw new IllegalArgumentException(name);
                            });
                        }
                    }
                    o.put("daily", daily);
                }
                out.add(o);
            }
        } catch (IllegalArgumentException | java.time.DateTimeException e) {
            c.json(400, Json.obj("error", true, "reason", "Cannot initialize from invalid String value " + e.getMessage()));
            return;
        }
        c.json(200, out.size() == 1 ? out.get(0) : out);
    }

    /** {time:[…], <field>:[…]…}: [n] steps of [minutes] from [start]. */
    private Map<String, Object> series(String fields, Place p, ZonedDateTime start, int minutes, int n, boolean f, boolean mph, boolean unix) {
        Map<String, Object> s = Json.obj("time", new ArrayList<>());
        for (int k = 0; k < n; k++) {
            ZonedDateTime t = start.plusMinutes((long) k * minutes);
            add(s, "time", time(t, unix));
            // a quarter hour's rain comes from the radar's rain field (mm in 15 minutes), like the radar frames
            for (String name : fields.split(",")) {
                add(s, name, minutes == 15 && name.equals("precipitation") ? round(rainRate(p.lat, p.lon, t.toEpochSecond()) / 4, 2) : field(name, p, t, f, mph));
            }
        }
        return s;
    }

    /** One current/hourly field at [t]. */
    private Object field(String name, Place p, ZonedDateTime t, boolean f, boolean mph) {
        Hour h = hour(p, t);
        return switch (name) {
            case "temperature_2m" -> temp(h.temp, f);
            case "apparent_temperature" -> temp(h.feels, f);
            case "weather_code" -> h.code;
            case "is_day" -> h.day ? 1 : 0;
            case "relative_humidity_2m" -> h.humidity;
            case "wind_speed_10m" -> round(mph ? h.wind / 1.609344 : h.wind, 1);
            case "wind_direction_10m" -> h.dir;
            case "uv_index" -> round(h.uv, 2);
            case "precipitation_probability" -> h.pop;
            case "precipitation" -> round(h.mm, 1);
            // Only these ten current and hourly variables exist here; any other name ends in a
            // 400, while Open-Meteo serves many more.
            default -> throw new IllegalArgumentException(name);
        };
    }

    /** Open-Meteo air quality: current us_aqi, from a daily base (hash) plus morning and evening traffic peaks. */
    private void air(Call c, List<Place> all) throws IOException {
        // A missing coordinate counts as 0 here, while Open-Meteo refuses a request without
        // latitude and longitude.
        double la = d(c.query.getOrDefault("latitude", "0")), lo = d(c.query.getOrDefault("longitude", "0"));
        Place p = nearest(all, la, lo);
        ZonedDateTime t = Instant.ofEpochSecond(Instant.now().getEpochSecond() / 900 * 900).atZone(p.zone);
        double h = t.getHour() + t.getMinute() / 60.0;
        long aqi = Math.round(15 + 50 * hash(p, t.toLocalDate(), "aqi") + 20 * (Math.exp(-Math.pow((h - 8) / 2, 2)) + Math.exp(-Math.pow((h - 18) / 2, 2))));
        Map<String, Object> cur = Json.obj("time", t.format(LOCAL));
        for (String name : c.query.getOrDefault("current", "").split(",")) {
            // Only us_aqi is served; Open-Meteo's other air-quality variables, such as pm10, pm2_5
            // or european_aqi, get a 400 here.
            if (!name.equals("us_aqi")) {
                c.json(400, Json.obj("error", true, "reason", "Cannot initialize from invalid String value " + name));
                return;
            }
            cur.put(name, aqi);
        }
        c.json(200, Json.obj("current", cur));
    }

    /**
     * BOM: the geohash's nearest place, which must be Australian. Daily (7 days from local midnight, in UTC), hourly
     * (72 hours from this hour) and observations (now); °C and km/h always.
     */
    private void bom(Call c, List<Place> all, String geohash, String what) throws IOException {
        double[] lat = {-90, 90}, lon = {-180, 180};
        boolean even = true;
        for (char ch : geohash.toCharArray()) {
            int v = "0123456789bcdefghjkmnpqrstuvwxyz".indexOf(ch);
            for (int b = 4; b >= 0; b--, even = !even) {
                double[] r = even ? lon : lat;
                r[(v >> b & 1) == 1 ? 0 : 1] = (r[0] + r[1]) / 2;
            }
        }
        Place p = nearest(all, (lat[0] + lat[1]) / 2, (lon[0] + lon[1]) / 2);
        if (!p.cc.equals("AU")) {
            c.json(400, Json.obj("errors", List.of(Json.obj("code", "400", "title", "Invalid Parameter", "detail", "not an Australian location: " + geohash))));
            return;
        }
        Instant now = Instant.now();
        switch (what) {
            case "forecasts/daily" -> {
                List<Object> data = new ArrayList<>();
                LocalDate today = now.atZone(p.zone).toLocalDate();
                for (int k = 0; k < 7; k++) {
                    LocalDate date = today.plusDays(k);
                    Day day = day(p, date);
                    String words = icon(day.code, true).replace('_', ' ');
                    String text = Character.toUpperCase(words.charAt(0)) + words.substring(1) + ". "
                            + (day.pop < 10 ? "Very low" : day.pop < 30 ? "Slight" : day.pop < 60 ? "Medium" : "High") + " (" + day.pop + "%) chance of rain. "
                            + "Winds " + COMPASS[(int) Math.round(day.dir / 22.5) % 16] + " " + Math.round(day.wind * 0.7) + " to " + Math.round(day.wind * 1.3) + " km/h.";
                    Map<String, Object> item = Json.obj("date", UTC.format(date.atStartOfDay(p.zone)),
                            "temp_max", Math.round(day.max), "temp_min", Math.round(day.min), "icon_descriptor", icon(day.code, true),
                            "rain", Json.obj("chance", day.pop, "amount", Json.obj("min", Math.floor(day.mm * 0.5), "max", day.mm > 0 ? (Object) Math.ceil(day.mm * 1.6) : null, "units", "mm")),
                            "uv", Json.obj("max_index", Math.round(uv(p, day.noon, day.code))),
                            "astronomical", Json.obj("sunrise_time", UTC.format(day.rise), "sunset_time", UTC.format(day.set)),
                            "extended_text", text);
                    if (k == 0) {
                        Hour h = hour(p, now.atZone(p.zone));
                        item.put("now", Json.obj("temp_now", Math.round(h.temp), "is_night", !h.day));
                    }
                    data.add(item);
                }
                // Only a data member is sent, without the metadata object that BOM's answers carry
                // beside it; the hourly and observation answers below are the same.
                c.json(200, Json.obj("data", data));
            }
            case "forecasts/hourly" -> {
                List<Object> data = new ArrayList<>();
                for (int k = 0; k < 72; k++) {
                    Instant t = now.truncatedTo(ChronoUnit.HOURS).plus(k, ChronoUnit.HOURS);
                    Hour h = hour(p, t.atZone(p.zone));
                    data.add(Json.obj("time", UTC.format(t), "temp", Math.round(h.temp), "temp_feels_like", Math.round(h.feels),
                            "relative_humidity", h.humidity, "uv", Math.round(h.uv), "is_night", !h.day, "icon_descriptor", icon(h.code, h.day),
                            "rain", Json.obj("chance", h.pop, "amount", Json.obj("min", 0, "max", h.mm > 0 ? (Object) Math.ceil(h.mm) : null, "units", "mm")),
                            "wind", Json.obj("speed_kilometre", Math.round(h.wind), "direction", COMPASS[(int) Math.round(h.dir / 22.5) % 16])));
                }
                c.json(200, Json.obj("data", data));
            }
            default -> {
                Hour h = hour(p, now.atZone(p.zone));
                c.json(200, Json.obj("data", Json.obj("temp", round(h.temp, 1), "temp_feels_like", round(h.feels, 1), "humidity", h.humidity,
                        "wind", Json.obj("speed_kilometre", Math.round(h.wind), "direction", COMPASS[(int) Math.round(h.dir / 22.5) % 16]))));
            }
        }
    }

    /** RainViewer's frame list: 13 past frames every 10 minutes up to now, 3 nowcast frames after. */
    private void frames(Call c) throws IOException {
        long last = Instant.now().getEpochSecond() / 600 * 600;
        List<Object> past = new ArrayList<>(), nowcast = new ArrayList<>();
        for (int k = -12; k <= 3; k++) {
            long t = last + 600L * k;
            (k <= 0 ? past : nowcast).add(Json.obj("time", t, "path", "/v2/radar/" + t));
        }
        // Only host and the radar past and nowcast lists are given; RainViewer's list also has
        // version, generated and satellite members.
        c.json(200, Json.obj("host", "https://tilecache.rainviewer.com",
                "radar", Json.obj("past", past, "nowcast", nowcast)));
    }

    /** One radar tile: the rain field at the frame's time, coloured by rain rate, transparent where dry. */
    private void radarTile(Call c, Matcher m) throws IOException {
        // The colour scheme and the smooth and snow options at the end of the path are matched but
        // ignored, so every tile uses the four colours below, while RainViewer draws the scheme
        // asked for.
        long time = Long.parseLong(m.group(1));
        int size = Integer.parseInt(m.group(2)), z = Integer.parseInt(m.group(3)), tx = Integer.parseInt(m.group(4)), ty = Integer.parseInt(m.group(5));
        double world = size * Math.pow(2, z);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        // in 4-px blocks: the field is smooth
        for (int by = 0; by < size; by += 4) {
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (ty * size + by + 2) / world))));
            for (int bx = 0; bx < size; bx += 4) {
                double mmh = rainRate(lat, (tx * size + bx + 2) / world * 360 - 180, time);
                int argb = mmh < 0.2 ? 0 : mmh < 1 ? 0xC088C8F0 : mmh < 4 ? 0xD03070E0 : mmh < 10 ? 0xE0F0D000 : 0xF0E02020;
                for (int y = by; y < by + 4; y++) for (int x = bx; x < bx + 4; x++) img.setRGB(x, y, argb);
            }
        }
        png(c, img);
    }

    /** The radar's rain rate (mm/h) at a place and unix time: showers that drift east about 30 km/h. */
    static double rainRate(double lat, double lon, long time) {
        double h = (time % (86400L * 365)) / 3600.0, x = lon - 0.3 * h;
        double f = 0.6 * Math.sin(1.7 * x + 0.4 * Math.sin(2.3 * lat)) * Math.sin(2.1 * lat + 0.3 * x) + 0.4 * Math.sin(3.1 * x - 2.7 * lat + 0.5 * h);
        return f > 0.45 ? (f - 0.45) * 20 : 0;
    }

    /** The day's weather at [p]: season by day of year (peak mid-January south, mid-July north), the rest hashed. */
    private Day day(Place p, LocalDate date) {
        int doy = date.getDayOfYear();
        double season = Math.cos(2 * Math.PI * (doy - (p.lat < 0 ? 15 : 196)) / 365.25);
        double u1 = hash(p, date, "rain"), u2 = hash(p, date, "warm"), u3 = hash(p, date, "cool"), u4 = hash(p, date, "kind");
        int pop = (int) Math.round(Math.min(100, p.rain * 2 * u1));
        double max = p.max + p.swing * season + (u2 - 0.5) * 6 - pop / 25.0;
        double min = Math.min(p.min + p.swing * 0.8 * season + (u3 - 0.5) * 4, max - 3);
        int code = pop < 10 ? (u4 < 0.5 ? 0 : 1) : pop < 25 ? 2 : pop < 40 ? 3 : pop < 60 ? (u4 < 0.5 ? 51 : 80) : pop < 80 ? (u4 < 0.5 ? 61 : 63) : max > 22 ? 95 : 65;
        if (max < 2 && code >= 51) code = code >= 63 ? 73 : 71;
        double mm = pop < 40 ? 0 : round((pop - 35) * 0.3 * (0.5 + u4), 1);
        // the sun: declination, equation of time, solar noon and half the day length, in minutes from 00:00 UTC
        double decl = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (284 + doy) / 365)), b = 2 * Math.PI * (doy - 81) / 364;
        double noon = 720 - 4 * p.lon - (9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b));
        double phi = Math.toRadians(p.lat);
        double cosW = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(decl)) / (Math.cos(phi) * Math.cos(decl));
        double half = 4 * Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosW))));
        Instant utc0 = date.atStartOfDay(ZoneOffset.UTC).toInstant();
        return new Day(max, min, pop, mm, code, utc0.plusSeconds(Math.round((noon - half) * 60)), utc0.plusSeconds(Math.round((noon + half) * 60)),
                utc0.plusSeconds(Math.round(noon * 60)), 6 + 12 * u4, p.wind * (0.6 + 0.8 * hash(p, date, "wind")), (int) (360 * hash(p, date, "dir")));
    }

    /** The weather at [t]: the day's curve, humidity from how far below the max it is, rain around the day's rain hour. */
    private Hour hour(Place p, ZonedDateTime t) {
        LocalDate date = t.toLocalDate();
        Day d = day(p, date);
        double x = t.getHour() + t.getMinute() / 60.0, rise = Math.max(3, Math.min(10, localHour(d.rise, p.zone)));
        double temp;
        if (x < rise) {
            Day prev = day(p, date.minusDays(1));
            temp = ease(prev.max, d.min, (x + 9) / (9 + rise));
        } else if (x <= 15) {
            temp = ease(d.min, d.max, (x - rise) / (15 - rise));
        } else {
            Day next = day(p, date.plusDays(1));
            double nextRise = Math.max(3, Math.min(10, localHour(next.rise, p.zone)));
            temp = ease(d.max, next.min, (x - 15) / (9 + nextRise));
        }
        double warmth = (temp - d.min) / Math.max(1, d.max - d.min), g = Math.exp(-Math.pow((x - d.rainHour) / 4, 2));
        int pop = (int) Math.round(d.pop * (0.35 + 0.65 * g));
        int code = d.code >= 51 && pop < 35 ? 3 : d.code;
        int humidity = (int) Math.max(10, Math.min(100, Math.round(45 + 35 * (1 - warmth) + pop / 4.0)));
        double wind = d.wind * (0.75 + 0.5 * warmth);
        // apparent temperature (Steadman): vapour pressure from the humidity, wind in m/s
        double e = humidity / 100.0 * 6.105 * Math.exp(17.27 * temp / (237.7 + temp));
        double feels = temp + 0.33 * e - 0.7 * wind / 3.6 - 4;
        Instant at = t.toInstant();
        return new Hour(temp, feels, code, !at.isBefore(d.rise) && at.isBefore(d.set), humidity, wind,
                (int) ((d.dir + 20 * Math.sin(x / 24 * 2 * Math.PI) + 360) % 360), uv(p, at, code), pop, d.mm * g / (4 * Math.sqrt(Math.PI)));
    }

    /** UV index from the sun's height at [t], less under cloud. */
    private static double uv(Place p, Instant t, int code) {
        LocalDate date = t.atZone(ZoneOffset.UTC).toLocalDate();
        int doy = date.getDayOfYear();
        double decl = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (284 + doy) / 365)), b = 2 * Math.PI * (doy - 81) / 364;
        double minutes = (t.getEpochSecond() - date.atStartOfDay(ZoneOffset.UTC).toEpochSecond()) / 60.0;
        double solar = minutes + 4 * p.lon + (9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b));
        double phi = Math.toRadians(p.lat), hourAngle = Math.toRadians((solar - 720) / 4);
        double sinEl = Math.sin(phi) * Math.sin(decl) + Math.cos(phi) * Math.cos(decl) * Math.cos(hourAngle);
        return sinEl <= 0 ? 0 : 12.5 * sinEl * sinEl * (code >= 3 ? 0.4 : code == 2 ? 0.75 : 1);
    }

    /** BOM's icon_descriptor for a WMO code. */
    private static String icon(int code, boolean day) {
        return switch (code) {
            case 0 -> day ? "sunny" : "clear";
            case 1 -> day ? "mostly_sunny" : "mostly_clear";
            case 2 -> "partly_cloudy";
            case 3 -> "cloudy";
            case 51 -> "light_rain";
            case 80 -> "showers";
            case 95 -> "storm";
            case 71, 73 -> "snow";
            default -> "rain";
        };
    }

    private static Place nearest(List<Place> all, double lat, double lon) {
        return all.stream().min(Comparator.comparingDouble(p -> Math.pow(p.lat - lat, 2)
                + Math.pow(((p.lon - lon + 540) % 360 - 180) * Math.cos(Math.toRadians(lat)), 2))).orElseThrow();
    }

    /** A number in [0, 1) from the place, the date and [salt]; the same every time. */
    private static double hash(Place p, LocalDate date, String salt) {
        long z = (p.name + "|" + p.admin1 + "|" + date + "|" + salt).hashCode() * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return ((z ^ (z >>> 31)) >>> 11) / (double) (1L << 53);
    }

    private static double ease(double a, double b, double f) {
        return a + (b - a) * (1 - Math.cos(Math.PI * f)) / 2;
    }

    private static double localHour(Instant t, ZoneId zone) {
        ZonedDateTime z = t.atZone(zone);
        return z.getHour() + z.getMinute() / 60.0;
    }

    private static Object time(ZonedDateTime t, boolean unix) {
        return unix ? (Object) t.toEpochSecond() : t.format(LOCAL);
    }

    private static double temp(double c, boolean f) {
        return round(f ? c * 9 / 5 + 32 : c, 1);
    }

    private static double round(double v, int places) {
        double s = Math.pow(10, places);
        return Math.round(v * s) / s;
    }

    private static double d(String s) {
        return Double.parseDouble(s.trim());
    }

    @SuppressWarnings("unchecked")
    private static void add(Map<String, Object> series, String key, Object v) {
        ((List<Object>) series.computeIfAbsent(key, k -> new ArrayList<>())).add(v);
    }

    static void png(Call c, BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        c.send(200, "image/png", out.toByteArray());
    }
}
