/*
 * Adapts a stored no-argument function to a one-argument callback. The argument is cast to the
 * type its classId expects, so a value of the wrong type throws ClassCastException.
 */
package au.melnerix.tv

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import coil.compose.AsyncImagePainter

// 0: image error callback, 1: progress bar semantics, else: returns the function's result.
class IptvBrowserLambda2(
    val classId: Int,
    val function: () -> Any?,
) {
    operator fun invoke(value: Any): Any? = when (classId) {
        0 -> {
            value as AsyncImagePainter.State.Error
            function()
            // Returns Unit whatever the function returned.
            Unit
        }
        1 -> {
            value as SemanticsPropertyReceiver
            val raw = function()
            // A NaN result becomes 0f, and a result of 0.4f stays 0.4f.
            val progress = (if ((raw as Number).toFloat().isNaN()) null else raw as Float) ?: 0f
            // With the fixed 0f..1f range, progress is read as a fraction of the whole.
            value.set(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo(progress, 0f..1f))
            Unit
        }
        else -> function()
    }
}
