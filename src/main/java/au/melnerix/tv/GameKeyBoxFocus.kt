package au.melnerix.tv

import androidx.compose.ui.focus.FocusRequester

/** Requests focus for the given requester when the effect runs. */
suspend fun requestGameKeyBoxFocus(focus: FocusRequester) {
    // Throws unless the requester is already attached via Modifier.focusRequester.
    focus.requestFocus()
}
