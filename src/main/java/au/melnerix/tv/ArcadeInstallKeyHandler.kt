/*
 * Turns key presses on an install screen into actions: confirm keys launch installArcade in the
 * given scope, back keys call onExit, and other keys pass through unhandled. A null progress value
 * means no install is running.
 */
package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ArcadeInstallKeyHandler(
    private val onExit: () -> Unit,
    private val scope: CoroutineScope,
    private val progress: MutableState<Int?>,
    private val error: MutableState<String?>,
    private val context: Context,
    private val onInstalled: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events act, so one press fires once; key-up events return false.
        if (event.type != KeyEventType.KeyDown) {
            return false
        }
        when (Key(event.nativeKeyEvent.keyCode)) {
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter, Key.ButtonA -> {
                // Start the install only when none is running.
                if (progress.value == null) {
                    // Setting progress to 0 before launching marks the install as running at once,
                    // so a second confirm press is ignored.
                    progress.value = 0
                    error.value = null
                    scope.launch {
                        installArcade(context = context, onInstalled = onInstalled, progress = progress, error = error)
                    }
                }
                // Confirm keys are consumed even while an install runs.
                return true
            }
            Key.Back, Key.Escape, Key.ButtonB -> {
                onExit()
                return true
            }
            else -> return false
        }
    }
}
