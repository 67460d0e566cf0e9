/*
 * Each field is Compose state, so any composable that reads it recomposes when a loader changes
 * it.
 */
package au.melnerix.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Rain radar state for one location, held in Compose state.
class RadarState(val lat: Double, val lon: Double) {
    var frames by mutableStateOf<Any?>(null)
    var base by mutableStateOf<Any?>(null)
    var labels by mutableStateOf<Any?>(null)
    /**
     * This is a snapshot-state map, so adding entries triggers recomposition too.
     */
    val shots = mutableStateMapOf<Any, Any>()
    var failed by mutableStateOf(false)
    var done by mutableStateOf(false)
}
