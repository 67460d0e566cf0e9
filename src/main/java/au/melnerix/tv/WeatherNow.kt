package au.melnerix.tv

/** Current conditions plus the outlook. */
data class WeatherNow(
    val temperature: Int,
    val unit: String,
    val description: String,
    val kind: WeatherKind,
    val place: String?,
    val high: Int?,
    val low: Int?,
    val feelsLike: Int?,
    val rainChance: Int?,
    val rainNext: String?,
    val hours: List<WeatherHour>,
    val days: List<WeatherDay>,
    val chart: List<ChartPoint>,
    val humidity: Int?,
    val wind: String?,
    val uv: Int?,
    val aqi: Int?,
    val latitude: Double?,
    val longitude: Double?,
)
