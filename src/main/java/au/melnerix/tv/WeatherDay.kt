package au.melnerix.tv

/** One daily-forecast row. */
data class WeatherDay(
    val label: String,
    val high: Int?,
    val low: Int?,
    val description: String,
    val kind: WeatherKind,
    val rainChance: Int?,
    val date: String?,
    val detail: String?,
    val rainAmount: String?,
    val uv: Int?,
    val sunrise: String?,
    val sunset: String?,
    val hours: List<WeatherHour>,
    val chart: List<ChartPoint>,
)
