package au.melnerix.tv

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner

/** A game of the Games menu: its id (the art scene and the prefs it keeps), its title, the
 *  activity that plays it with the extras it is started with, and its accent colour. */
class GameInfo(
    val id: String,
    val title: String,
    val activity: Class<*>,
    val accent: Color,
    val extras: Intent.() -> Unit = {},
)

/** The games the Games menu offers, in its order. */
object Games {
    val ALL: List<GameInfo> = listOf(
        GameInfo("snake", "Snake", SnakeActivity::class.java, SnakeColors.accent),
        GameInfo("invaders", "Invaders", InvadersActivity::class.java, InvadersColors.accent),
        GameInfo("glowmaze", "Glow Maze", GlowMazeActivity::class.java, GlowColors.accent),
        GameInfo("blocks", "Blocks", BlocksActivity::class.java, BlocksColors.accent),
        GameInfo("deepshaft", "Deep Shaft", DeepShaftActivity::class.java, DeepColors.accent),
        GameInfo("bricks", "Bricks", BricksActivity::class.java, BricksColors.palette.accent),
        GameInfo("paperround", "Paper Round", PaperRoundActivity::class.java, PaperColors.accent),
        GameInfo("riverrun", "River Run", RiverRunActivity::class.java, RiverColors.accent),
        GameInfo("burrow", "Burrow", BurrowActivity::class.java, BurrowColors.accent),
        GameInfo("four", "Four in a Row", FourActivity::class.java, FourColors.palette.accent),
        GameInfo("gems", "Gems", GemsActivity::class.java, GemsColors.palette.accent),
        GameInfo("mahjong", "Mahjong", MahjongActivity::class.java, MahjongColors.palette.accent),
        GameInfo("mines", "Mines", MinesActivity::class.java, MinesColors.palette.accent),
        GameInfo("atari", "Arcade", ArcadeActivity::class.java, Color(0xFFFF7A3C)),
        GameInfo("crossword", "Crossword", CrosswordActivity::class.java, CrosswordColors.palette.accent),
        GameInfo("wordguess", "Word Guess", WordGuessActivity::class.java, WordGuessColors.palette.accent),
        GameInfo("patience", "Patience", PatienceActivity::class.java, PatienceColors.palette.accent),
        GameInfo("twenty48", "2048", Twenty48Activity::class.java, Twenty48Colors.palette.accent),
        GameInfo("sudoku", "Sudoku", SudokuActivity::class.java, SudokuColors.palette.accent),
    )
}

/** The accent's card background: the accent at the top, darkening downwards. */
fun gameBrush(accent: Color): Brush =
    Brush.verticalGradient(listOf(lerp(accent, Color.Black, 0.35f), lerp(accent, Color.Black, 0.8f)))

/** A game's art scene (GameArtExternalSyntheticLambda0's scenes) tinted with its accent. */
@Composable
fun GameArt(id: String, accent: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) { GameArtExternalSyntheticLambda0(0, accent.value.toLong(), id).invoke(this) }
}

/**
 * What each game card shows, read from the games' own preferences: the best score where a game
 * keeps one, or a line of its progress. A game that keeps neither has no entry.
 */
fun gamesFolderContentReadAll(context: Context, list: List<*>): Map<String, GameCardState> {
    fun prefs(name: String): SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    // The highest of the ints whose keys start with prefix, or null when none is above 0.
    fun bestOf(p: SharedPreferences, prefix: String): Int? =
        p.all.filterKeys { it.startsWith(prefix) }.values.filterIsInstance<Int>().maxOrNull()?.takeIf { it > 0 }
    // The shortest of the times (seconds) whose keys start with prefix.
    fun fastest(p: SharedPreferences, prefix: String): Long? =
        p.all.filterKeys { it.startsWith(prefix) }.values.filterIsInstance<Long>().filter { it > 0L }.minOrNull()
    val out = HashMap<String, GameCardState>()
    for (g in list) {
        val id = (g as GameInfo).id
        val state = when (id) {
            "snake" -> bestOf(prefs("snake"), "best_")?.let { GameCardState(it, null) }
            "gems" -> bestOf(prefs("gems"), "best_")?.let { GameCardState(it, null) }
            "twenty48" -> prefs("twenty48").getInt("best", 0).takeIf { it > 0 }?.let { GameCardState(it, null) }
            "sudoku" -> prefs("sudoku").let { p -> SudokuLevel.entries.sumOf { p.getInt("solved_${it.name}", 0) } }
                .takeIf { it > 0 }?.let { GameCardState(null, "$it solved") }
            "blocks", "bricks", "burrow", "glowmaze", "invaders", "paperround", "riverrun" ->
                prefs(id).getInt("best", 0).takeIf { it > 0 }?.let { GameCardState(it, null) }
            "mines" -> fastest(prefs("mines"), "best_")?.let { GameCardState(null, "Best time ${calmClock(it)}") }
            "mahjong" -> fastest(prefs("mahjong"), "time_")?.let { GameCardState(null, "Best time ${calmClock(it)}") }
            "patience" -> prefs("patience").let { p -> p.getInt("wins_1", 0) + p.getInt("wins_3", 0) }
                .takeIf { it > 0 }?.let { GameCardState(null, "$it won") }
            "four" -> prefs("four").let { p -> FourLevel.entries.sumOf { p.getInt("won_${it.name}", 0) } }
                .takeIf { it > 0 }?.let { GameCardState(null, "$it won") }
            "crossword" -> CrosswordPrefs(context, "crossword").solvedCount.takeIf { it > 0 }
                ?.let { GameCardState(null, "$it solved") }
            else -> null
        }
        if (state != null) out[id] = state
    }
    return out
}

