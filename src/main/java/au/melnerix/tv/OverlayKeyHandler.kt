package au.melnerix.tv

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.launch

/** The newest [OverlayKeyHandler] still composed. */
private var topOverlay: FocusRequester? = null

/**
 * A full-screen overlay over home that takes focus, and so every key, while it is composed, and
 * draws [content]. [onKey] gets the key of each key-down and its answer is returned; every other
 * key event counts as handled (OverlayKeyHandlerLambda classId 0).
 */
@Composable
fun OverlayKeyHandler(onKey: (Key) -> Boolean, content: @Composable () -> Unit) {
    val focus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // requestFocus throws while the requester is not attached yet, so a failure is swallowed.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // The newest overlay takes focus back when something under it (the tour card's button) takes it.
    DisposableEffect(focus) {
        val below = topOverlay
        topOverlay = focus
        onDispose { if (topOverlay === focus) topOverlay = below }
    }
    Box(
        Modifier.fillMaxSize().focusRequester(focus)
            .onFocusChanged {
                if (!it.hasFocus) scope.launch { if (topOverlay === focus) runCatching { focus.requestFocus() } }
            }
            .focusable().onKeyEvent { event ->
            if (event.type == KeyEventType.KeyDown) onKey(event.key) else true
        },
    ) { content() }
}

/**
 * Takes focus, and so every key, while it is composed, and hands [onKey] each key event whole
 * (down and up, for handlers that time a held OK); every event counts as handled
 * (OverlayKeyHandlerLambda's last classId). It lies over the screen but draws nothing: the overlay
 * itself is drawn elsewhere.
 */
@Composable
fun OverlayKeyEventHandler(onKey: (KeyEvent) -> Boolean) {
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Box(
        Modifier.fillMaxSize().focusRequester(focus).focusable().onKeyEvent { event ->
            onKey(KeyEvent(event.nativeKeyEvent))
            true
        },
    )
}
