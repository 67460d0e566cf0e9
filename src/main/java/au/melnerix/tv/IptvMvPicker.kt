/*
 * Holds the state of a channel picker for adding a multiview tile or replacing one. Compose state
 * fields track focus, the open group, the channel cursor and its scroll top. The channel list is
 * derived on every read, from a group opened through Find group or else from a fixed group key.
 * Construction picks the starting group, and showGroup and restoreGroup switch groups while saving
 * and reloading cursor positions in mv.pickMem. Typed digits commit to a channel jump after a 1.5
 * second pause, and runSearch filters the catalog on a background dispatcher.
 */
package au.melnerix.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The picker's list when it has no channels to show: a header and its action rows. */
class IptvMvEmpty(val header: String, val lines: List<MvRow>)

/**
 * Channel picker for adding a multiview tile or replacing one: a group list,
 * the channels of the chosen group, channel-number entry and search.
 */
class IptvMvPicker(
    target: IptvStream?,
    val mv: IptvMultiview,
    openSearch: Boolean,
) {
    val target: IptvStream? = target
    /**
     * Prefixes memKey, so add and replace keep separate remembered positions for the same group.
     */
    val purpose = if (target == null) "add" else "replace"
    var focus by mutableStateOf(MvPickFocus.Channels)
    var sub by mutableStateOf(MvPickSub.None)
    var groupKey by mutableStateOf("All channels")
    var groupIdx by mutableIntStateOf(0)
    var chanIdx by mutableIntStateOf(0)
    var chanTop by mutableIntStateOf(0)
    /**
     * Set only by restoreGroup for a non-fixed group, which also sets groupKey to "". While it is
     * non-null, chans reads from it.
     */
    var foundGroup by mutableStateOf<String?>(null)
    var foundLabel by mutableStateOf<String?>(null)
    var searching by mutableStateOf(false)
    val searchKb = IptvKb(true)
    val findKb = IptvKb(false)
    var results by mutableStateOf<List<IptvChannel>>(emptyList())
    var numBuf by mutableStateOf("")
    /**
     * The pending number commit. Each new digit cancels and replaces it, and commitNumber cancels
     * it too.
     */
    var numJob: Job? = null
    /**
     * Cursor over the empty-state rows; showGroup resets it to 0.
     */
    var emptyIdx: Int = 0

    init {
        // Ids of channels already in slots; mapNotNull drops slots with no channel. Only the add
        // path uses these, to skip channels already shown.
        val onScreen = mv.st.slots.mapNotNull(mv::channelIdOf).toSet()
        if (target != null) {
            // Replace: show the slot's group and land on its channel.
            if (mv.groups[target]?.let { restoreGroup(it, null) } != true) groupKey = "All channels"
            val i = chans.indexOfFirst { it.id == target.channel?.id }
            if (i >= 0) chanIdx = i
        } else {
            // Add: resume where you left off, else the first group with a channel not yet on screen.
            val last = mv.lastAddGroup
            if (!(last?.let { restoreGroup(it.first, it.second) } ?: false)) {
                run pick@{
                    // GROUP_KEYS are tried in order. For example, if every Favourites channel is
                    // already on screen but Recent has one that is not, the picker opens Recent at
                    // that channel's index.
                    for (k in GROUP_KEYS) {
                        if (k == "Live Sports" && !mv.m.rule.shown("Live Sports")) continue
                        val i = mv.m.listFor(k, false).indexOfFirst { it.id !in onScreen }
                        if (i >= 0) {
                            groupKey = k
                            chanIdx = i
                            return@pick
                        }
                    }
                    // No group had a free channel, so chanIdx stays at 0.
                    groupKey = "All channels"
                }
            }
        }
        // For a found group, groupKey is "", so the cursor lands on the Find group row.
        groupIdx = groups.indexOfFirst { it.first == groupKey }.coerceAtLeast(0)
        // Runs after chanIdx is final, so the scroll top matches the cursor even when restoreGroup
        // copied a stored top as is.
        chanTop = iptvScrollTop(chanTop, chanIdx, 6, chans.size)
        if (openSearch) {
            sub = MvPickSub.Search
            focus = MvPickFocus.Search
        }
    }

    // Group keys paired with their labels; the "" key opens Find group.
    val groups: List<Pair<String, String>>
        get() = buildList {
            // The list is rebuilt on each read, so its rows, and what groupIdx points at, shift
            // when Live Sports visibility or the Live TV state changes.
            if (mv.m.rule.shown("Live Sports")) add("Live Sports" to "Live Sports")
            add("Favourites" to "Favourites")
            add("Recent" to "Recent")
            // Live TV is listed while it is still loading, so empty() can show its progress text.
            if (mv.m.liveTvPending || mv.m.liveTvList.isNotEmpty()) add("Live TV" to "Live TV")
            add("All channels" to "All channels")
            add("" to "Find group")
        }
    /**
     * With no found group, a groupKey of "" (the Find group row) yields an empty list.
     */
    val chans: List<IptvChannel>
        get() = foundGroup?.let { mv.m.listFor(it, false) }
            ?: if (groupKey.isEmpty()) emptyList() else mv.m.listFor(groupKey, false)

    /**
     * Returns null when there are channels to show. Order matters: an unready catalog wins over
     * every group case, and Live Sports with an error offers Retry before All channels.
     */
    fun empty(): IptvMvEmpty? {
        val m = mv.m
        val all = MvRow("All channels", true) { showGroup("All channels") }
        return when {
            // A found group shows nothing while the catalog is still loading.
            chans.isNotEmpty() || (foundGroup != null && !m.catalogReady) -> null
            !m.catalogReady -> IptvMvEmpty("Loading your channels…", emptyList())
            groupKey == "Live Sports" && m.liveError -> IptvMvEmpty(
                "Couldn't update live events.",
                listOf(MvRow("Retry list", true) { retryLive(mv.m) }, all),
            )
            groupKey == "Live Sports" -> IptvMvEmpty("No live events listed.", listOf(all))
            groupKey == "Favourites" -> IptvMvEmpty(
                "Keep your channels here. Hold OK on a channel, then Add favourite.",
                listOf(all),
            )
            groupKey == "Recent" -> IptvMvEmpty("Channels you watch will appear here.", listOf(all))
            groupKey == "Live TV" && m.liveTvPending -> IptvMvEmpty("Finding popular channels…", emptyList())
            // Here a link to All channels would reopen the same empty list, so Close is offered
            // instead.
            groupKey == "All channels" && m.allCategoriesHidden -> IptvMvEmpty(
                "No channels in your shown groups. Change groups in MELNERIX Live settings.",
                listOf(MvRow("Close", true) { mv.back() }),
            )
            else -> IptvMvEmpty("No channels in this group.", listOf(all))
        }
    }

    fun foundItems(): List<IptvGroupRow> {
        val m = mv.m
        val cat = m.catalog
        // Sport rows use their key as label and their catalog count. Provider rows count byGroup
        // entries, or 0 when the catalog is null.
        val sport = (cat?.sports ?: emptyList()).map { (key, count) ->
            IptvGroupRow(key, key, count)
        }
        val provider = m.visibleProviderGroups.map { group ->
            IptvGroupRow(group, group, cat?.byGroup?.get(group)?.size ?: 0)
        }
        val all = sport + provider
        // Empty tokens from repeated spaces are dropped. For "news  uk", a group matches only if
        // its normalised label contains both normalised tokens.
        val toks = findKb.query.split(' ').map(::iptvNorm).filter { it.isNotEmpty() }
        return if (toks.isEmpty()) all else all.filter { g -> toks.all { iptvNorm(g.label).contains(it) } }
    }

    fun moveChan(delta: Int) {
        if (chans.isEmpty()) return
        // Clamped to the list. For example, index 2 moved by -5 gives 0.
        chanIdx = (chanIdx + delta).coerceIn(0, chans.lastIndex)
        chanTop = iptvScrollTop(chanTop, chanIdx, 6, chans.size)
    }

    fun appendDigit(d: Char) {
        numBuf = iptvNumAppend(numBuf, d)
        numJob?.cancel()
        // Each digit re-arms the pause after which the number is committed.
        numJob = mv.m.scope.launch {
            delay(1500)
            commitNumber()
        }
    }

    fun commitGroup() {
        // Null when groupIdx is past the current groups list.
        when (groups.getOrNull(groupIdx)?.first) {
            null -> return
            "" -> sub = MvPickSub.FindGroup
            else -> showGroup(groups[groupIdx].first)
        }
    }

    fun remember() {
        // A found group is saved under its own key. The bare Find group row (key "") saves
        // nothing.
        val key = foundGroup ?: groupKey
        if (key.isNotEmpty()) {
            mv.pickMem[memKey(key)] = chanIdx to chanTop
            // Add mode only: resume here next time.
            if (target == null) mv.lastAddGroup = key to foundLabel
        }
    }

    fun showGroup(key: String) {
        // Runs before the fields change, so the outgoing group's position is stored under its own
        // key.
        remember()
        foundGroup = null
        foundLabel = null
        groupKey = key
        groupIdx = groups.indexOfFirst { it.first == key }.coerceAtLeast(0)
        val remembered = mv.pickMem[memKey(key)]
        // A remembered index of 40 in a group now holding 10 channels becomes 9; an empty group
        // gives 0.
        chanIdx = (remembered?.first ?: 0).coerceIn(0, (chans.size - 1).coerceAtLeast(0))
        chanTop = if (remembered != null) iptvScrollTop(remembered.second, chanIdx, 6, chans.size) else 0
        emptyIdx = 0
        focus = MvPickFocus.Channels
    }

    fun restoreGroup(key: String, label: String?): Boolean {
        // Fixed group keys take priority. Any other key must exist in the model to open as a found
        // group.
        if (key != "" && groups.any { it.first == key }) {
            groupKey = key
            foundGroup = null
            foundLabel = null
        } else if (!mv.m.groupExists(key) || key == "") {
            return false
        } else {
            foundGroup = key
            groupKey = ""
            foundLabel = label ?: iptvKeyLabel(key)
        }
        // Checked after the fields are set because chans reads them. groupKey is not reset here,
        // so the caller handles the fallback.
        if (chans.isEmpty()) {
            // Nothing to show: drop the found group and report failure.
            foundGroup = null
            foundLabel = null
            return false
        }
        val remembered = mv.pickMem[memKey(key)]
        chanIdx = (remembered?.first ?: 0).coerceIn(0, chans.lastIndex)
        chanTop = remembered?.second ?: 0
        return true
    }

    /**
     * For example, "replace" and "Favourites" give "replaceFavourites".
     */
    fun memKey(key: String) = "$purpose$key"

    // Jumps to the typed channel number.
    fun commitNumber() {
        val m = mv.m
        numJob?.cancel()
        // An empty or non-numeric buffer is treated as 0.
        val n = numBuf.toIntOrNull() ?: 0
        numBuf = ""
        // Without an index the buffer is still cleared, but nothing else happens.
        val idx = m.index ?: return
        when (val r = iptvResolveNumber(n, idx.byNum[n]) { n in 1..9 }) {
            is IptvNumResult.Tune -> {
                // Land on the channel in the list.
                sub = MvPickSub.None
                var i = chans.indexOfFirst { it.id == r.channel.id }
                if (i < 0) {
                    // Not in this group: look in All channels.
                    showGroup("All channels")
                    i = chans.indexOfFirst { it.id == r.channel.id }
                }
                if (i >= 0) {
                    chanIdx = i
                    chanTop = iptvScrollTop(chanTop, i, 6, chans.size)
                    focus = MvPickFocus.Channels
                } else {
                    m.showToast("That group is hidden")
                }
            }
            is IptvNumResult.NoChannel -> m.showToast("No channel $n")
            IptvNumResult.Hidden -> m.showToast("That group is hidden")
        }
    }

    // Debounced search over the visible channels, then the unlisted ones, capped at 300 results.
    suspend fun runSearch(q: String) {
        val m = mv.m
        val setResults = { list: List<IptvChannel> -> results = list }
        val setSearching = { on: Boolean -> searching = on }
        val c = m.catalog
        when {
            q.isBlank() || c == null -> {
                setResults(emptyList()); setSearching(false)
            }
            else -> run {
                setSearching(true)
                // If the coroutine is cancelled during this wait, no search work runs.
                delay(200L)
                // These model values are read here, before the switch to Dispatchers.Default.
                val store = m.guideStore
                val ev = m.liveById
                val now = m.clock
                val hits = withContext(Dispatchers.Default) {
                    val nowTitle = { ch: IptvChannel -> iptvNowTitle(ch, ev, store, now) }
                    val found = iptvSearch(q, c.visible, c.normNames, nowTitle)
                    // For example, 280 visible hits leave room for at most 20 unlisted ones. At
                    // 300 or more, the unlisted channels are not searched.
                    if (found.size < 300) {
                        found + iptvSearch(q, c.unlisted, c.unlistedNames, nowTitle)
                            .take(300 - found.size)
                    } else found
                }
                setResults(hits)
                // Clamp only; the selection stays where it is.
                setSearching(false)
                // With no hits, the index becomes 0.
                if (searchKb.inResults) searchKb.idx = searchKb.idx.coerceIn(0, (hits.size - 1).coerceAtLeast(0))
            }
        }
    }
}
