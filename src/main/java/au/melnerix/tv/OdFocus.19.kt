@file:JvmName("OdFocus")

package au.melnerix.tv

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.ui.PlayerView

/**
 * Multiview tile video placed at [rect]. The player view is recreated whenever
 * [zoneFocused] changes.
 */
@Composable
fun MvVideo(stream: IptvStream, rect: MvRect, zoneFocused: Boolean) {
    Box(
        Modifier
            .offset(rect.x, rect.y)
            .size(rect.w, rect.h),
    ) {
        // A change to zoneFocused disposes this AndroidView and builds a new PlayerView; onRelease
        // detaches the player from the old view first.
        key(zoneFocused) {
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        useController = false
                        // The player is set at creation, and update sets it again on later
                        // recompositions.
                        player = stream.player
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { view -> view.player = null },
                update = { view -> view.player = stream.player },
            )
        }
    }
}

@Composable
fun MvUsage(multiview: IptvMultiview) {
    val limit = multiview.knownMax
    val used = multiview.conn?.active
    val text =
        when {
            // The test override wins over any known limit or usage.
            multiview.ignoringLimit -> "Plan limit ignored (test)"
            // For example, "3 of 5 plan streams in use".
            limit != null && used != null -> "$used of $limit plan streams in use"
            limit != null -> "Plan allows $limit streams · usage unavailable"
            else -> "Plan stream limit unknown"
        }
    val local =
        "${multiview.openCount} on this TV" + if (multiview.deviceCap < 4) " · TV supports up to ${multiview.deviceCap}" else ""
    Column(
        modifier =
            Modifier
                .offset(624.dp, 27.dp)
                .size(280.dp, 48.dp)
                .background(
                    IptvColors.bannerSurface,
                    RoundedCornerShape(IptvRadius.button),
                ).padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Text(text, style = IptvType.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(local, style = IptvType.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * In-app notification tray: a side panel while open, plus transient toasts.
 * Nothing is composed while the tray is closed and no toast is showing.
 */
@Composable
fun NotificationTray(state: NotificationTrayState) {
    LaunchedEffect(state.isOpen) {
        state.setAnnounceGate(state.isOpen)
    }
    LaunchedEffect(state.isOpen) {
        if (state.isOpen) {
            state.markAllRead()
        }
    }
    val tag =
        remember(state) {
            // Only reading through derivedStateOf makes the early return below recompose when the
            // toast list turns empty or non-empty, not on every toast change.
            derivedStateOf {
                state.visibleToasts().isNotEmpty()
            }
        }
    // With the tray closed and no toasts, nothing is composed, not even the full-screen box.
    if (!state.isOpen && !tag.value) return
    BoxWithConstraints(Modifier.fillMaxSize()) {
        if (state.isOpen) {
            Box(
                Modifier
                    .offset(x = maxWidth - TrayPanelWidth)
                    .width(TrayPanelWidth)
                    .height(maxHeight)
                    .background(Color.Black.copy(alpha = 0.72f)),
            ) {
                Column(Modifier.padding(24.dp).fillMaxSize()) {
                    Text("Notifications", style = IptvType.sectionTitle)
                    Spacer(Modifier.height(16.dp))
                    if (state.rows.isEmpty()) Text("No notifications yet", style = IptvType.secondary)
                    else
                        state.rows.forEach { row ->
                            Row(Modifier.fillMaxWidth().padding(bottom = 24.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                val color = if (row.isUnread()) IptvColors.textPrimary else IptvColors.textMuted
                                Text(row.message.text, style = IptvType.card.copy(color = color), modifier = Modifier.weight(1f))
                                Text(if (row.acknowledged) "✓" else "·", style = IptvType.caption, color = IptvColors.textFaint)
                            }
                        }
                    Text("×", color = IptvColors.textFaint, modifier = Modifier.align(Alignment.End).clickable(onClick = { state.setOpen(false) }))
                }
            }
        }
        val shown = state.visibleToasts()
        Box(Modifier.fillMaxSize()) {
            Row(Modifier.align(Alignment.BottomCenter), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // At most two toasts are shown side by side, even when more are visible.
                shown.take(2).forEach { toast ->
                    val isVip = toast.text.contains("VIP")
                    Text(
                        toast.text,
                        style = IptvType.meta.copy(
                            background = if (isVip) Color(0xFF15803D) else Color.Black.copy(alpha = 0.8f),
                            color = if (isVip) Color.White else IptvColors.Accent,
                        ),
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
            }
        }
    }
}

/** Premium intro overlay: plays the intro clip and fades out once the intro is no longer active; back cancels. */
@Composable
fun OdPremiumIntro(
    state: OdIntroState,
    onCancel: () -> Unit,
) {
    AnimatedVisibility(
        visible = state.active,
        modifier = Modifier.fillMaxSize(),
        enter = EnterTransition.None,
        exit = fadeOut(animationSpec = tween(600)),
    ) {
        OdPremiumIntroClip(state, onCancel)
    }
    LaunchedEffect(state.active, state.clipDone, state.contentReady) {
        if (state.active && state.clipDone && !state.contentReady) {
            // Waits SafetyContentMs minus FadeInMs after the clip ends, then forces content ready.
            // Because contentReady is a key, a change to it restarts this effect, and the branch
            // below then waits FadeInMs more, so the whole wait comes to SafetyContentMs.
            kotlinx.coroutines.delay((OdIntroState.SafetyContentMs - OdIntroState.FadeInMs).toLong())
            state.forceContentReady()
        }
        if (state.active && state.clipDone && state.contentReady) {
            kotlinx.coroutines.delay(OdIntroState.FadeInMs.toLong())
            state.endAfterContentReady()
        }
    }
    // Deliberately not keyed on contentReady, so this timer is not restarted by content changes
    // and ends the intro SafetyCompleteMs after the clip ends, whatever the content state.
    LaunchedEffect(state.active, state.clipDone) {
        if (state.active && state.clipDone) {
            kotlinx.coroutines.delay(OdIntroState.SafetyCompleteMs.toLong())
            state.endAfterContentReady()
        }
    }
}

/** Full-screen intro clip on black, with a spinner while the clip has ended but content is not ready yet. */
@Composable
fun OdPremiumIntroClip(
    state: OdIntroState,
    onCancel: () -> Unit,
) {
    val player = state.clip
    // Pauses the clip when the intro leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            // Reads state.clip at dispose time, so the clip held by the state then is paused, not
            // the one captured at first composition.
            state.clip?.pause()
        }
    }
    val focusRequester = remember { FocusRequester() }
    // requestFocus throws when the requester is not attached yet, so a failure is ignored rather
    // than crashing the intro.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    // Back only cancels while the intro is active, so it is not taken during the fade-out.
    BackHandler(enabled = state.active) { onCancel() }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            // Swallows center/enter so presses during the intro don't reach the screen behind it.
            .onKeyEvent { it.key == Key.DirectionCenter || it.key == Key.Enter },
    ) {
        // Without a clip only the black background shows, and it still takes focus and keys.
        if (player != null) {
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        useController = false
                        // Inside apply, the local player shadows the view's property, so
                        // this.player is needed to set the view's player from it.
                        this.player = player
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The spinner covers the gap between the clip ending and the content becoming ready.
        if (state.clipDone && !state.contentReady) {
            CircularProgressIndicator(
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 90.dp)
                        .size(40.dp),
                color = Color(0xFFC6A15B),
                strokeWidth = 3.dp,
            )
        }
    }
}

/** Runs [action] each time the current lifecycle owner reaches [event]. */
@Composable
fun OnLifecycleEvent(
    event: Lifecycle.Event,
    action: () -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentAction by rememberUpdatedState(action)
    // Re-registers when the owner or event changes; the latest action is always used.
    DisposableEffect(lifecycleOwner, event) {
        val observer =
            LifecycleEventObserver { _, e ->
                if (e == event) currentAction()
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}
