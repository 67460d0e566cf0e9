package au.melnerix.tv

/** One hour of the hourly forecast strip. */
data class WeatherHour(
    val label: String,
    val temperature: Int,
    val kind: WeatherKind,
    val rainChance: Int?,
    val rainMm: Double?,
)
