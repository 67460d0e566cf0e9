package au.melnerix.tv

data class WifiNetwork(val ssid: String, val rssi: Int, val secured: Boolean) {
    /** Signal strength as 1..4 bars (closer to 0 dBm is stronger). */
    val bars: Int get() = when {
        // For example, -60 dBm gives 3 bars; anything below -77 still shows 1, never 0.
        rssi >= -55 -> 4
        rssi >= -66 -> 3
        rssi >= -77 -> 2
        else -> 1
    }
}
