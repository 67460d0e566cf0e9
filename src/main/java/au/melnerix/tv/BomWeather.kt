/*
 * The Australian Bureau of Meteorology feed (api.weather.bom.gov.au/v1), used by Weather.fetchFor
 * for Australian places. fetchFor stores the three replies together as
 * {"bom":true, "daily":[…], "hourly":[…], "obs":{…}} and parse turns that into a WeatherNow with
 * the same rules as the Open-Meteo parser. BOM gives °C and km/h with UTC times; with
 * fahrenheit the values are converted to °F and mph, and times are shown in the device's zone.
 */
package au.melnerix.tv

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

object BomWeather {

    /** GET [url] as a JSON object; null on any failure or a non-2xx reply. */
    fun get(url: String): JSONObject? = runCatching {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "GET"
            c.setRequestProperty("User-Agent", "Sample-Box")
            c.connectTimeout = 6_000
            c.readTimeout = 6_000
            if (c.responseCode !in 200..299) return null
            JSONObject(c.inputStream.bufferedReader().use { it.readText() })
        } finally {
            c.disconnect()
        }
    }.getOrNull()

    /** Label and icon kind for a BOM icon_descriptor ("mostly_sunny" → "Mostly sunny"). */
    private fun describe(descriptor: String, night: Boolean): Pair<String, WeatherKind> {
        val kind = when (descriptor) {
            "sunny", "mostly_sunny", "clear", "mostly_clear" ->
                if (night) WeatherKind.CLEAR_NIGHT else WeatherKind.CLEAR_DAY
            "hazy", "haze", "fog", "dusty", "dust", "smoke" -> WeatherKind.FOG
            "light_rain", "rain", "showers", "light_showers", "heavy_showers", "drizzle" -> WeatherKind.RAIN
            "storm", "storms", "tropicalcyclone", "cyclone" -> WeatherKind.STORM
            "snow", "frost" -> WeatherKind.SNOW
            else -> WeatherKind.CLOUDY
        }
        val words = descriptor.replace('_', ' ').ifBlank { "cloudy" }
        return words.replaceFirstChar { it.uppercase() } to kind
    }

    /** A BOM UTC timestamp ("2024-05-01T04:00:00Z") as a Calendar in the device's zone. */
    private fun local(ts: String?): Calendar? {
        if (ts.isNullOrBlank()) return null
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val d = runCatching { fmt.parse(ts) }.getOrNull() ?: return null
        return Calendar.getInstance().apply { time = d }
    }

    private fun dayKey(c: Calendar) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time)

    private fun hourText(h: Int): String = when {
        h == 0 -> "12am"
        h == 12 -> "12pm"
        h < 12 -> "${h}am"
        else -> "${h - 12}pm"
    }

    /** Parses the combined BOM JSON; null when it holds no temperature at all. */
    fun parse(place: String?, obj: JSONObject, fahrenheit: Boolean): WeatherNow? {
        val daily = obj.optJSONArray("daily") ?: JSONArray()
        val hourly = obj.optJSONArray("hourly") ?: JSONArray()
        val obs = obj.optJSONObject("obs") ?: JSONObject()
        fun num(o: JSONObject?, key: String): Double? =
            o?.optDouble(key, Double.NaN)?.takeIf { !it.isNaN() }
        fun temp(c: Double?): Int? = c?.let { Math.round(if (fahrenheit) it * 9 / 5 + 32 else it).toInt() }

        // The current hour is the first hourly row whose hour has not yet ended.
        val nowMs = System.currentTimeMillis()
        val rows = (0 until hourly.length()).mapNotNull { i ->
            val h = hourly.optJSONObject(i) ?: return@mapNotNull null
            val c = local(h.optString("time")) ?: return@mapNotNull null
            c to h
        }
        val nowIdx = rows.indexOfFirst { it.first.timeInMillis + 3_600_000L > nowMs }.coerceAtLeast(0)
        val current = rows.getOrNull(nowIdx)?.second
        val today = daily.optJSONObject(0)

        val tempNow = num(obs, "temp") ?: num(current, "temp")
            ?: num(today?.optJSONObject("now"), "temp_now") ?: return null
        val night = current?.optBoolean("is_night")
            ?: today?.optJSONObject("now")?.optBoolean("is_night") ?: false
        val (desc, kind) = describe(
            current?.optString("icon_descriptor").orEmpty().ifBlank { today?.optString("icon_descriptor").orEmpty() },
            night,
        )

        fun hour(c: Calendar, h: JSONObject, label: String): WeatherHour? {
            val t = temp(num(h, "temp")) ?: return null
            return WeatherHour(
                label = label,
                temperature = t,
                kind = describe(h.optString("icon_descriptor"), h.optBoolean("is_night")).second,
                rainChance = h.optJSONObject("rain")?.optInt("chance", -1)?.takeIf { it >= 0 },
                rainMm = num(h.optJSONObject("rain")?.optJSONObject("amount"), "max")
                    ?: num(h.optJSONObject("rain")?.optJSONObject("amount"), "min"),
            )
        }
        val ahead = rows.drop(nowIdx)
        // Every third hour of the next 24 for the strip; every hour for the chart.
        val hours = ahead.take(25).filterIndexed { i, _ -> i % 3 == 0 }.mapIndexedNotNull { i, (c, h) ->
            hour(c, h, if (i == 0) "Now" else hourText(c.get(Calendar.HOUR_OF_DAY)))
        }
        val chart = ahead.take(24).mapIndexedNotNull { i, (c, h) ->
            hour(c, h, if (i == 0) "Now" else hourText(c.get(Calendar.HOUR_OF_DAY)))
        }
        val byDay = rows.groupBy { dayKey(it.first) }

        val dayFmt = SimpleDateFormat("EEE", Locale.getDefault())
        val dateFmt = SimpleDateFormat("EEEE d MMMM", Locale.getDefault())
        val days = (0 until daily.length()).mapNotNull { i ->
            val d = daily.optJSONObject(i) ?: return@mapNotNull null
            // BOM dates mark local midnight in UTC, so the local calendar day is the forecast day.
            val c = local(d.optString("date"))
            val (dayDesc, dayKind) = describe(d.optString("icon_descriptor"), false)
            val rain = d.optJSONObject("rain")
            val astro = d.optJSONObject("astronomical")
            val dayRows = c?.let { byDay[dayKey(it)] }.orEmpty()
            WeatherDay(
                label = if (i == 0) "Today" else c?.let { dayFmt.format(it.time) } ?: d.optString("date"),
                high = temp(num(d, "temp_max")),
                low = temp(num(d, "temp_min")),
                description = dayDesc,
                kind = dayKind,
                rainChance = rain?.optInt("chance", -1)?.takeIf { it >= 0 },
                date = c?.let { dateFmt.format(it.time) },
                detail = d.optString("extended_text").ifBlank { null },
                rainAmount = weatherRainAmount(num(rain?.optJSONObject("amount"), "min"), num(rain?.optJSONObject("amount"), "max")),
                uv = num(d.optJSONObject("uv"), "max_index")?.let { Math.round(it).toInt() },
                sunrise = local(astro?.optString("sunrise_time"))?.let { weatherClock(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) },
                sunset = local(astro?.optString("sunset_time"))?.let { weatherClock(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) },
                hours = dayRows.filter { it.first.get(Calendar.HOUR_OF_DAY) % 3 == 0 }
                    .mapNotNull { (hc, h) -> hour(hc, h, weatherClock(hc.get(Calendar.HOUR_OF_DAY), 0)) },
                chart = dayRows.mapNotNull { (hc, h) -> hour(hc, h, weatherClock(hc.get(Calendar.HOUR_OF_DAY), 0)) },
            )
        }

        // Same rain line as the Open-Meteo parser: raining now, else the first likely (≥50%)
        // hour in the next 24, else the first possible (≥25%) one.
        val rainNext = if (kind == WeatherKind.RAIN || kind == WeatherKind.STORM) "Raining now" else {
            val next = ahead.take(24).map { it.first to (it.second.optJSONObject("rain")?.optInt("chance", 0) ?: 0) }
            fun at(c: Calendar) = when (val h = c.get(Calendar.HOUR_OF_DAY)) {
                0 -> "midnight"
                12 -> "midday"
                else -> hourText(h)
            }
            val wet = next.indexOfFirst { it.second >= 50 }
            val maybe = next.indexOfFirst { it.second >= 25 }
            when {
                wet == 0 -> "Rain likely soon"
                wet > 0 -> "Rain likely around ${at(next[wet].first)}"
                maybe >= 0 -> "Chance of rain around ${at(next[maybe].first)}"
                else -> "No rain expected"
            }
        }
        val wind = obs.optJSONObject("wind") ?: current?.optJSONObject("wind")
        val kmh = num(wind, "speed_kilometre")
        return WeatherNow(
            temperature = temp(tempNow)!!,
            unit = if (fahrenheit) "°F" else "°C",
            description = desc,
            kind = kind,
            place = place,
            high = days.firstOrNull()?.high,
            low = days.firstOrNull()?.low,
            feelsLike = temp(num(obs, "temp_feels_like") ?: num(current, "temp_feels_like")),
            rainChance = days.firstOrNull()?.rainChance,
            rainNext = rainNext,
            hours = hours,
            days = days,
            chart = chart,
            humidity = (num(obs, "humidity") ?: num(current, "relative_humidity"))?.let { Math.round(it).toInt() },
            wind = kmh?.let { v ->
                val speed = Math.round(if (fahrenheit) v / 1.609344 else v).toInt()
                "$speed ${if (fahrenheit) "mph" else "km/h"}" +
                    (wind?.optString("direction")?.ifBlank { null }?.let { " $it" } ?: "")
            },
            uv = num(current, "uv")?.let { Math.round(it).toInt() } ?: days.firstOrNull()?.uv,
            aqi = null,
            latitude = null,
            longitude = null,
        )
    }
}
