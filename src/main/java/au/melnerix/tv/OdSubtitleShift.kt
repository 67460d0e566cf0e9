/*
 * Shifts every SRT cue by an offset: each line is matched against SRT_TIME_LINE, both timestamps
 * go through srtMs, get the offset added and are clamped at zero, then srtStamp rewrites them
 * while the captured leading space, arrow and trailing text stay as they were.
 */
package au.melnerix.tv

import java.util.Locale

// shifts every SRT timing line by [offsetMs] (positive = subs appear later); other lines pass through
internal fun odShiftSrt(offsetMs: Long, srt: String): String {
    if (offsetMs == 0L) return srt
    return srt.split("\n").joinToString("\n") { line -> SRT_TIME_LINE.replace(line) { m ->
        val start = (srtMs(m.groupValues[2], m.groupValues[3], m.groupValues[4], m.groupValues[5]) + offsetMs).coerceAtLeast(0)
        val end = (srtMs(m.groupValues[7], m.groupValues[8], m.groupValues[9], m.groupValues[10]) + offsetMs).coerceAtLeast(0)
        m.groupValues[1] + srtStamp(start) + m.groupValues[6] + srtStamp(end) + m.groupValues[11]
    } }
}

val SRT_TIME_LINE =
    Regex("""^(\s*)(\d+):(\d{1,2}):(\d{1,2})[,.](\d{1,3})(\s*-->\s*)(\d+):(\d{1,2}):(\d{1,2})[,.](\d{1,3})(.*)$""")

/**
 * The millisecond field is padded on the right, so ",5" counts as 500 ms.
 */
fun srtMs(h: String, m: String, s: String, ms: String): Long =
    ((h.toLong() * 60 + m.toLong()) * 60 + s.toLong()) * 1000 + ms.padEnd(3, '0').toLong()

fun srtStamp(total: Long): String {
    val t = total.coerceAtLeast(0)
    // For example, 3723004 ms becomes 01:02:03,004.
    val h = t / 3_600_000; val m = (t / 60_000) % 60; val s = (t / 1000) % 60; val ms = t % 1000
    return "%02d:%02d:%02d,%03d".format(Locale.US, h, m, s, ms)
}
