package au.melnerix.tv

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.LinkedHashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Server-hosted assets: the Premium intro video under `/api/assets/intro/`. It is downloaded in
 * the background, kept in the app's files dir, and then served from disk.
 */
object ServerAssets {

    /**
     * App-lifetime scope for the background work. Deliberately not tied to any screen, so a
     * screen going away mid-download doesn't cancel it.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private const val INTRO_NAME = "melnerix_premium_intro.mp4"

    /** Assets whose download has already been started in this process. */
    val warmed: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    /**
     * Cached intro file, non-blocking — hand it to the player directly when present; otherwise
     * the caller falls back to streaming.
     */
    fun introIfCached(context: Context): File? =
        File(context.filesDir, "assets/$INTRO_NAME").takeIf { it.isFile && it.length() > 0L }

    /** Download the Premium intro in the background, at most once per process. */
    fun warmIntro(context: Context) {
        // add returns false if the name is already present, so only the first call launches a
        // download. A failed download stays marked and is not retried until the process restarts.
        if (!warmed.add(INTRO_NAME)) return
        // The application context is kept instead, because the launched work can outlive the
        // calling screen.
        val appContext = context.applicationContext
        scope.launch { downloadIntro(appContext) }
    }

    /**
     * Download the Premium intro. Streams to a `.part` sibling and renames on success, so a
     * dropped download can't leave a torn file for [introIfCached] to hand to the player.
     * Errors are swallowed.
     */
    private fun downloadIntro(appContext: Context) {
        try {
            val dest = File(appContext.filesDir, "assets/$INTRO_NAME")
            val issuer = "https://api.tvapp.example".trimEnd('/')
            if (issuer.isBlank()) throw IOException("No config backend configured")
            val c = ConfigHttp.open("$issuer/api/assets/intro/${ConfigHttp.enc(INTRO_NAME)}",
                method = "GET", readTimeoutMs = 60_000)
            try {
                // Only 2xx responses are read. Anything else throws, and the outer catch swallows
                // it, leaving nothing cached.
                if (c.responseCode !in 200..299) throw IOException("Couldn't download the intro (HTTP ${c.responseCode})")
                dest.parentFile?.mkdirs()
                // The part file sits beside dest, so the rename stays within one directory.
                val part = File("${dest.path}.part")
                c.inputStream.use { input -> part.outputStream().use { out -> input.copyTo(out, 8 * 1024) } }
                // An empty body counts as a failure. The part file is deleted when the rename
                // fails, so dest only ever appears whole.
                if (part.length() == 0L || !part.renameTo(dest)) { part.delete(); throw IOException("Couldn't save the intro") }
            } finally { c.disconnect() }
        } catch (e: Exception) {
            // Best-effort: a failure leaves nothing cached.
        }
    }

    /** Loads the launchable apps ([OdFocus.load]) off the main thread. */
    suspend fun loadFocus(context: Context): List<PinnedApp> {
        val appContext = context.applicationContext
        return withContext(Dispatchers.IO) { OdFocus.load(appContext) }
    }

    /**
     * Drop the od-subtitle shift: bump the shifter's generation, forget the replaced originals
     * and delete the shifted copies.
     */
    fun clearSubtitleShift(context: Context) {
        val appContext = context.applicationContext
        // This runs on the IO scope, so callers return before the files are deleted.
        scope.launch {
            OdSubtitleShifter.generation++
            OdSubtitleShifter.originals.clear()
            // Best-effort: drop the shifted copies too.
            try { File(appContext.cacheDir, "od_sub_shift").listFiles()?.forEach { it.delete() } } catch (_: Exception) {}
        }
    }

    /**
     * Starts the pairing page server ([PhonePairingService]). Best-effort: a failure to start is
     * only logged.
     */
    fun startPairing(context: Context) {
        val appContext = context.applicationContext
        scope.launch {
            val intent = Intent(appContext, PhonePairingService::class.java)
            runCatching {
                // From Android O on, the service is started as a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) appContext.startForegroundService(intent)
                else appContext.startService(intent)
            }.onFailure { Log.w("PhonePairing", "page not started: $it") }
        }
    }
}
