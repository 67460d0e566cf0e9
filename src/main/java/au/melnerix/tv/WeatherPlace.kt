package au.melnerix.tv

/** A place the user can pick as their weather location. */
data class WeatherPlace(
    val latitude: Double,
    val longitude: Double,
    val city: String?,
    val countryCode: String?,
    val region: String?,
)
