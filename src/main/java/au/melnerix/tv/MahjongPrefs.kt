package au.melnerix.tv

import android.content.Context

/**
 * Best solve time per size, stored under "time_<size>"; 0 when nothing is stored.
 */
class MahjongPrefs(context: Context, name: String) : CalmPrefs(context, name) {
    fun bestTime(s: MahjongSize): Long {
        // The key comes from s.name. If that name changes, the lookup returns 0 instead of the
        // earlier stored time.
        return p.getLong("time_" + s.name, 0L)
    }
}
