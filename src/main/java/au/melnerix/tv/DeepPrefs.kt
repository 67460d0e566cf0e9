/*
 * Opens the app-private "deepshaft" shared preferences and exposes them as p.
 */
package au.melnerix.tv

import android.content.Context
import android.content.SharedPreferences

class DeepPrefs(context: Context) {
    val p: SharedPreferences = context.getSharedPreferences("deepshaft", Context.MODE_PRIVATE)
}
