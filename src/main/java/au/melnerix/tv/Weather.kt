/*
 * Resolves a place to current conditions and a multi-day forecast, and rebuilds a recent cached
 * copy from the "melnerix_weather" preferences. fetchFor starts an air-quality request on airPool,
 * then tries the BOM daily, hourly and observation feeds for Australian places, keyed by a
 * geohash, and otherwise falls back to one Open-Meteo forecast request. Either raw JSON gets the
 * air-quality "current" object stored under "air" by the Future-based withAir, is parsed, and is
 * pinned to the place's coordinates. The WeatherNow-based withAir later lifts the AQI back out of
 * that same JSON, which is how cached() can restore it, and choosing a place drops the cache
 * timestamp so the next fetch starts fresh.
 */
package au.melnerix.tv

import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Countries that use Fahrenheit; °C everywhere else. */
private val FAHRENHEIT_COUNTRIES = setOf("US", "LR", "MM", "BS", "BZ", "KY", "PW", "FM", "MH")

/** Daemon threads for the air-quality request that runs alongside the forecast fetch. */
private val airPool = Executors.newCachedThreadPool { r -> Thread(r, "nf-air").apply { isDaemon = true } }

/**
 * Location + weather: BOM forecasts for Australian places, Open-Meteo elsewhere, plus US AQI from
 * Open-Meteo's air-quality API. A place picked in settings overrides the automatic one.
 */
object Weather {

    /** The same weather, pinned to [place]'s coordinates. */
    fun at(now: WeatherNow, place: WeatherPlace): WeatherNow =
        now.copy(latitude = place.latitude, longitude = place.longitude)

    /**
     * Returns null unless the stored weather is less than 20 minutes old and was fetched for the
     * same TempUnit, so a unit change forces a refetch. The JSON is parsed by the BOM parser when
     * it has the "bom" flag and by parseWeather otherwise. Stored weather_lat/weather_lon, when
     * present, replace the parsed coordinates, and any exception while parsing gives null.
     */
    fun cached(context: Context, unit: TempUnit): WeatherNow? {
        val p = context.getSharedPreferences("melnerix_weather", Context.MODE_PRIVATE)
        // A missing weather_at reads as 0, so an entry with no timestamp, or one cleared by
        // choosePlace, always counts as stale.
        if (System.currentTimeMillis() - p.getLong("weather_at", 0L) > 20 * 60 * 1000L) return null
        if (p.getString("weather_unit", null) != unit.name) return null
        return runCatching {
            val json = p.getString("weather_json", null) ?: return null
            val obj = JSONObject(json)
            val placeName = p.getString("weather_place", null)
            // The stored weather_f flag becomes the fahrenheit argument, which picks the °F/°C and
            // mph/km/h labels.
            val now = (if (obj.optBoolean("bom")) BomWeather.parse(placeName, obj, p.getBoolean("weather_f", false))
                      else Weather.parseWeather(placeName, obj, p.getBoolean("weather_f", false)))
                ?: return null
            // AQI comes from the "air" object inside the stored JSON, if there is one.
            withAir(now, obj).let { if (p.contains("weather_lat")) it.copy(
                latitude = p.getFloat("weather_lat", 0f).toDouble(),
                longitude = p.getFloat("weather_lon", 0f).toDouble(),
            ) else it }
        }.getOrNull()
    }

    /** Set (or clear) the user-chosen place; the next fetch re-fetches weather for it. */
    fun choosePlace(context: Context, place: WeatherPlace?) {
        // Removing weather_at makes cached() treat the old result as stale, so the next fetch uses
        // the new place, or the automatic one, instead of serving weather for the previous
        // location.
        val e = context.getSharedPreferences("melnerix_weather", Context.MODE_PRIVATE).edit()
            .remove("weather_at")
        if (place == null) {
            // Clearing all five keys returns to automatic location; chosenPlace tests only
            // chosen_lat, so that key alone decides whether a place is chosen.
            e.remove("chosen_lat").remove("chosen_lon").remove("chosen_name")
                .remove("chosen_cc").remove("chosen_region")
        } else {
            // Coordinates are stored as Float, so they come back rounded to single precision,
            // about seven significant digits.
            e.putFloat("chosen_lat", place.latitude.toFloat())
                .putFloat("chosen_lon", place.longitude.toFloat())
                .putString("chosen_name", place.city)
                .putString("chosen_cc", place.countryCode)
                .putString("chosen_region", place.region)
        }
        // apply() writes to disk asynchronously, but later reads through the same
        // SharedPreferences object see the change at once.
        e.apply()
    }

    /**
     * Rebuilds the place saved by choosePlace, or null when none is set; city, country code and
     * region may each be null.
     */
    fun chosenPlace(context: Context): WeatherPlace? {
        val p = context.getSharedPreferences("melnerix_weather", Context.MODE_PRIVATE)
        if (!p.contains("chosen_lat")) return null
        return WeatherPlace(
            p.getFloat("chosen_lat", 0f).toDouble(),
            p.getFloat("chosen_lon", 0f).toDouble(),
            p.getString("chosen_name", null),
            p.getString("chosen_cc", null),
            p.getString("chosen_region", null),
        )
    }

