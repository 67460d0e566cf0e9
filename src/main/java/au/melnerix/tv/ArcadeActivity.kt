/*
 * Builds the arcade from game files bundled under assets/games/<system key>, shows them as one row
 * of tiles per system, and adds the server's library once ServerRoms.list answers. ArcadeActivity
 * holds the rows, whether the server has answered, and whether every system's core file exists;
 * that last flag picks between ArcadeInstallScreen and ArcadeScreen. ArcadeScreen owns the focused
 * row and column and handles every D-pad key itself, while GameRow and GameTile only draw what
 * they are told is focused. Both screens run inside ArcadeScale, so sizes are laid out on a
 * 1920x1080 canvas.
 */
package au.melnerix.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import au.melnerix.tv.tv2.Tv2
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

// The arcade grid: every game found under assets/games/<system>, grouped by system.
// Systems without any game are left out.
internal class ArcadeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When guard returns true, onCreate stops before building anything or setting content.
        if (guard(this)) return
        val assets = assets
        // Each system's row comes from a listing of its asset folder, and a missing folder counts
        // as empty. The filter at the end drops systems with no matching file, so every catalog
        // row holds at least one game.
        val catalog = RetroCatalog.SYSTEMS.map { system ->
            val files = assets.list("games/${system.key}").orEmpty().toList()
            // Archives are accepted in every system folder, next to the system's own extensions.
            val roms = files.filter { file ->
                file.substringAfterLast('.', "").lowercase() in
                    (system.extensions + RetroCatalog.ARCHIVE_EXTENSIONS)
            }.map { file ->
                val base = file.substringBeforeLast('.')
                // A cover next to the file, any supported format.
                val cover = RetroCatalog.IMAGE_EXTENSIONS
                    .map { "$base.$it" }.firstOrNull { it in files }
                // Example title: "space_race (Europe) [b].bin" has base "space_race (Europe) [b]",
                // loses both bracketed tags and becomes "space race". A base made only of tags,
                // such as "(proto)", empties out and falls back to the raw base. Where several
                // cover formats exist, the first in IMAGE_EXTENSIONS order wins.
                RetroGame(
                    system,
                    // Bracketed tags and underscores are dropped from the title.
                    base.replace(Regex("""\s*[\(\[][^)\]]*[\)\]]"""), "")
                        .replace('_', ' ').trim().ifEmpty { base },
                    "games/${system.key}/$file",
                    cover?.let { "games/${system.key}/$it" },
                    false,
                )
            }.sortedBy { it.title.lowercase() }
            // Games are sorted case-insensitively by title, and toMap keeps the SYSTEMS order,
            // which the initial row list inherits.
            system to roms
        }.filter { it.second.isNotEmpty() }.toMap()
        // The bundled games show at once; the server's library joins each system's row once it answers.
        var rows by mutableStateOf(catalog.toList())
        var loaded by mutableStateOf(false)
        // The coroutine is tied to the activity's lifecycle, so leaving before the server answers
        // cancels it without touching the rows.
        lifecycleScope.launch {
            val server = ServerRoms.list().groupBy { it.system }
            // Rebuilds every row in SYSTEMS order, with the bundled games first (already sorted)
            // and then the server's games for that system in list order. A system with only server
            // games gains a row here, and systems that are still empty stay out.
            rows = RetroCatalog.SYSTEMS.map { it to catalog[it].orEmpty() + server[it].orEmpty() }.filter { it.second.isNotEmpty() }
            loaded = true
        }
        // Until every system's core is on disk, the install screen comes first.
        var installed by mutableStateOf(RetroCatalog.SYSTEMS.all { ServerCores.coreFile(this, it.core).isFile })
        setContent {
            if (installed) ArcadeScreen(rows, loaded, onExit = ::finish)
            else ArcadeInstallScreen(onExit = ::finish, onInstalled = { installed = true })
        }
    }
}

/**
 * Scrim laid over every tile between the cover and the text. The first colour stop sits at the top
 * edge and the second at 62% of the height, holding to the bottom.
 */
val GameTileScrim: Brush = Brush.verticalGradient(
    0f to Color(0xE00B0C14),
    .62f to Color(0x1A0B0C14),
)

/**
 * The screen only reads progress and error. The same state objects, with the context, scope and
 * onInstalled, go to ArcadeInstallKeyHandler, the only other code that holds them. A null progress
 * means no download is shown.
 */
