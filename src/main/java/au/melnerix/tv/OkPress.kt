package au.melnerix.tv

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

/**
 * Distinguishes a short OK press from a long hold.
 *
 * A quick release calls [onClick]; once the key starts repeating while held, [onLongPress] is
 * called once and the following release is swallowed.
 */
class OkPress {
    private var down = false
    private var held = false

    fun handle(e: KeyEvent, onClick: () -> Unit, onLongPress: () -> Unit): Boolean = when (e.type) {
        KeyEventType.KeyDown -> {
            // A first down (repeat 0) starts a new press and clears any earlier hold.
            if (e.nativeKeyEvent.repeatCount == 0) {
                down = true
                held = false
            } else if (down && !held) {
                held = true
                onLongPress()
            }
            true
        }
        KeyEventType.KeyUp -> {
            // An up with no recorded down is consumed without a click.
            if (down && !held) onClick()
            down = false
            held = false
            true
        }
        else -> false
    }
}
