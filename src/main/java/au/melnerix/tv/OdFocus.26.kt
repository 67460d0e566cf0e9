package au.melnerix.tv

import android.content.Context
import android.content.Intent
import org.json.JSONArray
import kotlin.math.abs
import kotlin.random.Random

internal fun loadLook(context: Context, accountId: String?): OdSubtitleLook {
    // Settings are kept per account, and a null account uses "guest".
    val p = context.getSharedPreferences("melnerix_premium_player_${accountId ?: "guest"}", Context.MODE_PRIVATE)
    return OdSubtitleLook(
        size = runCatching { OdSubSize.valueOf(p.getString("sub_size", null).orEmpty()) }.getOrElse { OdSubSize.Medium },
        background = runCatching { OdSubBackground.valueOf(p.getString("sub_bg", null).orEmpty()) }.getOrElse { OdSubBackground.Shadow }
    )
}

/** Installed apps the TV can launch (leanback or regular launcher entries), excluding this app. */
internal fun load(context: Context): List<PinnedApp> {
    val pm = context.packageManager
    val out = LinkedHashMap<String, PinnedApp>()
    for (category in listOf(Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER)) {
        val resolved = runCatching {
            pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(category), 0)
        }.getOrDefault(emptyList())
        for (r in resolved) {
            val pkg = r.activityInfo?.packageName ?: continue
            // Leanback entries are queried first and win for packages listed under both
            // categories.
            if (pkg == context.packageName || pkg in out) continue
            val label = runCatching { r.loadLabel(pm).toString() }.getOrDefault(pkg)
            out[pkg] = PinnedApp(pkg, label)
        }
    }
    return out.values.sortedBy { it.label.lowercase() }
}

/** Cached profile picker list. */
internal fun loadSavedProfiles(context: Context): List<SavedProfile> {
    val raw = context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE).getString("saved_profiles", null)
        ?: return emptyList()
    val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        SavedProfile(
            serverUrl = o.getString("serverUrl"),
            username = o.getString("username"),
            userId = o.optString("userId").ifBlank { null },
            accessToken = o.optString("accessToken").ifBlank { null },
            themeSkin = o.optString("themeSkin").ifBlank { null }
        )
    }
}
/**
 * Each value is dealt twice into cells, so cells must hold exactly two slots per value. The tiles
 * array is overwritten only when a solvable deal is found.
 */
internal fun mahjongDeal(tiles: IntArray, w: Int, h: Int, cells: List<Int>, values: List<Int>, rng: Random = Random.Default): ArrayList<Pair<Int, Int>>? {
    require(cells.size == values.size * 2)
    val bag = ArrayList<Int>(); for (v in values) { bag += v; bag += v }
    // Up to 300 random shuffles, each checked by mahjongSolve, which makes up to 6 greedy tries of
    // its own.
    repeat(300) {
        val grid = tiles.copyOf()
        val shuffled = bag.shuffled(rng)
        shuffled.forEachIndexed { i, v -> grid[cells[i]] = v }
        val moves = mahjongSolve(grid, w, h, rng)
        if (moves != null) { grid.copyInto(tiles); return moves }
    }
    // Fallback: put each pair on neighbouring free cells, and keep the deal only if it is solvable.
    val grid = tiles.copyOf()
    val free = cells.sorted().toMutableList()
    val picked = ArrayList<Pair<Int, Int>>()
    for (v in values) {
        var a = free.first()
        // Take the right-hand neighbour on the same row, else the cell below, else the next free
        // cell in index order.
        var b = free.firstOrNull { it == a + 1 && it / w == a / w } ?: free.firstOrNull { it == a + w } ?: free[1]
        grid[a] = v; grid[b] = v; free.remove(a); free.remove(b)
        picked += a to b
    }
    // On null the tiles array is left untouched.
    mahjongSolve(grid, w, h, rng) ?: return null
    grid.copyInto(tiles)
    return picked
}
internal fun mahjongMoves(w: Int, h: Int, tiles: IntArray): ArrayList<Pair<Int, Int>> {
    val moves = ArrayList<Pair<Int, Int>>()
    // Negative entries are empty cells. Only tiles with the same value can pair, so only pairs
    // within each value group are tested.
    val alive = (tiles.indices).filter { tiles[it] >= 0 }
    val byValue = alive.groupBy { tiles[it] }
    for (cluster in byValue.values) {
        for (i in cluster.indices) for (j in i + 1 until cluster.size) {
            if (mahjongPath(w, h, cluster[i], cluster[j], tiles) != null) moves += cluster[i] to cluster[j]
        }
    }
    return moves
}

