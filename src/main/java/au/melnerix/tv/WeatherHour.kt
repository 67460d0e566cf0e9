package au.melnerix.tv

/** One hour of the hourly forecast strip. */
data class WeatherHour(
    val label: String,
    val temperature: Int,
    val kind: WeatherKind,
    val rainChance: Int?,
    val rainMm: Double?,
)

/** A point of the hourly forecast chart (ForecastChart): one hourly row. */
typealias ChartPoint = WeatherHour
