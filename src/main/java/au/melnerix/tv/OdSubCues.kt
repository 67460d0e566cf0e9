package au.melnerix.tv

import kotlin.math.abs

// parses the timing line of an SRT/VTT cue ("h:mm:ss,ms --> h:mm:ss,ms")
internal val CUE_TIME = Regex("""^\s*(\d+):(\d{1,2}):(\d{1,2})[,.](\d{1,3})\s*-->\s*(\d+):(\d{1,2}):(\d{1,2})[,.](\d{1,3}).*$""")

/**
 * Missing millisecond digits are padded on the right, so "5" means 500 ms; for example 1:02:03,5
 * gives 3_723_500.
 */
fun cueMs(h: String, m: String, s: String, ms: String) =
    h.toLong() * 3_600_000 + m.toLong() * 60_000 + s.toLong() * 1000 + ms.padEnd(3, '0').toLong()

// up to 20 cues either side of the one starting nearest to the offset-corrected position,
// plus that cue's index within the returned window
internal fun odCuesNear(positionMs: Long, offsetMs: Long, cues: List<OdCue>): Pair<List<OdCue>, Int> {
    if (cues.isEmpty()) return Pair(emptyList(), 0)
    val target = positionMs - offsetMs
    var currentIndex = 0
    var best = abs(cues[0].startMs - target)
    for (index in 1 until cues.size) {
        val distance = abs(cues[index].startMs - target)
        // The strict comparison keeps the earlier cue when two are equally close.
        if (best > distance) { best = distance; currentIndex = index }
    }
    val from = (currentIndex - 20).coerceAtLeast(0)
    val to = (currentIndex + 20).coerceAtMost(cues.size - 1)
    // The second value is relative to the window, not to the full list.
    return Pair(cues.subList(from, to + 1), currentIndex - from)
}
