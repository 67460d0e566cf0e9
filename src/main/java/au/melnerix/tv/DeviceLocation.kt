/*
 * Device location for the weather: the permissions it needs and the reverse lookup of a fix
 * through Nominatim, used by Weather.fetch when the system Geocoder gives no name.
 */
package au.melnerix.tv

import android.Manifest
import java.util.Locale
import org.json.JSONObject

/**
 * Location permissions, coarse first. Weather.fetch is happy with either; the automatic-location
 * choice asks for both (request code 4107) when neither is granted.
 */
val PERMISSIONS: Array<String> = arrayOf(
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_FINE_LOCATION,
)

/**
 * Reads a Nominatim jsonv2 reverse-geocoding reply ("address" with addressdetails=1) into a place
 * at [lat]/[lon]. Like the Geocoder path, the most specific non-blank name wins (suburb, then
 * city, town, village, then county); null when there is no address or no such name, which leaves
 * the caller with bare coordinates.
 */
fun parseReverse(json: JSONObject, lat: Double, lon: Double): WeatherPlace? {
    val address = json.optJSONObject("address") ?: return null
    fun part(key: String) = address.optString(key).takeIf { it.isNotBlank() }
    val city = part("suburb") ?: part("city") ?: part("town") ?: part("village") ?: part("county")
        ?: return null
    return WeatherPlace(lat, lon, city, part("country_code")?.uppercase(Locale.ROOT), part("state"))
}
