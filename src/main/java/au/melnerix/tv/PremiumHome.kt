package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import au.melnerix.tv.tv2.AvatarPickerGridLoadLambda

/** A home tile's width when it holds the focus, and its usual width. */
internal val TILE_FOCUSED_W = 220.dp
internal val TILE_W = 180.dp

/** The billboard's height, and the tiles' shape (square, as their focus frame). */
internal val BILLBOARD_H = 420.dp
internal val TILE_SHAPE: androidx.compose.ui.graphics.Shape = androidx.compose.ui.graphics.RectangleShape

/** The browse rows' glide from one focus to the next (a guess: the 300 ms of a held D-pad step). */
internal val GLIDE: androidx.compose.animation.core.AnimationSpec<Float> =
    androidx.compose.animation.core.tween(300, easing = androidx.compose.animation.core.FastOutSlowInEasing)

/** A row track's glide to its focused column (and the focused tile's widening), on the same curve as [GLIDE]. */
internal val GLIDE_POSE: androidx.compose.animation.core.AnimationSpec<RowPose> =
    androidx.compose.animation.core.tween(300, easing = androidx.compose.animation.core.FastOutSlowInEasing)

/**
 * The Premium home's rows under the top bar: the billboard pick, the genre tiles and the shelves of
 * the feed (or of the open category [categoryName]). The tile at [pos] carries the focus frame when
 * [focused]; the rows and the tiles scroll to keep it on screen. While [loading] and nothing is in,
 * a spinner shows.
 */
