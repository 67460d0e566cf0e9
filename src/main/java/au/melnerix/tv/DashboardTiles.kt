package au.melnerix.tv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.LinearGradient
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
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
 * The frame of a home tile: the theme's tile shape on the tile gradient, lifted with a ring while
 * [focused]; [onClick] opens it and [content] draws edge to edge at the frame's size.
 */
@Composable
internal fun TileFrame(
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
 * The frame of a home widget (Snake, Continue, Schedule, Showcase): a [TileFrame] whose [content]
 * sits inset from the edges, as the widget bodies start with their label at the top left.
 */
@Composable
fun WidgetFrame(
    focused: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    content: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    TileFrame(focused, modifier, onClick) {
        BoxWithConstraints(Modifier.fillMaxSize().padding(18.dp), content = content)
    }
}

/**
 * One home slot: the tile's own content, focused or not, in its [kind] of slot. [selected] is the
 * tile being carried while rearranging (a ring in [HeldColor]); a tile that is not [enabled] (the update lock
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
            Box(Modifier.fillMaxSize().border(4.dp, HeldColor, shape))
        }
        if (!enabled) {
            Icon(Icons.Rounded.Lock, contentDescription = "Locked until MELNERIX is updated",
                modifier = Modifier.align(Alignment.TopEnd).padding(12.dp).size(28.dp),
                tint = Color.White)
        }
    }
}

/** The Retro TV tile: a little TV full of snow over the Retro sky and the RETRO TV logo. */
@Composable
fun LogoTile(visible: Boolean, kind: SlotKind, modifier: Modifier, onClick: () -> Unit) {
    TileFrame(visible, modifier, onClick) {
        RetroTvTileBackground(Modifier.fillMaxSize())
        RetroTvTileText()
    }
}

/** The MELNERIX Live tile: the gold LIVE arc and the ON AIR badge on black. */
@Composable
fun IptvTile(selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    TileFrame(selected, modifier, onClick) {
        Box(
            Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF1A1408), MelnerixColors.black))),
            contentAlignment = Alignment.Center,
        ) {
            WebhookLambda27(
                Brush.horizontalGradient(listOf(MelnerixColors.goldDeep, MelnerixColors.goldLight, MelnerixColors.goldDeep)) as LinearGradient
            )
        }
    }
}

/** The MELNERIX Premium tile: its artwork chosen by the slot's shape (see [DashboardPremiumTile]). */
@Composable
fun OnDemandTile(visible: Boolean, kind: SlotKind, modifier: Modifier, onClick: () -> Unit) {
    TileFrame(visible, modifier, onClick) { DashboardPremiumTile(kind) }
}

/** The YouTube tile: the red play button and the name on YouTube's near-black. */
@Composable
fun YouTubeTile(visible: Boolean, kind: SlotKind, modifier: Modifier, onClick: () -> Unit) {
    TileFrame(visible, modifier, onClick) {
        // The mark is a fifth of the tile's height, the name beside it a little larger than the mark.
        val mark = maxHeight * (if (kind == SlotKind.HERO) 0.16f else 0.22f)
        Row(
            Modifier.fillMaxSize().background(Color(0xFF0F0F0F)),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Canvas(Modifier.height(mark).aspectRatio(1.42f)) {
                drawRoundRect(Color(0xFFFF0033), cornerRadius = CornerRadius(size.height * 0.28f))
                val play = Path().apply {
                    moveTo(size.width * 0.40f, size.height * 0.28f)
                    lineTo(size.width * 0.66f, size.height * 0.50f)
                    lineTo(size.width * 0.40f, size.height * 0.72f)
                    close()
                }
                drawPath(play, Color.White)
            }
            Spacer(Modifier.width(mark * 0.3f))
            Text("YouTube", color = Color.White, fontSize = (mark.value * 0.9f).sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

/** A website tile: the site's picture when it has one, its name over a shade, and its address. */
@Composable
fun SiteSmallTile(site: Site, visible: Boolean, kind: SlotKind, modifier: Modifier, onClick: () -> Unit) {
    TileFrame(visible, modifier, onClick) {
        val image = cleanSiteImage(site.image)
        if (image != null) {
            coil.compose.AsyncImage(model = image, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.75f)))))
        }
        Column(Modifier.align(if (image != null) Alignment.BottomStart else Alignment.CenterStart).padding(16.dp)) {
            Text(site.name, color = Tv2.palette.text, fontSize = if (kind == SlotKind.GRID) 20.sp else 30.sp,
                fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(android.net.Uri.parse(site.url).host ?: site.url, color = Tv2.textAlpha(65), fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** The face of the All apps folder: the apps' art in the folder grid with its title and count. */
@Composable
fun AppsFolderFace(list: List<PinnedApp>) {
    val face = remember(list) { AppsFolderFaceArt(list) }
    FolderTileFace("All apps", list.size, { i, m -> face(i, m) })
}

/** The All apps folder tile: OK opens the apps drawer. */
@Composable
fun AllAppsTile(items: List<PinnedApp>, visible: Boolean, kind: SlotKind, modifier: Modifier, onClick: () -> Unit) {
    TileFrame(visible, modifier, onClick) { AppsFolderFace(items) }
}

/** The Arcade folder tile: the games' art in the folder grid; OK opens the games folder. */
@Composable
fun GamesFolderTile(items: List<GameInfo>, visible: Boolean, kind: SlotKind, modifier: Modifier, onClick: () -> Unit) {
    TileFrame(visible, modifier, onClick) {
        val face = remember(items) { AppsFolderFaceGame(items) }
        FolderTileFace("Arcade", items.size, { i, m -> face(i, m) })
    }
}

/** A pinned app's tile: its banner or icon in the chosen [style], with its [label] under an icon. */
@Composable
fun PinnedAppTile(pkg: String, label: String, style: AppTileStyle, selected: Boolean, kind: SlotKind, modifier: Modifier, onClick: () -> Unit) {
    TileFrame(selected, modifier, onClick) {
        AppArtImage(pkg = pkg, label = label, style = style, modifier = Modifier.fillMaxSize(), showLabel = true)
    }
}

/**
 * Artwork [res] drawn whole at its own aspect [ratio], over a blurred-looking fill of the same art
 * cropped to the slot, so a slot of another shape shows all of it without stretching.
 */
@Composable
fun BoxWithConstraintsScope.AdaptiveArt(res: Int, description: String, ratio: Float) {
    val painter = painterResource(res)
    Image(painter, null, Modifier.fillMaxSize().graphicsLayer { alpha = 0.35f }, contentScale = ContentScale.Crop)
    // Wider than the art: full height, centred; taller: full width.
    val art = if (maxHeight > 0.dp && maxWidth / maxHeight > ratio) Modifier.fillMaxHeight().aspectRatio(ratio) else Modifier.fillMaxWidth().aspectRatio(ratio)
    Image(painter, description, art.align(Alignment.Center), contentScale = ContentScale.Fit)
}
