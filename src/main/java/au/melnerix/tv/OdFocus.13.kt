package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Details card for one multiview channel: programme or live event info in a scrollable panel, with a Done button below.
@Composable
fun MvDetails(model: IptvModel, multiview: IptvMultiview, channel: IptvChannel) {
    val now = model.clock
    val program = iptvAt(now, model.guide[channel.id])
    val programId = program?.realStart

    // Reruns when the channel, the current programme's start or the guide changes. A null
    // programme also triggers a load.
    LaunchedEffect(channel.id, programId, model.guideVersion) {
        if (program?.loaded != true) model.loadProgram(channel)
    }

    val density = LocalDensity.current
    // Heights in px of the visible detail area and of its full content, measured on layout.
    val viewportHeight = remember { mutableStateOf(0) }
    val contentHeight = remember { mutableStateOf(0) }

    // Hands the scrollable overflow (in dp) up to the multiview, which drives detailScroll.
    LaunchedEffect(viewportHeight.value, contentHeight.value) {
        // Clamped to zero, so content shorter than the viewport yields a max scroll of 0.
        val overflow = (contentHeight.value - viewportHeight.value).coerceAtLeast(0)
        // Converts px to dp to match the dp offset applied to the content. For example, 300px at
        // density 2 gives 150, truncated to an Int.
        multiview.detailMaxScroll = with(density) { overflow.toDp().value.toInt() }
    }

    val event = model.liveById[channel.id]
    val title = if (program != null) {
        program.title
    } else {
        // Falls back to the channel display name when there is no event or its stripped title is
        // blank.
        event?.let { iptvStripSchedule(it.title) }?.takeIf { !it.isBlank() } ?: channel.display
    }
    val summary = if (program != null) {
        iptvHm(program.realStart) + "\u2013" + iptvHm(program.end)
    } else if (event != null) {
        // Live events show LIVE; others show a start label relative to now.
        if (event.live) "LIVE \u00b7 " + event.sport else iptvStartsLabel(event.start, now) + " \u00b7 " + event.sport
    } else {
        null
    }

    Column(
        Modifier
            .offset(400.dp, 27.dp)
            .size(528.dp, 486.dp)
            .background(IptvColors.card, RoundedCornerShape(IptvRadius.panel))
            .padding(24.dp),
    ) {
        // weight(1f) gives this viewport all height left after the Done button: 486dp minus 48dp
        // padding minus 44dp is 394dp.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds()
                .onSizeChanged { viewportHeight.value = it.height },
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .onSizeChanged { contentHeight.value = it.height }
                    .offset(y = (-multiview.detailScroll).dp),
            ) {
                Text(
                    iptvNumLabel(channel.num) + "  \u00b7  " + channel.name,
                    style = IptvType.control.copy(color = IptvColors.secondary),
                )
                Text(
                    channel.group,
                    style = IptvType.secondary,
                )
                Text(
                    title,
                    style = IptvType.banner,
                    modifier = Modifier.padding(top = 4.dp),
                )
                if (summary != null) Text(summary, style = IptvType.control.copy(color = IptvColors.secondary))
                val desc = program?.desc ?: ""
                Text(
                    desc,
                    style = IptvType.control.copy(color = IptvColors.secondary, fontWeight = FontWeight.Normal),
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .iptvFocus(
                    true,
                    RoundedCornerShape(IptvRadius.button),
                    IptvColors.accent,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text("Done", style = IptvType.control.copy(color = IptvColors.onFocus))
        }
    }
}