@Composable
internal fun PremiumBrowse(
    rows: List<OdRow>,
    loading: Boolean,
    pos: GridPos,
    focused: Boolean,
    backdrops: Map<Long, String>,
    activePreview: OdPreviewTarget?,
    previewSound: Boolean,
    resolvePreview: suspend (OdPreviewTarget) -> Any?,
    handOff: (String, Any) -> Unit,
    hoverPreviews: Boolean,
    categoryName: String?,
    progress: Map<String, Float>,
    colMemory: Map<Int, Int>,
    mystery: OdMystery?,
    mysteryPosters: List<String>,
    kidsHero: Boolean,
    remindedKeys: Set<String>,
    skimming: Boolean,
) {
    if (rows.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (loading) CircularProgressIndicator(color = gold)
            else Text("Nothing to show here yet", color = creamBright, fontFamily = PremiumType.mono)
        }
        return
    }
    val listState = rememberLazyListState()
    LaunchedEffect(pos.row) {
        // The category header is item 0: the first row scrolls to it, so the header stays in view.
        val row = pos.row.coerceIn(0, rows.lastIndex)
        listState.animateScrollToItem(if (categoryName != null && row > 0) row + 1 else row)
    }
    // The hover preview of the focused tile once the screen names it ([activePreview]), over its
    // poster: the row clip stands at EDGE, the rows' own start, so it is moved back by that. It is
    // seen once it shows; its position as it plays is kept as the tile's stored start (the
    // previewStarts ResolvePreview reads), so the next preview of it goes on from there.
    val resolveNow = remember(resolvePreview) {
        mutableStateOf<suspend (OdPreviewTarget) -> PreviewStream?>({ t -> resolvePreview(t) as PreviewStream? })
    }
    val context = LocalContext.current
    val previewStarts = remember { context.getSharedPreferences("od_preview_starts", android.content.Context.MODE_PRIVATE) }
    val positionNow = remember { mutableStateOf<(OdPreviewTarget, Long) -> Unit>({ t, at -> previewStarts.edit().putLong(t.key, at).apply() }) }
    val soundNow = remember { mutableStateOf(previewSound) }.apply { value = previewSound }
    val hoverClip: @Composable androidx.compose.foundation.layout.BoxScope.(OdItem) -> Unit = { item ->
        activePreview?.takeIf { it.tmdbId == item.tmdbId && it.mediaType == item.mediaType }?.let { target ->
            val showing = remember(target) { mutableStateOf(false) }
            Box(
                Modifier.matchParentSize().offset(x = -EDGE)
                    .wrapContentSize(Alignment.TopStart, unbounded = true)
                    .graphicsLayer { alpha = if (showing.value) 1f else 0f },
            ) {
                PremiumBrowseRowClip(target, hoverPreviews, { showing.value = true }, resolveNow, positionNow, soundNow)
            }
        }
    }
    LazyColumn(
        Modifier.fillMaxSize(), state = listState,
        contentPadding = androidx.compose.foundation.layout.PaddingValues(start = 56.dp, end = 56.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        if (categoryName != null) item {
            Text(categoryName, color = creamBright, fontSize = 34.sp, fontFamily = PremiumType.display)
        }
        itemsIndexed(rows) { r, row ->
            // A row the cursor is not on shows from its remembered column.
            val col = if (r == pos.row) pos.col else colMemory[r] ?: 0
            val here = focused && r == pos.row
            when (row) {
                is OdRow.Billboard -> PremiumBillboard(row, here)
                is OdRow.KidsHero -> PremiumKidsHero(row, if (here) col else -1, mystery, mysteryPosters)
                is OdRow.Categories -> PremiumRowSection("Categories", row.categories.size, col, here) { i, on ->
                    PremiumCategoryTile(row.categories[i].name, on)
                }
                is OdRow.Shelf -> PremiumRowSection(row.shelf.title, row.shelf.items.size, col, here) { i, on ->
                    val item = row.shelf.items[i]
                    Box {
                        PremiumTile(item, on, progress[item.mediaType + ":" + item.tmdbId],
                            (item.mediaType + ":" + item.tmdbId) in remindedKeys)
                        if (on) hoverClip(item)
                    }
                }
                is OdRow.MyList -> PremiumRowSection("My List", row.items.size, col, here) { i, on ->
                    Box { PremiumTile(row.items[i], on, null, false); if (on) hoverClip(row.items[i]) }
                }
                is OdRow.Continue -> PremiumRowSection("Continue Watching", row.entries.size, col, here) { i, on ->
                    val item = row.entries[i].first
                    Box { PremiumTile(item, on, progress[item.mediaType + ":" + item.tmdbId], false); if (on) hoverClip(item) }
                }
                is OdRow.Note -> Text(row.text, color = creamBright, fontFamily = PremiumType.mono)
            }
        }
    }
}

/**
 * The preview clip of [target] in the bounds of [modifier]: the stream [resolve] finds for it plays
 * (with sound when [sound]) after [delayMs] for [lengthMs] (both guesses: a moment's rest, a
 * trailer's first half-minute), [onShowing] told once it shows, [region] its position as it plays,
 * [onEnded] when it has run its length. Nothing plays without a target or while [previewsOn] is off;
 * a failed lookup is noted in [PreviewDiagnostics] (PremiumHomeLambda21).
 */
@Composable
internal fun PremiumClip(
    target: OdPreviewTarget?,
    sound: Boolean,
    resolve: suspend (OdPreviewTarget) -> PreviewStream?,
    region: (OdPreviewTarget, Long) -> Unit,
    modifier: Modifier,
    delayMs: Long = 1_500L,
    lengthMs: Long = 30_000L,
    onShowing: (OdPreviewTarget) -> Unit,
    onEnded: () -> Unit = {},
    previewsOn: Boolean,
) {
    if (target == null || !previewsOn) return
    // The target's key is marked while its clip is in composition.
    androidx.compose.runtime.DisposableEffect(target) {
        mark(target.key, true)
        PremiumHomeLambda21(target, 0).invoke(this) as androidx.compose.runtime.DisposableEffectResult
    }
    val stream = remember(target) { mutableStateOf<PreviewStream?>(null) }
    LaunchedEffect(target) {
        stream.value = try {
            PremiumClipResolvePreview(target, resolve).invoke()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            PremiumHomeLambda21(target, 1).invoke(e)
            null
        }
    }
    val shown = stream.value ?: return
    PreviewVideo(shown, { it }, sound, { on -> if (on) onShowing(target) }, modifier, delayMs,
        { _, at -> if (at != null) region(target, at) }, onEnded, lengthMs)
}

