package au.melnerix.tv

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import org.json.JSONObject

// Crash reporting: the last uncaught crash is written to disk and uploaded by sendPending.
// Free text is passed through GtvPace.odScrubSecrets before it is stored.
internal object AppCrashReports {
    /** The screens this session reached, oldest first. */
    val trail = ArrayDeque<String>()

    internal fun dir(context: Context) = File(context.filesDir, "crash")

    /** The crash report still waiting to be sent, or null. */
    fun pending(context: Context): JSONObject? = read(File(dir(context), "pending.json"))

    /**
     * A missing, unreadable or unparseable file counts as no report, so a half-written file never
     * throws here.
     */
    internal fun read(file: File): JSONObject? = try {
        if (file.isFile) JSONObject(file.readText()) else null
    } catch (t: Throwable) { null }

    /** The screens this session reached, joined in order. */
    fun trailText(): String = synchronized(trail) { trail.joinToString("  >  ") }

    /** Composes the report for a crash and stores it as the pending one. */
    internal fun write(context: Context, thread: Thread, e: Throwable, now: Long = System.currentTimeMillis()) {
        // The innermost cause names the exception.
        val root = generateSequence(e) { it.cause }.take(10).last()
        // The message is capped at 500 characters after scrubbing.
        val report = JSONObject()
            .put("platform", "tv").put("versionName", "1.1").put("versionCode", 2)
            .put("device", (Build.MANUFACTURER + " " + Build.MODEL).trim())
            .put("android", Build.VERSION.RELEASE ?: "")
            .put("screen", synchronized(trail) { trail.lastOrNull() }?.let { odScrubSecrets(it) } ?: "")
            .put("thread", thread.name)
            .put("exception", root.javaClass.name)
            .put("message", odScrubSecrets(root.message ?: "").take(500))
        val where = trailText()
        // A failing memory summary must not lose the report, so "?" stands in.
        val memory = runCatching { summary() }.getOrDefault("?")
        val buffer = StringWriter()
        val writer = PrintWriter(buffer)
        // printStackTrace includes the whole cause chain, not only the root.
        e.printStackTrace(writer)
        writer.flush()
        val stack = buffer.toString()
        // Scrubbing runs before the 12000-character cut, so a cut cannot split a secret out of the
        // scrubber's reach.
        report.put("stack", odScrubSecrets("Where: $where\nMemory: $memory\n$stack").take(12000))
            .put("occurredAt", now)
        val dir = dir(context)
        dir.mkdirs()
        // This overwrites any earlier pending report, so only the latest crash is kept.
        File(dir, "pending.json").writeText(report.toString())
    }

    /** Uploads the pending report; once sent it is kept as last.json and the pending file removed. */
    suspend fun sendPending(context: Context) {
        val dir = dir(context)
        val file = File(dir, "pending.json")
        val report = read(file) ?: return
        val sent = try {
            // Any failure leaves pending.json in place to be retried on a later call.
            ConfigHttp.request("POST", "/api/app/crash", report, onMissing = ::IllegalStateException)
            true
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine is not mistaken for a failed
            // upload.
            throw e
        } catch (t: Throwable) {
            false
        }
        if (sent) {
            try {
                // If writing last.json throws, the delete is skipped and the report is sent again
                // later.
                File(dir, "last.json").writeText(report.put("sent", true).toString())
                file.delete()
            } catch (t: Throwable) {
            }
        }
    }

    /** Uncaught exception handler: persists the report, then hands the crash on to the previous handler.
     *  Failures while writing the report are swallowed so the previous handler always runs. */
    class Handler(
        private val app: Context,
        private val previous: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            try {
                AppCrashReports.write(app, t, e)
            } catch (ignored: Throwable) {
            }
            // With no previous handler, nothing further happens after the report is written.
            previous?.uncaughtException(t, e)
        }
    }
}

/**
 * [text] with what could sign in as the user blanked: session tokens (mx_…), bearer tokens and the
 * values of token, key, password, secret and code parameters.
 */
fun odScrubSecrets(text: String): String =
    text.replace(Regex("mx_[A-Za-z0-9._-]+"), "mx_…")
        .replace(Regex("(?i)bearer\\s+[A-Za-z0-9._~+/=-]+"), "Bearer …")
        .replace(Regex("(?i)\\b(token|key|password|secret|code)([\"']?\\s*[=:]\\s*[\"']?)[^&\\s\"',}]+"), "$1$2…")

/** What the app uses of the heap Android allows it, e.g. "84 MB of 256 MB". */
fun summary(): String {
    val rt = Runtime.getRuntime()
    val used = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)
    return "$used MB of ${rt.maxMemory() / (1024 * 1024)} MB"
}
