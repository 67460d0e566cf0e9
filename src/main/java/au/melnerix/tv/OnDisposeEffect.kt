/*
 * Clears the shared OdFocus.refocus value when a disposable effect is disposed.
 */
package au.melnerix.tv

import androidx.compose.runtime.DisposableEffectResult

private class OnDisposeEffect : DisposableEffectResult {
        override fun dispose() { OdFocus.refocus = null }
}
