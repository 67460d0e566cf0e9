package au.melnerix.tv

import android.content.Context
import android.content.SharedPreferences

class BurrowPrefs(context: Context) {
    /**
     * Every instance opens the same app-private "burrow" file, so values are shared between
     * instances.
     */
    val p: SharedPreferences = context.getSharedPreferences("burrow", Context.MODE_PRIVATE)
}
