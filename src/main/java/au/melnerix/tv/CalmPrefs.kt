package au.melnerix.tv

import android.content.Context
import android.content.SharedPreferences

/**
 * The base of the puzzle games' preferences: one SharedPreferences file per game, named by the
 * screen that makes it, with the "sound" switch and the "saved" game every puzzle keeps.
 */
open class CalmPrefs(context: Context, name: String) {
    @JvmField
    val p: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Whether the game's tones play; on until switched off. */
    var sound: Boolean
        get() = p.getBoolean("sound", true)
        set(value) { p.edit().putBoolean("sound", value).apply() }

    /** The best score kept under "best"; 0 when none is. */
    var best: Int
        get() = p.getInt("best", 0)
        set(value) { p.edit().putInt("best", value).apply() }

    /** The game in progress as its own save text, or null when there is none. */
    var saved: String?
        get() = p.getString("saved", null)
        set(value) { p.edit().putString("saved", value).apply() }
}
