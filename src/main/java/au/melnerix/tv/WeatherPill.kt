/*
 * Small weather pieces of home and the forecast: the weather button pill in the header, the
 * line of extra facts, the UV words and the icon-and-text hint of the forecast's search and
 * home pages.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.tv2.Tv2

/** The UV index in words, by the WHO bands: low, moderate, high, very high, extreme. */
fun uvWords(uv: Int): String = when {
    uv >= 11 -> "extreme"
    uv >= 8 -> "very high"
    uv >= 6 -> "high"
    uv >= 3 -> "moderate"
    else -> "low"
}

/**
 * The weather button: icon and temperature, and when not [compact] the sky and the place. OK on
 * it ([onClick]) opens the forecast.
 */
@Composable
internal fun WeatherPill(now: WeatherNow, compact: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Tv2.textAlpha(12))
            .clickable(onClick = onClick)
            .padding(horizontal = if (compact) 12.dp else 18.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(weatherIcon(now.kind), contentDescription = null,
            modifier = Modifier.size(if (compact) 22.dp else 26.dp), tint = Tv2.palette.accent300)
        Spacer(Modifier.width(8.dp))
        Text("${now.temperature}°", color = Tv2.palette.text, fontSize = if (compact) 18.sp else 22.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1)
        if (!compact) {
            Text(listOfNotNull(now.description, now.place).joinToString("  ·  ", prefix = "  "),
                color = Tv2.textAlpha(75), fontSize = 18.sp, maxLines = 1)
        }
    }
}

/**
 * Feels-like (when it differs from the temperature), humidity, wind, UV and air quality, only
 * those that are known, on one line; [compact] uses a smaller type.
 */
@Composable
internal fun WeatherFacts(now: WeatherNow, compact: Boolean) {
    val facts = listOfNotNull(
        now.feelsLike?.let { fl -> if (fl != now.temperature) "Feels like $fl°" else null },
        now.humidity?.let { "Humidity $it%" },
        now.wind?.let { "Wind $it" },
        now.uv?.let { "UV $it ${uvWords(it)}" },
        // AQI bands include their upper limit: 100 reads moderate, 101 reads poor.
        now.aqi?.let { a ->
            val q = when { a > 300 -> "hazardous"; a > 200 -> "very unhealthy"; a > 150 -> "unhealthy"; a > 100 -> "poor"; a > 50 -> "moderate"; else -> "good" }
            "Air quality $q ($a)"
        },
    )
    if (facts.isEmpty()) return
    Text(facts.joinToString("  ·  "), color = Tv2.textAlpha(65), fontSize = if (compact) 14.sp else 18.sp, maxLines = 1)
}

/** A page of the forecast that only says what OK does there: an icon, a title and a line. */
@Composable
internal fun ForecastHint(icon: ImageVector, title: String, body: String) {
    Column(Modifier.padding(top = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(56.dp), tint = Tv2.palette.accent300)
        Text(title, color = Tv2.palette.text, fontSize = 30.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(body, color = Tv2.textAlpha(70), fontSize = 20.sp)
    }
}
