/*
 * Draws a full-screen ambient view inside one box that slowly slides across the screen. The view
 * holds a large clock and date, optional current weather with extra readings and a short hourly
 * forecast, and a button hint. Each change to the shared step counter sets a new drift target, and
 * Compose animates the box offset towards it over 27 seconds at constant speed. Weather rows
 * appear only when a non-null WeatherNow is passed. Each text line joins only the values that are
 * present.
 */
package au.melnerix.tv

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.tv2.Tv2

@Composable
internal fun BoxWithConstraintsScope.AmbientBoxContent(
  stepState: MutableIntState,
  time: String,
  dim: Color,
  date: String,
  weather: WeatherNow?,
) {
  // Large clock and date, centred and drifting slowly with each step.
  val maxX = ((maxWidth.value - 900f) / 2f).coerceAtLeast(24f)
  // Half the free space beyond a 900 by 640 block bounds the drift, with floors of 24 and 16. On a
  // 1920-wide screen, maxX is (1920-900)/2 = 510.
  val maxY = ((maxHeight.value - 640f) / 2f).coerceAtLeast(16f)
  // Reading intValue here ties this composition to the counter, so a new step reruns both targets
  // below.
  val step = stepState.intValue
  // For non-negative steps, (step*7+3) % 21 lies in 0..20. Shifting by 10 and dividing by 10 gives
  // -1..1 of maxX. Step 0 targets -0.7*maxX and step 1 targets 0.
  val offX by animateDpAsState(
    targetValue = ((((step * 7 + 3) % 21) - 10) / 10f * maxX).dp,
    animationSpec = tween(27_000, easing = LinearEasing), label = "ambientX",
  )
  // A different multiplier and offset keep Y out of step with X. Step 0 targets -0.5*maxY and step
  // 1 targets 0.6*maxY.
  val offY by animateDpAsState(
    targetValue = ((((step * 11 + 5) % 21) - 10) / 10f * maxY).dp,
    animationSpec = tween(27_000, easing = LinearEasing), label = "ambientY",
  )
  // The offset moves the whole centred block as one unit, so the drift leaves the layout of its
  // children unchanged.
  Box(Modifier.fillMaxSize().offset(x = offX, y = offY), contentAlignment = Alignment.Center) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      Text(
        time,
        color = dim,
        fontSize = 110.sp,
        fontWeight = FontWeight.Light,
        lineHeight = 110.sp,
        maxLines = 1,
      )
      Text(
        date,
        color = Color.White.copy(alpha = 0.6f),
        fontSize = 22.sp,
        maxLines = 1,
      )
      weather?.let { now ->
        Spacer(Modifier.height(22.dp))
        // Current conditions, with a high/low and rain line below the description.
        Row(verticalAlignment = Alignment.CenterVertically) {
          Icon(
            weatherIcon(now.kind),
            contentDescription = null,
            tint = Tv2.palette.accent300.copy(alpha = 0.85f),
            modifier = Modifier.size(46.dp),
          )
          Spacer(Modifier.width(12.dp))
          Text("${now.temperature}°", color = dim, fontSize = 48.sp, fontWeight = FontWeight.Light, lineHeight = 50.sp)
          Spacer(Modifier.width(16.dp))
          Column {
            Text(
              listOfNotNull(now.description, now.place).joinToString("  ·  "),
              color = dim,
              fontSize = 17.sp,
              maxLines = 1,
            )
            // The high/low text appears only when both values exist. The rain note is dropped when
            // it equals the no-rain phrase exactly, and the line joins whichever parts remain.
            val minmax = if (now.high != null && now.low != null) "High ${now.high}°  Low ${now.low}°" else null
            val rain = now.rainNext?.takeIf { it != "No rain expected" }
            Text(
              listOfNotNull(minmax, rain).joinToString("  ·  "),
              color = Color.White.copy(alpha = 0.55f),
              fontSize = 14.sp,
              maxLines = 1,
            )
          }
        }
        // Extra conditions, only those that are present.
        listOfNotNull(
          now.feelsLike?.let { fl -> if (fl != now.temperature) "Feels like $fl°" else null },
          now.humidity?.let { "Humidity $it%" },
          now.wind?.let { "Wind $it" },
          now.uv?.let { "UV $it ${uvWords(it)}" },
          now.aqi?.let { a ->
            val q = when { a > 300 -> "hazardous"; a > 200 -> "very unhealthy"; a > 150 -> "unhealthy"; a > 100 -> "poor"; a > 50 -> "moderate"; else -> "good" }
            "Air quality $q ($a)"
          },
        ).let { extras ->
          if (extras.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            // Air quality is banded by strict greater-than checks, so 120 reads poor while exactly
            // 100 reads moderate. Feels-like is listed only when it differs from the temperature.
            Text(extras.joinToString("  ·  "), color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp, maxLines = 1)
          }
        }
        // The next six hours, skipping the current one.
        if (now.hours.size > 1) {
          Spacer(Modifier.height(18.dp))
          Row(horizontalArrangement = Arrangement.spacedBy(26.dp)) {
            // Index 0 is the current hour and is dropped, and at most six hours follow, so a list
            // of 4 shows 3. The size check above keeps this row from being empty.
            now.hours.drop(1).take(6).forEach { h ->
              Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(h.label, color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, maxLines = 1)
                Icon(
                  weatherIcon(h.kind),
                  contentDescription = null,
                  tint = Tv2.palette.accent300.copy(alpha = 0.7f),
                  modifier = Modifier.size(20.dp),
                )
                Text("${h.temperature}°", color = dim, fontSize = 15.sp, maxLines = 1)
              }
            }
          }
        }
      }
      Spacer(Modifier.height(26.dp))
      // The hint sits inside the drifting block, so it moves with the clock.
      Text("Press any button", color = Color.White.copy(alpha = 0.3f), fontSize = 12.sp)
    }
  }
}
