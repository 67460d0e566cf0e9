package au.melnerix.tv

/** Group and channel counts per language. */
class IptvLangStats(
    val groups: HashMap<String, Int>,
    val channels: HashMap<String, Int>,
) {
    // Languages sorted by tier, then channel count (most first), then name;
    // "Other / unknown" always last.
    val ordered: List<String> = groups.keys.filterNot { it == "Other / unknown" }
        .sortedWith(compareBy<String>({ iptvLangTier(it) }, { -(channels[it] ?: 0) }, { it })) +
        if (groups.containsKey("Other / unknown")) listOf("Other / unknown") else emptyList()
}