    /** Current place label for settings/ambient UI. */
    fun placeLabel(context: Context): String {
        // With no chosen place the label is the literal "Automatic".
        val chosen = chosenPlace(context)
            ?: return "Automatic"
        // Null parts are dropped, so a city "Hobart" with no region gives "Hobart", and a place
        // with neither gives an empty string.
        return listOfNotNull(chosen.city, chosen.region).joinToString(", ")
    }

    /** Automatic units follow the country code; the other settings force °C or °F. */
    fun usesFahrenheit(unit: TempUnit, countryCode: String?): Boolean = when (unit) {
        // Under AUTOMATIC a null or unlisted country code means Celsius; upper-casing lets "us" match
        // "US".
        TempUnit.AUTOMATIC -> countryCode?.uppercase(Locale.ROOT) in FAHRENHEIT_COUNTRIES
        TempUnit.CELSIUS -> false
        TempUnit.FAHRENHEIT -> true
    }

    /**
     * Maps a weather code to a label and icon kind. Only codes 0 and 1 depend on day. Any unknown
     * code falls to "Cloudy", including the -1 that callers pass for missing data.
     */
    fun describe(code: Int, day: Boolean): Pair<String, WeatherKind> = when (code) {
        0 -> (if (day) "Clear" else "Clear") to (if (day) WeatherKind.CLEAR_DAY else WeatherKind.CLEAR_NIGHT)
        1 -> "Mostly clear" to (if (day) WeatherKind.CLEAR_DAY else WeatherKind.CLEAR_NIGHT)
        2 -> "Partly cloudy" to WeatherKind.CLOUDY
        3 -> "Overcast" to WeatherKind.CLOUDY
        45, 48 -> "Foggy" to WeatherKind.FOG
        in 51..57 -> "Drizzle" to WeatherKind.RAIN
        in 61..67 -> "Rain" to WeatherKind.RAIN
        in 71..77 -> "Snow" to WeatherKind.SNOW
        in 80..82 -> "Showers" to WeatherKind.RAIN
        85, 86 -> "Snow showers" to WeatherKind.SNOW
        in 95..99 -> "Thunderstorms" to WeatherKind.STORM
        else -> "Cloudy" to WeatherKind.CLOUDY
    }

    /**
     * Reads a device-location object with lat/lon/city/cc/region keys. Missing coordinates give
     * null, and optString's empty string for an absent key becomes null via ifBlank.
     */
    internal fun devicePlace(obj: JSONObject): WeatherPlace? {
        val lat = obj.optDouble("lat", Double.NaN)
        val lon = obj.optDouble("lon", Double.NaN)
        if (lat.isNaN() || lon.isNaN()) return null
        return WeatherPlace(
            lat, lon,
            obj.optString("city").ifBlank { null },
            obj.optString("cc").ifBlank { null },
            obj.optString("region").ifBlank { null },
        )
    }

    /**
     * Any failure becomes null through runCatching: a malformed URL, a connection error, a timeout
     * or a body that is not a JSON object.
     */
    private fun getJson(url: String): JSONObject? = runCatching {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "GET"
        c.setRequestProperty("User-Agent", "Sample-Box")
        // Connect and read each wait up to 6 seconds, so a single call can block for roughly 12
        // seconds in the worst case.
        c.connectTimeout = 6_000
        c.readTimeout = 6_000
        // Because runCatching is inline, this return exits getJson itself, so a non-2xx response
        // yields null without reading the body.
        if (c.responseCode !in 200..299) { c.errorStream?.close(); c.disconnect(); return null }
        JSONObject(c.inputStream.bufferedReader().use { it.readText() })
    }.getOrNull()

    /**
     * Parses a geolocation response with latitude/longitude/city/country_code keys. It rejects
     * bodies with "success": false or "error": true, and the region is always null.
     */
    fun parsePlace(obj: JSONObject): WeatherPlace? {
        // The has() check is needed because optBoolean defaults to true here; a body without
        // "success" is accepted.
        if (obj.has("success") && !obj.optBoolean("success", true)) return null
        if (obj.optBoolean("error", false)) return null
        val lat = obj.optDouble("latitude", Double.NaN)
        val lon = obj.optDouble("longitude", Double.NaN)
        if (lat.isNaN() || lon.isNaN()) return null
        return WeatherPlace(
            lat, lon,
            obj.optString("city").ifBlank { null },
            obj.optString("country_code").ifBlank { null },
            null,
        )
    }

