/*
 * Builds the overlay's list of page ids and draws the forecast overlay: a header row with the
 * place name, one pill per page and a key hint, and below it the body for the selected page.
 * WeatherForecast rebuilds the page list from the reading, keeps one radar state per pair of
 * coordinates, clamps the page index, then creates DashboardWeatherForecastContent and runs it
 * inside its Box. Pages are plain string ids, and both the tab row and the body decode them the
 * same way, parsing "day:N" back to an index into the reading's days. The page index is read
 * against weatherForecastPages, so it only lines up with the same reading and away flag.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import au.melnerix.tv.tv2.Tv2

/**
 * The forecast overlay's pages, in tab order: "now", one "day:N" per forecast day, "week",
 * "radar" when the reading has coordinates, "search", and "home" while another place's weather
 * ([away]) is shown. Without a reading only "search" (and "home") remain.
 */
fun weatherForecastPages(now: WeatherNow?, away: Boolean): ArrayList<String> {
    val pages = ArrayList<String>()
    if (now != null) {
        pages.add("now")
        // Adds one id per day index. For example, three days with coordinates and away set gives
        // now, day:0, day:1, day:2, week, radar, search, home, which is eight tabs.
        now.days.indices.forEach { pages.add("day:$it") }
        if (now.days.isNotEmpty()) pages.add("week")
        // Both coordinates must be present; if either is null the radar tab is left out.
        if (now.latitude != null && now.longitude != null) pages.add("radar")
    }
    // "search" is added on every path, so the list is never empty and its lastIndex is at least 0.
    // The coerceIn in WeatherForecast depends on this, because its range would be invalid for an
    // empty list.
    pages.add("search")
    if (away) pages.add("home")
    return pages
}

/**
 * The forecast overlay for [now] (home weather, or another place's when [away]) with page [page]
 * of weatherForecastPages selected; [loading] while a searched place is fetched; the "home" tab
 * names [homePlace]. The radar state lives as long as the place's coordinates stay the same.
 */
@Composable
internal fun WeatherForecast(now: WeatherNow, page: Int, loading: Boolean, away: Boolean, homePlace: String?) {
    // The list is rebuilt on each recomposition, so it follows changes to the day count, the
    // coordinates and away.
    val pages = weatherForecastPages(now, away)
    val lat = now.latitude
    val lon = now.longitude
    // A new RadarState is made only when latitude or longitude changes; otherwise the remembered
    // one is reused. It is null exactly when weatherForecastPages leaves out the radar tab, since
    // both read the same two fields.
    val radar = remember(lat, lon) { if (lat != null && lon != null) RadarState(lat, lon) else null }
    Box(Modifier.fillMaxSize().background(Tv2.palette.bg).padding(horizontal = 56.dp, vertical = 40.dp)) {
        // Clamps the page so an index out of range still selects a tab: page 9 with eight tabs
        // becomes 7, and -1 becomes 0. The content object is then invoked at once with this Box's
        // scope.
        DashboardWeatherForecastContent(now, pages, page.coerceIn(0, pages.lastIndex), homePlace, loading, radar)(this)
    }
}

