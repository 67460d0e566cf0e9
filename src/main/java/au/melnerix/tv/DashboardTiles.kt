package au.melnerix.tv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import au.melnerix.tv.tv2.Tv2

/** Where a tile sits on home: the big hero tile, the wide banner, or a grid cell. */
enum class SlotKind { HERO, BANNER, GRID }

/**
 * A tile in a home slot. The dashboard's pieces name the same tile HomeSlot (SlotClickHandler,
 * StartEditAfterDelay, ScrollGridToFocus) and HomeTile (DashboardRearrangeExit): it is [ExtraTile].
 */
internal typealias HomeSlot = ExtraTile

/** A tile of the home layout or the edit menu's catalogue; see [HomeSlot]. */
internal typealias HomeTile = ExtraTile

/**
 * The frame of a home tile or widget: the theme's tile shape on the tile gradient, lifted with a
 * ring while [focused]; [onClick] opens it and [content] draws inside at the frame's size.
 */
@Composable
fun WidgetFrame(
    focused: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    content: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    val lift by animateFloatAsState(if (focused) 1.04f else 1f, label = "tileLift")
    val shape = Tv2.shape(18.dp)
    BoxWithConstraints(
        modifier
            .graphicsLayer { scaleX = lift; scaleY = lift }
            .clip(shape)
            .background(Brush.verticalGradient(listOf(Tv2.palette.tileTop, Tv2.palette.tileBottom)))
            .border(if (focused) 3.dp else 1.dp, if (focused) Tv2.palette.text else Tv2.textAlpha(10), shape)
            .clickable(onClick = onClick),
        content = content,
    )
}

/**
 * One home slot: the tile's own content, focused or not, in its [kind] of slot. [selected] is the
 * tile being carried while rearranging (accent ring); a tile that is not [enabled] (the update lock
 * blocks it) is dimmed under a lock. [onLongClick], when given, gets the tile on a long press.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun TileSlot(
    tile: ExtraTile,
    kind: SlotKind,
    selected: Boolean,
    focused: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    enabled: Boolean,
    onLongClick: ((ExtraTile) -> Unit)?,
) {
    val shape = Tv2.shape(18.dp)
    Box(
        modifier
            .graphicsLayer { alpha = if (enabled) 1f else 0.45f }
            .then(if (onLongClick != null) Modifier.combinedClickable(onClick = onClick, onLongClick = { onLongClick(tile) }) else Modifier),
    ) {
        tile.content(focused, kind, Modifier.fillMaxSize(), onClick)
        if (selected) {
            Box(Modifier.fillMaxSize().border(4.dp, Tv2.palette.accent300, shape))
        }
        if (!enabled) {
            Icon(Icons.Rounded.Lock, contentDescription = "Locked until MELNERIX is updated",
                modifier = Modifier.align(Alignment.TopEnd).size(28.dp).graphicsLayer { translationX = -12f; translationY = 12f },
                tint = Color.White)
        }
    }
}

/** The Retro TV tile: a little TV full of snow over the Retro sky and the RETRO TV logo. */
@Composable
fun LogoTile(visible: Boolean, kind: SlotKind, modifier: Modifier, onClick: () -> Unit) {
    WidgetFrame(visible, modifier, onClick) {
        RetroTvTileBackground(Modifier.fillMaxSize())
        RetroTvTileText()
    }
}