    /**
     * Places matching a suburb, town, city or postcode, best first, from Open-Meteo's geocoding
     * search (name, latitude, longitude, country_code, admin1). Runs on the IO dispatcher; a blank
     * query, a failed request or no "results" gives an empty list. The forecast search and the
     * settings search both use it.
     */
    suspend fun searchPlaces(query: String): List<WeatherPlace> = withContext(Dispatchers.IO) {
        val q = query.trim()
        if (q.isEmpty()) return@withContext emptyList()
        val results = getJson(
            "https://geocoding-api.open-meteo.com/v1/search?name=" + URLEncoder.encode(q, "UTF-8") +
                "&count=10&language=en&format=json"
        )?.optJSONArray("results") ?: return@withContext emptyList()
        (0 until results.length()).mapNotNull { i ->
            val r = results.optJSONObject(i) ?: return@mapNotNull null
            val lat = r.optDouble("latitude", Double.NaN)
            val lon = r.optDouble("longitude", Double.NaN)
            if (lat.isNaN() || lon.isNaN()) return@mapNotNull null
            WeatherPlace(
                lat, lon,
                r.optString("name").ifBlank { null },
                r.optString("country_code").ifBlank { null },
                r.optString("admin1").ifBlank { null },
            )
        }
    }

    /** Wind direction in degrees → 16-point compass ("N" … "NNW"). */
    private fun compassDirection(deg: Double): String {
        val points = listOf("N","NNE","NE","ENE","E","ESE","SE","SSE","S","SSW","SW","WSW","W","WNW","NW","NNW")
        // The double modulo maps negatives into 0..360, and adding 0.5 rounds to the nearest 22.5°
        // sector. 100° gives 4.44+0.5 → 4 → "E". -10° becomes 350°, and 15.56+0.5 → 16, which % 16
        // wraps to "N".
        val i = (((deg % 360 + 360) % 360) / 22.5 + 0.5).toInt() % 16
        return points[i]
    }

