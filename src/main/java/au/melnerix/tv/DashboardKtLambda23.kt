/*
 * Writes a value derived from the incoming argument into one shared MutableState, and variant
 * chooses how the argument is cast and converted. Each branch casts before it writes, so an
 * argument of the wrong type throws and leaves the state unchanged. Every branch returns Unit.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.IntSize
import au.melnerix.tv.tv2.Tv2PlayerSettings
import coil.compose.AsyncImagePainter

class DashboardKtLambda23(
    val onStart: MutableState<Any?>,
    // Selects which of the shared lambda bodies runs.
    val variant: Int
) : (Any?) -> Any? {

    override fun invoke(obj: Any?): Any? {
        when (variant) {
            0 -> {
                onStart.value = (obj as FocusState).hasFocus
                return Unit
            }
            1 -> {
                val integer = obj as Int
                onStart.value = integer
                return Unit
            }
            2 -> {
                // Variants 2 and 3 keep only the height of the IntSize, so a 1920x1080 size stores
                // 1080.
                onStart.value = (obj as IntSize).height
                return Unit
            }
            3 -> {
                onStart.value = (obj as IntSize).height
                return Unit
            }
            4 -> {
                onStart.value = obj as Tv2PlayerSettings
                return Unit
            }
            5 -> {
                // true picks the first message and false the removal message. It is paired with
                // System.currentTimeMillis(), so each write carries the moment it happened.
                val message = if (obj as Boolean) "We'll let you know when it's out" else "Reminder removed"
                onStart.value = Pair(message, System.currentTimeMillis())
                return Unit
            }
            6 -> {
                onStart.value = (obj as FocusState).isFocused
                return Unit
            }
            7 -> {
                val b = obj as Boolean
                // Reads OD_TABS, then stores the flag unchanged, as variant 8 does.
                OD_TABS
                onStart.value = b
                return Unit
            }
            8 -> {
                val b = obj as Boolean
                onStart.value = b
                return Unit
            }
            else -> {
                // Any AsyncImagePainter error state stores true, and any other argument fails the
                // cast.
                obj as AsyncImagePainter.State.Error
                onStart.value = true
                return Unit
            }
        }
    }
}
