/*
 * Draws the forecast pages for a "now" view and a single-day view, and both end with one shared
 * hourly chart. ForecastNow and ForecastDay lay out their headline rows from WeatherNow or
 * WeatherDay fields, then pass that source's chart list of WeatherHour to ForecastChart.
 * ForecastChart first picks which hours get labels. It then paints bars, a baseline, the
 * temperature line and dots on one Canvas. Last, it places the label texts and rain amounts as
 * composables on top, all positioned from the same column and height maths.
 */
package au.melnerix.tv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.tv2.Tv2
import java.util.ArrayList
import kotlin.math.ceil
import kotlin.math.roundToLong

/**
 * Hourly forecast chart, drawn in the TV2 palette: a temperature line over rain-probability
 * bars, with hour, icon, temperature and rain labels on the labelled points. Positions are
 * computed in dp so everything scales with the card.
 */
@Composable
private fun ForecastChart(points: List<WeatherHour>) {
    // minOf and maxOf below would throw on an empty list, and one point cannot form a line, so the
    // chart is simply omitted.
    if (points.size < 2) return
    val lo = points.minOf { it.temperature }
    // Equal extremes would make hi - lo zero in yOf; bumping hi by one puts every point at the
    // bottom of the temperature band instead.
    val hi = points.maxOf { it.temperature }.let { if (it == lo) it + 1 else it }
    val rainBlue = Color(0xFF7CC4F5)
    // Show ~10 evenly-spaced hour labels; always include midnight points so
    // day changes stay anchored regardless of the spacing.
    val maxLabels = 10
    // With 24 points, step is ceil(2.4) = 3, so indices 0, 3, 6 … 21 are labelled, plus the last
    // index 23.
    val step = ceil(points.size / maxLabels.toFloat()).toInt().coerceAtLeast(1)
    val labelled = ArrayList<Int>()
    for (i in points.indices) {
        // Each index is tested once, so labelled stays ascending with no duplicates, even when
        // several conditions match.
        if (i == 0 || i == points.lastIndex || i % step == 0 ||
            points[i].label.startsWith("12am") || points[i].label.length == 1
        ) labelled.add(i)
    }
    // The 250dp height is split into bands: labels from the top, temperatures at 84–140dp, rain
    // bars at 172–226dp, and rain percentages just below 226dp.
    val chartH = 172.dp + 54.dp + 24.dp
    val n = points.size
    BoxWithConstraints(Modifier.fillMaxWidth().height(chartH)) {
        // Each point owns an equal-width column, and xOf returns the column's centre; for example,
        // with colW 40dp, point 2 sits at 100dp.
        val colW = maxWidth / n
        fun xOf(i: Int): Dp = colW / 2 + colW * i
        // The hottest hour maps to 84dp and the coldest to 140dp; with lo 10 and hi 20, a 15° hour
        // lands at 112dp.
        fun yOf(temp: Int): Dp =
            84.dp + 56.dp * (1f - (temp - lo).toFloat() / (hi - lo).toFloat())
        // larger labels and icons unless many single-hour columns share the width
        val roomy = step > 1 || n <= 12

        Canvas(Modifier.fillMaxSize()) {
            // 1) rain-probability bars first so the line draws over them
            val barW = colW.toPx() * 0.62f
            points.forEachIndexed { i, p ->
                val chance = (p.rainChance ?: 0).coerceIn(0, 100)
                // Bars grow up from the 226dp baseline, to at most 54dp at 100%, so a 50% chance
                // gives a 27dp bar.
                val h = 54.dp.toPx() * (chance / 100f)
                // Bars under half a pixel, including a null or 0% chance, are not drawn.
                if (h > 0.5f) {
                    drawRoundRect(
                        color = rainBlue.copy(alpha = 0.35f + 0.5f * (chance / 100f)),
                        topLeft = Offset(xOf(i).toPx() - barW / 2, (172.dp + 54.dp).toPx() - h),
                        size = Size(barW, h),
                        cornerRadius = CornerRadius(3.dp.toPx()),
                    )
                }
            }
            // A faint rule marks the bars' baseline across the full canvas width.
            drawLine(Color.White.copy(alpha = 0.12f),
                Offset(0f, (172.dp + 54.dp).toPx()),
                Offset(size.width, (172.dp + 54.dp).toPx()), strokeWidth = 1.dp.toPx())
            // 2) temperature line
            val line = Path()
            // The line joins every point in order, not just the labelled ones, starting with
            // moveTo at index 0.
            points.forEachIndexed { i, p ->
                val x = xOf(i).toPx(); val y = yOf(p.temperature).toPx()
                if (i == 0) line.moveTo(x, y) else line.lineTo(x, y)
            }
            drawPath(
                line,
                brush = androidx.compose.ui.graphics.Brush.horizontalGradient(
                    listOf(Color(0xFFFFC46B), Color(0xFFFF8A5B))),
                style = androidx.compose.ui.graphics.drawscope.Stroke(
                    width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
            for (i in labelled) {
                // Dots mark only labelled points, so each dot matches a temperature text placed
                // above it.
                drawCircle(Color(0xFFFFC46B),
                    center = Offset(xOf(i).toPx(), yOf(points[i].temperature).toPx()),
                    radius = 4.dp.toPx())
            }
        }
        // 3) hour + icon + value + rain% labels
        labelled.forEach { i ->
            val p = points[i]
            // Label cells span at least three columns, centred on the point, so texts may overlap
            // neighbours but are wider than a single column.
            val cellW = colW * step.coerceAtLeast(if (roomy) 3 else 1)
            Column(
                Modifier.offset(x = xOf(i) - cellW / 2).width(cellW),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The hour text and icon stack from the top of the chart, above the 84dp ceiling
                // of the line.
                Text(p.label, color = Tv2.textAlpha(80),
                    fontSize = if (roomy) 17.sp else 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Icon(weatherIcon(p.kind), contentDescription = null,
                    modifier = Modifier.size(if (roomy) 30.dp else 22.dp), tint = Tv2.palette.accent300)
            }
            // The temperature text is raised 26dp or 21dp above its dot, so it sits just over the
            // line at that point.
            Text("${p.temperature}°",
                modifier = Modifier.offset(
                    x = xOf(i) - cellW / 2,
                    y = yOf(p.temperature) - if (roomy) 26.dp else 21.dp).width(cellW),
                color = Tv2.palette.text, fontSize = if (roomy) 18.sp else 14.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 1)
            // An unknown chance still renders an empty text, so the layout of each labelled point
            // stays the same.
            Text(p.rainChance?.let { "$it%" } ?: "", color = rainBlue, fontSize = if (roomy) 15.sp else 12.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 1,
                modifier = Modifier.offset(xOf(i) - cellW / 2, 172.dp + 54.dp + 2.dp).width(cellW))
        }
        // 4) rain accumulation amounts above the bars
        points.forEachIndexed { i, p ->
            val mm = p.rainMm ?: return@forEachIndexed
            // Amounts below 0.1 are skipped, as they would print as 0.0.
            if (mm < 0.1) return@forEachIndexed
            val chance = (p.rainChance ?: 0).coerceIn(0, 100) / 100f
            // Places the amount just above its bar's top; a 50% chance puts topY at 199dp and the
            // text at 183dp.
            val topY = 172.dp + 54.dp * (1f - chance)
            // Amounts of 10 or more are rounded to whole numbers; smaller ones keep one decimal,
            // formatted with a US locale so a point is always the decimal separator.
            Text(if (mm >= 10) "${mm.roundToLong()}" else "%.1f".format(java.util.Locale.US, mm),
                color = Color.White, fontSize = 12.sp,
                textAlign = TextAlign.Center, maxLines = 1,
                modifier = Modifier.offset(xOf(i) - colW, topY - 16.dp).width(colW * 2))
        }
    }
}

/**
 * The forecast's "now" page: current conditions large, the day's high and low, the rain line,
 * the extra facts, then the next 24 hours as a chart.
 */
@Composable
internal fun ForecastNow(now: WeatherNow) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(weatherIcon(now.kind), contentDescription = null,
                modifier = Modifier.size(72.dp), tint = Tv2.palette.accent300)
            Spacer(Modifier.width(18.dp))
            Text("${now.temperature}${now.unit}", color = Tv2.palette.text, fontSize = 64.sp, fontWeight = FontWeight.Light)
            Spacer(Modifier.width(22.dp))
            Column {
                // The description is cut to one line so the row keeps its height.
                Text(now.description, color = Tv2.palette.text, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // High/low only when both are known; the rain line always, as the parser wrote it.
                Text(
                    listOfNotNull(
                        if (now.high != null && now.low != null) "High ${now.high}°  Low ${now.low}°" else null,
                        now.rainNext,
                    ).joinToString("  ·  "),
                    color = Tv2.textAlpha(75), fontSize = 20.sp, maxLines = 1,
                )
            }
        }
        // The facts block goes between the headline row and the chart.
        WeatherFacts(now, false)
        // The chart is not drawn when now.chart has fewer than two hours.
        ForecastChart(now.chart)
    }
}

/**
 * One day's page: its date, sky, high and low, rain chance and amount, UV, sunrise and sunset,
 * BOM's forecast text when there is one, then the day's hours as a chart. [today] marks the
 * first day, whose heading also says "Today".
 */
@Composable
internal fun ForecastDay(day: WeatherDay, today: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // distinct() stops a repeat when the day's date or label is itself "Today", and a
        // non-today day shows only its date or label.
        Text(
            listOfNotNull(if (today) "Today" else null, day.date ?: day.label).distinct().joinToString("  ·  "),
            color = Tv2.palette.text, fontSize = 26.sp, fontWeight = FontWeight.Bold, maxLines = 1,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(weatherIcon(day.kind), contentDescription = null,
                modifier = Modifier.size(56.dp), tint = Tv2.palette.accent300)
            Spacer(Modifier.width(16.dp))
            Column {
                Text(
                    listOfNotNull(day.description, day.high?.let { "High $it°" }, day.low?.let { "Low $it°" })
                        .joinToString("  ·  "),
                    color = Tv2.palette.text, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                )
                // Each part is dropped when null, so a day with no rain, UV or sun times gives an
                // empty line.
                Text(
                    listOfNotNull(
                        day.rainChance?.let { "Rain $it%" },
                        day.rainAmount,
                        day.uv?.let { "UV $it ${uvWords(it)}" },
                        day.sunrise?.let { "Sunrise $it" },
                        day.sunset?.let { "Sunset $it" },
                    ).joinToString("  ·  "),
                    color = Tv2.textAlpha(70), fontSize = 18.sp, maxLines = 1,
                )
            }
        }
        // Longer forecast text is cut to three lines.
        day.detail?.let { Text(it, color = Tv2.textAlpha(80), fontSize = 18.sp, maxLines = 3) }
        ForecastChart(day.chart)
    }
}
