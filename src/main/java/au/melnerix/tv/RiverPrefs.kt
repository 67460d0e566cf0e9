/*
 * Gives access to the app-private "riverrun" SharedPreferences file.
 */
package au.melnerix.tv

import android.content.Context
import android.content.SharedPreferences

class RiverPrefs(context: Context) {
    @JvmField
    val p: SharedPreferences = context.getSharedPreferences("riverrun", 0)
}
