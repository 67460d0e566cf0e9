package au.melnerix.tv

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

/**
 * Builds the catalogue of [index] under [rule]: the shown channels by group and genre, the hidden
 * ones, and the channels carrying one of [events] (filtered by the Live Sports [languages]), by
 * sport. Runs in the caller's scope, which it checks for cancellation.
 */
fun CoroutineScope.buildIptvCatalog(
    index: IptvIndex,
    events: List<IptvLiveEvent>,
    rule: IptvCategoryRule,
    languages: Set<String>?,
): IptvCatalog {
    val job = coroutineContext[Job]
    val counts = index.providerCounts
    val start = System.nanoTime()
    val liveIds = LinkedHashMap<String, IptvLiveEvent>()
    for (event in events) {
        // A later event for the same channel replaces the earlier one, so liveIds
        // keeps the last event per channel.
        liveIds[event.channelId] = event
    }
    val liveShown = rule.shown("Live Sports")
    val groups = index.providerGroups
    val keys = index.normNames
    val channels = index.channels
    // Capacities are doubled so the sets fill without rehashing.
    val keepByProvider = HashMap<String, Boolean>(counts.size * 2)
    for (provider in counts.keys) {
        keepByProvider[provider] = rule.shown(provider)
    }
    val kept = ArrayList<IptvChannel>(channels.size)
    val keetNames = ArrayList<String>(channels.size)
    val dropped = ArrayList<IptvChannel>()
    val dropNames = ArrayList<String>()
    val seen = HashSet<String>(channels.size * 2)
    val byGenre = HashMap<IptvGenre, ArrayList<IptvChannel>>()
    for ((position, channel) in channels.withIndex()) {
        // Check for cancellation every 4096 channels.
        if ((position and 0xfff) == 0) {
            job?.ensureActive()
        }
        val group = channel.group
        val id = channel.id
        // Groups absent from providerCounts are asked of the rule one channel at a
        // time.
        val keep = keepByProvider[group] ?: rule.shown(channel.group)
        // A channel is kept only if its provider is shown. When "Live Sports" is
        // hidden, it must also carry no live event, so live channels then land in
        // dropped.
        if (keep && (liveShown || !liveIds.containsKey(id))) {
            kept.add(channel)
            keetNames.add(keys[position])
            seen.add(id)
            val genre = index.genres.getOrNull(position)
            if (genre != null) {
                byGenre.getOrPut(genre) { ArrayList() }.add(channel)
            }
        } else {
            dropped.add(channel)
            dropNames.add(keys[position])
        }
    }
    val hiddenGroups = ArrayList<String>()
    for (group in groups) {
        // A lookup miss is null, not false, so groups unknown to providerCounts count
        // as shown. hiddenGroups and shownGroups therefore split groups with nothing
        // left over.
        if (keepByProvider[group] == false) {
            hiddenGroups.add(group)
        }
    }
    val shownGroups = ArrayList<String>()
    for (group in groups) {
        if (keepByProvider[group] != false) {
            shownGroups.add(group)
        }
    }
    val liveChannels = ArrayList<IptvChannel>()
    // Here the first event per channel wins, and events whose channel is not in byId
    // are skipped.
    for (event in events.distinctBy { it.channelId }) {
        val channel = index.byId[event.channelId]
        if (channel != null) {
            liveChannels.add(channel)
        }
    }
    // An empty language set is treated the same as no filter.
    val languageFilter = if (languages == null || languages.isEmpty()) null else languages
    val live: List<IptvChannel> = if (!liveShown) {
        emptyList()
    } else if (languageFilter == null) {
        liveChannels
    } else {
        liveChannels.filter { channel ->
            val language = index.groupLang[channel.group] ?: iptvGroupLanguageCached(channel.group)
            // Channels whose group language is "Other / unknown" always pass the
            // filter.
            languageFilter.contains(language) || language == "Other / unknown"
        }
    }
    val bySport = LinkedHashMap<String, MutableList<IptvChannel>>()
    for (channel in live) {
        val event = liveIds[channel.id]
        // A channel with no event under its own id is filed under "Other".
        val sport = if (event == null) "Other" else event.sport
        bySport.getOrPut(sport) { ArrayList() }.add(channel)
    }
    val sportCounts = ArrayList<Pair<String, Int>>(bySport.size)
    for (entry in bySport.entries) {
        sportCounts.add(entry.key to entry.value.size)
    }
    // Sorted ascending by channel count, with ties broken by sport name. For example,
    // ("Tennis",2) comes before ("Cricket",5) and ("Golf",5).
    val sortedCounts = sportCounts.sortedWith(
        compareBy<Pair<String, Int>>({ it.second }, { it.first })
    )
    val byGroup = LinkedHashMap<String, MutableList<IptvChannel>>()
    for (channel in kept) {
        byGroup.getOrPut(channel.group) { ArrayList() }.add(channel)
    }
    val catalog = IptvCatalog(
        kept, seen, byGroup, live, sortedCounts, bySport, keetNames,
        hiddenGroups, shownGroups, dropped, dropNames, hiddenGroups.toSet(), byGenre,
    )
    // Any logging failure is swallowed so it cannot discard the finished catalog.
    try {
        Log.d("IptvIndex", "catalog: ${(System.nanoTime() - start) / 1000000} ms")
    } catch (e: Throwable) {
    }
    return catalog
}
