/*
 * Writes a per-site boolean to private shared preferences and keeps a bounded, access-ordered map
 * from strings to segments.
 */
package au.melnerix.tv

import android.content.Context

// Stores the per-site auto-skip preference.
object SkipSegmentsClient {
    private const val SKIP_PREFS = "melnerix_skip"
    private const val KEY_AUTO_SKIP_PREFIX = "auto_skip_v2_"
    data class Segment(val startSec: Double, val endSec: Double, val type: String)

    // Access-ordered cache, capped at 200 entries.
    private val cache = object : java.util.LinkedHashMap<String, Segment?>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Segment?>?): Boolean {
            // Checked after each put, so the 201st key evicts the least recently accessed one.
            return size > 200
        }
    }

    /**
     * A null site is stored under the suffix default; apply writes in the background.
     */
    fun setAutoSkipEnabled(context: Context, site: String?, enabled: Boolean) {
        context.getSharedPreferences(SKIP_PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("$KEY_AUTO_SKIP_PREFIX${site ?: "default"}", enabled).apply()
    }
}
