/*
 * Runs one of many unrelated suspend tasks, chosen by classId, such as lifecycle-bound tile
 * publishing, scrub-sheet draining, lazy-list scroll animations, concurrent catalog and genre
 * fetches, random index cycling, place-search dialogs, radar frame compositing, a key shake, image
 * loading and channel-flow collection. Each constructor maps a different argument shape onto the
 * same three untyped slots plus index. Each task casts those slots back to the types it expects,
 * so a classId must be paired with the matching kinds of argument or the cast fails at run time.
 * The scope given to invoke is used only by tasks that start child coroutines or poll isActive.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package au.melnerix.tv

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import au.melnerix.tv.tv2.AdvancedSettingsState
import au.melnerix.tv.tv2.Tv2AdvPicker
import coil.RealImageLoader
import coil.request.ImageRequest
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerCoroutine
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.internal.ChannelFlowOperator
import kotlinx.coroutines.isActive
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.withContext

/**
 * Shared coroutine body; [classId] selects which task runs on the captured values.
 */
class TileWatchCoroutine private constructor(
    private val classId: Int,
    val activity: Any?,
    val tileId: Any?,
    val label: Any?,
    private val index: Int,
) : suspend (CoroutineScope) -> Any? {

    /**
     * Only this constructor sets index. It fixes classId 13 and puts frames, the frame list and
     * the radar state into the activity, tileId and label slots.
     */
    constructor(index: Int, frames: RainRadar.Frames, frameList: List<*>, state: RadarState) :
        this(13, frames, frameList, state, index)

    constructor(activity: Any?, tileId: Any?, label: Any?, classId: Int) :
        this(classId, activity, tileId, label, 0)

    constructor(tileId: Any?, label: Any?, classId: Int) :
        this(classId, null, tileId, label, 0)

    constructor(label: Any?, classId: Int) :
        this(classId, null, null, label, 0)

    /**
     * The callback lands in the label slot. Tasks 11 and 12 read it back there as the pick
     * callback and read the query string from tileId.
     */
    constructor(tileId: String, activity: ComponentActivity, onPick: Function<*>, classId: Int) :
        this(classId, activity, tileId, onPick, 0)

    /**
     * Any classId outside 0 to 16 falls through to channel-flow collection. Tasks 6, 8, 13 and 16
     * return a value, and the rest return Unit.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? =
        when (classId) {
            0 -> watchTile()
            1 -> drainScrubKicks()
            2 -> takeScrubManifest()
            3 -> scrollToRowHeader()
            4 -> scrollToIndex()
            5 -> scrollToPreviousRow()
            6 -> loadCategoryPages(scope)
            7 -> keepTileAlive(scope)
            8 -> loadGenres(scope)
            9 -> shuffleIndex(scope)
            10 -> downloadUpdate()
            11 -> pickDashboardPlace()
            12 -> pickSettingsPlace()
            13 -> renderRadarFrame()
            14 -> shakeKeys()
            15 -> scrollToPickerRow()
            16 -> executeImage(scope)
            else -> collectChannelFlow(scope)
        }

    private suspend fun watchTile(): Any? {
        val owner = activity as ComponentActivity
        val id = tileId as String
        val title = label as String
        // This suspends until the owner is destroyed. The block restarts each time the activity
        // reaches STARTED and is cancelled when it drops below, so send repeats on every return to
        // the foreground.
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            send(id, title, true, true)
        }
        return Unit
    }

    private suspend fun drainScrubKicks(): Any? {
        val sheets = label as OdScrubSheets
        // Iterating the kick channel ends when it closes. The closed flag is checked after each
        // received tick, so one last tick can still arrive before the loop stops.
        for (tick in sheets.kick) {
            if (sheets.closed) return Unit
            runCatching { sheets.cutPass() }.exceptionOrNull()?.let {
                // Errors from a pass are dropped so later ticks still run, but cancellation is
                // rethrown so the loop stops with its coroutine.
                if (it is CancellationException) throw it
            }
        }
        return Unit
    }

    private suspend fun takeScrubManifest(): Any? {
        val sheets = tileId as OdScrubSheets
        val fallback = label as OdScrubManifest
        // The sheet's own manifest wins, and the fallback is used only when it is null. Any
        // failure from take is discarded.
        runCatching { sheets.take(sheets.manifest ?: fallback) }
        return Unit
    }

    private suspend fun scrollToRowHeader(): Any? {
        if ((activity as List<*>).isNotEmpty()) {
            // Row 0 maps to item 0 and any other row maps to row + 1, so row 3 scrolls to item 4.
            val row = (label as GridPos).row
            (tileId as LazyListState).animateScrollToItem(if (row == 0) 0 else row + 1)
        }
        return Unit
    }

    private suspend fun scrollToIndex(): Any? {
        // A null target skips scrolling. Otherwise the target is clamped to the list, so 10 with
        // four items scrolls to 3.
        val target = activity as Int?
        if (target != null && (label as List<*>).isNotEmpty()) {
            (tileId as LazyListState).animateScrollToItem(target.coerceIn(0, label.lastIndex))
        }
        return Unit
    }

    private suspend fun scrollToPreviousRow(): Any? {
        val row = (activity as GridPos).row
        // Row 0 or an empty list does nothing. Otherwise row - 1 is clamped, so row 5 with three
        // items goes to 2.
        if (row > 0 && (label as ArrayList<*>).isNotEmpty()) {
            (tileId as LazyListState).animateScrollToItem((row - 1).coerceIn(0, label.lastIndex))
        }
        return Unit
    }

    private suspend fun loadCategoryPages(scope: CoroutineScope): Any? {
        val sources = tileId as List<String>
        val category = label as OdCategory
        // Each source gets two concurrent fetches, for pages 1 and 2. awaitAll fails if any of
        // them throws.
        val pages = sources.flatMap { source ->
            listOf(1, 2).map { page -> scope.async { OdCatalog.fetchPage(source, category, page) } }
        }
        // sortedBy is stable, so sources A and B come back as A1, B1, A2, B2.
        return pages.awaitAll().sortedBy { it.page }
    }

    private suspend fun keepTileAlive(scope: CoroutineScope): Any? {
        val id = tileId as String
        val firstSend = label as Ref.BooleanRef
        try {
            // The first send comes after 5 s and then one follows every 60 s while the scope is
            // active.
            delay(5000L)
            while (scope.isActive) {
                // Only the id "live" gets liveTitle, and every other id gets retroTitle.
                send(id, if (id == "live") liveTitle else retroTitle, true, firstSend.element)
                // The flag lives in a shared Ref, so it is true only for the first send, and
                // whoever else holds the Ref sees it cleared.
                firstSend.element = false
                delay(60000L)
            }
        } finally {
            // The finally block also runs on cancellation. NonCancellable lets the suspending
            // clear complete even though the coroutine is being cancelled.
            withContext(NonCancellable) { clear(id) }
        }
        return Unit
    }

    private suspend fun loadGenres(scope: CoroutineScope): Any? {
        val fetch = label as suspend (String) -> List<CatalogGenre>
        // Both genre lists load concurrently through one with an empty fallback, so a failing type
        // yields an empty list instead of an exception.
        val movieJob = scope.async { one(fetch, "movie", emptyList()) }
        val tvJob = scope.async { one(fetch, "tv", emptyList()) }
        val movie = movieJob.await()
        val tv = tvJob.await()

        val skip = PremiumGenres.SKIP
        val map = LinkedHashMap<String, OdCategory>()
        // The skip set is checked against the raw name before any alias is applied. After
        // aliasing, the key is recomputed, so genres aliased to the same key merge, and a later
        // movie genre overwrites an earlier movie id.
        for (genre in movie) {
            var name = genre.name
            if (!skip.contains(genreKey(name)) && name.isNotBlank()) {
                PremiumGenres.MOVIE_ALIASES[genreKey(name)]?.let { name = it }
                map[genreKey(name)] = OdCategory(name, genre.id, map[genreKey(name)]?.tvGenreId)
            }
        }
        // The TV pass keeps any existing display name and movie id and sets the TV id. A movie
        // "Drama" and a TV " drama" therefore become one category holding both ids.
        for (genre in tv) {
            var name = genre.name
            if (!skip.contains(genreKey(name)) && name.isNotBlank()) {
                PremiumGenres.TV_ALIASES[genreKey(name)]?.let { name = it }
                val existing = map[genreKey(name)]
                map[genreKey(name)] = OdCategory(existing?.name ?: name, existing?.movieGenreId, genre.id)
            }
        }
        // Movie and TV "Animation" also back an "Anime" category unless one already exists.
        val animation = map["animation"]
        // Anime is added only when an animation entry exists, and it copies both of that entry's
        // ids.
        if (animation != null && !map.containsKey("anime")) {
            map["anime"] = OdCategory("Anime", animation.movieGenreId, animation.tvGenreId)
        }
        // false sorts before true, so categories that have a movie id come first, each group
        // ordered by name.
        return map.values.sortedWith(compareBy<OdCategory> { it.movieGenreId == null }.thenBy { it.name })
    }

    private fun genreKey(name: String): String = name.trim().lowercase()

    private suspend fun shuffleIndex(scope: CoroutineScope): Any? {
        val items = tileId as List<*>
        val state = label as MutableIntState
        // With fewer than two items there is no other index to move to, so the task returns at
        // once.
        if (items.size < 2) return Unit
        while (scope.isActive) {
            delay(66L)
            // Always moves to a different index.
            state.intValue = (state.intValue + 1 + Random.nextInt(items.size - 1)) % items.size
        }
        return Unit
    }

    private suspend fun downloadUpdate(): Any? {
        val context = tileId as Context?
        val info = label as UpdateInfo
        // Any failure from the download is discarded, and the task still returns Unit.
        runCatching { UpdateInstaller.download(context!!, info) }
        return Unit
    }

    private suspend fun pickDashboardPlace(): Any? {
        val owner = activity as ComponentActivity
        val query = tileId as String
        // The search gets the untrimmed query, and only the toast message trims it.
        val places = findPlaces(query)
        if (places.isEmpty()) {
            Toast.makeText(owner, "Couldn't find \"" + query.trim() + "\"", Toast.LENGTH_LONG).show()
        } else {
            val names = placeNames(places)
            val onPick = label as (WeatherPlace, String) -> Unit
            // The tapped position indexes both places and names, which share order and length.
            AlertDialog.Builder(owner).setTitle("Which one?")
                .setItems(names) { _, which -> onPick(places[which], names[which]) }
                .setNegativeButton("Cancel", null).show()
        }
        return Unit
    }

    private suspend fun pickSettingsPlace(): Any? {
        val query = tileId as String
        val owner = activity as ComponentActivity
        val places = findPlaces(query)
        if (places.isEmpty()) {
            Toast.makeText(
                owner,
                "Couldn't find \"" + query.trim() + "\" - try the suburb, town or postcode on its own",
                Toast.LENGTH_LONG,
            ).show()
        } else {
            val names = placeNames(places)
            val onPick = label as (WeatherPlace, String) -> Unit
            AlertDialog.Builder(owner).setTitle("Which one?")
                .setItems(names) { _, which -> onPick(places[which], names[which]) }
                .setNegativeButton("Cancel", null).show()
        }
        return Unit
    }

    private suspend fun findPlaces(query: String): List<WeatherPlace> =
        Weather.searchPlaces(query)

    private fun placeNames(places: List<WeatherPlace>): Array<String> =
        places.map { arrayOf(it.city, it.region, it.countryCode).filterNotNull().joinToString(", ") }
            .toTypedArray()

    private fun renderRadarFrame(): Any? {
        val frames = activity as RainRadar.Frames
        val frame = (tileId as List<*>)[index] as RainRadar.Frame
        val state = label as RadarState
        // Tiles are fetched at zoom 7 as 512-px images and drawn at half scale. A tile at left
        // 512, top -256 therefore covers x 256 to 512 and y -128 to 128 on this 608 × 215 bitmap.
        val bitmap = Bitmap.createBitmap(608, 215, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        val tiles = RainRadar.tiles(state.lat, state.lon, 7, 512)
        val urls = tiles.map { frames.host + frame.path + "/512/7/" + it.x + "/" + it.y + "/2/1_0.png" }
        // Decoded images line up by position with tiles. A null entry means that tile is skipped.
        val images = RainRadar.fetchAll(urls) { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
        var drawn = false
        // Tiles are drawn at half size.
        tiles.forEachIndexed { i, tile ->
            val image = images[i]
            if (image != null) {
                canvas.drawBitmap(
                    image,
                    null,
                    Rect(tile.left / 2, tile.top / 2, (tile.left + 512) / 2, (tile.top + 512) / 2),
                    paint,
                )
                drawn = true
            }
        }
        // The frame index is returned with the image so the caller can place it. The image is null
        // when no tile was drawn.
        return Pair(index, if (drawn) bitmap.asImageBitmap() else null)
    }

    private suspend fun shakeKeys(): Any? {
        val offset = tileId as Animatable<Float, AnimationVector1D>
        val trigger = label as MutableIntState
        // A trigger of 0 means no shake. Otherwise six 45 ms tweens of shrinking swing run, about
        // 270 ms in total, and end at 0.
        if (trigger.intValue == 0) return Unit
        for (x in listOf(14f, -12f, 9f, -6f, 3f, 0f)) {
            offset.animateTo(x, tween(45))
        }
        return Unit
    }

    private suspend fun scrollToPickerRow(): Any? {
        val listState = activity as LazyListState
        val state = label as AdvancedSettingsState
        // With a picker open, the list scrolls to the row itself. Otherwise it scrolls two rows
        // above, floored at 0, so row 1 scrolls to 0.
        val target = if (tileId as Tv2AdvPicker? != null) state.rowIndex else maxOf(0, state.rowIndex - 2)
        listState.animateScrollToItem(target)
        return Unit
    }

    private suspend fun executeImage(scope: CoroutineScope): Any? {
        val request = tileId as ImageRequest
        val loader = label as RealImageLoader
        // The load runs as a child of the scope on Main.immediate. await returns its result or
        // rethrows its failure.
        return scope.async(Dispatchers.Main.immediate) { loader.execute(request) }.await()
    }

    private suspend fun collectChannelFlow(scope: CoroutineScope): Any? {
        val collector = tileId as FlowCollector<Any?>
        val operator = label as ChannelFlowOperator<Any?, Any?>
        // The sentinel -3 is replaced with the buffered default. Any other capacity is used as is,
        // with the operator's overflow policy.
        val capacity = if (operator.capacity == -3) Channel.BUFFERED else operator.capacity
        val channel = Channel<Any?>(capacity, operator.onBufferOverflow)
        val producer = ProducerCoroutine(scope.newCoroutineContext(operator.context), channel)
        // With ATOMIC start, the producer body runs even if cancelled before it starts. It sends
        // into the channel, and emitAll forwards every element to the collector until the channel
        // closes.
        producer.start(CoroutineStart.ATOMIC, producer, operator.collectToFun)
        collector.emitAll(producer)
        return Unit
    }

    companion object {
        /** Tries [fetch] twice, 1.5 s apart; returns [fallback] if neither attempt gives a non-empty list. */
        @JvmStatic
        suspend fun <T> one(fetch: suspend (String) -> List<T>, path: String, fallback: List<T>): List<T> {
            for (attempt in 0 until 2) {
                // A thrown exception counts as an empty result, but cancellation is rethrown. A
                // throw followed by an empty list returns the fallback after 1.5 s.
                val result = try {
                    fetch(path)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    emptyList()
                }
                if (result.isNotEmpty()) return result
                if (attempt == 0) delay(1500L)
            }
            return fallback
        }
    }
}
