package au.melnerix.tv

import android.content.Context
import android.content.SharedPreferences

class InvadersPrefs(context: Context) {
    /**
     * MODE_PRIVATE keeps the "invaders" store readable only by this app.
     */
    val p: SharedPreferences = context.getSharedPreferences("invaders", Context.MODE_PRIVATE)
}