/** Path with at most two bends linking cells [a] and [b], as its corner points, or null if there is none.
 * Detours may run one cell outside the board. */
internal fun mahjongPath(w: Int, h: Int, a: Int, b: Int, tiles: IntArray): List<MjPoint>? {
    if (a == b) return null
    val ax = a % w; val ay = a / w
    val bx = b % w; val by = b / w
    val p = MjPoint(ax, ay); val q = MjPoint(bx, by)
    val grid = BurrowPebble(w, h, tiles)
    if (ay == by && grid.clearRow(ay, ax, bx)) return listOf(p, q)
    if (ax == bx && grid.clearCol(ax, ay, by)) return listOf(p, q)
    if (ax != bx && ay != by) {
        val c1 = MjPoint(bx, ay)
        if (grid.open(bx, ay) && grid.clearRow(ay, ax, bx) && grid.clearCol(bx, ay, by)) return listOf(p, c1, q)
        val c2 = MjPoint(ax, by)
        if (grid.open(ax, by) && grid.clearCol(ax, ay, by) && grid.clearRow(by, ax, bx)) return listOf(p, c2, q)
    }
    // Detours are tried only when no straight or one-bend path exists.
    var best: List<MjPoint>? = null; var bestLen = Int.MAX_VALUE
    // Two-bend detours through another column, then through another row; the shortest one wins.
    if (ay != by) {
        // Columns -1 and w lie just outside the board.
        for (x in -1..w) {
            if (x == ax || x == bx || !grid.open(x, ay) || !grid.open(x, by)) continue
            // The length is computed before the clear checks so that longer candidates are skipped
            // cheaply. For example, a=(1,0), b=(3,2) via x=-1 gives 2+2+4=8.
            val len = abs(ax - x) + abs(ay - by) + abs(x - bx)
            if (len >= bestLen) continue
            if (grid.clearRow(ay, ax, x) && grid.clearCol(x, ay, by) && grid.clearRow(by, x, bx)) {
                best = listOf(p, MjPoint(x, ay), MjPoint(x, by), q); bestLen = len
            }
        }
    }
    if (ax != bx) {
        for (y in -1..grid.life) {
            if (y == ay || y == by || !grid.open(ax, y) || !grid.open(bx, y)) continue
            val len = abs(ay - y) + abs(ax - bx) + abs(y - by)
            if (len >= bestLen) continue
            if (grid.clearCol(ax, ay, y) && grid.clearRow(y, ax, bx) && grid.clearCol(bx, y, by)) {
                best = listOf(p, MjPoint(ax, y), MjPoint(bx, y), q); bestLen = len
            }
        }
    }
    return best
}

/** Next index when stepping through [size] menu items; at an edge a held key pauses briefly before wrapping. */
internal fun menuStep(index: Int, size: Int, backwards: Boolean, held: Boolean): Int {
    // Milliseconds from the monotonic clock.
    val now = System.nanoTime() / 1_000_000
    if (size <= 0) return 0
    val candidate = index + if (backwards) -1 else 1
    if (candidate in 0 until size) return candidate
    if (!held) {
        // A plain press wraps at once.
        PM.since = 0L
    } else {
        // A gap of more than 300 ms between repeats counts as a new hold and restarts the edge
        // pause.
        if (PM.since == 0L || now - PM.last > 300) PM.since = now
        PM.last = now
        // The index stays at the edge until the key has been held there for 450 ms.
        if (now - PM.since < 450) return index.coerceIn(0, size - 1)
        // Reset after wrapping, so the next edge pauses again.
        PM.since = 0L
    }
    return if (candidate < 0) size - 1 else 0
}

