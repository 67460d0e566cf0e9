/*
 * Lays out the TV home screen: an optional showcase hero at the top and a vertical stack of rows
 * below it, each row placed at an absolute top offset derived from the row specs and the focused
 * row. invoke first works out the showcase height, then computes one top per row and caches them
 * with remember. Every row and the hero animate toward those targets with the shared slide spring.
 * One dark value, animated between 0 and 1 as a row gains or loses focus, dims the background,
 * fades the hero out and shades the area below the rows' top edge. onClick and onPlaced serve the
 * hero and are also handed to each GtvRow.
 */
package au.melnerix.tv

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import au.melnerix.tv.tv2.Tv2
import au.melnerix.tv.tv2.WeedSmoke

/**
 * focus is an index into home.tiles, and focusedRow is an index into home.rows or negative when no
 * row is focused. specs is indexed by row position, so it needs at least one entry per row, in the
 * same order as the rows.
 */
class GtvHomeBoxContent(
    private val hasShowcase: Boolean,
    private val height: ShowcaseHeight,
    private val focus: Int,
    private val home: ChannelsHome,
    private val focusedRow: Int,
    private val specs: List<GtvRowSpec>,
    private val slide: SpringSpec<Dp>,
    private val onPlaced: (String) -> ((LayoutCoordinates) -> Unit)?,
    private val heroItems: List<ExtraTile>,
    private val heroCursor: UpcomingCursor,
    private val onClick: (Int) -> Unit,
    private val appMenu: GtvAppMenu?,
    private val appMoving: Boolean,
    private val rowHandle: GtvRowHandle?,
    private val isLocked: (String) -> Boolean,
) {

    /**
     * Reads maxWidth and maxHeight from the given BoxWithConstraints scope, so it must be called
     * inside that scope's content.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Height one row takes: title band, card, focus extras and the gap below it.
        fun rowHeight(specs: List<GtvRowSpec>, index: Int, focused: Boolean): Float {
            val spec = specs[index]
            // circle is checked before detail. For example, an unfocused row with cardH 100 takes
            // GTV_TITLE_REST + 100 + GTV_ROW_GAP, while the same row focused, and neither circle
            // nor detail, takes GTV_TITLE_FOCUSED + 100 + 46 + GTV_ROW_GAP.
            val extra = if (!focused) 0f else if (spec.circle) 40f else if (spec.detail) 6f else 46f
            return (if (focused) GTV_TITLE_FOCUSED else GTV_TITLE_REST) + spec.cardH + extra + GTV_ROW_GAP
        }

        val tiles = home.tiles
        val rows = home.rows
        val screenH = scope.maxHeight.value
        val screenW = scope.maxWidth.value
        // Without a showcase the rows start at GTV_PIN; otherwise the showcase takes a share of
        // the screen height, e.g. a 540dp screen with STANDARD gives 540 × 0.57 = 307.8.
        val showcaseH = if (!hasShowcase) {
            GTV_PIN
        } else {
            screenH * when (height) {
                ShowcaseHeight.SHORT -> 0.42f
                ShowcaseHeight.STANDARD -> 0.57f
                ShowcaseHeight.FULL -> 1.00f
            }
        }
        // The hero stands for tile 0, so it counts as focused only when a showcase exists and
        // focus is 0.
        val heroFocused = hasShowcase && focus == 0
        // Takes the larger of showcaseH and 86% of the screen: on a 540dp screen SHORT (226.8)
        // becomes 464.4, while FULL stays 540.
        val heroH =
            if (!hasShowcase) showcaseH else maxOf(showcaseH.dp, (screenH * 0.86f).dp).value
        // Row tops: stacked below the showcase when no row is focused, otherwise
        // pinned around the focused row.
        val tops = remember(home, focusedRow, showcaseH, heroFocused) {
            // The block reruns only when home, focusedRow, showcaseH or heroFocused changes.
            val out = arrayOfNulls<Dp>(rows.size)
            if (rows.isNotEmpty()) {
                if (focusedRow < 0) {
                    // With no focused row, the first row sits just below the hero, at heroH when
                    // the hero is focused and at showcaseH otherwise; each later row adds the
                    // previous row's unfocused height.
                    out[0] = Dp(if (heroFocused) heroH else showcaseH)
                    for (ri in 1 until rows.size) {
                        out[ri] =
                            (out[ri - 1]!!.value + rowHeight(specs, ri - 1, false)).dp
                    }
                } else {
                    // A focused row is pinned at a fixed top, GTV_PIN_DETAIL for a detail row and
                    // GTV_PIN otherwise. focusedRow must be below rows.size here.
                    out[focusedRow] =
                        Dp(if (specs[focusedRow].detail) GTV_PIN_DETAIL else GTV_PIN)
                    for (ri in focusedRow + 1 until rows.size) {
                        // The row right after the pinned row is offset by the pinned row's focused
                        // height; rows further down use unfocused heights.
                        out[ri] =
                            (out[ri - 1]!!.value + rowHeight(
                                specs,
                                ri - 1,
                                ri - 1 == focusedRow
                            )).dp
                    }
                    // Earlier rows stack upward by subtracting their own unfocused height, so
                    // their tops may go negative and sit above the screen.
                    for (ri in focusedRow - 1 downTo 0) {
                        out[ri] = (out[ri + 1]!!.value - rowHeight(specs, ri, false)).dp
                    }
                }
            }
            // An empty home yields an empty list; the values are plain dp numbers.
            out.map { it?.value ?: 0f }
        }
        // Reaches 1 over 230ms while any row is focused and falls back to 0 when none is.
        val dark = animateFloatAsState(
            targetValue = if (focusedRow >= 0) 1f else 0f,
            animationSpec = tween(durationMillis = 230),
            label = "gtvDark"
        )
        // Composed before the rest of the content, so everything composed later paints over this
        // dimming layer.
        Box(
            Modifier
                .fillMaxSize()
                .drawBehind {
                    drawRect(Color.Black, alpha = dark.value)
                }
        )
        // Composed only when Tv2.isWeed is set, above the dark layer and below the hero and rows.
        if (Tv2.isWeed) {
            WeedSmoke(
                Modifier.fillMaxSize(),
                density = 5,
                speedMs = 20000,
                tint = 0.07f,
            )
        }
        // Details appear only for a focused detail row; getOrNull yields null when focus lies
        // outside home.tiles.
        val detailTile =
            if (focusedRow >= 0 && specs[focusedRow].detail) tiles.getOrNull(focus) else null
        // onTrending maps a tile to its position in home.tiles, or -1 when the tile is not there.
        GtvDetails(tile = detailTile, onTrending = { tile: ExtraTile -> home.tiles.indexOf(tile) })
        // The rows' top edge is the first row's target, or showcaseH when there are no rows. It
        // uses the same slide spring as the rows, so the hero keeps pace with them.
        val rowsTopTarget = (tops.firstOrNull() ?: showcaseH).dp
        val rowsTop by animateDpAsState(
            targetValue = rowsTopTarget,
            animationSpec = slide,
            label = "gtvRowsTop"
        )
        if (hasShowcase) {
            // tiles[0] is read unguarded, so a showcase needs at least one tile.
            val tile = tiles[0]
            // An invisible box 58dp down, with height heroH − 66 but never below 120dp (307.8
            // gives 241.8), exists only to report its coordinates to the hero tile's callback;
            // when onPlaced returns null, the box is skipped.
            val heroLayout = onPlaced(tile.id)
            heroLayout?.let {
                Box(
                    Modifier
                        .padding(top = 58.dp)
                        .fillMaxWidth()
                        .height((heroH - 66).dp.coerceAtLeast(120.dp))
                        .onGloballyPositioned(it)
                )
            }
            Box(
                Modifier
                    .fillMaxSize()
                    .drawBehind {
                        // Shades only from rowsTop downward, while the hero above it fades through
                        // its own alpha.
                        drawRect(Color.Black, topLeft = Offset(0f, rowsTop.toPx()), alpha = dark.value)
                    }
            )
            GtvHero(
                heroItems,
                heroCursor,
                heroFocused,
                { onClick(0) },
                Modifier
                    .graphicsLayer { alpha = 1f - dark.value }
                    // The hero ends where the rows begin, so it slides with them.
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints)
                        layout(placeable.width, placeable.height) {
                            // Placing the hero at rowsTop minus its height puts its bottom edge on
                            // rowsTop; when rowsTop is smaller than the hero, the top runs
                            // off-screen.
                            placeable.place(0, rowsTop.roundToPx() - placeable.height)
                        }
                    },
            )
        }
        // key(row.id) ties each row's animation state to its id, so reordered rows keep their own
        // animations.
        rows.forEachIndexed { i, row ->
            key(row.id) {
                val animTop by animateDpAsState(
                    targetValue = tops[i].dp,
                    animationSpec = slide,
                    label = "gtvRowY"
                )
                // Rows above a focused detail row are hidden.
                val rowAlpha by animateFloatAsState(
                    targetValue = if (focusedRow >= 0 && specs[focusedRow].detail && i < focusedRow) 0f else 1f,
                    animationSpec = tween(durationMillis = 230),
                    label = "gtvRowShown"
                )
                val spec = specs[i]
                // The focus position within this row: focus 12 in a row whose from is 10 gives 2.
                // Other rows get null.
                val focusedIdx = if (i == focusedRow) focus - row.from else null
                val menu = if (i == focusedRow) appMenu else null
                val moving = appMoving && i == focusedRow
                // appMenu, appMoving and rowHandle reach only the focused row, and rowHandle also
                // needs a matching rowId.
                val rowMenu =
                    rowHandle?.takeIf { i == focusedRow && it.rowId == row.id }
                // The row owning a moving or open handle is drawn above its neighbours.
                val raised = rowHandle != null && rowHandle.rowId == row.id &&
                    (rowHandle.moving || rowHandle.menu != null)
                GtvRow(
                    row = row,
                    spec = spec,
                    home = home,
                    focusedIdx = focusedIdx,
                    screenW = screenW.dp,
                    menu = menu,
                    moving = moving,
                    rowMenu = rowMenu,
                    isLocked = isLocked,
                    onClick = onClick,
                    onTitlePlaced = onPlaced,
                    modifier = Modifier
                        .offset { IntOffset(0, animTop.roundToPx()) }
                        .zIndex(if (raised) 1f else 0f)
                        .graphicsLayer { alpha = rowAlpha },
                )
            }
        }
    }

}
