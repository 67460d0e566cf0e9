// SuspendLambda is internal to the Kotlin runtime.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package au.melnerix.tv

import android.util.Log
import androidx.compose.foundation.relocation.BringIntoViewResponderNode
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.node.NodeCoordinator
import androidx.media3.exoplayer.ExoPlayer
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

// Several coroutine bodies share this class; [kind] selects which one runs.
class FuzzySearchSearchCoroutine private constructor(
    private val kind: Int,
    private var query: Any?,
    private var first: Any?,
    private var localHits: Any?,
    private var key: Any?,
    private var title: Any?,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * Kind 1 puts node in first, coordinator in localHits, boundsProvider in key and onParent in
     * title. Query stays null until create stores the scope there.
     */
    constructor(
        node: BringIntoViewResponderNode,
        coordinator: NodeCoordinator,
        boundsProvider: () -> Any?,
        onParent: () -> Any?,
        completion: Continuation<Any?>?,
    ) : this(1, null, node, coordinator, boundsProvider, onParent, completion)

    /**
     * Kind 3 stores events in first, index in localHits, rule in key and languages in title. Query
     * is filled with the scope by create.
     */
    constructor(
        index: IptvIndex,
        events: List<IptvLiveEvent>,
        rule: IptvCategoryRule,
        languages: Set<String>?,
        completion: Continuation<Any?>?,
    ) : this(3, null, events, index, rule, languages, completion)

    /**
     * Kind 6 stores the event in query, events in first, catalog in localHits, model in key and
     * the optional index in title.
     */
    constructor(
        event: SportEvent,
        catalog: IptvCatalog,
        events: List<IptvLiveEvent>,
        model: IptvModel,
        index: IptvIndex?,
        completion: Continuation<Any?>?,
    ) : this(6, event, events, catalog, model, index, completion)

    /**
     * Only this constructor takes an explicit kind, and the primary constructor is private. So
     * kinds 4, 5, 8 and the else branch can be built only here, with each slot holding whatever
     * type that branch casts it to.
     */
    constructor(
        query: Any?,
        first: Any?,
        localHits: Any?,
        key: Any?,
        title: MutableState<*>,
        completion: Continuation<Any?>?,
        kind: Int,
    ) : this(kind, query, first, localHits, key, title, completion)

    /**
     * Kind 2 puts the local list in first and the per-provider results in localHits.
     */
    constructor(
        query: String,
        results: ArrayList<List<IptvStream>?>,
        keyOf: (IptvStream) -> String,
        titleOf: (IptvStream) -> String,
        local: List<IptvStream>,
        completion: Continuation<Any?>?,
    ) : this(2, query, local, results, keyOf, titleOf, completion)

    /**
     * Kind 0 swaps the slots used by kind 2: the provider hits go to first and the local list to
     * localHits.
     */
    constructor(
        query: String,
        hits: List<IptvStream>?,
        keyOf: (IptvStream) -> String,
        titleOf: (IptvStream) -> String,
        local: List<IptvStream>,
        completion: Continuation<Any?>?,
    ) : this(0, query, hits, local, keyOf, titleOf, completion)

    constructor(
        tabs: List<OdTab>,
        visible: MutableState<Boolean>,
        tabIndex: MutableState<Int>,
        focusPending: MutableState<Boolean>,
        selectedId: MutableState<String>,
        completion: Continuation<Any?>?,
    ) : this(7, visible, tabs, tabIndex, focusPending, selectedId, completion)

    /**
     * Each run gets a new instance that shares the same slot references. The lists, states and
     * lambdas are passed through, not duplicated.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        val coroutine = FuzzySearchSearchCoroutine(kind, query, first, localHits, key, title, continuation)
        // These bodies receive their coroutine scope as the lambda receiver.
        if (kind == 1 || kind == 3) {
            coroutine.query = value
        }
        return coroutine
    }

    /**
     * The body runs at once on the new instance, and its return value is passed back directly. The
     * Unit result only satisfies getOrThrow.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as CoroutineScope
        val continuation = p2 as Continuation<Any?>
        return (create(scope, continuation) as FuzzySearchSearchCoroutine).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows any failure handed in on resume before a body can act on stale slots.
        result.getOrThrow()
        return when (kind) {
            // The single provider is wrapped as a one-element list. A null hits list becomes an
            // empty provider view rather than being dropped.
            0 -> {
                val term = query as String
                val hits = first as List<IptvStream>?
                FuzzySearch.merge(
                    term,
                    listOf(hits ?: emptyList()),
                    key as (IptvStream) -> String,
                    title as (IptvStream) -> String,
                    localHits as List<IptvStream>,
                )
            }

            // Two child coroutines are launched on the receiver scope and run independently. The
            // branch's value is the Job from the second launch, not Unit.
            1 -> {
                val scope = query as CoroutineScope
                val node = first as BringIntoViewResponderNode
                val coordinator = localHits as NodeCoordinator
                val boundsProvider = key as () -> Any?
                scope.launch(
                    block = `IptvMultiview$failed$1`(node, coordinator, boundsProvider, null, 9)
                        as suspend CoroutineScope.() -> Unit
                )
                val onParent = title as () -> Any?
                scope.launch(
                    block = `OdScrubSheets$start$1`(node, onParent, null, 8)
                        as suspend CoroutineScope.() -> Unit
                )
            }

            2 -> {
                val term = query as String
                val results = localHits as ArrayList<List<IptvStream>?>
                // The list is pre-sized to the result count, and each null entry becomes an empty
                // list, so positions stay aligned with results. For example, [A, null, B] becomes
                // [A, [], B].
                val providerViews = ArrayList<List<IptvStream>>(results.size)
                for (hits in results) {
                    providerViews.add(hits ?: emptyList())
                }
                FuzzySearch.merge(
                    term,
                    providerViews,
                    key as (IptvStream) -> String,
                    title as (IptvStream) -> String,
                    first as List<IptvStream>,
                )
            }

            // Builds the catalog as an extension on the scope that create stored in query.
            3 -> (query as CoroutineScope).buildIptvCatalog(
                localHits as IptvIndex,
                first as List<IptvLiveEvent>,
                key as IptvCategoryRule,
                title as Set<String>?,
            )

            4 -> {
                val rows = first as List<*>
                val position = key as MutableIntState
                val saved = query as Map<String, Int>
                val current = localHits as MutableState<String>
                // A missing key gives 0. The upper bound is clamped so empty rows still give the
                // range 0..0. For example, saved {news=5} with current "news" and 3 rows gives 2;
                // with no rows it gives 0.
                position.intValue = (saved[current.value] ?: 0).coerceIn(0, max(0, rows.lastIndex))
                // When there are no rows, the title state is also switched off after the position
                // is reset.
                if (rows.isEmpty()) {
                    (title as MutableState<Boolean>).value = false
                }
                Unit
            }

            5 -> {
                val current = key as MutableState<String>
                val active = localHits as MutableState<Boolean>
                // Saves the position only when the state is active and the current key still
                // equals the captured query. A match overwrites any earlier entry for that key.
                if (active.value && current.value == query as String) {
                    val saved = first as MutableMap<String, Int>
                    saved[current.value] = (title as MutableIntState).intValue
                }
                Unit
            }

            6 -> {
                val event = query as SportEvent
                val catalog = localHits as IptvCatalog
                val visible = catalog.visible
                val events = first as List<IptvLiveEvent>
                // The copy takes a snapshot of the guide map, so later changes to guideStore do
                // not reach this matching pass.
                val guide = HashMap((key as IptvModel).guideStore.map)
                val index = title as IptvIndex?
                val byId = index?.byId ?: catalog.visible.associateBy { it.id }
                sportsMatches(event, visible, events, guide, byId, 20)
            }

            7 -> {
                val focusPending = key as MutableState<Boolean>
                val tabIndex = localHits as MutableState<Int>
                val visible = query as MutableState<Boolean>
                if (visible.value) {
                    // A tab index of -1 means no tab is chosen yet. The tab whose id equals
                    // selectedId is picked, or index 0 if none matches. For example, ids [a, b, c]
                    // with "b" give 1, and "z" or an empty tab list gives 0.
                    if (tabIndex.value == -1) {
                        focusPending.value = false
                        val tabs = first as List<OdTab>
                        val selectedId = title as MutableState<String>
                        val found = tabs.indexOfFirst { it.id == selectedId.value }
                        tabIndex.value = if (found < 0) 0 else found
                    }
                }
                // Hiding always clears the pending focus, whatever the tab index is.
                if (!visible.value) {
                    focusPending.value = false
                }
                Unit
            }

            8 -> {
                val mode = query as MutableState<OdMode>
                // Subtitles load only while the mode is Panel; every other mode leaves the player
                // untouched.
                if (mode.value == OdMode.Panel) {
                    `OnDemandPlayerScreen$loadOnlineSubs`(
                        first as MutableState<*>,
                        localHits as ExoPlayer,
                        key as Array<Long>,
                        title as MutableIntState,
                    )
                }
                Unit
            }

            else -> {
                val blocked = query as MutableState<Boolean>
                // Progress is compared after conversion to Long, so a fractional value such as 0.5
                // counts as 0.
                val progress = first as MutableState<Number>
                val flagged = localHits as MutableState<Boolean>
                val pending = key as MutableState<String?>
                // Because && binds tighter than ||, a non-null pending value runs the callback
                // even when blocked is true. Otherwise it needs not blocked and either positive
                // progress or flagged.
                if (!blocked.value && (progress.value.toLong() > 0L || flagged.value) || pending.value != null) {
                    (title as MutableState<() -> Unit>).value.invoke()
                }
                Unit
            }
        }
    }
}
