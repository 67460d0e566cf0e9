package au.melnerix.tv

import android.util.Log
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap

class IptvIndex(val channels: ArrayList<IptvChannel>) {
    // Per-stage build time in ms.
    val stageMs = ConcurrentHashMap<String, Long>()

    // Start of the whole build, for the "total" entry.
    private val buildStart = System.nanoTime()

    /**
     * Stages build in declaration order during construction. Later stages read earlier ones, e.g.
     * langStats reads providerGroups, providerCounts and groupLang.
     */
    val byId: Map<String, IptvChannel> = stage("byId") {
        // Double capacity keeps the default 0.75 load factor from forcing a rehash. The last
        // channel with a repeated id wins.
        HashMap<String, IptvChannel>(channels.size * 2).apply { for (c in channels) put(c.id, c) }
    }

    // Playlist row index per channel id.
    val indexById: Map<String, Int> = stage("indexById") {
        HashMap<String, Int>(channels.size * 2).apply {
            // For a repeated id, the later row index overwrites the earlier one.
            var i = 0; for (c in channels) put(c.id, i++)
        }
    }

    // Channels with an assigned number, grouped by it.
    val byNum: Map<Int, List<IptvChannel>> = stage("byNum") {
        // Channels with num 0 or below are left out.
        channels.filter { it.num > 0 }.groupBy { it.num }
    }

    // Distinct groups in playlist order, built-in groups excluded.
    val providerGroups = stage("providerGroups") {
        channels.map { it.group }.distinct().filterNot(::iptvIsBuiltInGroup)
    }

    // Channel count per group.
    val providerCounts = stage("providerCounts") { channels.groupingBy { it.group }.eachCount() }

    // Channels indexed by group, in first-appearance order.
    val byGroupAll: Map<String, List<IptvChannel>> = stage("byGroupAll") {
        LinkedHashMap<String, ArrayList<IptvChannel>>().apply {
            for (c in channels) getOrPut(c.group) { ArrayList() }.add(c)
        }
    }

    // Normalized display names, parallel to [channels].
    val normNames = stage("normNames") {
        channels.map { iptvNorm(it.display) }
    }

    // Live TV picks; null until published.
    var liveTv: List<IptvLtPick>? by mutableStateOf<List<IptvLtPick>?>(null)

    // channel.id -> source country of its Live TV pick (last write wins for a
    // multi-listed channel).
    val liveTvCountry: Map<String, String> by derivedStateOf {
        (liveTv ?: emptyList()).associate { it.channel.id to it.entry.country }
    }

    // Language per provider group.
    val groupLang: Map<String, String> = stage("classify") {
        providerGroups.associateWith { iptvGroupLanguageCached(it) }
    }

    // Per-language group and channel counts over the provider groups.
    val langStats = stage("langStats") {
        val all = providerGroups.map { it to (providerCounts[it] ?: 0) }
        val classified = groupLang
        val gLang = HashMap<String, Int>()
        val cLang = HashMap<String, Int>()
        for ((g, n) in all) {
            val l = classified[g] ?: iptvGroupLanguage(g)
            gLang[l] = (gLang[l] ?: 0) + 1
            cLang[l] = (cLang[l] ?: 0) + n
        }
        IptvLangStats(gLang, cLang)
    }

    // Genre per channel, parallel to [channels].
    val genres: Array<IptvGenre?> = stage("genres") {
        Array<IptvGenre?>(channels.size) { i ->
            val c = channels[i]
            iptvGenre(c.group, c.name)
        }
    }

    /**
     * Runs after every stage initializer above it, so "total" covers all stages.
     */
    init {
        val ms = (System.nanoTime() - buildStart) / 1_000_000
        stageMs["total"] = ms; logStage(ms, "total")
    }

    /** Builds one stage, recording its time in [stageMs] and the log. */
    fun <T> stage(name: String, block: () -> T): T {
        val t = System.nanoTime(); val r = block()
        // Integer division truncates, so a stage under 1 ms records 0.
        val ms = (System.nanoTime() - t) / 1_000_000
        stageMs[name] = ms; logStage(ms, name); return r
    }

    /** Ordered category rows: Live Sports, Live TV (unless known to be empty),
     *  then the provider groups. */
    val categoryRows: List<String> get() = buildList {
        add("Live Sports")
        val lt = liveTv
        // null means the picks are unpublished, so the row stays. It is dropped only once the
        // picks are known to be empty.
        if (lt != null) { if (lt.isNotEmpty()) add("Live TV") }
        else add("Live TV")
        addAll(providerGroups)
    }

    companion object {
        private fun logStage(ms: Long, name: String) {
            // Logging failures are swallowed so they never abort building the index.
            try { Log.d("IptvIndex", "$name: $ms ms") } catch (t: Throwable) {}
        }
    }
}