    /**
     * Builds WeatherNow from an Open-Meteo forecast object and returns null only when current or
     * current.temperature_2m is missing; every other field degrades to null or an empty list.
     * Temperatures are in the unit the request asked for, so the C-suffixed fields hold Fahrenheit
     * values when fahrenheit is true.
     */
    private fun parseWeather(place: String?, obj: JSONObject, fahrenheit: Boolean): WeatherNow? {
        val cur = obj.optJSONObject("current") ?: return null
        val temp = cur.optDouble("temperature_2m", Double.NaN).takeIf { !it.isNaN() } ?: return null
        // A missing weather_code gives -1 and so "Cloudy"; a missing is_day counts as day.
        val (desc, kind) = describe(cur.optInt("weather_code", -1), cur.optInt("is_day", 1) == 1)
        val daily = obj.optJSONObject("daily")
        // Wind speed is rounded to a whole number, in whatever wind_speed_unit the request used.
        val wind = cur.optDouble("wind_speed_10m", Double.NaN).takeIf { !it.isNaN() }?.let { Math.round(it).toInt() }
        val windDir = cur.optDouble("wind_direction_10m", Double.NaN).takeIf { !it.isNaN() }?.let { compassDirection(it) }
        // Builds one WeatherDay per entry in daily.time. The other daily arrays are optional and
        // read by the same index, so a shorter or absent array just leaves that field null.
        val days: List<WeatherDay> = run {
            val arr = daily?.optJSONArray("time") ?: return@run emptyList()
            val maxA = daily.optJSONArray("temperature_2m_max")
            val minA = daily.optJSONArray("temperature_2m_min")
            val codeA = daily.optJSONArray("weather_code")
            val rainA = daily.optJSONArray("precipitation_probability_max")
            val rainSumA = daily.optJSONArray("precipitation_sum")
            val uvA = daily.optJSONArray("uv_index_max")
            val sunriseA = daily.optJSONArray("sunrise")
            val sunsetA = daily.optJSONArray("sunset")
            // ISO strings are parsed with a fixed US locale but displayed in the device locale.
            // SimpleDateFormat is not thread-safe, so fresh instances are made per call.
            val parseIso = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val dayFmt = SimpleDateFormat("EEE", Locale.getDefault())
            val dateFmt = SimpleDateFormat("EEEE d MMMM", Locale.getDefault())
            // Both hourly groupings are built once here, then looked up per day by its ISO date
            // string.
            val byDay3h = hoursByDay(obj, 3)
            val byDay1h = hoursByDay(obj, 1)
            (0 until arr.length()).map { i ->
                val (dayDesc, dayKind) = describe(codeA?.optInt(i, -1) ?: -1, true)
                val ds = arr.optString(i)
                // An unparseable date falls back to the raw string as the weekday and no date
                // label.
                val date = runCatching { parseIso.parse(ds) }.getOrNull()
                WeatherDay(
                    label = if (i == 0) "Today" else date?.let { dayFmt.format(it) } ?: ds,
                    high = maxA?.optDouble(i, Double.NaN)?.takeIf { !it.isNaN() }?.let { Math.round(it).toInt() },
                    low = minA?.optDouble(i, Double.NaN)?.takeIf { !it.isNaN() }?.let { Math.round(it).toInt() },
                    description = dayDesc,
                    kind = dayKind,
                    rainChance = rainA?.optInt(i, -1)?.takeIf { it >= 0 },
                    date = date?.let { dateFmt.format(it) },
                    // Open-Meteo has no forecast text; only the BOM feed fills detail.
                    detail = null,
                    rainAmount = weatherRainAmount(
                        null, rainSumA?.optDouble(i, Double.NaN)?.takeIf { !it.isNaN() },
                    ),
                    uv = uvA?.optDouble(i, Double.NaN)?.takeIf { !it.isNaN() }?.let { Math.round(it).toInt() },
                    sunrise = daysClock(sunriseA, i),
                    sunset = daysClock(sunsetA, i),
                    hours = byDay3h[ds].orEmpty(),
                    chart = byDay1h[ds].orEmpty(),
                )
            }
        }
        // Headline high, low and rain chance come from the first daily entry, which is treated as
        // today.
        return WeatherNow(
            temperature = Math.round(temp).toInt(),
            unit = if (fahrenheit) "°F" else "°C",
            description = desc,
            kind = kind,
            place = place,
            high = parseWeatherFirst(daily, "temperature_2m_max"),
            low = parseWeatherFirst(daily, "temperature_2m_min"),
            feelsLike = parseWeatherRound(cur.optDouble("apparent_temperature", Double.NaN)),
            rainChance = parseWeatherFirst(daily, "precipitation_probability_max"),
            days = days,
            // Rain signal: raining now, else the first likely (≥50%) hour in the next 24, else
            // the first possible (≥25%) one.
            rainNext = if (kind == WeatherKind.RAIN || kind == WeatherKind.STORM) "Raining now" else run {
                // Scans at most 24 hourly slots starting at the current one. If the slot five
                // hours ahead, at 15:00, is the first at 50%, the text is "Rain likely around
                // 3pm"; a 50% hit on the current slot gives "Rain likely soon".
                val hourly = obj.optJSONObject("hourly") ?: return@run null
                val times = hourly.optJSONArray("time") ?: return@run null
                val rain = hourly.optJSONArray("precipitation_probability") ?: return@run null
                // If the current hour cannot be located, the window starts at index 0, the first
                // hourly row.
                val now = nowIndex(times, obj) ?: 0
                val end = minOf(times.length(), now + 24)
                val wet = (now until end).firstOrNull { rain.optInt(it, 0) >= 50 }
                if (wet != null) {
                    // An hour string that cannot be parsed drops the whole line to null rather
                    // than showing a wrong time.
                    val hour = rainNextAt(times, wet) ?: return@run null
                    when {
                        wet == now -> "Rain likely soon"
                        else -> "Rain likely around $hour"
                    }
                } else if ((now until end).any { rain.optInt(it, 0) >= 25 }) {
                    // Only reached when some slot is at 25% or more, so first() cannot throw.
                    val soon = (now until end).first { rain.optInt(it, 0) >= 25 }
                    "Chance of rain around ${rainNextAt(times, soon) ?: return@run null}"
                } else "No rain expected"
            },
            // The next 24 hours from now, every 3h.
            hours = run {
                val hourly = obj.optJSONObject("hourly") ?: return@run emptyList()
                val times = hourly.optJSONArray("time") ?: return@run emptyList()
                val temps = hourly.optJSONArray("temperature_2m") ?: return@run emptyList()
                val codes = hourly.optJSONArray("weather_code")
                val rain = hourly.optJSONArray("precipitation_probability")
                val isDay = hourly.optJSONArray("is_day")
                val now = nowIndex(times, obj) ?: 0
                val out = mutableListOf<WeatherHour>()
                // With step 3 and end at now+25, the strip holds up to nine points: now, +3h, up
                // to +24h.
                val end = minOf(times.length(), now + 25)
                for (i in now until end step 3) {
                    val t = temps.optDouble(i, Double.NaN).takeIf { !it.isNaN() } ?: continue
                    val ts = times.optString(i)
                    // The hour is the two digits after 'T'. Rows without a parsable hour or
                    // temperature are skipped, so the strip can come out shorter.
                    val h = ts.substringAfter('T', ts).take(2).toIntOrNull() ?: continue
                    // When is_day is missing, hours 6 to 19 count as day for the icon.
                    val day = isDay?.optInt(i, 1) ?: if (h in 6..19) 1 else 0
                    out.add(WeatherHour(
                        label = if (i == now) "Now" else hourLabel(h),
                        temperature = Math.round(t).toInt(),
                        kind = describe(codes?.optInt(i, -1) ?: -1, day == 1).second,
                        rainChance = rain?.optInt(i, -1)?.takeIf { it >= 0 },
                        rainMm = null,
                    ))
                }
                out
            },
            // Every remaining hour from now, up to 24.
            chart = run {
                val hourly = obj.optJSONObject("hourly") ?: return@run emptyList()
                val times = hourly.optJSONArray("time") ?: return@run emptyList()
                val temps = hourly.optJSONArray("temperature_2m") ?: return@run emptyList()
                val codes = hourly.optJSONArray("weather_code")
                val pops = hourly.optJSONArray("precipitation_probability")
                val mmA = hourly.optJSONArray("precipitation")
                val isDayA = hourly.optJSONArray("is_day")
                val now = nowIndex(times, obj) ?: 0
                val out = mutableListOf<WeatherHour>()
                // Unlike hours, this keeps every hour and includes precipitation amounts,
                // giving at most 24 rows.
                val end = minOf(times.length(), now + 24)
                for (i in now until end) {
                    val t = temps.optDouble(i, Double.NaN).takeIf { !it.isNaN() } ?: continue
                    val ts = times.optString(i)
                    val h = ts.substringAfter('T', ts).take(2).toIntOrNull() ?: continue
                    val day = isDayA?.optInt(i, 1) ?: if (h in 6..19) 1 else 0
                    out.add(WeatherHour(
                        label = if (i == now) "Now" else hourLabel(h),
                        temperature = Math.round(t).toInt(),
                        kind = describe(codes?.optInt(i, -1) ?: -1, day == 1).second,
                        rainChance = pops?.optInt(i, -1)?.takeIf { it >= 0 },
                        rainMm = mmA?.optDouble(i, Double.NaN)?.takeIf { !it.isNaN() },
                    ))
                }
                out
            },
            humidity = cur.optDouble("relative_humidity_2m", Double.NaN).takeIf { !it.isNaN() }?.let { Math.round(it).toInt() },
            wind = wind?.let { kmh -> "$kmh ${if (fahrenheit) "mph" else "km/h"}" + (windDir?.let { " $it" } ?: "") },
            uv = cur.optDouble("uv_index", Double.NaN).takeIf { !it.isNaN() }?.let { Math.round(it).toInt() }
                ?: days.firstOrNull()?.uv,
            // AQI and coordinates are added afterwards by withAir and at().
            aqi = null,
            latitude = null,
            longitude = null,
        )
    }

