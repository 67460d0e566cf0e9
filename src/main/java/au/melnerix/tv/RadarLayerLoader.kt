package au.melnerix.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the base map layer off the main thread and stores it in [state]. */
suspend fun RadarLayerLoader_loadBaseLayer(state: RadarState) {
    // The fetch runs on the IO dispatcher; the result, null when tiles fail, replaces base on the
    // caller's context.
    state.base = (withContext(Dispatchers.IO) {
        RadarForecastLoader_baseMapBitmap(
            state
        )
    })
}

/** Loads the reference (labels) layer off the main thread and stores it in [state]. */
suspend fun RadarLayerLoader_loadLabelLayer(state: RadarState) {
    // As with the base layer, a failed fetch stores null in labels.
    state.labels = (withContext(Dispatchers.IO) {
        RadarForecastLoader_referenceMapBitmap(
            state
        )
    })
}
