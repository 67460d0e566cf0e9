package au.melnerix.tv

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** Set once the freeze watchdog runs in this process (MelnerixApplication starts it only once). */
@Volatile
var started = false

/**
 * The freeze report: a watchdog thread pings the main thread, and when a ping goes unanswered for
 * a couple of seconds it stores a report with the main thread's stack as the pending crash report
 * (AppCrashReports, shown under Diagnostics) and has it sent to the server.
 */
object FreezeWatch {
    /** How long the main thread may stay busy before the UI counts as frozen. */
    private const val FREEZE_MS = 2_000L
    /** How often the main thread is pinged. */
    private const val TICK_MS = 500L
    /** Start-up may be slow: nothing is reported this soon after the app started. */
    private const val GRACE_MS = 10_000L

    /** What a freeze report names as its exception: the main thread's stack at the freeze. */
    class Freeze(message: String) : Throwable(message)

    /**
     * Loads the date, calendar and time-zone data off the main thread, so the first clock drawn on
     * home does not stall it.
     */
    fun warmDates() {
        runCatching {
            val now = Date()
            SimpleDateFormat("EEE d MMM HH:mm", Locale.getDefault()).format(now)
            Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            TimeZone.getDefault().getOffset(now.time)
        }
    }

    /**
     * Runs on its own thread for the life of the process: pings [main] every [TICK_MS] and, once
     * a ping has waited [FREEZE_MS] (after [GRACE_MS] from [startedAt], on the uptime clock),
     * writes one report for that freeze and calls [sweep] to send it. The next report needs the
     * main thread to answer again first.
     */
    fun watch(main: Handler, startedAt: Long, context: Context, sweep: () -> Unit) {
        val answeredAt = AtomicLong(SystemClock.uptimeMillis())
        val waiting = AtomicBoolean(false)
        var reported = false
        while (true) {
            // One ping in flight at a time; the main thread answers by stamping the time.
            if (waiting.compareAndSet(false, true)) {
                main.post {
                    answeredAt.set(SystemClock.uptimeMillis())
                    waiting.set(false)
                }
            }
            try {
                Thread.sleep(TICK_MS)
            } catch (e: InterruptedException) {
                return
            }
            val now = SystemClock.uptimeMillis()
            val stuckFor = now - answeredAt.get()
            if (!waiting.get() || stuckFor < FREEZE_MS) {
                reported = false
                continue
            }
            if (reported || now - startedAt < GRACE_MS) continue
            reported = true
            val thread = main.looper.thread
            val freeze = Freeze("The screen froze for over ${stuckFor / 1000} s")
            freeze.stackTrace = thread.stackTrace
            // A report that can't be written is dropped; the watch goes on.
            runCatching { AppCrashReports.write(context, thread, freeze) }
            sweep()
        }
    }
}