/** A titled row of [count] tiles, scrolled to keep [col] on screen. */
@Composable
internal fun PremiumRowSection(title: String, count: Int, col: Int, focused: Boolean, tile: @Composable (Int, Boolean) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PremiumRowTitle(title, focused)
        val rowState = rememberLazyListState()
        LaunchedEffect(col) { if (count > 0) rowState.animateScrollToItem(col.coerceIn(0, count - 1)) }
        LazyRow(state = rowState, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Each tile keeps room for its focus frame, drawn just outside it.
            items(count) { i -> Box(Modifier.padding(horizontal = 3.dp)) { tile(i, focused && i == col) } }
        }
    }
}

@Composable
internal fun PremiumRowTitle(title: String, focused: Boolean) {
    Text(title, color = if (focused) creamBright else creamBright.copy(alpha = 0.7f), fontSize = 22.sp,
        fontFamily = PremiumType.display)
}

/** A title's poster tile, with its Continue progress and a bell when a reminder is set. */
@Composable
internal fun PremiumTile(item: OdItem, focused: Boolean, progress: Float?, reminded: Boolean) {
    Column(Modifier.width(if (focused) TILE_FOCUSED_W else TILE_W)) {
        Box(
            Modifier.fillMaxWidth().height(if (focused) 320.dp else 262.dp).background(Color(0xFF1C1917))
                .premiumOutline(focused, gold, 0.dp),
        ) {
            AsyncImage(odPosterUrl(item.posterPath), item.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            if (progress != null) {
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth(progress).height(4.dp).background(gold))
            }
            if (reminded) Text("\uD83D\uDD14", Modifier.align(Alignment.TopEnd).padding(6.dp))
        }
        Text(item.title, color = creamBright, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            fontFamily = PremiumType.body, modifier = Modifier.padding(top = 6.dp))
    }
}

/** A genre tile of the Categories row. */
@Composable
internal fun PremiumCategoryTile(name: String, focused: Boolean) {
    Box(
        Modifier.size(220.dp, 110.dp).background(maroon)
            .premiumOutline(focused, gold, 0.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(name, color = creamBright, fontSize = 22.sp, fontFamily = PremiumType.display)
    }
}

/** The billboard pick: its backdrop, title, why it was picked and its overview. */
@Composable
internal fun PremiumBillboard(billboard: OdRow.Billboard, focused: Boolean) {
    Box(
        Modifier.fillMaxWidth().height(BILLBOARD_H).background(Color(0xFF1C1917))
            .then(if (focused) Modifier.border(3.dp, gold) else Modifier),
    ) {
        AsyncImage(odBackdropUrl(billboard.item.backdropPath), billboard.item.title, Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop)
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color(0xCC080706)).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(billboard.label.uppercase(), color = gold, fontSize = 14.sp, fontFamily = PremiumType.mono)
            Text(billboard.item.title, color = creamBright, fontSize = 40.sp, fontFamily = PremiumType.display)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                listOfNotNull(billboard.meta?.typeLabel, billboard.meta?.genre, billboard.item.year ?: billboard.meta?.year)
                    .forEach { Text(it, color = creamBright.copy(alpha = 0.8f), fontSize = 16.sp, fontFamily = PremiumType.mono) }
            }
            Text(billboard.item.overview, color = creamBright.copy(alpha = 0.85f), fontSize = 16.sp, maxLines = 3,
                overflow = TextOverflow.Ellipsis, fontFamily = PremiumType.body)
        }
    }
}

