/*
 * Opens the app-private shared preferences file "blocks" as p.
 */
package au.melnerix.tv

import android.content.Context

class BlocksPrefs(context: Context) {
    val p = context.getSharedPreferences("blocks", Context.MODE_PRIVATE)
}
