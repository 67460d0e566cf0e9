package au.melnerix.tv

import android.content.Context
import android.content.SharedPreferences

class GlowPrefs(context: Context) {
    /**
     * A private preferences file, readable only by this app.
     */
    val p: SharedPreferences = context.getSharedPreferences("glowmaze", Context.MODE_PRIVATE)
}
