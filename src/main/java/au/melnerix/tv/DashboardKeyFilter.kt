/*
 * Serves as a key-event handler where a true result consumes the event. Every event, consumed or
 * not, stamps the current time into lastKeyAt[0]. While ambient is on, any event ends ambient and
 * is consumed.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

/** Records key activity, wakes from ambient mode and swallows the key that did the waking. */
class DashboardKeyFilter(private val lastKeyAt: LongArray,
    private val ambient: MutableState<Boolean>, private val swallowWakeKey: MutableState<Key?>
) : (KeyEvent) -> Boolean {
    override fun invoke(k: KeyEvent): Boolean {
        val e = k.nativeKeyEvent
        lastKeyAt[0] = System.currentTimeMillis()
        return when {
            ambient.value -> {
                ambient.value = false
                if (k.type == KeyEventType.KeyDown) swallowWakeKey.value = Key(e.keyCode)
                true
            }

            swallowWakeKey.value != null &&
                    Key(e.keyCode) == swallowWakeKey.value -> {
                // Events for the remembered key stay consumed until its KeyUp arrives, so the
                // waking press never leaks through.
                if (k.type == KeyEventType.KeyUp) swallowWakeKey.value = null
                true
            }
            else -> false
        }
    }
}
