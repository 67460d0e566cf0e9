package au.melnerix.tv

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import au.melnerix.tv.tv2.Tv2
import au.melnerix.tv.tv2.Tv2Skin
import coil.Coil
import coil.ImageLoader
import coil.memory.MemoryCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * App entry point: process-wide setup run once at startup.
 */
class MelnerixApplication : Application() {

    /** Process-lifetime scope for background startup work. */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    companion object {
        // Set first thing in onCreate; reading it earlier throws
        // UninitializedPropertyAccessException.
        lateinit var appContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        registerActivityLifecycleCallbacks(UpdateRestoreWatch())
        val context = applicationContext
        // Daemon thread, so startup does not wait on it and it cannot keep the process alive.
        // It fetches the server's Premium intro, the clip at the head of a film, ahead of need.
        Thread({ ServerAssets.warmIntro(context) }, "nf-film-head").apply {
            isDaemon = true
            start()
        }
        // Put the crash handler in front of the current default one, only once.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        if (previousHandler !is AppCrashReports.Handler) {
            Thread.setDefaultUncaughtExceptionHandler(AppCrashReports.Handler(applicationContext, previousHandler))
        }
        // Apply the saved base skin before the first frame.
        run {
            val saved = applicationContext.getSharedPreferences("tv2_theme_prefs", Context.MODE_PRIVATE)
                .getString("skin_v2", null)
            // A missing value, or one that is no longer a Tv2Skin name, makes valueOf throw;
            // runCatching turns that into MODERN.
            val baseSkin =
                saved?.let { runCatching { Tv2Skin.valueOf(it) }.getOrNull() } ?: Tv2Skin.MODERN
            Tv2.fallbackSkin = baseSkin
            Tv2.applySkin(baseSkin, Tv2.custom)
        }
        // Load the saved "fit to screen" factor, clamped to 0.85..1.0.
        DisplayFit.factor = applicationContext.getSharedPreferences("melnerix_display", Context.MODE_PRIVATE)
            .getFloat("screen_fit", 1.0f)
            .coerceIn(0.85f, 1.0f)
        // Coil for TV: memory cache at 15% of the heap, RGB_565 bitmaps,
        // no crossfade, and cache headers are not respected.
        Coil.setImageLoader(
            ImageLoader.Builder(this@MelnerixApplication)
                .memoryCache {
                    MemoryCache.Builder(this@MelnerixApplication).maxSizePercent(0.15).build()
                }
                .crossfade(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .respectCacheHeaders(false)
                .build()
        )
        // SupervisorJob keeps a failure in one launched job from cancelling the others.
        appScope.launch { RemoteConfigRepository.syncAndApply(applicationContext) }
        // Deliver any crash reports captured by earlier launches.
        appScope.launch { AppCrashReports.sendPending(applicationContext) }
        // Lets the watchdog trigger another send of pending reports later.
        val crashSweep: () -> Unit = { appScope.launch { AppCrashReports.sendPending(applicationContext) } }
        // Start the freeze watchdog once per process; skipped under Robolectric.
        if (!started && Build.FINGERPRINT != "robolectric") {
            started = true
            val watchContext = applicationContext
            val mainHandler = Handler(Looper.getMainLooper())
            // Uptime clock: wall-clock changes do not shift it and deep sleep is not counted.
            val startedAt = SystemClock.uptimeMillis()
            Thread({ FreezeWatch.warmDates() }, "nf-warm-dates").apply {
                isDaemon = true
                start()
            }
            Thread({ FreezeWatch.watch(mainHandler, startedAt, watchContext, crashSweep) }, "nf-freeze-watch").apply {
                isDaemon = true
                // Lowest priority, so the watchdog does not compete with the UI for CPU.
                priority = Thread.MIN_PRIORITY
                start()
            }
        }
        appScope.launch { PreviewPlayerPool.prewarm(applicationContext) }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Real memory pressure: running low/critical, or backgrounded and beyond.
        val underPressure = level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
            level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ||
            level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
        // UI_HIDDEN (20) is below BACKGROUND (40), so idle players are released at RUNNING_LOW
        // (10), RUNNING_CRITICAL (15) and every level from 20 up, but not at RUNNING_MODERATE (5).
        if (underPressure || level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            PreviewPlayerPool.releaseIdle()
        }
        // For example, level 20 releases players but keeps quick resume and the art cache; 40
        // drops both.
        if (underPressure) {
            OdQuickResume.drop()
            // Shrink the decoded-art cache to 3 MB.
            AppArt.cache.trimToSize(3 * 1024 * 1024)
        }
    }
}