/** Whether [e] is the given TMDB title, season and episode. */
internal fun matches(
    e: OdWatchedEntry,
    tmdbId: Int,
    mediaType: String,
    season: Int?,
    episode: Int?
): Boolean {
    if (e.tmdbId != tmdbId || e.mediaType != mediaType) return false
    // A null season and episode must match null, so a movie entry never matches an episode query.
    return e.season == season && e.episode == episode
}
internal fun mvDoResume(m: IptvModel, saved: MvSaved, hot: Boolean) {
    val reopened = IptvMultiview(m, m.scope)
    // This is captured before a cold resume clears m.current. Without a current channel there is
    // nothing to hand over.
    val handoff = if (hot && m.current != null) m.main else null
    // A cold resume releases the main player; a hot one hands it over to the wall.
    if (!hot) { m.main.stopAndClear(); m.current = null }
    m.mv = reopened; m.numBuf = ""; m.modal = IptvModal.None; m.dismissBanner()
    // With no channel index the wall stays open, empty and with no panes.
    val index = m.index ?: return
    val handoffId = handoff?.channel?.id
    val streams = ArrayList<IptvStream>()
    for ((i, id) in saved.ids.withIndex()) {
        // Panes without a saved group fall back to "All channels".
        val held = saved.groups.getOrNull(i) ?: "All channels"
        val channel = index.byId[id]
        val stream = if (handoff != null && id == handoffId) {
            reopened.bind(handoff); reopened.groups[handoff] = held; reopened.recalls[handoff] = m.recall; handoff
        } else reopened.newPane(held)
        // Only the adopted main player keeps the model's recall.
        if (stream !== handoff) reopened.recalls[stream] = IptvRecall(null, null)
        if (channel == null) {
            reopened.missingIds[stream] = id
            reopened.blocked[stream] = MvBlock.Removed
            if (stream === handoff) reopened.removed[stream] = true
        } else if (stream !== handoff) stream.channel = channel
        streams += stream
    }
    // An unsaved main player joins as an extra pane while the wall has room; otherwise it is released.
    if (handoff != null && handoffId !in saved.ids &&
        streams.size < 4 && streams.size < reopened.deviceCap &&
        (reopened.knownMax == null || streams.size < reopened.knownMax!!)) {
        reopened.bind(handoff)
        reopened.groups[handoff] = m.zapGroup
        reopened.recalls[handoff] = m.recall
        streams += handoff
    } else if (handoff != null && handoffId !in saved.ids) {
        handoff.stopAndClear(); handoff.channel = null
    }
    val active = streams.firstOrNull { reopened.channelIdOf(it) == saved.activeId && reopened.blocked[it] == null }
        ?: streams.firstOrNull { it === handoff } ?: streams.firstOrNull { reopened.blocked[it] == null } ?: streams.first()
    val lastSmall = streams.firstOrNull { reopened.channelIdOf(it) == saved.lastSmallId }
    reopened.st = MvState(streams, active, lastSmall)
    reopened.applyAudio(); reopened.flashPlate(); reopened.flashUsage(); reopened.refreshConn()
    // Panes with a channel start one after another, active first; the main player is left as it is.
    val opening = listOf(active) + streams.filter { it !== active }
    reopened.startSerial(opening.filter { it.channel != null && it !== handoff }, focused = false, countEnd = false)
    if (!reopened.m.prefs.p.getBoolean("mv_hint_seen", false)) reopened.hintPending = true
    reopened.maybeHint()
}

internal fun mahjongSolve(tiles: IntArray, w: Int, h: Int, rng: Random = Random.Default): ArrayList<Pair<Int, Int>>? {
    // Randomized greedy solver: up to 6 tries of removing connectable pairs until the board is clear.
    repeat(6) {
        val grid = tiles.copyOf(); val moves = ArrayList<Pair<Int, Int>>()
        while (true) {
            val all = mahjongMoves(w, h, grid)
            if (all.isEmpty()) break
            // Prefer pairs whose value has only these two tiles left.
            val lastPairs = all.filter { (a, _) -> grid.count { it == grid[a] } == 2 }
            val best = if (lastPairs.isNotEmpty()) lastPairs[rng.nextInt(lastPairs.size)] else all[rng.nextInt(all.size)]
            grid[best.first] = -1; grid[best.second] = -1; moves += best
        }
        // Every cell must be negative, so any tile left means this try failed.
        if (grid.all { it < 0 }) return moves
    }
    return null
}
