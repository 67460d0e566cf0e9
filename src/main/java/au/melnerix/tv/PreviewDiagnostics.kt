package au.melnerix.tv

import android.os.SystemClock
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.collections.ArrayDeque

/**
 * On-screen diagnostics for any preview that presents a player: the latest note, and the ten
 * most recent notes stamped with the time since the process started.
 */
object PreviewDiagnostics {
    /**
     * Compose state, so screens reading last or recent redraw on each note.
     */
    var last by mutableStateOf("No preview tried yet")
    var recent by mutableStateOf("Nothing yet")

    /**
     * Set when the object is first initialised. It is the fallback origin for the timestamps.
     */
    private val firstUsedAt = SystemClock.elapsedRealtime()
    private val log = ArrayDeque<String>()

    fun note(what: String) {
        last = what
        Log.i("PreviewVideo", what)
        // Seconds since the process started; before API 24 since this object was first used.
        val since = if (android.os.Build.VERSION.SDK_INT >= 24)
            android.os.Process.getStartElapsedRealtime() else firstUsedAt
        // Example: 125000 ms gives s = 125, shown as 2:05.
        var s = (SystemClock.elapsedRealtime() - since) / 1000
        if (s < 0) s = 0
        // The log may be written from several threads.
        synchronized(log) {
            // Newest at the front, so removeLast drops the oldest once more than ten are held.
            log.addFirst("${s / 60}:${"%02d".format(s % 60)} after opening - $what")
            while (log.size > 10) log.removeLast()
            recent = log.joinToString("\n\n")
        }
    }
}
