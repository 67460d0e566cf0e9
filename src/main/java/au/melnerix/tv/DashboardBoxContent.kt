/*
 * Lays out the dashboard's tiles inside a box whose size is known, in one of two layouts: a
 * vertically scrolling mosaic of absolutely positioned cells, or a row holding an optional hero
 * tile beside a grid of extra tiles. In both layouts the integer in focusDelegate is an index into
 * arranged, and it drives both the focus highlight and the scroll-into-view effects. Every tile's
 * click goes to slotAction with the same shared state holders. The rearranging, games, tray,
 * pending and launching state is therefore changed there, not here.
 */
package au.melnerix.tv

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import au.melnerix.tv.tv2.Tv2

/**
 * In mosaic mode, mosaicCells is read in step with arranged: cell n places tile n. In grid mode,
 * grid tiles start at arranged index gridBase.
 */
@Composable
internal fun BoxWithConstraintsScope.DashboardBoxContent(
    channelsHome: ChannelsHome?,
    mosaic: Boolean,
    mosaicCols: Int,
    mosaicRows: Int,
    mosaicCells: List<MosaicCell>,
    widgetsPageRow: Int?,
    compactGrid: Boolean,
    heroIndex: Int?,
    rowsOnScreen: Int,
    columns: Int,
    focusDelegate: MutableIntState,
    arranged: List<ExtraTile>,
    rearranging: Boolean,
    onSaveTileOrder: (List<String>) -> Unit,
    updateRequired: Boolean,
    updateInfo: UpdateInfo?,
    onUpdateClick: () -> Unit,
    context: Context,
    gamesOpenDelegate: MutableState<Boolean>,
    gamesFocusDelegate: MutableIntState,
    onOpenApps: () -> Unit,
    tray: NotificationTrayState?,
    onTrayOpened: () -> Unit,
    heldIdDelegate: MutableState<String?>,
    gamesOkArmedDelegate: MutableState<Boolean>,
    gamesBackArmedDelegate: MutableState<Boolean>,
    launchLabelDelegate: MutableState<String>,
    pendingActionDelegate: MutableState<PendingAction?>,
    launchingDelegate: MutableState<Boolean>,
    extraTiles: List<ExtraTile>,
    scrollingGrid: Boolean,
    gridBase: Int,
    tileCount: Int,
    tileSize: TileSize,
) {
    // When a channels home is supplied, nothing is drawn, so neither layout is composed.
    if (channelsHome != null) return
    if (mosaic) {
        val cardGap = 20.dp
        // Cell width is the width left after the gaps, split evenly. For example, 1000dp across 4
        // columns with 20dp gaps gives (1000 - 60) / 4 = 235dp. Height is worked out the same way
        // from mosaicRows.
        val cellW = (maxWidth - cardGap * (mosaicCols - 1)) / mosaicCols
        val cellH = (maxHeight - cardGap * (mosaicRows - 1)) / mosaicRows
        // The content height is the taller of two values: the last row any cell reaches, or a full
        // extra page after widgetsPageRow. For example, cells ending at row 3 with widgetsPageRow
        // 3 and 3 rows per page give 6 rows.
        val rowCount = maxOf(mosaicCells.maxOfOrNull { it.rowEnd } ?: 0, if (widgetsPageRow != null) widgetsPageRow + mosaicRows else 0)
        val vScroll = rememberScrollState()
        val mDensity = LocalDensity.current
        // This effect runs again whenever the focus, the cells, the cell height or the widgets row
        // changes. A new key cancels the previous animation.
        LaunchedEffect(focusDelegate.intValue, mosaicCells, cellH, widgetsPageRow) {
            val i = focusDelegate.intValue
            val cells = mosaicCells
            // A focus index with no matching cell, such as one that is negative or past the end,
            // leaves the scroll position where it is.
            if (i !in cells.indices) return@LaunchedEffect
            // tall cells sit on the first page
            if (cells[i].h >= 2) {
                vScroll.animateScrollTo(0)
                return@LaunchedEffect
            }
            // This is one row pitch in pixels. At 200dp cells, 20dp gaps and density 2 it is
            // 440px, so a focused cell in row 3 scrolls to 1320px.
            val cell = with(mDensity) { (cellH + cardGap).toPx() }
            vScroll.animateScrollTo((cells[i].row * cell).toInt().coerceAtLeast(0))
        }
        Box(Modifier.fillMaxSize().verticalScroll(vScroll)) {
            // The height spans rowCount cells plus the gaps between them. coerceAtLeast keeps zero
            // rows from producing a negative gap term.
            Box(
                Modifier.fillMaxWidth().height(cellH * rowCount + cardGap * (rowCount - 1).coerceAtLeast(0))
            ) {
                // A tile with no matching cell is skipped, and cells beyond the end of arranged
                // draw nothing. The loop index serves as the tile index, the cell index and the
                // focus value.
                arranged.forEachIndexed { index, tile ->
                    val p = mosaicCells.getOrNull(index) ?: return@forEachIndexed
                    // Any cell at least two rows tall is drawn as a hero slot. All others are
                    // drawn as grid slots.
                    val slot = if (p.h >= 2) SlotKind.HERO else SlotKind.GRID
                    // The offset places the cell at col and row pitches. The size spans w by h
                    // cells plus the gaps inside them, so w = 2 at 235dp is 235 * 2 + 20 = 490dp
                    // wide.
                    TileSlot(
                        tile = tile, kind = slot, modifier = Modifier
                            .offset(x = (cellW + cardGap) * p.col, y = (cellH + cardGap) * p.row)
                            .size(cellW * p.w + cardGap * (p.w - 1), cellH * p.h + cardGap * (p.h - 1)),
                        focused = focusDelegate.intValue == index,
                        selected = rearranging && tile.id == heldIdDelegate.value,
                        onClick = {
                            slotAction(
                                idx = index,
                                rearranging = rearranging, arranged = arranged, focusSlot = focusDelegate,
                                onSaveOrder = onSaveTileOrder, heldId = heldIdDelegate,
                                updateRequired = updateRequired, updateInfo = updateInfo,
                                onUpdateClick = onUpdateClick, context = context, gamesOpen = gamesOpenDelegate,
                                gamesSlot = gamesFocusDelegate, onOpenApps = onOpenApps,
                                tray = tray, onTrayOpened = onTrayOpened,
                                okArmed = gamesOkArmedDelegate, backArmed = gamesBackArmedDelegate,
                                launchLabel = launchLabelDelegate,
                                pending = pendingActionDelegate, launching = launchingDelegate,
                            )
                        },
                        enabled = !isLocked(tile.id, updateRequired),
                        onLongClick = null,
                    )
                }
            }
        }
        val onscreenPx = with(mDensity) { (cellH + cardGap).toPx() }
        // derivedStateOf reads vScroll.value, so this flag updates as scrolling moves. It turns
        // true only when a widgets page exists and the scroll is within one row pitch of the
        // bottom.
        val showFade by remember(widgetsPageRow, onscreenPx) { derivedStateOf {
            widgetsPageRow != null && vScroll.value > vScroll.maxValue - onscreenPx
        } }
        // The hint shows only while more content lies below. It gains the label once the widgets
        // page is near. The 17dp offset pushes it below the box's bottom edge.
        if (vScroll.canScrollForward) Text(text = if (showFade) "▾  Widgets" else "▾",
            color = Tv2.textAlpha(70),
            fontSize = if (showFade) 15.sp else 18.sp,
            modifier = Modifier.align(Alignment.BottomCenter).offset(y = 17.dp))
    } else {
        // This keeps the full box height for the grid's row height and viewport arithmetic.
        val boxHeight = maxHeight
        // In compact mode with a hero, each grid column gets a fixed width. That width is the
        // smaller of a 16:9 width for the row height and the width left after 240dp plus a gap,
        // shared among the columns. For example, a 600x1200dp box with 2 rows and 3 columns gives
        // min(290 * 16 / 9 ≈ 516, (1200 - 240 - 20 - 40) / 3 = 300) = 300dp.
        val compactArt = if (compactGrid && heroIndex != null) {
            val cg = 20.dp
            minOf((maxHeight - cg * (rowsOnScreen - 1)) / rowsOnScreen * 16 / 9, (maxWidth - 240.dp - cg - cg * (columns - 1)) / columns)
        } else null
        // The children are placed in order: the hero, then the grid, then the empty message, 20dp
        // apart.
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top,){
            if (heroIndex != null) {
                // If heroIndex falls outside arranged, no hero is drawn.
                val hero = arranged.getOrNull(heroIndex)
                if (hero != null) {
                    // When a flexible grid sits beside it, the hero takes a 1.32 share against the
                    // grid's 1. When the grid has a fixed compact width, the hero's weight of 1
                    // fills whatever space remains.
                    TileSlot(
                        tile = hero, kind = SlotKind.HERO,
                        modifier = Modifier.weight(if (extraTiles.isNotEmpty() && compactArt == null) 1.32f else 1f).fillMaxHeight(),
                        focused = focusDelegate.intValue == heroIndex,
                        selected = rearranging && hero.id == heldIdDelegate.value,
                        onClick = {
                            slotAction(
                                idx = heroIndex,
                                rearranging = rearranging, arranged = arranged, focusSlot = focusDelegate,
                                onSaveOrder = onSaveTileOrder, heldId = heldIdDelegate,
                                updateRequired = updateRequired, updateInfo = updateInfo,
                                onUpdateClick = onUpdateClick, context = context, gamesOpen = gamesOpenDelegate,
                                gamesSlot = gamesFocusDelegate, onOpenApps = onOpenApps,
                                tray = tray, onTrayOpened = onTrayOpened,
                                okArmed = gamesOkArmedDelegate, backArmed = gamesBackArmedDelegate,
                                launchLabel = launchLabelDelegate,
                                pending = pendingActionDelegate, launching = launchingDelegate,
                            )
                        },
                        enabled = !isLocked(hero.id, updateRequired),
                        onLongClick = null,
                    )
                }
            }
            if (extraTiles.isNotEmpty()) {
                // This slices arranged from gridBase for extraTiles.size tiles, capped at the end
                // of the list, then chunks the slice into rows. For example, gridBase 1, 7 extras
                // and 3 columns give index rows [1,2,3], [4,5,6], [7]. subList requires gridBase
                // to be within 0..arranged.size.
                val rows = arranged.subList(gridBase, minOf(extraTiles.size + gridBase, arranged.size)).chunked(columns)
                // With 600dp of height, 2 rows on screen and a 20dp gap, each row is (600 - 20) /
                // 2 = 290dp.
                val rowH = (boxHeight - 20.dp * (rowsOnScreen - 1)) / rowsOnScreen
                val gridScroll = rememberScrollState()
                val gDensity = LocalDensity.current
                // This effect does nothing unless the grid scrolls. It converts the focus into a
                // position relative to the grid.
                LaunchedEffect(focusDelegate.intValue, scrollingGrid, rowH) {
                    if (!scrollingGrid) return@LaunchedEffect
                    val i = focusDelegate.intValue - gridBase
                    if (i !in extraTiles.indices) return@LaunchedEffect
                    // Here top is the focused row's pixel position. For example, with tile 7, 3
                    // columns, rowH 290dp and density 2, the row is 2, the pitch is 620px, top is
                    // 1240 and bottom is 1820.
                    val top = (i / columns) * with(gDensity) { (rowH + 20.dp).toPx() }
                    val bottom = top + with(gDensity) { rowH.toPx() }
                    val low = gridScroll.value.toFloat()
                    val viewport = with(gDensity) { boxHeight.toPx() }
                    // The grid scrolls as little as possible. It aligns the bottom edge when the
                    // row is below the viewport, or the top edge when it is above. In the example,
                    // a 1200px viewport at scroll 0 scrolls to 620.
                    if (bottom > low + viewport) {
                        gridScroll.animateScrollTo((bottom - viewport).toInt().coerceAtLeast(0))
                    } else if (top < low) {
                        gridScroll.animateScrollTo(top.toInt().coerceAtLeast(0))
                    }
                }
                // A compact grid is exactly as wide as its columns plus their gaps, so 3 * 300 +
                // 40 = 940dp. Otherwise it shares the row width by weight.
                Box(Modifier.then(if (compactArt != null) Modifier.width(compactArt * columns + 20.dp * (columns - 1)) else Modifier.weight(1f)).fillMaxHeight()) {
                    // Only a scrolling grid gets verticalScroll. Otherwise every row must fit in
                    // the box's height.
                    Column(Modifier.fillMaxSize().then(if (scrollingGrid) Modifier.verticalScroll(gridScroll) else Modifier), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                        // Scrolling grids and SMALL tiles use the fixed rowH. Other sizes use
                        // weight so the rows split the column height equally.
                        rows.forEachIndexed { rowIdx, rowTiles ->
                            val rowMod = Modifier.fillMaxWidth()
                                .then(if (scrollingGrid) Modifier.height(rowH) else if (tileSize != TileSize.SMALL) Modifier.weight(1f) else Modifier.height(rowH))
                            Row(rowMod, horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                                rowTiles.forEachIndexed { i, tile ->
                                    val slot = SlotKind.GRID
                                    // This maps the tile back to its index in arranged. With
                                    // gridBase 1 and 3 columns, row 2 column 0 is 1 + 6 + 0 = 7.
                                    val globalIndex = gridBase + rowIdx * columns + i
                                    TileSlot(
                                        tile = tile, kind = slot, modifier = Modifier.weight(1f).fillMaxHeight(),
                                        focused = focusDelegate.intValue == globalIndex,
                                        selected = rearranging && tile.id == heldIdDelegate.value,
                                        onClick = {
                                            slotAction(
                                                idx = globalIndex,
                                                rearranging = rearranging, arranged = arranged, focusSlot = focusDelegate,
                                                onSaveOrder = onSaveTileOrder, heldId = heldIdDelegate,
                                                updateRequired = updateRequired, updateInfo = updateInfo,
                                                onUpdateClick = onUpdateClick, context = context, gamesOpen = gamesOpenDelegate,
                                                gamesSlot = gamesFocusDelegate, onOpenApps = onOpenApps,
                                                tray = tray, onTrayOpened = onTrayOpened,
                                                okArmed = gamesOkArmedDelegate, backArmed = gamesBackArmedDelegate,
                                                launchLabel = launchLabelDelegate,
                                                pending = pendingActionDelegate, launching = launchingDelegate,
                                            )
                                        },
                                        enabled = !isLocked(tile.id, updateRequired),
                                        onLongClick = null,
                                    )
                                }
                                // Weighted spacers pad a short last row, so its tiles stay as wide
                                // as those in full rows.
                                repeat(columns - rowTiles.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                    // The arrow hint shows only while a scrolling grid has content below its
                    // viewport.
                    if (scrollingGrid && gridScroll.canScrollForward) {
                        Text("▾", color = Tv2.textAlpha(70), fontSize = 18.sp, modifier = Modifier.align(Alignment.BottomCenter).offset(y = 17.dp))
                    }
                }
            }
            // When there are no tiles at all, a message fills the remaining width of the row.
            if (tileCount == 0) {
                Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                    Text("Nothing here yet - none of these are on your Veltrano account.", color = Tv2.textAlpha(82), fontSize = 20.sp)
                }
            }
        }
    }
}
