package au.melnerix.tv

import android.content.Context
import android.os.Build

internal suspend fun MainActivity.installUpdate(option: Boolean) {
    UpdateInstaller.install(this, option)
}

internal suspend fun MainActivity.loadFocus() = OdFocus.load(this)

/** Starts the home tour on a fresh install; otherwise marks it as seen. */
internal suspend fun MainActivity.showHomeTour() {
    val seen = getSharedPreferences("home_tour", Context.MODE_PRIVATE)
    if (!seen.getBoolean("seen_v1", false)) {
        val isFresh = runCatching {
            val pi = packageManager.getPackageInfo(packageName, 0)
            // Equal install and update times mean the app was never updated, so only fresh
            // installs get the tour; others are marked seen.
            pi.firstInstallTime == pi.lastUpdateTime
        }.getOrDefault(false)
        if (isFresh) tourStep.value = 0
        else seen.edit().putBoolean("seen_v1", true).apply()
    }
}

/** Switches the Google TV home screen off over ADB on this device.
 *  Returns true when the switch succeeded. */
internal suspend fun MainActivity.tryWirelessDebug(): Boolean {
    if (SelfAdb.debuggingOn(this)) {
        val say: (String) -> Unit = { message -> adbStatus.value = message }
        // Any failure on the direct connection falls through to the wireless-debugging route
        // below.
        if (runCatching {
                say("Connecting to this TV…")
                SelfAdb.connect(SelfAdb.keyPair(this), SelfAdb::keyText,
                    onStatus = say).use { conn ->
                    say("Switching the Google TV home screen off…")
                    SelfAdb.switchHome(conn, packageName)
                }
            }.isSuccess) return true
    }
    /* If Wireless debugging is already on, look up its advertised TLS port
     * and connect to it to switch the home screen. */
    val tls = if (WirelessSetup.wirelessOn(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        // The port lookup runs only on Android 12 or later; a null port returns false.
        WirelessSetup.findPort(this, "_adb-tls-connect._tcp", 5_000) else null
    return tls != null && runCatching {
        WirelessSetup.connectAndSwitch(applicationContext, tls, true)
    }.getOrDefault(false)
}
