/*
 * Bundles many no-argument callbacks over one IptvModel into a single Function0, with classId
 * fixed at construction choosing which body runs. Most branches derive a view from the model's
 * index, catalog, lineup and open/closed folder state: lists, maps, sidebar rows or a readiness
 * flag. The remaining branches call handleBack or clear mvEntry. Each call re-reads the model, so
 * a result reflects its state at the moment of invocation. Any classId above 14 other than 1
 * clears mvEntry.
 */
package au.melnerix.tv

internal class IptvModelLambda0(
  private val model: IptvModel,
  private val classId: Int,
) : Function0<Any?> {
  override fun invoke(): Any? {
    when (classId) {
      0 -> {
        val userAgent = model.lineup?.userAgent
        // A blank user agent is returned as null, the same as when there is no lineup.
        return if ((userAgent == null) || userAgent.isBlank()) null else userAgent
      }
      1 -> {
        model.handleBack()
        return Unit
      }
      2 -> {
        val idx = model?.index
        // Picks come only when an index exists and the Live TV rule is shown. A null liveTv list
        // counts as empty, and picks whose channel id is not in byId are dropped.
        return (if ((idx != null) && model.rule.shown("Live TV")) (idx.liveTv ?: emptyList<IptvLtPick>()).mapNotNull { idx.byId[it.channel.id] } else emptyList<IptvLtPick>())
      }
      3 -> {
        val cat = model?.catalog
        return if ((cat == null)) emptyMap<String, List<String>>() else {
          // Groups whose country lookup gives null share a null key, which the sort below puts
          // last.
          val byCountry = cat.visibleGroups.groupBy { iptvGroupCountryCached(it) }
          val counts = byCountry.mapValues { (_, gs) ->
            gs.sumOf { cat.byGroup[it]?.size ?: 0 }
          }
          // False sorts before true, so groups without a country key come last; the rest sort by
          // channel count, largest first, then by name.
          byCountry.keys.sortedWith(compareBy<String?> { k ->
            k == null
          }.thenByDescending { counts[it] }.thenBy { it ?: "" }).associateWith { byCountry.getValue(it) }
        }
      }
      4 -> {
        // The NUL-prefixed keys match the folder row keys that branch 5 builds for multi-group
        // countries.
        return model.countryFolders.keys.mapTo(HashSet<String>()) { "\u0000country:" + it }
      }
      5 -> {
        val cat = model?.catalog
        val idx = model?.index
        if (cat == null) return emptyList<IptvGroupRow>()
        val countByGenre = cat.genreChannels
        val countByCountry = cat.byGroup
        if (idx == null) return emptyList<IptvGroupRow>() else {
          val rows = mutableListOf<IptvGroupRow>()
          // Favourites and Recent rows are always present once both catalog and index exist, even
          // with a count of zero.
          rows += IptvGroupRow("Favourites", "Favourites", model.favList.size, builtIn = true)
          rows += IptvGroupRow("Recent", "Recent", model.recentList.size, builtIn = true)
          // While Live TV is pending the row shows count -1. Otherwise it appears only if the list
          // is non-empty.
          if (model.liveTvPending) rows += IptvGroupRow("Live TV", "Live TV", -1, builtIn = true) else if (model.liveTvList.isNotEmpty()) rows += IptvGroupRow("Live TV", "Live TV", model.liveTvList.size, builtIn = true)
          if (model.rule.shown("Live Sports")) {
            rows += IptvGroupRow("Live Sports", "Live Sports", cat.live.size, builtIn = true)
            if (model.sportsOpen) for ((name, count) in cat.sports) rows += IptvGroupRow("\u0000sport:" + name, name, count, indent = true)
          }
          // Genre rows follow enum order and skip genres with no channels.
          for (gr in IptvGenre.entries.filter { (countByGenre[it]?.isNotEmpty()) == true }) rows += IptvGroupRow(gr.key, gr.label, countByGenre[gr]?.size ?: 0, builtIn = true)
          rows += IptvGroupRow("All channels", "All Channels", cat.visible.size, builtIn = true)
          // peekGroup counts as revealed only when it is one of the catalog's hidden groups.
          val revealedHidden = model.peekGroup.takeIf { it in cat.hiddenGroups }
          if (model.allOpen || (revealedHidden != null)) {
            for ((country, groups) in model.countryFolders) {
              // A single-group country is flattened into that group's own row. A country with
              // groups A (3) and B (5) gets a folder row of 8, plus deeper A and B rows only when
              // the country is in countriesOpen.
              if (groups.size == 1) rows += IptvGroupRow(groups[0], groups[0], countByCountry[groups[0]]?.size ?: 0, indent = true) else {
                rows += IptvGroupRow("\u0000country:" + country, country, groups.sumOf { countByCountry[it]?.size ?: 0 }, indent = true)
                if (country in model.countriesOpen) for (g in groups) rows += IptvGroupRow(g, g, countByCountry[g]?.size ?: 0, indent = true, deep = true)
              }
            }
            if (cat.hiddenGroups.isNotEmpty()) {
              rows += IptvGroupRow("\u0000hidden", "Hidden groups (${cat.hiddenGroups.size})", cat.hiddenGroups.size, indent = true, builtIn = true)
              // The revealed hidden group takes its count from the index's providerCounts, not the
              // catalog's byGroup.
              if (revealedHidden != null) rows += IptvGroupRow(revealedHidden, revealedHidden, idx.providerCounts[revealedHidden] ?: 0, indent = true, tag = "hidden")
            }
          }
          return rows
        }
      }
      6 -> {
        // A pending Live TV group yields an empty list rather than falling back to all channels.
        if ((model.zapGroup == "Live TV") && model.liveTvPending) return emptyList<IptvChannel>() else {
          val direct = model.listFor(model.zapGroup, false)
          // An empty list falls back to every visible channel, except for Favourites and Recent,
          // which stay empty.
          return (direct.ifEmpty { if ((model.zapGroup == "Favourites") || (model.zapGroup == "Recent")) emptyList<IptvChannel>() else model.catalog?.visible ?: emptyList<IptvChannel>() })
        }
      }
      7 -> {
        return model.listFor(model.settledGroup, model.settledGroup == model.peekGroup)
      }
      8 -> {
        return (model.catalogReady && model.visibleProviderGroups.isEmpty())
      }
      9 -> {
        return model.liveEvents.associateBy { it.channelId }
      }
      10 -> {
        val idx = model?.index
        val cat = model?.catalog
        val catFor = model?.catalogFor
        val live = model.lineup
        val indexLineup = model.indexLineup
        val indexGen = model.indexGen
        val wantedGen = model.wantedGen
        // Ready only when the catalog was built for this same index object, the live lineup is the
        // same object the index was built from, and the generations match.
        return (idx != null && cat != null && catFor === idx && live !== null && live === indexLineup && indexGen == wantedGen)
      }
      11 -> {
        return model.listFor(model.gGroup, false).filter { model.eligible(it) }
      }
      12 -> {
        // Maps each channel id to its position in zapList. If an id repeats, the last position
        // wins.
        return model.zapList.withIndex().associate { (i, ch) ->
          (ch.id to i)
        }
      }
      13 -> {
        val idx = model.index
        return (idx?.let { idx ->
          model.favourites.mapNotNull { idx.byId[it] }.sortedWith(compareBy<IptvChannel> { ch -> idx.byId.keys.indexOf(ch.id) }.thenBy { it.name })
        } ?: emptyList<IptvChannel>())
      }
      14 -> {
        val idx = model.index
        return (idx?.let { idx ->
          (model.recentSnapshot ?: model.recentIds).mapNotNull { idx.byId[it] }.filter { model.eligible(it) }
        } ?: emptyList<IptvChannel>())
      }
      15 -> {
        model.mvEntry = null
        return Unit
      }
      16 -> {
        model.mvEntry = null
        return Unit
      }
      17 -> {
        model.mvEntry = null
        return Unit
      }
      else -> {
        model.mvEntry = null
        return Unit
      }
    }
  }
}
