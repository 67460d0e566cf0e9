/*
 * Requests focus on rootFocus, and any failure from requestFocus is silently ignored.
 */
package au.melnerix.tv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.requestRootFocusClassic(rootFocus: FocusRequester) {
    kotlin.runCatching { rootFocus.requestFocus() }
}
