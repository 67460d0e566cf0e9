package au.melnerix.tv

/**
 * One row of the quick panel's list mode (QuickWifi.rows): its [id] ("toggle", "net:<ssid>",
 * "settings"), the text and the dimmer line under it, the Wi-Fi signal bars (0 draws none) and the
 * lock of a secured network.
 */
data class QuickRow(val id: String, val label: String, val detail: String?, val bars: Int, val lock: Boolean)
