package au.melnerix.tv

import android.content.Context
import android.provider.Settings

/** Wireless debugging (Android 11+): pairing and connecting to this TV's adb over TLS (J24). */
object WirelessSetup {
    /** When the user asked for self-ADB setup (ms), also kept in prefs "wireless_setup" as wanted_at; 0 when none is pending. */
    var wantedAt: Long = 0L

    /** Whether Wireless debugging is on (the global setting "adb_wifi_enabled"). */
    fun wirelessOn(c: Context): Boolean =
        runCatching { Settings.Global.getInt(c.contentResolver, "adb_wifi_enabled", 0) == 1 }.getOrDefault(false)
}
