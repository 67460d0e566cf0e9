/*
 * Supplies composable content for dashboard tiles, a notification tray overlay, a live-channel
 * banner and an avatar picker, and maps an integer classId to one of them. dashboardIptvTileLambda
 * is the entry point. It wraps each composable in a lambda whose receiver or parameter type
 * matches where the caller will place it. It captures args and casts it only when that lambda
 * runs. The composables keep no state of their own; they read shared palette values from Tv2 and
 * MelnerixColors and the state objects passed in, such as the tray's converge fraction and the
 * picker's zone.
 */
package au.melnerix.tv

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradient
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.tv2.AvatarPickerState
import au.melnerix.tv.tv2.AvatarSection
import au.melnerix.tv.tv2.Grid
import au.melnerix.tv.tv2.PreviewPane
import au.melnerix.tv.tv2.SearchKeys
import au.melnerix.tv.tv2.Tabs
import au.melnerix.tv.tv2.Tv2

@Composable
internal fun DashboardIptvTileBackdrop(tile: ExtraTile, channelInfoOf: (String) -> ChannelInfo?) {
    // The lookup is keyed by the tile id. Nothing is drawn when the lookup returns null or the
    // channel has no backdrop.
    val backdrop = channelInfoOf(tile.id)?.backdrop
    if (backdrop != null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The image is pinned to the top-end corner and covers 72% of the width and 68% of the
            // height, cropped to fill. For example, a 400x200 dp tile gets a 288x136 dp image.
            coil.compose.AsyncImage(
                model = backdrop,
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopEnd).fillMaxWidth(0.72f).fillMaxHeight(0.68f),
                alignment = Alignment.TopEnd,
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Chooses artwork from the slot's aspect ratio first and only then from the slot kind, so a
 * square-ish BANNER slot still gets the square image.
 */
@Composable
internal fun BoxWithConstraintsScope.DashboardPremiumTile(slot: SlotKind) {
    // Tall or square slots get the square artwork.
    val square = maxHeight > 0.dp && maxWidth / maxHeight < 2.5f
    // The height guard keeps a zero-height slot away from the division and sends it to the
    // non-square branches. For example, 300x200 dp gives 1.5 and the square art, while 900x200 dp
    // gives 4.5 and falls through.
    when {
        square -> androidx.compose.foundation.Image(
            painterResource(R.drawable.premium_tile_square),
            "MELNERIX Premium",
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Wide slots that are not banners go through AdaptiveArt with 3.8f. Only wide BANNER slots
        // reach the plain full-bleed crop below.
        slot != SlotKind.BANNER -> AdaptiveArt(R.drawable.premium_tile, "MELNERIX Premium", 3.8f)
        else -> androidx.compose.foundation.Image(
            painterResource(R.drawable.premium_tile),
            "MELNERIX Premium",
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
internal fun BoxWithConstraintsScope.OdTraySlot(tray: NotificationTrayState) {
    // The tray takes 46% of the available width, capped at 430 dp. A 800 dp width gives 368 dp,
    // and a 960 dp width gives 441.6 dp, which is capped to 430. The value is unwrapped to Float
    // and turned back into dp for width().
    val trayWidth = (maxWidth * 0.46f).coerceAtMost(430.dp).value
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = tray.motion.value }
            .background(Color.Black.copy(alpha = 0.42f)),
    )
    // The outer padding comes before clip and background, so the rounded panel sits 14 dp in from
    // the vertical and end edges.
    Column(
        Modifier
            .align(Alignment.CenterEnd)
            .width(trayWidth.dp)
            .fillMaxHeight()
            .padding(vertical = 14.dp)
            .padding(end = 14.dp)
            .graphicsLayer {
                // When converge is 0, the panel is pushed right by its full width and is
                // transparent. At 0.5 it is half-way in and half opaque. At 1 it rests in place.
                // Because this layer comes before clip, the slide moves the whole panel, including
                // its border.
                translationX = (1f - tray.motion.value) * size.width
                alpha = tray.motion.value
            }
            .clip(RoundedCornerShape(22.dp))
            .background(
                Brush.verticalGradient(
                    listOf(Tv2.palette.tileTop.copy(alpha = 0.9f),
                           Tv2.palette.bgDeep.copy(alpha = 0.94f)),
                ),
            )
            .border(1.dp, Tv2.palette.text.copy(alpha = 0.12f), RoundedCornerShape(22.dp))
            .padding(horizontal = 18.dp, vertical = 16.dp),
    ) {
        // The panel's contents are delegated entirely to OdFocus.TrayPanelContent with the same
        // tray state.
        with(OdFocus) { TrayPanelContent(tray) }
    }
}

@Composable
internal fun BoxScope.WebhookLambda27(gradient: LinearGradient) {
    // A full-size radial glow is laid down first, so the arc, the text and the badge draw on top
    // of it.
    Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(MelnerixColors.gold.copy(alpha = 0.22f), Color.Transparent))))
    androidx.compose.foundation.layout.Column(
        Modifier,
        androidx.compose.foundation.layout.Arrangement.Top,
        Alignment.CenterHorizontally,
    ) {
        androidx.compose.foundation.layout.Box(contentAlignment = Alignment.Center) {
            // The arc starts at 200 degrees and sweeps 140 degrees, ending at 340. This traces the
            // upper part of an oval inset 22% from each side and 5% from the top, so it curves
            // above the word drawn over it.
            Canvas(Modifier.width(250.dp).height(96.dp)) {
                drawArc(
                    brush = gradient,
                    startAngle = 200f, sweepAngle = 140f, useCenter = false,
                    topLeft = Offset(size.width * 0.22f, size.height * 0.05f),
                    size = Size(size.width * 0.56f, size.height * 0.9f),
                    style = Stroke(3.dp.toPx(), cap = StrokeCap.Round),
                )
            }
            // This text shares the centered Box with the Canvas and is nudged 14 dp down so it
            // sits under the arc's peak.
            androidx.compose.material3.Text(
                text = "LIVE",
                color = MelnerixColors.pearl,
                fontSize = 62.sp,
                fontStyle = FontStyle.Italic,
                fontWeight = FontWeight.Black,
                fontFamily = ArchivoBlackFamily,
                letterSpacing = 2.sp,
                style = androidx.compose.ui.text.TextStyle(
                    shadow = androidx.compose.ui.graphics.Shadow(
                        color = Color.Black.copy(alpha = 0.6f),
                        offset = Offset(0f, 6f),
                        blurRadius = 12f,
                    ),
                ),
                modifier = Modifier.offset(y = 14.dp),
            )
        }
        androidx.compose.material3.Text(
            text = "MELNERIX  ·  YOUR CHANNELS",
            color = MelnerixColors.goldLight,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = RelayHeading,
            letterSpacing = 4.sp,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
    // The badge is aligned to the top-start of the enclosing BoxScope, independent of the centered
    // column. Padding applied both outside and inside the clip gives it a margin and a pill inset.
    androidx.compose.foundation.layout.Row(
        Modifier
            .align(Alignment.TopStart)
            .padding(14.dp)
            .clip(RoundedCornerShape(50))
            .background(Color.Black.copy(alpha = 0.45f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        androidx.compose.foundation.layout.Box(
            Modifier.size(8.dp)
                .clip(androidx.compose.foundation.shape.CircleShape)
                .background(Color(0xFFFF3B3B)),
        )
        androidx.compose.foundation.layout.Spacer(Modifier.width(6.dp))
        androidx.compose.material3.Text(
            text = "ON AIR",
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = RelayHeading,
            letterSpacing = 2.sp,
        )
    }
}

@Composable
internal fun WebhookLambda28(content: @Composable () -> Unit) {
    // Adds nothing around the content; it only invokes it.
    content()
}

@Composable
internal fun WebhookLambda29(section: AvatarSection) {
    // A long title is cut to one line with an ellipsis rather than wrapping.
    Text(
        section.title.orEmpty(),
        Modifier.padding(start = 4.dp, top = 14.dp, end = 0.dp, bottom = 2.dp),
        color = Tv2.palette.accent300,
        fontSize = 21.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
internal fun WebhookLambda30(person: OdPerson) {
    val msg = "Nothing else to show for ${person.name} yet."
    // isWeed is tested before premiumNetflix, so when both are set the isWeed colour wins.
    // Whichever base is chosen is then drawn at 55% alpha.
    var ink = Color(0xFFEDE6D8)
    if (Tv2.isWeed()) ink = Color(0xFFE4EBDD)
    else if (Tv2.premiumNetflix) ink = Color(0xFFE5E5E5)
    Text(
        msg, Modifier.padding(horizontal = 96.dp),
        color = ink.copy(alpha = 0.55f),
        fontSize = 18.sp,
        fontFamily = PremiumType.body,
    )
}

@Composable
internal fun WebhookLambda31(state: AvatarPickerState) {
    Row(
        Modifier.fillMaxSize().background(Tv2.palette.bg),
        verticalAlignment = Alignment.Top,
    ) {
        PreviewPane(state)
        // weight(1f) gives this column all the width the preview pane leaves over.
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(start = 56.dp, top = 64.dp, end = 72.dp, bottom = 36.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Tabs(state)
            Spacer(Modifier.height(22.dp))
            // The search keys appear only in search mode and push the grid down.
            if (state.isSearch) SearchKeys(state)
            // The grid's weight lets it absorb the remaining height, which keeps the hint line at
            // the bottom.
            Grid(state, Modifier.weight(1f))
            // The hint is chosen by the zone's ordinal. Ordinals 0, 1 and 2 each have a text, and
            // any other ordinal throws NoWhenBranchMatchedException.
            val hint: String = when (state.zone.ordinal) {
                0 -> "Left / Right for a category  ·  Down for the pictures  ·  Back to leave it as it is"
                1 -> "OK to type a show or a character  ·  Down for what it finds  ·  Back to leave it as it is"
                2 -> "OK to choose  ·  Up for the categories  ·  Back to leave it as it is"
                else -> throw NoWhenBranchMatchedException()
            }
            Text(hint, Modifier.padding(top = 14.dp), color = Tv2.textAlpha(45), fontSize = 17.sp)
        }
    }
}

// Builds the composable content lambda selected by classId around the captured value.
@Suppress("UNCHECKED_CAST")
internal fun dashboardIptvTileLambda(
    classId: Int,
    args: Any?,
): Any =
    when (classId) {
        // Each cast of args runs inside the returned lambda, so an args value of the wrong type
        // fails with ClassCastException only when the lambda is composed, not here. The result is
        // typed Any, and the caller must cast it back to the matching lambda type.
        0 -> {
            val content: @Composable BoxScope.() -> Unit = { WebhookLambda27(args as LinearGradient) }
            content
        }
        1 -> {
            // The parameter is typed Nothing?, so it can only receive null, and it is ignored.
            val content: @Composable (Nothing?) -> Unit = { WebhookLambda28(args as @Composable () -> Unit) }
            content
        }
        2 -> {
            // The function-type cast is unchecked at run time beyond being a function of one
            // argument, which is why UNCHECKED_CAST is suppressed.
            val content: @Composable (ExtraTile) -> Unit = { t ->
                DashboardIptvTileBackdrop(t, args as (String) -> ChannelInfo?)
            }
            content
        }
        3 -> {
            val content: @Composable BoxWithConstraintsScope.() -> Unit = { DashboardPremiumTile(args as SlotKind) }
            content
        }
        4 -> {
            val content: @Composable BoxWithConstraintsScope.() -> Unit = { OdTraySlot(args as NotificationTrayState) }
            content
        }
        5 -> {
            val content: @Composable LazyItemScope.() -> Unit = { WebhookLambda30(args as OdPerson) }
            content
        }
        6 -> {
            val content: @Composable AnimatedVisibilityScope.() -> Unit = { WebhookLambda31(args as AvatarPickerState) }
            content
        }
        else -> {
            // Every classId outside 0 to 6, including negative ones, falls to the avatar-section
            // title.
            val content: @Composable LazyGridItemScope.() -> Unit = { WebhookLambda29(args as AvatarSection) }
            content
        }
    }