    /** "9am"/"12pm"/"3pm" hour labels for the hourly forecast strip. */
    private fun hourLabel(h: Int): String = when {
        // Formats a 0–23 hour as 12-hour text: 0 → "12am", 15 → "3pm".
        h == 0 -> "12am"
        h == 12 -> "12pm"
        h < 12 -> "${h}am"
        else -> "${h - 12}pm"
    }

    /** Index of the current hour in the hourly series ("yyyy-MM-ddTHH" prefix string compare). */
    private fun nowIndex(times: org.json.JSONArray, obj: JSONObject): Int? {
        // current.time cut to 13 characters keeps the date and hour, so "…T14:15" becomes "…T14".
        val nowKey = obj.optJSONObject("current")?.optString("time").orEmpty().take(13)
        if (nowKey.isEmpty()) return null
        // ISO timestamps sort as strings, so this picks the first row at or after the current
        // hour. The result is null when every row is earlier.
        return (0 until times.length()).firstOrNull { times.optString(it).take(13) >= nowKey }
    }

    /** "3pm" for the hour a rain index falls in — panel copy for the rain-soon line. */
    private fun rainNextAt(times: org.json.JSONArray, i: Int): String? {
        val ts = times.optString(i)
        // Parses the hour like hourLabel does, but 0 and 12 read as "midnight" and "midday" to fit
        // the sentence.
        val h = ts.substringAfter('T', ts).take(2).toIntOrNull() ?: return null
        return when {
            h == 0 -> "midnight"
            h == 12 -> "midday"
            h < 12 -> "${h}am"
            else -> "${h - 12}pm"
        }
    }

    /**
     * Rounded first element of a daily array, or null when the object, the array or the value is
     * missing.
     */
    private fun parseWeatherFirst(obj: JSONObject?, key: String): Int? =
        obj?.optJSONArray(key)?.optDouble(0, Double.NaN)?.takeIf { !it.isNaN() }?.let { Math.round(it).toInt() }

    private fun parseWeatherRound(d: Double): Int? = d.takeIf { !it.isNaN() }?.let { Math.round(it).toInt() }

    /** Clock time of a daily "yyyy-MM-ddTHH:mm" entry, formatted by weatherClock. */
    private fun daysClock(arr: org.json.JSONArray?, i: Int): String? {
        // Takes the text after 'T' and needs at least "HH:mm". "…T06:42" passes 6 and 42 to
        // weatherClock, and an entry without 'T' yields null.
        val hhmm = arr?.optString(i)?.substringAfter('T', "")?.split(':')?.takeIf { it.size >= 2 } ?: return null
        val h = hhmm.getOrNull(0)?.toIntOrNull() ?: return null
        // Non-numeric minutes fall back to 0.
        return weatherClock(h, hhmm.getOrNull(1)?.toIntOrNull() ?: 0)
    }

