package au.melnerix.tv

import android.content.Context
import android.provider.Settings

/** The app's own ADB client (J24 self-ADB path): talks to this TV's adb daemon to switch the home screen. */
object SelfAdb {
    /** Whether USB/network debugging is on in Developer options. */
    fun debuggingOn(c: Context): Boolean =
        runCatching { Settings.Global.getInt(c.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1 }.getOrDefault(false)
}
