/*
 * Each instance works on one shared map, either reading a Boolean or writing layout coordinates
 * under a key that depends on classId.
 */
package au.melnerix.tv

import androidx.compose.ui.layout.LayoutCoordinates

// classId 0 looks up a visibility flag (default true); the others record tour target coordinates.
class DashboardLambda9(
    val classId: Int,
    val map: MutableMap<String, Any?>,
) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        when (classId) {
            0 -> {
                // A missing key or a null value gives true through "?:", but any stored value that
                // is not a Boolean throws on the cast.
                val v = map[p1 as String] as Boolean?
                return v ?: true
            }
            1 -> {
                // Each call overwrites the previous coordinates under the same key, so the map
                // keeps only the latest layout.
                map["pill:apps"] = p1 as LayoutCoordinates
            }
            2 -> {
                map["pill:weather"] = p1 as LayoutCoordinates
            }
            else -> {
                map["tour:tiles"] = p1 as LayoutCoordinates
            }
        }
        // The write branches all reach this line and return Unit. Only classId 0 returns the
        // looked-up flag.
        return Unit
    }
}