    /** Per-hour rows keyed by the ISO day prefix ("yyyy-MM-dd"); [stepHours] thins the rows
     *  (3 = every third hour, 1 = every hour). */
    private fun hoursByDay(obj: JSONObject, stepHours: Int): Map<String, List<WeatherHour>> {
        // Only time and temperature_2m are required; the code, probability, amount and is_day
        // arrays are optional.
        val hourly = obj.optJSONObject("hourly") ?: return emptyMap()
        val times = hourly.optJSONArray("time") ?: return emptyMap()
        val temps = hourly.optJSONArray("temperature_2m") ?: return emptyMap()
        val codes = hourly.optJSONArray("weather_code")
        val pops = hourly.optJSONArray("precipitation_probability")
        val mmA = hourly.optJSONArray("precipitation")
        val isDayA = hourly.optJSONArray("is_day")
        val out = mutableMapOf<String, MutableList<WeatherHour>>()
        for (i in 0 until times.length()) {
            val ts = times.optString(i)
            val h = ts.substringAfter('T', ts).take(2).toIntOrNull() ?: continue
            // With stepHours 3, only hours 0, 3, up to 21 pass, at most eight rows a day; with 1,
            // every hour passes.
            if (h % stepHours != 0) continue
            val t = temps.optDouble(i, Double.NaN).takeIf { !it.isNaN() } ?: continue
            val day = isDayA?.optInt(i, 1) ?: if (h in 6..19) 1 else 0
            // Rows are grouped under the date part before 'T', the same string parseWeather uses
            // to look them up, and keep the array's order.
            out.getOrPut(ts.substringBefore('T')) { mutableListOf() }.add(
                WeatherHour(
                    label = weatherClock(h, 0),
                    temperature = Math.round(t).toInt(),
                    kind = describe(codes?.optInt(i, -1) ?: -1, day == 1).second,
                    rainChance = pops?.optInt(i, -1)?.takeIf { it >= 0 },
                    rainMm = mmA?.optDouble(i, Double.NaN)?.takeIf { !it.isNaN() },
                )
            )
        }
        return out
    }

    // --- fetch pipeline ---