@Composable
fun ArcadeInstallScreen(onExit: () -> Unit, onInstalled: () -> Unit) = ArcadeScale {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val progress = remember { mutableStateOf<Int?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val focusRequester = remember { FocusRequester() }
    // Focus is requested once, and runCatching keeps a failed request from throwing out of the
    // effect.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    Box(Modifier.fillMaxSize().background(Tv2.palette.bg)
        .focusRequester(focusRequester).focusable()
        .onKeyEvent(ArcadeInstallKeyHandler(onExit, scope, progress, error, ctx, onInstalled))) {
        Column(Modifier.padding(start = 72.dp, top = 110.dp).width(1300.dp)) {
            Text("Install the arcade", color = Tv2.palette.text, fontSize = 80.sp, fontWeight = FontWeight.Light,
                modifier = Modifier.padding(bottom = 18.dp))
            Text(progress.value?.let { "Downloading the emulator cores…  $it%" }
                    ?: "The games need their emulator cores. OK to download them  ·  BACK to leave",
                color = Tv2.textAlpha(62), fontSize = 22.sp, fontWeight = FontWeight.Light)
            // The bar width follows the percentage: 40 fills 0.4 of the 600dp track, which is
            // 240dp.
            progress.value?.let { p ->
                Box(Modifier.padding(top = 24.dp).width(600.dp).height(6.dp).background(Tv2.textAlpha(12))) {
                    Box(Modifier.fillMaxHeight().fillMaxWidth(p / 100f).background(Tv2.palette.accent))
                }
            }
            error.value?.let { Text("$it  ·  OK to try again", color = Color(0xFFFF8A80), fontSize = 22.sp,
                modifier = Modifier.padding(top = 24.dp)) }
        }
    }
}

/** Scales the density so the 1920x1080 layout fits the screen; the OS font scale is kept. */
@Composable
fun ArcadeScale(content: @Composable () -> Unit) {
    val cfg = LocalConfiguration.current
    val dens = LocalDensity.current
    // Density becomes the ratio of screen pixels to the 1920x1080 design. Example: a 3840x2160
    // screen at density 2 reports 1920x1080dp, giving min(2, 2) = 2. On other aspect ratios the
    // smaller ratio keeps the whole canvas on screen.
    val base = min(cfg.screenWidthDp * dens.density / 1920f, cfg.screenHeightDp * dens.density / 1080f)
    CompositionLocalProvider(LocalDensity provides Density(base, dens.fontScale)) { content() }
}

@Composable
fun ArcadeScreen(rows: List<Pair<GameSystem, List<RetroGame>>>, loaded: Boolean, onExit: () -> Unit) = ArcadeScale {
    fun rowGames(r: Int) = rows.getOrNull(r)?.second.orEmpty()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var booting by remember { mutableStateOf(false) }
    var row by remember { mutableIntStateOf(0) }
    var col by remember { mutableIntStateOf(0) }
    val focused = rowGames(row).getOrNull(col)
    val focusRequester = remember { FocusRequester() }
    // Take D-pad focus on first composition.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    val rowsState = rememberLazyListState()

    // Scroll focused row into view on change.
    LaunchedEffect(row) { runCatching { rowsState.animateScrollToItem(row) } }

    Box(Modifier.fillMaxSize().background(Tv2.palette.bg)
        .focusRequester(focusRequester).focusable()
        .onKeyEvent { e ->
            if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
            // Only key-down events are acted on. Each handled key returns true so it is consumed,
            // and unlisted keys fall through with false.
            when (Key(e.nativeKeyEvent.keyCode)) {
                Key.DirectionLeft -> { col = (col - 1).coerceAtLeast(0); true }
                Key.DirectionRight -> {
                    // Clamping to lastIndex, floored at 0, keeps col at 0 on an empty row instead
                    // of -1.
                    col = (col + 1).coerceAtMost(rowGames(row).lastIndex.coerceAtLeast(0)); true
                }
                Key.DirectionUp -> {
                    if (row > 0) {
                        row -= 1
                        // Moving between rows keeps the column where possible and otherwise clamps
                        // to the new row's last tile, so column 7 moving into a 3-game row lands
                        // on column 2. Rows are never empty, so lastIndex is at least 0.
                        col = col.coerceAtMost(rowGames(row).lastIndex)
                    }; true
                }
                Key.DirectionDown -> {
                    if (row < rows.lastIndex) {
                        row += 1
                        col = col.coerceAtMost(rowGames(row).lastIndex)
                    }; true
                }
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter, Key.ButtonA -> {
                    val g = focused
                    // booting blocks a second launch while one is under way. Only the lambda
                    // handed to launchFixed21 writes it again, so until that lambda is called with
                    // false, further OK presses are consumed and ignored.
                    if (g != null && !booting) {
                        booting = true
                        scope.launch { ArcadeAlign.launchFixed21(ctx, g, { booting = it }) }
                    }
                    true
                }
                Key.Back, Key.Escape, Key.ButtonB -> { onExit(); true }
                else -> false
            }
        },
    ) {
        Column(Modifier.padding(start = 72.dp, top = 110.dp).width(1300.dp)) {
            Row(Modifier.padding(bottom = 20.dp), horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.CenterVertically) {
                val sysWord = (focused?.system?.label ?: "Atari Arcade").uppercase()
                Text(sysWord, color = Tv2.palette.accent300, fontSize = 18.sp, letterSpacing = 5.4.sp)
                Box(Modifier.width(40.dp).height(1.dp).background(Tv2.palette.accent))
            }
            Text(focused?.title ?: "Atari Arcade",
                color = Tv2.palette.text, fontSize = 80.sp, fontWeight = FontWeight.Light,
                letterSpacing = (-2).sp, lineHeight = 84.sp, maxLines = 1,
                modifier = Modifier.padding(bottom = 18.dp))
            // Shows "loading" while the server has not answered and there are no bundled games, a
            // no-games note once it has answered empty, and the controls hint whenever at least
            // one row exists.
            Text(
                when {
                    rows.isEmpty() && !loaded -> "Loading games…"
                    rows.isEmpty() -> "No games yet - they're added on the VANTEX server."
                    else -> "OK to play  ·  BACK during a game for Reset, Select and Quit"
                },
                color = Tv2.textAlpha(62), fontSize = 22.sp, fontWeight = FontWeight.Light,
                lineHeight = 32.sp, modifier = Modifier.widthIn(max = 1100.dp))
        }
        // Rows start 400dp down, below the header. Only the row whose index matches row receives
        // col; the others get -1.
        LazyColumn(Modifier.fillMaxSize().padding(top = 400.dp), rowsState) {
            itemsIndexed(rows) { ri, pair ->
                GameRow(pair.first.label, pair.second, if (ri == row) col else -1)
            }
        }
    }
}

