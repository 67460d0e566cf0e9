package au.melnerix.tv

import androidx.compose.runtime.MutableIntState

// How far, in dp, the selected programme's description overflows its area (never negative).

internal fun updateDetailMax(
    m: IptvModel,
    density: Float,
    textH: MutableIntState,
    areaH: MutableIntState,
) {
    // Converts pixels to dp: 300 px of text in a 200 px area at density 2 gives 50.
    m.detailMax = ((textH.intValue - areaH.intValue) / density).toInt().coerceAtLeast(0)
}