    /** Current conditions for the chosen place, else the device's location, else a
     *  place looked up from the IP address. Returns the cached reading if there is
     *  one; a new reading is stored for later. */
    suspend fun fetch(context: Context, unit: TempUnit): WeatherNow? {
        // A cached reading returns before any location or network work.
        Weather.cached(context, unit)?.let { return it }
        val permissions = PERMISSIONS
        val place = Weather.chosenPlace(context) ?: run resolve@{
            val prefs = context.getSharedPreferences("melnerix_weather", Context.MODE_PRIVATE)
            val granted = permissions.any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
            if (granted) {
                // A device place resolved within the last day is reused.
                if (System.currentTimeMillis() - prefs.getLong("device_at", 0L) < 86_400_000L) {
                    runCatching {
                        // A missing entry makes JSONObject("") throw, which falls through to a fresh
                        // lookup.
                        Weather.devicePlace(JSONObject(prefs.getString("device_place", null) ?: ""))
                    }.getOrNull()?.let { return@resolve it }
                }
                val manager = if (permissions.any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED })
                    context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                else null
                val location: Location? = manager?.let { lm ->
                    val providers = runCatching { lm.getProviders(true) }.getOrDefault(emptyList())
                    if (providers.isEmpty()) return@let null
                    var best: Location? = null
                    for (provider in providers) {
                        val candidate = runCatching { lm.getLastKnownLocation(provider) }.getOrNull()
                        // Fixes more than six hours apart: the newer wins; otherwise the more accurate.
                        if (best == null || candidate != null && (
                                if (abs(best.time - candidate.time) > 21_600_000L) best.time <= candidate.time
                                else !(best.accuracy <= candidate.accuracy))
                        ) {
                            best = candidate
                        }
                    }
                    // A last fix older than 30 days asks once for a current one, falling back to the old fix.
                    best?.takeIf { System.currentTimeMillis() - it.time < 2_592_000_000L }
                        ?: listOf("fused", "network", "gps").firstOrNull { it in providers }?.let { provider ->
                            val latch = CountDownLatch(1)
                            var current: Location? = null
                            val signal = CancellationSignal()
                            val listener = LocationListener {
                                current = it
                                latch.countDown()
                            }
                            runCatching {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    // The callback runs on the main thread, so the wait below can only
                                    // end early when this code is not itself running on the main
                                    // thread.
                                    lm.getCurrentLocation(provider, signal, context.mainExecutor) {
                                        current = it
                                        latch.countDown()
                                    }
                                } else {
                                    @Suppress("DEPRECATION")
                                    lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                                }
                                // After 8 s with no fix, the request is withdrawn, current stays
                                // null and the old fix is used.
                                if (!latch.await(8000L, TimeUnit.MILLISECONDS)) {
                                    signal.cancel()
                                    lm.removeUpdates(listener)
                                }
                            }
                            current
                        }
                        ?: best
                }
                if (location != null) {
                    val latitude = location.latitude
                    val longitude = location.longitude
                    val resolved = runCatching {
                        if (Geocoder.isPresent()) {
                            @Suppress("DEPRECATION")
                            val address = Geocoder(context, Locale.getDefault())
                                .getFromLocation(latitude, longitude, 1)?.firstOrNull()
                            // The most specific non-blank name wins: sub-locality, then locality, then
                            // sub-admin area.
                            val city = address?.subLocality?.takeIf { it.isNotBlank() }
                                ?: address?.locality?.takeIf { it.isNotBlank() }
                                ?: address?.subAdminArea?.takeIf { it.isNotBlank() }
                            if (address != null && city != null) WeatherPlace(
                                latitude, longitude, city,
                                address.countryCode?.takeIf { it.isNotBlank() },
                                address.adminArea?.takeIf { it.isNotBlank() }
                            ) else null
                        } else null
                    }.getOrNull() ?: runCatching {
                        // Locale.US keeps '.' as the decimal mark in every locale. Three decimals
                        // round -33.86882 to "-33.869".
                        val url = "https://nominatim.openstreetmap.org/reverse?lat=" +
                            "%.3f".format(Locale.US, latitude) + "&lon=" +
                            "%.3f".format(Locale.US, longitude) +
                            "&format=jsonv2&zoom=14&addressdetails=1"
                        val connection = URL(url).openConnection() as HttpURLConnection
                        connection.requestMethod = "GET"
                        connection.setRequestProperty("User-Agent", "Example-TV")
                        connection.connectTimeout = 6000
                        connection.readTimeout = 6000
                        val code = connection.responseCode
                        // A non-2xx response gives null, which leaves the bare coordinates.
                        if (code < 200 || code >= 300) { connection.errorStream?.close(); connection.disconnect(); null }
                        else {
                            val text = connection.inputStream.bufferedReader().use { it.readText() }
                            parseReverse(JSONObject(text), latitude, longitude)
                        }
                    }.getOrNull() ?: WeatherPlace(location.latitude, location.longitude, null, null, null)
                    val city = resolved.city
                    // Only a place with a city name is stored for reuse.
                    if (city != null) {
                        prefs.edit().putString(
                            "device_place",
                            JSONObject().put("lat", resolved.latitude).put("lon", resolved.longitude)
                                .put("city", city).put("cc", resolved.countryCode ?: "")
                                .put("region", resolved.region ?: "").toString()
                        ).putLong("device_at", System.currentTimeMillis()).apply()
                    }
                    return@resolve resolved
                }
            }
            // A place looked up from the IP address within the last day is reused.
            if (System.currentTimeMillis() - prefs.getLong("place_at", 0L) < 86_400_000L) {
                runCatching {
                    Weather.parsePlace(JSONObject(prefs.getString("place", null) ?: ""))
                }.getOrNull()?.let { return@resolve it }
            }
            // The services are tried in order. The first response that parses is stored raw and used.
            for (url in listOf("https://ipapi.co/json/", "https://ipwho.is/")) {
                val json = Weather.getJson(url) ?: continue
                val found = Weather.parsePlace(json) ?: continue
                prefs.edit().putString("place", json.toString())
                    .putLong("place_at", System.currentTimeMillis()).apply()
                return@resolve found
            }
            null
        }
        if (place != null) {
            val pair = Weather.fetchFor(place, unit)
            if (pair != null) {
                val json = pair.first
                val now = pair.second
                val usesFahrenheit = Weather.usesFahrenheit(unit, place.countryCode)
                // Coordinates are stored as Float, so only about 7 significant digits are kept.
                context.getSharedPreferences("melnerix_weather", Context.MODE_PRIVATE).edit()
                    .putString("weather_json", json.toString())
                    .putBoolean("weather_f", usesFahrenheit)
                    .putString("weather_place", place.city)
                    .putFloat("weather_lat", place.latitude.toFloat())
                    .putFloat("weather_lon", place.longitude.toFloat())
                    .putString("weather_unit", unit.name)
                    .putLong("weather_at", System.currentTimeMillis())
                    .apply()
                return now
            }
        }
        return null
    }


    /** Weather for [place]: BOM for Australian places, else Open-Meteo; the raw JSON with its parse. */
    internal fun fetchFor(place: WeatherPlace, unit: TempUnit): Pair<JSONObject, WeatherNow>? {
        val lat = place.latitude
        val lon = place.longitude
        // One flag drives both the temperature unit and the mph/km/h wind unit of the Open-Meteo
        // request.
        val fahrenheit = usesFahrenheit(unit, place.countryCode)
        // The air-quality request is started first, so it runs on airPool while the forecast is
        // fetched; withAir joins it later.
        val air = airPool.submit(Callable {
            getJson("https://air-quality-api.open-meteo.com/v1/air-quality?latitude=${place.latitude}&longitude=${place.longitude}&current=us_aqi")
        })
        // A place counts as Australian by its country code. When the code is null, a rough box of
        // latitude -44 to -9 and longitude 112 to 154 decides instead.
        if (place.countryCode?.uppercase(Locale.ROOT) == "AU" ||
            place.countryCode == null && lat in -44.0..-9.0 && lon in 112.0..154.0
        ) {
            // 6-character geohash of the place, used as the BOM location id.
            val hash = StringBuilder()
            // Geohash encoding: bits alternate between longitude and latitude, starting with
            // longitude, and each bit halves the current range.
            var latMin = -90.0
            var latMax = 90.0
            var lonMin = -180.0
            var lonMax = 180.0
            var bit = 0
            var ch = 0
            var evenBit = true
            while (hash.length < 6) {
                if (evenBit) {
                    val mid = (lonMin + lonMax) / 2
                    if (lon >= mid) {
                        // Bits fill a 5-bit group from the high end, so bit 0 adds 16 and bit 4
                        // adds 1.
                        ch = ch or (1 shl (4 - bit))
                        lonMin = mid
                    } else {
                        lonMax = mid
                    }
                } else {
                    val mid = (latMin + latMax) / 2
                    if (lat >= mid) {
                        ch = ch or (1 shl (4 - bit))
                        latMin = mid
                    } else {
                        latMax = mid
                    }
                }
                evenBit = !evenBit
                // After five bits, the group indexes the base-32 alphabet; six characters use 30
                // bits, 15 per axis.
                if (bit < 4) {
                    bit++
                } else {
                    hash.append("0123456789bcdefghjkmnpqrstuvwxyz"[ch])
                    bit = 0
                    ch = 0
                }
            }
            val geohash = hash.toString()
            // The daily feed is mandatory: if it fails or lacks "data", bom is null and the
            // Open-Meteo path runs. Hourly data and observations fall back to empty containers.
            val bom = BomWeather.get("https://api.weather.bom.gov.au/v1/locations/$geohash/forecasts/daily")
                ?.optJSONArray("data")?.let { daily ->
                    val hourly = BomWeather.get("https://api.weather.bom.gov.au/v1/locations/$geohash/forecasts/hourly")
                        ?.optJSONArray("data") ?: JSONArray()
                    val obs = BomWeather.get("https://api.weather.bom.gov.au/v1/locations/$geohash/observations")
                        ?.optJSONObject("data") ?: JSONObject()
                    // The "bom" flag is how cached() later chooses the BOM parser for this JSON.
                    JSONObject().put("bom", true).put("daily", daily).put("hourly", hourly).put("obs", obs)
                }
            if (bom != null) {
                // Waits for air quality before parsing, so the JSON handed back to the caller
                // carries the "air" object.
                withAir(bom, air)
                val now = BomWeather.parse(place.city, bom, fahrenheit)
                // If parsing fails, control falls through to Open-Meteo, where withAir reads the
                // same future again. A completed future returns its value, and a cancelled one
                // yields no AQI.
                if (now != null) return bom to withAir(at(now, place), bom)
            }
        }
        // Returns null when the Open-Meteo request fails.
        val json = getJson(
            "https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon" +
                "&current=temperature_2m,apparent_temperature,weather_code,is_day,relative_humidity_2m,wind_speed_10m,wind_direction_10m,uv_index" +
                "&hourly=precipitation_probability,precipitation,temperature_2m,weather_code,is_day" +
                "&daily=temperature_2m_max,temperature_2m_min,precipitation_probability_max,weather_code,precipitation_sum,uv_index_max,sunrise,sunset" +
                "&forecast_days=7&timezone=auto&temperature_unit=" + (if (fahrenheit) "fahrenheit" else "celsius") +
                "&wind_speed_unit=" + (if (fahrenheit) "mph" else "kmh")
        ) ?: return null
        withAir(json, air)
        val now = parseWeather(place.city, json, fahrenheit) ?: return null
        // at() replaces the parsed coordinates with the place's own, then the AQI is read back out
        // of the JSON.
        return json to withAir(at(now, place), json)
    }

    /**
     * Blocks for up to 2 seconds waiting for the air-quality result. A timeout or failure cancels
     * the request with interruption and adds no "air" entry.
     */
    private fun withAir(obj: JSONObject, future: java.util.concurrent.Future<JSONObject?>) {
        val aqi = runCatching { future.get(2, java.util.concurrent.TimeUnit.SECONDS) }.getOrNull()
        if (aqi == null) future.cancel(true)
        // Only the "current" object is kept, stored under "air" by mutating obj in place.
        aqi?.optJSONObject("current")?.let { obj.put("air", it) }
    }

    /**
     * Copies the rounded us_aqi into aqi, so 42.6 becomes 43. With no "air" object or no
     * numeric us_aqi, the input is returned unchanged.
     */
    internal fun withAir(now: WeatherNow, obj: JSONObject): WeatherNow {
        val aqi = obj.optJSONObject("air") ?: return now
        val value = aqi.optDouble("us_aqi", Double.NaN).takeIf { !it.isNaN() } ?: return now
        return now.copy(aqi = Math.round(value).toInt())
    }
}

