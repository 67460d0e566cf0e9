package au.melnerix.tv

/** A saved profile on the device's own Wi-Fi. */
data class WifiSaved(val id: Int, val ssid: String)
