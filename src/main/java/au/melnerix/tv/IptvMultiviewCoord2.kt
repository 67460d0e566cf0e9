/*
 * Fetches the racing meetings for a given day. It shifts the start time in seconds by whole days,
 * formats that moment with the shared day formatter, and puts the date into the meetings request
 * URL.
 */
package au.melnerix.tv

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class IptvMultiviewCoord2(private val  day: Int, private val  startSeconds: Long) : suspend (CoroutineScope) -> Any? {
    /**
     * Wraps the coroutine delay so a pause of delta milliseconds can be passed around as a
     * suspending function value.
     */
    class Delay : suspend (Long) -> Unit {
        override suspend fun invoke(delta: Long) = delay(delta)
    }

    override suspend fun invoke(p1: CoroutineScope): Any? {
        val iso = SportsSchedule.iso

        val instant = startSeconds
        val kotlinIntrinsic = SportsSchedule.tabDay
        // Start time in seconds plus whole days.
        val time = instant.plus(day.toLong().times(86400))

        // Locks the shared formatter object so concurrent callers never format with it at the same
        // time.
        val date = synchronized(kotlinIntrinsic) {
            // Date takes milliseconds, so seconds are multiplied by 1000; for example, day 1 adds
            // 86400 seconds before that conversion.
            kotlinIntrinsic.format(Date(time.times(1000)))
        }
        return SportsSchedule.get("https://api.beta.tab.com.au/v1/tab-info-service/racing/dates/" + date + "/meetings?jurisdiction=NSW")
    }
}
