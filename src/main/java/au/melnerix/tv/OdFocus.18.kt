package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val mvRowH: Dp = 32.dp
private val mvLogoW: Dp = 24.dp
private val mvLogoH: Dp = 20.dp
/** One plate: the channel logo, then the channel label or the programme currently on. */
@Composable
fun MvPlate(
    state: IptvMultiview,
    slot: IptvStream,
    isFocused: Boolean,
    modifier: Modifier,
) {
    // Use the preview channel only when the preview targets this exact slot object (identity, not
    // equality). With no preview and no channel in the slot, the plate draws nothing.
    val real = state.chPreview?.takeIf { it.first === slot }?.second
        ?: slot.channel ?: return
    val no = real.id
    val live = state.m.liveById[no]
    // The programme on this plate's own channel. No live data yet → the guide's now-line.
    val caption = live?.let { iptvStripSchedule(it.title) }?.takeIf { it.isNotBlank() }
        ?: iptvAt(
            state.m.clock, state.m.guide[no]
        )?.title?.takeIf { it.isNotBlank() }
    // Keyed on slot and plateOn, so a swapped slot or a plateOn change starts again from the
    // label.
    val captionOn = remember(slot, state.plateOn) { mutableStateOf(false) }
    // The caption alternates with the label only in the 2x2 wall (four slots).
    // If the stripped title is just the channel name again (normalised compare),
    // there is no programme to show, so the label stays.
    val two = state.st.slots.size == 4
    // Show the programme, except when it IS the channel name again (nothing new).
    val wouldEchoName = caption == null || iptvNorm(caption) == iptvNorm(real.display)
    // Keyed on the combined condition, so a new caption that still differs from the name does not
    // restart the cycle. When the condition is false, the label is forced back immediately.
    LaunchedEffect(two && !wouldEchoName, state.plateOn) { if (two && !wouldEchoName) loopToggle(captionOn) else captionOn.value = false }
    Row(
        modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp)
            .fillMaxWidth(1f)
            .height(mvRowH)
            .background(IptvColors.bannerSurface, RoundedCornerShape(IptvRadius.button))
            .padding(horizontal = 8.dp, vertical = 0.dp),
        Arrangement.Start, Alignment.CenterVertically
    ) {
        // The logo always shows the channel; only the text alternates.
        IptvLogo(
            real.logo,
            Modifier.size(width = mvLogoW, height = mvLogoH),
            false
        )
        // Checking caption here keeps the label if captionOn is still true after the caption has
        // gone to null.
        Text(
            if (captionOn.value && caption != null) caption
            else iptvNumLabel(real.num) + "  " + real.display,
            modifier = Modifier.padding(start = 6.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = if (isFocused) IptvType.control else IptvType.channel
        )
    }
}

/** Menu rows, one per entry; the row at focusIndex is highlighted and disabled rows are dimmed. */
@Composable
fun MvRows(
    rows: List<MvRow>,
    focusIndex: Int,
    modifier: Modifier = Modifier,
    rowH: Dp = 44.dp,
) {
    Column(Modifier, Arrangement.Top) {
        rows.forEachIndexed { i, row ->
            val f = focusIndex == i
            val b = Modifier.fillMaxWidth(1f)
                .height(rowH)
                .iptvFocus(f, RoundedCornerShape(IptvRadius.button), Color.Transparent)
                .padding(horizontal = 12.dp, vertical = 0.dp)
            Box(b, contentAlignment = Alignment.CenterStart) {
                Text(
                    row.label,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = IptvType.control.copy(
                        color = when {
                            // Focus is checked first, so a focused row uses the focus colour even
                            // when disabled.
                            f -> IptvColors.onFocus
                            row.enabled -> IptvColors.primary
                            else -> IptvColors.disabled
                        }
                    )
                )
            }
        }
    }
}

@Composable
fun MvScrim() {
    Box(Modifier.fillMaxSize(1f).background(IptvColors.scrim))
}

@Composable
fun MvStatusPills(state: IptvMultiview) {
    // Only the Swap overlay has a hint banner; every other overlay shows nothing here.
    when (state.ov) {
        is MvOverlay.Swap -> Text(
            "Choose a pane to swap · OK swaps · Back cancels",
            modifier = Modifier.offset(x = 240.dp, y = 27.dp).width(480.dp)
                .background(IptvColors.bannerSurface, RoundedCornerShape(IptvRadius.button))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            maxLines = 1,
            style = IptvType.control
        )
        else -> {}
    }
    when {
        state.checking -> MvPill("Checking available streams…  Back cancels", Modifier.offset(x = 32.dp, y = 27.dp))
        // The `when` stops at its first match, so a full check hides this pill. This pill shows
        // only while the stream limit is still unknown.
        state.pendingStart != null && state.knownMax == null ->
            MvPill("Checking this extra stream…", Modifier.offset(x = 32.dp, y = 27.dp))
    }
}

@Composable
fun MvTerminalCard(t: MvPaneState.Terminal, focused: Boolean, forRowH: Dp) {
    Column(
        Modifier.fillMaxSize(1f)
            .background(IptvColors.player)
            .padding(start = 16.dp, top = forRowH, end = 16.dp, bottom = 16.dp),
        Arrangement.Top, Alignment.Start
    ) {
        Text(
            t.title,
            style = if (focused) IptvType.control else IptvType.channel,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (focused) 2 else 3
        )
        Text(
            t.body,
            modifier = Modifier.padding(top = 4.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = if (focused) 2 else 3,
            style = (if (focused) IptvType.secondary else IptvType.control)
                .copy(color = IptvColors.secondary, fontWeight = FontWeight.Normal)
        )
        // A focused card drops title and body to two lines each and adds this hint.
        if (focused)
            Text("OK for options", modifier = Modifier.padding(top = 4.dp), style = IptvType.secondary)
    }
}
