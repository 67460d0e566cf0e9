package au.melnerix.tv

import androidx.compose.runtime.MutableIntState

/** snap the filtered list back to the top. */
internal fun classicResetIndex(resIdx: MutableIntState) { resIdx.intValue = 0 }