/** A row of game tiles; [focusedCol] is -1 when the row has no focus. */
@Composable
fun GameRow(title: String, games: List<RetroGame>, focusedCol: Int) {
    val listState = rememberLazyListState()
    val focusing = focusedCol >= 0

    // The focused row scrolls so up to two tiles stay visible before the focused one. Column 5
    // brings item 3 to the start, and columns 0 to 2 bring item 0.
    LaunchedEffect(focusedCol) { if (focusedCol >= 0) listState.animateScrollToItem(max(0, focusedCol - 2)) }

    Column(Modifier.padding(bottom = 40.dp)) {
        Row(Modifier.padding(start = 72.dp, bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Bottom) {
            Text(title.uppercase(), color = if (focusing) Tv2.palette.text else Tv2.textAlpha(62),
                fontSize = 27.sp, fontWeight = FontWeight.Light, letterSpacing = 5.4.sp)
            Box(Modifier.weight(1f).padding(end = 120.dp).height(1.dp).background(
                Brush.horizontalGradient(listOf(Color(0x24E9E9ED), Color.Transparent))))
        }
        LazyRow(state = listState,
            contentPadding = PaddingValues(start = 72.dp, end = 72.dp),
            horizontalArrangement = Arrangement.spacedBy(26.dp)) {
            items(games.size)
            { GameTile(games[it], it == focusedCol) }
        }
    }
}

@Composable
fun GameTile(game: RetroGame, focused: Boolean) {
    // Focused tiles grow by 5.5% over 240ms, animating between the two values as focus moves.
    val scale by animateFloatAsState(if (focused) 1.055f else 1f, tween(240), label = "gameTileScale")
    val pal = Tv2.palette
    val top = pal.tileTop; val bot = pal.tileBottom
    val ctx = LocalContext.current
    // The cover URL is looked up per game and starts as null. The controller icon shows until
    // BoxArt.url returns, and stays if it returns null. A new game restarts the lookup.
    val cover by produceState<String?>(null, game) { value = BoxArt.url(ctx, game) }
    Box(Modifier.width(320.dp).height(180.dp).scale(scale)
        .clip(RoundedCornerShape(8.dp))
        .background(Brush.linearGradient(listOf(top, bot)))
        .then(if (focused) Modifier.border(3.dp, pal.accent, RoundedCornerShape(8.dp))
              else Modifier.border(1.dp, Color(0x17E9E9ED), RoundedCornerShape(8.dp))),
        contentAlignment = Alignment.TopStart) {
        if (cover != null) {
            AsyncImage(cover, null, Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop, alignment = Alignment.TopCenter)
        } else {
            Icon(Icons.Outlined.SportsEsports, null, Modifier.align(Alignment.TopEnd)
                .padding(top = 18.dp, end = 22.dp).size(56.dp), tint = pal.accent.copy(alpha = .35f))
        }
        Box(Modifier.fillMaxSize().background(GameTileScrim))
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .padding(start = 22.dp, end = 22.dp, bottom = 20.dp)) {
            Text(game.system.label.uppercase(), color = Tv2.palette.accent300,
                fontSize = 12.sp, letterSpacing = 2.9.sp, maxLines = 1)
            Text(game.title.uppercase(), color = Tv2.palette.tileTitle,
                fontSize = 25.sp, fontWeight = FontWeight.Light, letterSpacing = 1.sp,
                lineHeight = 27.sp, maxLines = 1)
        }
    }
}
