/*
 * Serves three unrelated jobs, picked by variant: drawing a dot grid, completing a frame waiter,
 * and shifting the timestamps of one SRT subtitle line.
 */
package au.melnerix.tv

import androidx.compose.runtime.BroadcastFrameClock.FrameAwaiter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

class DashboardLambda127 (
    // selects the branch taken in invoke()
    private val variant: Int,
    // packed colour, frame time or subtitle shift in ms, depending on the variant
    private val value: Long
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (variant) {
            0 -> {
                // two columns of three dots around the centre
                val gtvPaceDrawScope = p1 as DrawScope
                with(gtvPaceDrawScope) {
                    val w = 2.dp.toPx()
                    val columns = 2
                    repeat(columns) { col ->
                        repeat(3) { row ->
                            val x = size.width / 2f + 9.dp.toPx() * (col - 0.5f)
                            val y = size.height / 2f + 9.dp.toPx() * (row - 1)
                            drawCircle(color = Color(value.toULong()), radius = w, center = Offset(x, y))
                        }
                    }
                }
                return (Unit)
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val t =  p1 as FrameAwaiter<Any?> ;
                // Runs onFrame with value as the frame time, then resumes the continuation with
                // its result or with the exception it threw. If either field is null, both steps
                // are skipped.
                t.onFrame?.let { f -> t.continuation?.let { c -> c.resumeWith(kotlin.runCatching { f(value) }) } }
                return (Unit)
            }
            else -> {
                val line = p1 as String
                // The trailing carriage return is stripped so CRLF lines can still match, and it
                // is put back on return.
                val crlf = line.endsWith("\r")
                val body = if (crlf) line.dropLast(1) else line
                val m =  OdSubtitleShiftKt.SRT_TIME_LINE.matchEntire(body)
                // Lines that are not time lines pass through unchanged. Otherwise, with value
                // 1500, a start that srtMs reads as 1000 becomes 2500.
                val out = if (m == null) body else {
                    val g = m.groupValues
                    val a0 =  OdSubtitleShiftKt.srtMs(g[2], g[3], g[4], g[5])
                    val b1 = OdSubtitleShiftKt.srtMs(g[7], g[8], g[9], g[10]) + value
                    g[1] + OdSubtitleShiftKt.srtStamp(a0 + value) + g[6] + OdSubtitleShiftKt.srtStamp(b1) + g[11]
                }
                return (if (crlf) out + "\r" else out)
            }
        }
    }
}
