package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

object OdFocus {

    /**
     * Draws one multiview pane at its rect: a status overlay, then outlines, then plates.
     */
    @Composable
    fun MvPane(
        multiview: IptvMultiview,
        stream: IptvStream,
        index: Int,
        rect: MvRect,
        fullscreen: Boolean
    ) {
        val isActive = multiview.st.active == stream
        val st = multiview.stateOf(stream)
        // True for every pane except index 0, and only when exactly three slots are shown outside
        // fullscreen.
        val threeUp = multiview.st.slots.size == 3 && index > 0 && !fullscreen
        val radius = if (fullscreen) 63.dp else 48.dp

        val swap = multiview.ov as? MvOverlay.Swap
        // A pane hovered by its own swap source gets no swap highlight.
        val isSwapTarget = swap != null && swap.target == index && swap.source != stream

        Box(
            modifier = Modifier
                .offset(rect.x, rect.y)
                .size(rect.w, rect.h),
            contentAlignment = Alignment.TopStart
        ) {
            when (st) {
                is MvPaneState.Terminal -> {
                    MvTerminalCard(st, threeUp, radius)
                }
                // Loading and Healthy draw no overlay.
                MvPaneState.Loading -> {
                }
                is MvPaneState.Opening -> {
                    MvPill(st.text, Modifier.align(Alignment.Center))
                }
                is MvPaneState.Reconnecting -> {
                    MvPill(st.text, Modifier.align(Alignment.Center))
                }
                MvPaneState.Buffering -> {
                    // Keyed on stream, so a different stream in this pane starts hidden with a
                    // fresh timer. Leaving Buffering removes this branch and cancels the effect,
                    // so the pill only shows after one full linger period of unbroken buffering,
                    // then hides after a second.
                    var showCatchUp by remember(stream) { mutableStateOf(false) }
                    LaunchedEffect(stream) {
                        delay(IptvPlayback.CATCH_UP_LINGER_MS)
                        showCatchUp = true
                        delay(IptvPlayback.CATCH_UP_LINGER_MS)
                        showCatchUp = false
                    }
                    if (showCatchUp) {
                        MvPill("Catching up\u2026", Modifier.align(Alignment.Center))
                    }
                }
                MvPaneState.Healthy -> {
                }
            }

            // Fullscreen panes draw no outlines and no swap highlight.
            if (!fullscreen) {
                // In 4-up frames, inactive panes get no divider and the active pane gets only the
                // single focus ring.
                val softEdge = multiview.st.slots.size == 4

                // active outline
                if (isActive) {
                    if (softEdge) {
                        // focus ring on 4-up frames
                        Box(
                            modifier = Modifier.fillMaxSize().border(3.dp, IptvColors.focus)
                        )
                    } else {
                        // focus ring with an inner player-colored ring
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .border(3.dp, IptvColors.focus)
                                .padding(3.dp)
                                .border(3.dp, IptvColors.player)
                        )
                    }
                } else if (!softEdge) {
                    Box(
                        modifier = Modifier.fillMaxSize().border(1.dp, IptvColors.divider)
                    )
                }

                if (isSwapTarget) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .drawBehind {
                                // subtle swap affordance
                                drawRect(Color.White.copy(alpha = 0.08f))
                            }
                    )
                }
            }

            // The active pane always gets the audio plate in the grid. In fullscreen it shows only
            // while plates are on.
            if (isActive && (!fullscreen || multiview.plateOn)) {
                // pane audio plate
                val mute = multiview.isTerminal(stream) || stream.channel == null
                // Declared after the outlines, so it draws on top of the focus ring.
                Row(
                    modifier = Modifier
                        .offset(if (fullscreen) 32.dp else 12.dp, if (fullscreen) 27.dp else 12.dp)
                        .size(104.dp, 28.dp)
                        .background(IptvColors.focus, RoundedCornerShape(IptvRadius.badge)),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        if (mute) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp,
                        null,
                        Modifier.size(18.dp),
                        IptvColors.background
                    )
                    Text(
                        if (mute) "NO AUDIO" else "AUDIO",
                        Modifier.padding(start = 4.dp),
                        maxLines = 1,
                        style = IptvType.badge.copy(color = IptvColors.background)
                    )
                }
            }

            if (multiview.plateOn && !fullscreen) {
                MvPlate(multiview, stream, threeUp, Modifier.align(Alignment.BottomStart))
            }
        }
    }

    /**
     * Spinner plus a single-line label, ellipsized if it overflows the pill.
     */
    @Composable
    fun MvPill(text: String, modifier: Modifier) {
        Row(
            modifier = modifier
                .height(40.dp)
                .background(IptvColors.bannerSurface, RoundedCornerShape(20.dp))
                .border(1.dp, IptvColors.divider, RoundedCornerShape(20.dp))
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = IptvColors.focus, strokeWidth = 2.dp)
            Text(
                text,
                Modifier.padding(start = 8.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = IptvType.control
            )
        }
    }

}
