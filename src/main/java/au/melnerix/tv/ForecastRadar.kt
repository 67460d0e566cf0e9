/*
 * The forecast's "radar" tab: the dark base map, RainViewer's past and nowcast frames and
 * Open-Meteo's outlook frames played in a loop, the place names on top, and a timeline with a
 * marker at now. Everything is loaded once into the RadarState (frames, base, labels, shots by
 * frame time, failed, done) when the tab first shows.
 */
package au.melnerix.tv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.tv2.Tv2
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the base map, the labels, every radar frame and the outlook frames into this state, as
 * children of [scope] (the radar tab's effect waits for them in a coroutineScope).
 */
internal fun RadarState.loadShots(scope: CoroutineScope) {
    val state = this
    scope.launch { RadarLayerLoader_loadBaseLayer(state) }
    scope.launch { RadarLayerLoader_loadLabelLayer(state) }
    scope.launch {
        val outlook = async(Dispatchers.IO) { RadarForecastLoader_forecastFrames(state) }
        val frames = withContext(Dispatchers.IO) { TvHissLambda(18).invoke() as RainRadar.Frames? }
        if (frames != null) {
            state.frames = frames
            val list = frames.all
            list.indices.map { i -> async(Dispatchers.IO) { TileWatchCoroutine(i, frames, list, state).invoke(this) } }
                .forEach { job ->
                    @Suppress("UNCHECKED_CAST")
                    val (i, image) = job.await() as Pair<Int, ImageBitmap?>
                    if (image != null) state.shots[list[i].time] = image
                }
        }
        // Outlook frames fill the time after the last radar frame.
        val lastRadar = state.shots.keys.maxOfOrNull { it as Long } ?: 0L
        outlook.await().forEach { (t, bitmap) -> if (t > lastRadar) state.shots[t] = bitmap.asImageBitmap() }
    }
}

/** Loads everything once ([loadShots]), then marks the state done, and failed when no frame came. */
private suspend fun loadRadar(state: RadarState) {
    coroutineScope { state.loadShots(this) }
    state.failed = state.shots.isEmpty()
    state.done = true
}

/** "3:40pm" for a unix time in seconds, in the device's zone. */
private fun radarClock(s: Long): String {
    val c = Calendar.getInstance().apply { timeInMillis = s * 1000 }
    return weatherClock(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
}

/** The radar tab for [state]'s place, titled with [place]. */
@Composable
internal fun ForecastRadar(state: RadarState, place: String?) {
    LaunchedEffect(state) { if (!state.done) loadRadar(state) }
    val shots = state.shots.entries.map { (it.key as Long) to (it.value as ImageBitmap) }.sortedBy { it.first }
    val nowS = remember { System.currentTimeMillis() / 1000 }
    var index by remember { mutableIntStateOf(0) }
    // Plays the frames in a loop, holding the last one a little longer.
    LaunchedEffect(shots.size) {
        if (shots.isEmpty()) return@LaunchedEffect
        while (true) {
            delay(if (index >= shots.lastIndex) 1500L else 450L)
            index = if (index >= shots.lastIndex) 0 else index + 1
        }
    }
    val shot = shots.getOrNull(index.coerceAtMost(shots.lastIndex))
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(608f / 215f)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF2A2B2E)),
        ) {
            (state.base as ImageBitmap?)?.let {
                Image(it, null, Modifier.matchParentSize(), contentScale = ContentScale.FillBounds)
            }
            shot?.let { Image(it.second, null, Modifier.matchParentSize(), contentScale = ContentScale.FillBounds) }
            (state.labels as ImageBitmap?)?.let {
                Image(it, null, Modifier.matchParentSize(), contentScale = ContentScale.FillBounds)
            }
            Text(place ?: "Radar", Modifier.align(Alignment.TopStart).padding(14.dp),
                color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            val status = when {
                state.failed -> "Radar isn't available right now"
                shot == null -> "Loading radar…"
                shot.first > nowS -> radarClock(shot.first) + " forecast"
                else -> radarClock(shot.first)
            }
            Text(status, Modifier.align(Alignment.TopEnd).padding(14.dp),
                color = Color.White, fontSize = 20.sp, maxLines = 1)
        }
        if (shots.size >= 2 && shot != null) {
            RadarTimeline(shots.first().first, shots.last().first, nowS, shot.first)
        }
    }
}

/** Start and end times either side of the track, which shows the played part and now. */
@Composable
internal fun RadarTimeline(startS: Long, endS: Long, nowS: Long, playS: Long) {
    val span = (endS - startS).coerceAtLeast(1L).toFloat()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(radarClock(startS), color = Tv2.textAlpha(70), fontSize = 16.sp, maxLines = 1)
        Box(Modifier.weight(1f)) {
            RadarTimelineLive((nowS - startS) / span, (playS - startS) / span)
        }
        Text(radarClock(endS), color = Tv2.textAlpha(70), fontSize = 16.sp, maxLines = 1)
    }
}

/** The track itself: the now marker at [nowFrac] (hidden outside 0..1) and play up to [playFrac]. */
@Composable
internal fun RadarTimelineLive(nowFrac: Float, playFrac: Float) {
    Canvas(Modifier.fillMaxWidth().height(28.dp), onDraw = RadarCanvasDraw(Tv2.textAlpha(20), nowFrac, playFrac, Tv2.palette.accent300))
}
