package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Multiview entry sheet: title, optional body text and the list of rows, the focused row highlighted. */
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION", "UNCHECKED_CAST", "LocalVariableName", "LiftReturnOrAssignment", "LocalVariableMayBeVal", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
@Composable
internal fun MvEntryLayer(model: IptvModel, sheet: MvEntrySheet) {
    MvScrim()
    // Modal panel centered.
    val panelW = 480.dp
    // Centers the panel on the 960×540 layout that the 32 dp margins and 896 dp strips imply: (960
    // − 480) / 2 = 240 and (540 − 324) / 2 = 108.
    Column(
        modifier = Modifier.offset(240.dp, 108.dp).size(panelW, 324.dp)
            .background(IptvColors.card, RoundedCornerShape(IptvRadius.panel))
            .border(1.dp, IptvColors.divider, RoundedCornerShape(IptvRadius.panel))
            .padding(24.dp),
    ) {
        // The weight lets the title and body take the leftover height, so the rows always sit at
        // the bottom of the panel.
        Column(Modifier.weight(1f).fillMaxWidth()) {
            Text(sheet.title ?: "Multiview", overflow = TextOverflow.Ellipsis, maxLines = 2,
                style = IptvType.pageTitle)
            if (sheet.body.isNotBlank()) {
                Text(sheet.body, modifier = Modifier.padding(top = 4.dp),
                    overflow = TextOverflow.Ellipsis, maxLines = 8,
                    style = IptvType.control.copy(color = IptvColors.secondary, fontWeight = FontWeight.Normal))
            }
        }
        sheet.rows.forEachIndexed { i, row ->
            val focused = model.mvEntryIdx == i
            val shape = RoundedCornerShape(IptvRadius.button)
            Box(
                Modifier.padding(top = if (i == 0) 0.dp else 4.dp).fillMaxWidth().height(44.dp)
                    .iptvFocus(focused, shape, IptvColors.raised)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(row.label, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = IptvType.control.copy(color = if (focused) IptvColors.onFocus else IptvColors.primary))
            }
        }
    }
}

/** Banner for a multiview stream while the plate is on. */
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION", "UNCHECKED_CAST", "LocalVariableName", "LiftReturnOrAssignment", "LocalVariableMayBeVal", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
@Composable
internal fun MvFullBanner(model: IptvModel, multiview: IptvMultiview, stream: IptvStream) {
    if (!multiview.plateOn) return
    // The previewed channel when the preview belongs to this stream, else the stream's own channel.
    val live = (multiview.chPreview?.takeIf { it.first === stream }?.second ?: stream.channel) ?: return
    // The preview is used only when it holds this exact stream object; a stream with no channel
    // and no matching preview draws nothing.
    IptvBanner(model, live, stream.quality,
        clockPoster = { ClockPoster() })
}

/** Multiview header: brand line with the channel count, then the slot metadata unless the hint is showing. */
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION", "UNCHECKED_CAST", "LocalVariableName", "LiftReturnOrAssignment", "LocalVariableMayBeVal", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
@Composable
internal fun MvHeaderAndMeta(model: IptvModel, multiview: IptvMultiview) {
    val st = multiview.st
    val n = st.slots.size
    // "Multiview · N channels" brand line for two or three channels.
    if (n in 2..3) {
        Text("Multiview · $n channels", style = IptvType.brand, modifier = Modifier.offset(32.dp, if (n == 2) 60.dp else 36.dp))
    }
    // The hint strip takes the place of the metadata while it shows.
    if (multiview.hintOn && multiview.ov == MvOverlay.None) return
    val longValue = model.clock
    // Slot counts other than 2 and 3 show no metadata.
    when (n) {
        2 -> {
            st.slots.forEachIndexed { i, s ->
                MvMetaBlock(model, s, Modifier.offset(if (i == 0) 32.dp else 496.dp, 383.dp).size(432.dp, 104.dp), longValue, multiview.st.active === s)
            }
        }
        3 -> {
            // With no active slot the strip is left out.
            st.active?.let { active ->
                MvMetaStrip(model, active, Modifier.offset(32.dp, 443.dp).size(896.dp, 70.dp), longValue)
            }
        }
    }
}

/** Control hint strip, shown while the hint is on and no overlay is open. */
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION", "UNCHECKED_CAST", "LocalVariableName", "LiftReturnOrAssignment", "LocalVariableMayBeVal", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
@Composable
internal fun MvHint(multiview: IptvMultiview) {
    // This must match the early return in MvHeaderAndMeta, so that the strip and the slot metadata
    // always replace each other.
    if (multiview.hintOn && multiview.ov == MvOverlay.None) {
        Box(
            Modifier.offset(32.dp, 481.dp).size(896.dp, 32.dp).background(IptvColors.bannerSurface, RoundedCornerShape(IptvRadius.button)),
            contentAlignment = Alignment.Center
        ) {
            Text("Arrows choose sound · OK fullscreen · Hold OK changes channels · Back returns",
                overflow = TextOverflow.Ellipsis, maxLines = 1, style = IptvType.control)
        }
    }
}
