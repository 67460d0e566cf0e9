/*
 * Turns per-day race meeting JSON into sorted SportEvent rows, beside two small suspending
 * helpers. meetingsFor fetches every day concurrently, keeps meetings of the wanted race types,
 * orders each meeting's races by start time and derives its state and status text from now.
 * wantManifest ignores failures when fetching or handing over a manifest. frameLoop writes elapsed
 * frame time into a Compose state until cancelled.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.withFrameMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import org.json.JSONArray
import org.json.JSONObject

/** Fetches the manifest for [at] and hands it to [take]; a failure of either step is ignored. */
internal suspend fun OdScrubSheets.wantManifest(at: Long) {
    // A thrown exception and a null result both return early, so take only ever receives a
    // manifest.
    val manifest = runCatching { source.want(key, at) }.getOrNull() ?: return
    runCatching { take(manifest) }
}

/** Keeps [state] at the milliseconds elapsed since the first frame, updated every frame
 *  while the scope is active. */
private suspend fun CoroutineScope.frameLoop(state: MutableLongState) {
    // The first frame is the baseline: with t0 = 1000 and a later frame at 1016, state becomes 16.
    val t0 = withFrameMillis { it }
    while (isActive) withFrameMillis { now -> state.longValue = now - t0 }
}

/** Race meetings of every genre in [league.raceTypes] for today and the following
 *  [SportLeague.daysAhead] days. Throws when no day could be fetched at all. */
internal suspend fun meetingsFor(league: SportLeague, now: Long): List<SportEvent> = coroutineScope {
    // The range is inclusive, so daysAhead = 2 starts three fetches; a null result marks a day
    // that could not be fetched.
    val calls = (0..league.daysAhead).map { day -> async { IptvMultiviewCoord2(day, now).invoke(this) as JSONObject? } }.awaitAll()
    // Only a total failure throws; meetings from the days that did load are still returned.
    if (calls.all { it == null }) error("Couldn't get the ${league.label} meetings")

    data class Race(val number: Int, val distance: Int, val startS: Long, val name: String, val status: String)

    // A race counts as run once its start time has passed.
    fun run(r: Race) = now >= r.startS

    val meetings = calls.filterNotNull().flatMap { root ->
        val arr = root.optJSONArray("meetings") ?: return@flatMap emptyList<SportEvent>()
        (0 until arr.length()).mapNotNull { i ->
            val m = arr.optJSONObject(i) ?: return@mapNotNull null
            // Uppercased before the membership test, so league.raceTypes must hold uppercase
            // codes.
            val raceType = m.optString("raceType").uppercase()
            val venue = m.optString("meetingName").trim()
            if (raceType !in league.raceTypes || venue.isBlank()) return@mapNotNull null
            val rj = m.optJSONArray("races") ?: JSONArray()
            val races = (0 until rj.length()).mapNotNull { j ->
                val r = rj.optJSONObject(j) ?: return@mapNotNull null
                // Races with an unparsable start time are dropped, and an empty race list drops
                // the whole meeting below.
                val rStart = SportsSchedule.utc(r.optString("raceStartTime")) ?: return@mapNotNull null
                Race(
                    number = r.optInt("raceNumber", j + 1),
                    distance = r.optInt("raceDistance", 0),
                    startS = rStart,
                    name = r.optString("raceName").trim(),
                    status = r.optString("raceStatus").trim(),
                )
            }.sortedBy { it.startS }
            if (races.isEmpty()) return@mapNotNull null
            // First race not yet started, in start order; null means every race has run.
            val next = races.firstOrNull { !run(it) }
            val first = races.first()
            // With the first race at 10000 and now = 9500, 9500 >= 9400 gives "in"; at now = 9300
            // it is "pre".
            val state = when {
                next == null -> "post"
                now >= first.startS - 600L -> "in"
                else -> "pre"
            }
            // Title-cases each space-separated word, so "ROSE HILL" becomes "Rose Hill".
            val track = venue.lowercase().split(' ')
                .joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }
            val state2 = m.optString("location").trim().takeIf { it.isNotBlank() }
            val title = listOfNotNull(track, state2?.let { "($it)" }).joinToString(" ")
            // The id joins date, race type and venue code, with fallbacks, and is the key that
            // distinctBy uses below.
            SportEvent(
                id = "${m.optString("meetingDate").ifBlank { "today" }}:$raceType:${m.optString("venueMnemonic").ifBlank { venue }}",
                league = league.id,
                name = if (raceType == "H") "$title \u00b7 Harness" else title,
                startS = (next ?: first).startS,
                state = state,
                status = if (next == null) "All ${races.size} races run"
                else if (state == "in") "R${next.number} next  \u00b7  ${sportTime(next.startS).substringAfter("\u00b7  ")}"
                else "${races.size} races  \u00b7  first ${sportTime(first.startS).substringAfter("\u00b7  ")}",
                emptyList(),
                card = races.map { r ->
                    listOfNotNull(
                        "R${r.number}",
                        sportTime(r.startS).substringAfter("\u00b7  "),
                        r.name.takeIf { it.isNotBlank() },
                        r.distance.takeIf { it > 0 }?.let { "${it}m" },
                        "run".takeIf { run(r) },
                    ).joinToString("  \u00b7  ")
                },
                venue = m.optString("trackCondition").trim().takeIf { it.isNotBlank() }?.let { "Track: $it" },
            )
        }
    }.distinctBy { it.id }
        .filter { (it.state != "post" || now - it.startS < 6 * 3600L) }
        .sortedWith(compareBy<SportEvent> { it.startS }.thenBy { it.name })
    meetings
}