/**
 * "6:42am" for a 24-hour clock time; on the hour just "6am", like the hourly labels, so midnight
 * reads "12am" and noon "12pm".
 */
fun weatherClock(hour: Int, minute: Int): String {
    val h12 = if (hour % 12 == 0) 12 else hour % 12
    val ampm = if (hour < 12) "am" else "pm"
    return if (minute == 0) "$h12$ampm" else "$h12:${minute.toString().padStart(2, '0')}$ampm"
}

/**
 * Expected rain as text: "1–5 mm" for a range (BOM gives min and max), "3.2 mm" for a single
 * amount (Open-Meteo's daily sum is passed as [max] with no [min]). Null when there is no amount
 * or none above zero.
 */
fun weatherRainAmount(min: Double?, max: Double?): String? {
    if (max == null || max <= 0.0) return null
    fun mm(v: Double) = if (v >= 10 || v == Math.floor(v)) "${Math.round(v)}" else "%.1f".format(Locale.US, v)
    return if (min == null || min >= max) "${mm(max)} mm" else "${mm(min)}–${mm(max)} mm"
}

/** "Suburb, Region, CC" for a search result, leaving out the parts it lacks. */
fun describePlace(place: WeatherPlace): String =
    listOfNotNull(place.city, place.region, place.countryCode).joinToString(", ")