/** A card of the Games menu: the art on the accent, the title and the best or progress line. */
@Composable
fun GameCard(game: GameInfo, state: GameCardState, focused: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF1A2130))
            .border(3.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(16.dp)),
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(gameBrush(game.accent))) {
            GameArt(game.id, game.accent, Modifier.fillMaxSize())
        }
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(game.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            val line = state.best?.let { "Best $it" } ?: state.status ?: "Play"
            Text(line, color = if (focused) game.accent else Color(0xFF9AA3B2), fontSize = 14.sp, maxLines = 1)
        }
    }
}

/** A card of the Games menu for an app: its art, its label, and "Pinned" when it is pinned to home. */
@Composable
fun AppCard(app: PinnedApp, focused: Boolean, pinned: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF1A2130))
            .border(3.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(16.dp)),
    ) {
        AppArtImage(app.packageName, app.label, AppTileStyle.WHOLE, Modifier.fillMaxWidth().aspectRatio(16f / 9f), showLabel = false)
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(app.label, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            Text(if (pinned) "Pinned" else "Open", color = Color(0xFF9AA3B2), fontSize = 14.sp, maxLines = 1)
        }
    }
}

/**
 * The Games menu: the games in a 3-column grid, [focus] marked, each card's best re-read from the
 * games' preferences whenever the home screen resumes.
 */
@Composable
fun GamesFolderContent(list: List<GameInfo>, focus: Int) {
    val context = LocalContext.current
    val bests = remember { mutableStateOf(gamesFolderContentReadAll(context, list)) }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, list) {
        val observer = DashboardLifecycleLoader(list, context, bests)
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    val grid = rememberLazyGridState()
    // Keeps the focused card in view as the D-pad moves through the grid.
    LaunchedEffect(focus) { if (focus in list.indices) grid.animateScrollToItem(focus) }
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        state = grid,
        contentPadding = PaddingValues(24.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        items(list.size) { index -> GamesFolderItem(0, list, focus, bests)(this, index) }
    }
}

/**
 * The All-apps drawer: the installed apps in an [APPS_DRAWER_COLUMNS]-wide grid, [focus] marked and
 * kept in view, the apps in [pinned] marked as on home (AppsDrawerKeys takes its keys).
 */
@Composable
fun AppsFolderContent(apps: List<PinnedApp>, focus: Int, pinned: Set<String>) {
    val grid = rememberLazyGridState()
    LaunchedEffect(focus) { if (focus in apps.indices) grid.animateScrollToItem(focus) }
    Column(Modifier.fillMaxSize()) {
        Text("All apps", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        LazyVerticalGrid(
            columns = GridCells.Fixed(APPS_DRAWER_COLUMNS),
            state = grid,
            contentPadding = PaddingValues(vertical = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            items(apps.size) { i -> AppCard(apps[i], i == focus, apps[i].packageName in pinned) }
        }
    }
}

/** The face of the Games folder tile: the first four games' art in a 2x2, each on its accent. */
@Composable
fun GamesFolderFace(list: List<GameInfo>) {
    val face = remember(list) { AppsFolderFaceGame(list) }
    Column(Modifier.fillMaxSize().padding(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (r in 0 until 2) {
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (c in 0 until 2) {
                    val i = r * 2 + c
                    if (i < list.size) face(i, Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(8.dp)))
                }
            }
        }
    }
}

/** A game as a home tile (the CHANNELS home style): its art on its accent, the title, a focus ring. */
@Composable
fun GtvGameCard(game: GameInfo, focused: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(gameBrush(game.accent))
            .border(if (focused) 3.dp else 0.dp, Color.White, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
    ) {
        GameArt(game.id, game.accent, Modifier.fillMaxSize())
        Text(game.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            modifier = Modifier.align(Alignment.BottomStart).padding(10.dp))
    }
}