/**
 * A title's page over the current screen: its backdrop, logo or title, the facts line, the overview,
 * then its rows (the action buttons, the seasons, the cast once opened) with the cursor at
 * [pos]. Play reads Resume when there is a [resume] position. While [chromeHidden] only the art shows.
 */
@Composable
internal fun PremiumTitlePage(
    detail: OdDetail,
    loading: Boolean,
    resolving: Boolean,
    resolveError: String?,
    rows: List<OdDetailRow>,
    pos: GridPos,
    resume: OdWatchEntry?,
    saved: Boolean,
    watched: Boolean,
    reminded: Boolean,
    selectedSeason: Int,
    episodesLoading: Boolean,
    watchedEntries: List<OdWatchedEntry>,
    continueShown: List<OdWatchEntry>,
    progress: Map<String, Float>,
    chromeHidden: Boolean,
    preview: OdPreviewTarget?,
    previewSound: Boolean,
    resolvePreview: suspend (OdPreviewTarget) -> Any?,
    onClipShowing: (Boolean) -> Unit,
    subtitlePanel: Int?,
    notice: String?,
    clips: List<OdTrailer>,
) {
    Box(Modifier.fillMaxSize().background(Color(0xFF080706))) {
        AsyncImage(odBackdropUrl(detail.backdropPath), detail.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // The page's clip ([preview]) over the backdrop; the screen is told while it shows, and after
        // 10 s on it the full film takes over (OnDemandDetailSync).
        PremiumClip(preview, previewSound, { t -> resolvePreview(t) as PreviewStream? }, { _, _ -> }, Modifier.fillMaxSize(),
            onShowing = { onClipShowing(true) }, onEnded = { onClipShowing(false) }, previewsOn = true)
        if (chromeHidden) return@Box
        Box(Modifier.fillMaxSize().background(Color(0xB3080706)))
        Column(Modifier.fillMaxSize().padding(start = 96.dp, top = 96.dp, end = 96.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            PremiumTitleLogo(detail.title, detail.logoPath, 900.dp, 150.dp, 52.sp, decorative = false)
            val facts = listOfNotNull(
                detail.year, detail.certification, detail.runtimeMin?.let { "${it / 60}h ${it % 60}m" },
                detail.seasons?.size?.takeIf { it > 0 }?.let { if (it == 1) "1 season" else "$it seasons" },
                detail.genres.take(3).joinToString(" · ").takeIf { it.isNotEmpty() },
                "Watched".takeIf { watched },
            )
            Text(facts.joinToString("  ·  "), color = creamBright.copy(alpha = 0.8f), fontSize = 16.sp, fontFamily = PremiumType.mono)
            // The ratings load once the lookup has the genres (AniList is asked for animation only).
            val context = LocalContext.current
            val ratings = remember(detail.tmdbId, detail.mediaType) {
                mutableStateOf(Ratings.peek(context, detail.title, detail.year, detail.mediaType))
            }
            LaunchedEffect(detail.tmdbId, detail.mediaType, loading) {
                if (!loading) AvatarPickerGridLoadLambda(2, null, ratings, "Animation" in detail.genres, context,
                    detail.title, detail.year ?: "", detail.mediaType).invoke(this)
            }
            ratings.value?.let { r ->
                val pills = listOfNotNull(r.imdb?.let { "IMDb $it" }, r.rottenTomatoes?.let { "Rotten Tomatoes $it%" },
                    r.anilist?.let { "AniList $it%" })
                if (pills.isNotEmpty()) Text(pills.joinToString("   "), color = gold, fontSize = 16.sp, fontFamily = PremiumType.mono)
            }
            Text(detail.overview, color = creamBright.copy(alpha = 0.9f), fontSize = 18.sp, maxLines = 4,
                overflow = TextOverflow.Ellipsis, fontFamily = PremiumType.body, modifier = Modifier.width(900.dp))
            if (detail.directors.isNotEmpty()) Text("Directed by " + detail.directors.joinToString { it.name },
                color = creamBright.copy(alpha = 0.7f), fontSize = 15.sp, fontFamily = PremiumType.body)
            if (loading || resolving) CircularProgressIndicator(color = gold, modifier = Modifier.size(28.dp))
            (resolveError ?: notice)?.let { Text(it, color = gold, fontSize = 16.sp, fontFamily = PremiumType.mono) }
            rows.forEachIndexed { r, row ->
                val here = r == pos.row
                when (row) {
                    is OdDetailRow.Action -> {
                        val label = when (row.button) {
                            OdHeroButton.Play -> if (resume != null && resume.positionMs > 0L) "Resume" else "Play"
                            OdHeroButton.MyList -> if (saved) "✓ My List" else "+ My List"
                            OdHeroButton.Remind -> if (reminded) "Reminder set" else "Remind me"
                            OdHeroButton.Trailer -> "Trailer"
                            OdHeroButton.Episodes -> "Episodes"
                            OdHeroButton.Cast -> "Cast"
                        }
                        Text(label, color = if (here) Color(0xFF080706) else creamBright, fontSize = 18.sp,
                            fontFamily = PremiumType.mono,
                            modifier = Modifier.width(260.dp).background(if (here) gold else maroon.copy(alpha = 0.7f))
                                .padding(horizontal = 18.dp, vertical = 8.dp))
                    }
                    is OdDetailRow.Seasons -> PremiumRowSection("Seasons", row.seasons.size, if (here) pos.col else 0, here) { i, on ->
                        val s = row.seasons[i]
                        Text(s.label, color = if (s.seasonNumber == selectedSeason) gold else creamBright, fontSize = 18.sp,
                            fontFamily = PremiumType.mono,
                            modifier = (if (on) Modifier.border(2.dp, gold) else Modifier).padding(horizontal = 14.dp, vertical = 6.dp))
                    }
                    is OdDetailRow.Cast -> PremiumRowSection("Cast", row.cast.size, if (here) pos.col else 0, here) { i, on ->
                        val c = row.cast[i]
                        Column(Modifier.width(140.dp)) {
                            AsyncImage(odPosterUrl(c.profilePath), c.name,
                                Modifier.size(140.dp, 180.dp).background(Color(0xFF1C1917)).then(if (on) Modifier.border(3.dp, gold) else Modifier),
                                contentScale = ContentScale.Crop)
                            Text(c.name, color = creamBright, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            c.character?.let { Text(it, color = creamBright.copy(alpha = 0.6f), fontSize = 12.sp, maxLines = 1) }
                        }
                    }
                    is OdDetailRow.Episodes -> PremiumRowSection("Episodes", row.episodes.size, if (here) pos.col else 0, here) { i, on ->
                        PremiumEpisodeTile(row.episodes[i], on)
                    }
                    is OdDetailRow.Similar -> PremiumRowSection("More like this", row.items.size, if (here) pos.col else 0, here) { i, on ->
                        PremiumTile(row.items[i], on, progress[row.items[i].mediaType + ":" + row.items[i].tmdbId], false)
                    }
                }
            }
        }
    }
}

/** An episode's still, number and name. */
@Composable
internal fun PremiumEpisodeTile(episode: OdEpisode, focused: Boolean) {
    Column(Modifier.width(260.dp)) {
        AsyncImage(odBackdropUrl(episode.stillPath), episode.name,
            Modifier.size(260.dp, 146.dp).background(Color(0xFF1C1917)).then(if (focused) Modifier.border(3.dp, gold) else Modifier),
            contentScale = ContentScale.Crop)
        Text("${episode.episodeNumber}. ${episode.name}", color = creamBright, fontSize = 15.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis, fontFamily = PremiumType.body)
    }
}

/**
 * A series' episodes page over its title page: the seasons on the left (the one at [seasonIndex]
 * selected), the episodes of the selected season on the right; the cursor is in the pane [pane]
 * (0 seasons, 1 episodes) on [episodeIndex]. Watched episodes are ticked, started ones show their
 * progress.
 */
@Composable
internal fun PremiumEpisodesPage(
    detail: OdDetail,
    seasons: List<OdSeason>,
    seasonIndex: Int,
    episodes: List<OdEpisode>,
    loading: Boolean,
    error: Pair<String, Int>?,
    pane: Int,
    episodeIndex: Int,
    season: Int,
    watchedEntries: List<OdWatchedEntry>,
    continueShown: List<OdWatchEntry>,
    logoPath: String?,
) {
    Row(Modifier.fillMaxSize().background(Color(0xF2080706)).padding(64.dp), horizontalArrangement = Arrangement.spacedBy(48.dp)) {
        Column(Modifier.width(300.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(detail.title, color = creamBright, fontSize = 30.sp, fontFamily = PremiumType.display, maxLines = 2)
            seasons.forEachIndexed { i, s ->
                val on = i == seasonIndex
                Text(s.label, color = if (on) Color(0xFF080706) else creamBright, fontSize = 18.sp, fontFamily = PremiumType.mono,
                    modifier = Modifier.fillMaxWidth().background(if (on && pane == 0) gold else if (on) maroon else Color.Transparent)
                        .padding(horizontal = 14.dp, vertical = 8.dp))
            }
        }
        val listState = rememberLazyListState()
        LaunchedEffect(episodeIndex, episodes.size) { if (episodes.isNotEmpty()) listState.animateScrollToItem(episodeIndex.coerceIn(0, episodes.lastIndex)) }
        when {
            loading -> CircularProgressIndicator(color = gold)
            error != null && error.second == season -> Text(error.first, color = gold, fontFamily = PremiumType.mono)
            else -> LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(14.dp)) {
                itemsIndexed(episodes) { i, ep ->
                    val on = pane == 1 && i == episodeIndex
                    val seen = watchedEntries.any { OdFocus.matches(it, detail.tmdbId, detail.mediaType, season, ep.episodeNumber) }
                    val started = continueShown.firstOrNull {
                        it.tmdbId == detail.tmdbId && it.season == season && it.episode == ep.episodeNumber && it.durationMs > 0
                    }
                    Row(Modifier.fillMaxWidth().then(if (on) Modifier.border(3.dp, gold) else Modifier).padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        Box(Modifier.width(240.dp)) {
                            AsyncImage(odBackdropUrl(ep.stillPath), ep.name, Modifier.size(240.dp, 135.dp).background(Color(0xFF1C1917)),
                                contentScale = ContentScale.Crop)
                            if (started != null) Box(Modifier.align(Alignment.BottomStart)
                                .fillMaxWidth((started.positionMs.toFloat() / started.durationMs).coerceIn(0f, 1f)).height(4.dp).background(gold))
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text((if (seen) "✓ " else "") + "${ep.episodeNumber}. ${ep.name}", color = creamBright, fontSize = 18.sp,
                                fontFamily = PremiumType.body)
                            Text(listOfNotNull(ep.runtimeMin?.let { "${it}m" }, ep.airDate).joinToString(" · "),
                                color = creamBright.copy(alpha = 0.6f), fontSize = 14.sp, fontFamily = PremiumType.mono)
                            Text(ep.overview, color = creamBright.copy(alpha = 0.8f), fontSize = 15.sp, maxLines = 3,
                                overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}

/** The focus frame of a Premium tile: a [color] outline with [corner] rounding while [focused]. */
internal fun Modifier.premiumOutline(focused: Boolean, color: Color, corner: androidx.compose.ui.unit.Dp): Modifier =
    if (focused) drawWithContent(PremiumHomeBorderLambda(3.dp, corner, color)) else this