// Forecast overlay: a row of page tabs on top and the selected page below it.
internal class DashboardWeatherForecastContent(
    private val weather: WeatherNow,
    private val pages: ArrayList<String>,
    private val page: Int,
    private val homePlace: String?,
    private val loading: Boolean,
    private val radar: RadarState?,
) {
    /**
     * Draws the header row first, then a body Box that takes the rest of the height through
     * weight(1f).
     */
    @Composable
    operator fun invoke(scope: BoxScope) {
        Column(
            Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            val days = weather.days
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    weather.place ?: "Weather",
                    Modifier.padding(end = 28.dp),
                    color = Tv2.palette.text,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                // Walks the tabs by index and marks the one equal to page. The selected pill is
                // filled with the text colour and its label or icon uses the background colour;
                // the others are transparent at 75 alpha.
                val labels = pages
                var i = 0
                val size = labels.size
                while (i < size) {
                    run {
                        val label = labels.get(i)
                        val on = i == page
                        // The search tab is drawn as an icon instead of a text label.
                        if (label == "search") {
                            Icon(
                                Icons.Rounded.Search,
                                "Search",
                                Modifier
                                    .padding(end = 8.dp)
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(
                                        if (on) Tv2.palette.text else Color.Transparent,
                                        RectangleShape,
                                    ).padding(horizontal = 14.dp, vertical = 7.dp)
                                    .size(26.dp),
                                tint = if (on) Tv2.palette.bg else Tv2.textAlpha(75),
                            )
                        } else {
                            val day =
                                when (label) {
                                    "now" -> {
                                        "Now"
                                    }

                                    "home" -> {
                                        // Names the home place when it is known, matching the
                                        // body's "home" hint.
                                        if (homePlace != null) "Back to $homePlace" else "My weather"
                                    }

                                    "radar" -> {
                                        "Radar"
                                    }

                                    "week" -> {
                                        "Week"
                                    }

                                    "search" -> {
                                        "Search"
                                    }

                                    else -> {
                                        // Turns "day:N" into that day's label. A malformed id or
                                        // an index past the end becomes -1 or a missing entry, so
                                        // getOrNull yields null and the pill shows an empty string
                                        // instead of throwing.
                                        days
                                            .getOrNull(
                                                label
                                                    .removePrefix("day:")
                                                    .toIntOrNull()
                                                    ?: -1,
                                            )?.label
                                            ?: ""
                                    }
                                }
                            Text(
                                day,
                                Modifier
                                    .padding(end = 8.dp)
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(
                                        if (on) Tv2.palette.text else Color.Transparent,
                                        RectangleShape,
                                    ).padding(horizontal = 18.dp, vertical = 7.dp),
                                color = if (on) Tv2.palette.bg else Tv2.textAlpha(75),
                                fontSize = 22.sp,
                                fontWeight = if (on) FontWeight.Bold else FontWeight.SemiBold,
                                maxLines = 1,
                            )
                        }
                    }
                    i += 1
                }
                // Takes the free width in the row, which pushes the key hint to the right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    "◀ ▶  ·  Back to close",
                    color = Tv2.textAlpha(55),
                    fontSize = 18.sp,
                    maxLines = 1,
                )
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                // Indexing relies on page already being in range; WeatherForecast ensures this by
                // clamping, but building this class directly with a bad index would throw here.
                val tab = pages[page]
                // Loading takes precedence over every tab, so while a place is being fetched the
                // body shows only this message, whichever tab is selected.
                if (loading) {
                    Text(
                        "Finding the weather there…",
                        color = Tv2.textAlpha(75),
                        fontSize = 26.sp,
                    )
                } else if (tab == "search") {
                    ForecastHint(
                        Icons.Rounded.Search,
                        "Weather somewhere else",
                        "Press OK, then type a suburb, town, city or postcode.",
                    )
                } else if (tab == "home") {
                    ForecastHint(
                        Icons.Rounded.Home,
                        if (homePlace == null) "Back to your weather" else "Back to $homePlace",
                        "Press OK to see your own weather again.",
                    )
                } else if (tab == "now") {
                    ForecastNow(weather)
                } else if (tab == "week") {
                    ForecastWeek(days)
                } else if (tab == "radar") {
                    // Nothing is drawn if radar is null. Through WeatherForecast the radar tab
                    // exists only when the coordinates that built radar are present.
                    radar?.let {
                        ForecastRadar(
                            it,
                            weather.place,
                        )
                    }
                } else {
                    // Any id not matched above is treated as "day:N". An unparsable or
                    // out-of-range index leaves the body empty, and the second argument is true
                    // only for the first forecast day.
                    val index = tab.removePrefix("day:").toIntOrNull() ?: -1
                    val forecastDay = days.getOrNull(index)
                    if (forecastDay != null) {
                        ForecastDay(forecastDay, index == 0)
                    }
                }
            }
        }
    }
}
