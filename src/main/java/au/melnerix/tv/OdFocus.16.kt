@file:JvmName("OdFocus")

package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Multiview inline surfaces: pane actions, recovery, view notices, leave, clear,
// stream details and the add-picker.
@Composable
fun MvOverlayLayer(model: IptvModel, multiview: IptvMultiview) {
    val overlay = multiview.ov
    when (overlay) {
        // Swap draws nothing in this layer, the same as None.
        MvOverlay.None, is MvOverlay.Swap -> {}

        // Pane action menu: a compact panel drawn without a scrim.
        is MvOverlay.PaneActions -> {
            // A stream that isn't in the slot list gives an index of -1, which the slot-letter
            // fallback below handles.
            val slots = multiview.st.slots
            val stream = overlay.stream
            val slotIdx = slots.indexOf(stream)
            // A stream without a channel leaves the name empty, so the title ends with "· " and
            // nothing after it.
            val name = stream.channel?.display.orEmpty()
            Column(
                modifier = Modifier
                    .offset(608.dp, 27.dp)
                    .size(320.dp, 486.dp)
                    .background(IptvColors.card, RoundedCornerShape(IptvRadius.panel))
                    .border(1.dp, IptvColors.divider, RoundedCornerShape(IptvRadius.panel))
                    .padding(16.dp),
            ) {
                // Slot letter falls back to 'A' when the stream isn't in one of the four slots.
                Text(
                    text = "Pane ${"ABCD".getOrElse(slotIdx) { 'A' }} · $name",
                    modifier = Modifier.height(64.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = IptvType.channel,
                )
                MvRows(multiview.rowsOf(overlay), multiview.ovIdx)
            }
        }

        // Inline error/recovery menu for a failed pane. Its title and body are derived
        // locally from the interaction state currently stored on that pane.
        is MvOverlay.Recovery -> {
            MvScrim()
            // The cast gives null when the pane's stored state is anything but Terminal, so the
            // generic title and body below are shown instead.
            val recovery = multiview.stateOf(overlay.stream) as? MvPaneState.Terminal
            MvCard(recovery?.title ?: "This channel isn't playing.",
                recovery?.body ?: "Try again or choose another channel.",
                multiview.rowsOf(overlay), multiview.ovIdx, 448, 135, 270, 0)
        }

        is MvOverlay.Notice -> {
            MvScrim()
            MvCard(null, overlay.body, overlay.rows, multiview.ovIdx, 240, 135, 270, 0)
        }

        MvOverlay.Leave -> {
            MvScrim()
            val stream = multiview.st.active
            // With no active stream the body reads "Keep this channel playing…".
            val name = stream?.channel?.display ?: "this channel"
            MvCard("Leave Multiview?",
                "Keep $name playing, or stop all channels.",
                multiview.rowsOf(overlay), multiview.ovIdx, 240, 160, 220, 1)
        }

        MvOverlay.Clear -> {
            MvScrim()
            MvCard("Clear Multiview?", "All channels in this view will stop.",
                multiview.rowsOf(overlay), multiview.ovIdx, 240, 160, 220, 0)
        }

        is MvOverlay.Details -> {
            MvScrim()
            MvDetails(model, multiview, overlay.channel)
        }

        // Add-picker, drawn only while a picker is open.
        MvOverlay.Picker -> {
            // When the overlay is Picker but no picker is set, nothing is drawn.
            multiview.picker?.let { MvPickerLayer(multiview, it) }
        }
    }
}
