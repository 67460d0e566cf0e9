package au.melnerix.tv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AcUnit
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.Dehaze
import androidx.compose.material.icons.rounded.NightsStay
import androidx.compose.material.icons.rounded.Thunderstorm
import androidx.compose.material.icons.rounded.Umbrella
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.ui.graphics.vector.ImageVector

/** Icon family of a weather reading; Weather.describe maps weather codes onto it. */
enum class WeatherKind { CLEAR_DAY, CLEAR_NIGHT, CLOUDY, FOG, RAIN, SNOW, STORM }

/** The icon drawn for [kind] in the header, the pill, the forecast and the idle screen. */
fun weatherIcon(kind: WeatherKind): ImageVector = when (kind) {
    WeatherKind.CLEAR_DAY -> Icons.Rounded.WbSunny
    WeatherKind.CLEAR_NIGHT -> Icons.Rounded.NightsStay
    WeatherKind.CLOUDY -> Icons.Rounded.Cloud
    WeatherKind.FOG -> Icons.Rounded.Dehaze
    WeatherKind.RAIN -> Icons.Rounded.Umbrella
    WeatherKind.SNOW -> Icons.Rounded.AcUnit
    WeatherKind.STORM -> Icons.Rounded.Thunderstorm
}
