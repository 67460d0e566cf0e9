package au.melnerix.tv

import kotlinx.coroutines.delay

// The browser's focus and scroll: which group row is focused, which group's channels are listed
// (settledGroup), and the place kept per group while the user moves between them.

/** Group rows shown at once; the find row above them takes the tenth (IptvSideMenu). */
private const val GROUP_ROWS = 9

/** Channel rows shown at once. */
private const val CHANNEL_ROWS = 8

/** Focuses group row [i]; with [settle] its channels are listed at once. */
fun setGroup(model: IptvModel, i: Int, settle: Boolean) {
    val rows = model.groupRows
    val row = rows.getOrNull(i) ?: return
    model.bGroupIdx = i
    model.bGroupKey = row.key
    model.bGroupTop = iptvScrollTop(model.bGroupTop, i, GROUP_ROWS, rows.size)
    if (settle) settleGroup(model, row.key)
}

/** Lists [key]'s channels, back at the place the list had when the user last left it. */
fun settleGroup(model: IptvModel, key: String) {
    if (key == model.settledGroup) return
    rememberPosition(model)
    model.settledGroup = key
    @Suppress("UNCHECKED_CAST")
    val (idx, top) = model.groupMemory[key] as? Pair<Int, Int> ?: (0 to 0)
    val n = model.chanList.size
    model.bChanIdx = idx.coerceIn(0, (n - 1).coerceAtLeast(0))
    model.bChanTop = iptvScrollTop(top, model.bChanIdx, CHANNEL_ROWS, n)
}

/** Lists the focused group's channels once focus has rested on its row for 350 ms, as the guide's side rail does. */
suspend fun IptvModel.settleGroup() {
    if (bPane != IptvPane.Groups) return
    val key = groupRows.getOrNull(bGroupIdx)?.key ?: return
    delay(350L)
    settleGroup(this, key)
}

/** Keeps the listed group's focused channel and scroll, for when the user comes back to it. */
fun rememberPosition(model: IptvModel) {
    model.groupMemory[model.settledGroup] = model.bChanIdx to model.bChanTop
}

/** Focuses channel [j] of the list. */
fun focusChannel(model: IptvModel, j: Int) {
    model.bChanIdx = j.coerceIn(0, (model.chanList.size - 1).coerceAtLeast(0))
}

/** From the groups to the focused group's channels; an empty group shows its recovery actions instead. */
fun enterChannels(model: IptvModel) {
    val key = model.groupRows.getOrNull(model.bGroupIdx)?.key
    if (key != null) settleGroup(model, key)
    val n = model.chanList.size
    model.bRecoveryIdx = 0
    model.bPane = if (n == 0) IptvPane.Recovery else IptvPane.Channels
    if (n > 0) {
        focusChannel(model, model.bChanIdx)
        model.bChanTop = iptvScrollTop(model.bChanTop, model.bChanIdx, CHANNEL_ROWS, n)
    }
}

/**
 * Opens the folder that holds [key] (a sport under Live Sports, a provider group under All
 * channels and its country, a hidden group under Hidden groups) and returns its row, or -1.
 */
fun revealGroup(model: IptvModel, key: String): Int {
    val cat = model.catalog
    when {
        iptvSportOfGroup(key) != null -> model.sportsOpen = true
        iptvCountryOfGroup(key) != null -> model.allOpen = true
        cat != null && key in cat.hiddenGroups -> {
            model.allOpen = true
            model.peekGroup = key
        }
        cat != null && key in cat.visibleGroups -> {
            model.allOpen = true
            val country = model.countryFolders.entries.firstOrNull { key in it.value && it.value.size > 1 }?.key
            if (country != null) model.countriesOpen += country
        }
    }
    return model.groupRows.indexOfFirst { it.key == key }
}

/**
 * After the rows or lists change: focus stays on the same group row (else the listed group's),
 * the listed group falls back to the focused row once it no longer exists, indices stay in range,
 * and a channel pane with nothing in it becomes the recovery pane, and back.
 */
fun reconcileBrowser(model: IptvModel) {
    val rows = model.groupRows
    if (rows.isEmpty()) return
    var i = rows.indexOfFirst { it.key == model.bGroupKey }
    if (i < 0) i = rows.indexOfFirst { it.key == model.settledGroup }
    if (i < 0) i = model.bGroupIdx.coerceIn(0, rows.size - 1)
    setGroup(model, i, !model.groupExists(model.settledGroup))
    val n = model.chanList.size
    focusChannel(model, model.bChanIdx)
    model.bChanTop = iptvScrollTop(model.bChanTop, model.bChanIdx, CHANNEL_ROWS, n)
    if (model.bPane == IptvPane.Channels && n == 0) {
        model.bPane = IptvPane.Recovery
        model.bRecoveryIdx = 0
    } else if (model.bPane == IptvPane.Recovery && n > 0) {
        model.bPane = IptvPane.Channels
    }
}

/** Opens the browser on [group]'s channels, first opening the folder that holds it. */
fun jumpToGroup(model: IptvModel, group: String) {
    model.openBrowser()
    var i = model.groupRows.indexOfFirst { it.key == group }
    if (i < 0) i = revealGroup(model, group)
    if (i < 0) i = model.groupRows.indexOfFirst { it.key == "All channels" }
    setGroup(model, i.coerceAtLeast(0), true)
    enterChannels(model)
}

/** The tool rail's TV guide: the listed group, on the focused channel. */
fun openGuideFromBrowser(model: IptvModel) {
    model.openGuide(model.chanList.getOrNull(model.bChanIdx)?.id, model.settledGroup)
}

/** What the browser shows for a group with no channels: a message and the recovery buttons runBrowserOk runs. */
class IptvEmptyState(val header: String, val buttons: List<String>)

/** The empty state of [group], worded as the multiview picker's (IptvMvPicker.empty). */
fun emptyStateFor(model: IptvModel, group: String): IptvEmptyState = when {
    !model.catalogReady -> IptvEmptyState("Loading your channels…", emptyList())
    group == "Live Sports" && model.liveError -> IptvEmptyState("Couldn't update live events.", listOf("Retry", "All channels"))
    group == "Live Sports" -> IptvEmptyState("No live events listed.", listOf("All channels"))
    group == "Favourites" -> IptvEmptyState("Keep your channels here. Hold OK on a channel, then Add favourite.", listOf("All channels"))
    group == "Recent" -> IptvEmptyState("Channels you watch will appear here.", listOf("All channels"))
    group == "Live TV" && model.liveTvPending -> IptvEmptyState("Finding popular channels…", emptyList())
    group == "\u0000hidden" -> IptvEmptyState("Hidden groups aren't listed here.", listOf("Choose a hidden group", "Choose groups"))
    model.allCategoriesHidden -> IptvEmptyState(
        "No channels in your shown groups.", listOf("Choose groups", "Restore defaults", "Choose languages"),
    )
    else -> IptvEmptyState("No channels in this group.", listOf("Find channels", "Choose groups"))
}
