package au.melnerix.tv

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.text.SimpleDateFormat
import java.util.Locale

/** The old looks' actions behind IptvScreen and its key handler (IptvScreenKeyHandler). */

/** A sport with the number of its events live now, shown under the "Live Sports" group. */
data class InFocusGroup(val sport: String, val count: Int)

/** The search keyboard: the VOICE row, six rows of six letters and digits, then SPACE / DELETE / CLEAR. */
val KB_ROWS: List<List<String>> = OdFocus.iptvKbRows(true)

/** "8:30pm" once lowercased. */
val timeAmPmFmt = SimpleDateFormat("h:mma", Locale.getDefault())

/** The guide grid shows this many seconds from guideStart. */
const val GUIDE_SPAN = 5400L

/** [t] (seconds) down to its half hour. */
fun floorTo(t: Long): Long = t - Math.floorMod(t, 1800L)

/** Puts the guide cursor at [t]; the window moves only when [t] falls outside it. */
fun guideMoveTo(guideFocusT: MutableLongState, guideStart: MutableLongState, t: Long) {
    guideFocusT.longValue = t
    if (t < guideStart.longValue || t >= guideStart.longValue + GUIDE_SPAN) guideStart.longValue = floorTo(t)
}

/** Whether category [row] shows: ticked in opt-in mode, else not hidden. */
fun categoryShown(
    categoriesOptIn: MutableState<Boolean>,
    explicitCategories: MutableState<Set<String>>,
    hiddenCategories: MutableState<Set<String>>,
    row: String,
): Boolean = if (categoriesOptIn.value) row in explicitCategories.value else row !in hiddenCategories.value

/** Settings row [idx] to its action; with a standby login row 0 is the switch (-1) and the rest move down one. */
fun settingsLogicalIndex(idx: Int, hasStandby: Boolean): Int = if (hasStandby) idx - 1 else idx

/** The channels of list group [group]. */
fun channelsIn(
    visibleLiveChannels: List<IptvChannel>,
    groupsSportSet: Set<String>,
    channels: List<IptvChannel>,
    visibleChannels: List<IptvChannel>,
    visibleProviderChannels: Map<String, List<IptvChannel>>,
    liveById: Map<String, IptvChannel>,
    favourites: MutableState<Set<String>>,
    group: String,
): List<IptvChannel> = when {
    group == "Favourites" -> channels.filter { it.id in favourites.value }
    group == "Live Sports" -> visibleLiveChannels
    group == "All Channels" -> visibleChannels
    // a sport's group holds the channels showing it live now
    group in groupsSportSet -> (visibleProviderChannels[group] ?: emptyList()).filter { it.id in liveById }
    else -> visibleProviderChannels[group] ?: emptyList()
}

/** Down from the group row into its channels, at the position remembered for the group. */
fun enterChannels(
    listGroup: String,
    groupPos: MutableMap<String, Int>,
    settledGroup: MutableState<String?>,
    visibleLiveChannels: List<IptvChannel>,
    groupsSportSet: Set<String>,
    channels: List<IptvChannel>,
    visibleChannels: List<IptvChannel>,
    visibleProviderChannels: Map<String, List<IptvChannel>>,
    liveById: Map<String, IptvChannel>,
    favourites: MutableState<Set<String>>,
    listInChannels: MutableState<Boolean>,
    listChanIdx: MutableIntState,
) {
    val members = channelsIn(visibleLiveChannels, groupsSportSet, channels, visibleChannels, visibleProviderChannels, liveById, favourites, listGroup)
    // special rows and empty groups have nothing to enter
    if (listGroup.startsWith("\u0000") || members.isEmpty()) return
    settledGroup.value = listGroup
    listChanIdx.intValue = (groupPos[listGroup] ?: 0).coerceIn(0, members.lastIndex)
    listInChannels.value = true
}

/** Opens the channel list on the zap group, with the playing channel focused when it is in it. */
fun openList(
    groups: List<String>,
    visibleSportCounts: Map<String, Int>,
    sportCounts: List<InFocusGroup>,
    groupPos: MutableMap<String, Int>,
    zapGroup: MutableState<String>,
    categoriesOptIn: MutableState<Boolean>,
    explicitCategories: MutableState<Set<String>>,
    hiddenCategories: MutableState<Set<String>>,
    sportsOpen: MutableState<Boolean>,
    listGroupIdx: MutableIntState,
    settledGroup: MutableState<String?>,
    visibleLiveChannels: List<IptvChannel>,
    groupsSportSet: Set<String>,
    channels: List<IptvChannel>,
    visibleChannels: List<IptvChannel>,
    visibleProviderChannels: Map<String, List<IptvChannel>>,
    liveById: Map<String, IptvChannel>,
    favourites: MutableState<Set<String>>,
    current: MutableState<IptvChannel?>,
    listChanIdx: MutableIntState,
    listInChannels: MutableState<Boolean>,
    overlay: MutableState<OverlayAurum>,
) {
    val group = zapGroup.value
    // a sport group is listed only while Live Sports is open and the sport has events on now
    if (group in visibleSportCounts && sportCounts.any { it.sport == group }) sportsOpen.value = true
    // a hidden category can't be the list's starting group
    val shown = group !in visibleProviderChannels || categoryShown(categoriesOptIn, explicitCategories, hiddenCategories, group)
    val gi = groups.indexOf(group)
    if (gi < 0 || !shown) {
        listGroupIdx.intValue = groups.indexOfFirst { !it.startsWith("\u0000") }.coerceAtLeast(0)
        listInChannels.value = false
        overlay.value = OverlayAurum.List
        return
    }
    listGroupIdx.intValue = gi
    val members = channelsIn(visibleLiveChannels, groupsSportSet, channels, visibleChannels, visibleProviderChannels, liveById, favourites, group)
    val at = members.indexOfFirst { it.id == current.value?.id }
    listChanIdx.intValue = if (at >= 0) at else (groupPos[group] ?: 0).coerceIn(0, maxOf(0, members.lastIndex))
    settledGroup.value = group
    listInChannels.value = members.isNotEmpty()
    overlay.value = OverlayAurum.List
}

/** Opens the guide on the playing channel's row, at now. */
fun openGuide(
    guideChannels: List<IptvChannel>,
    current: MutableState<IptvChannel?>,
    guideRow: MutableIntState,
    guideFocusT: MutableLongState,
    guideStart: MutableLongState,
    overlay: MutableState<OverlayAurum>,
) {
    guideRow.intValue = guideChannels.indexOfFirst { it.id == current.value?.id }.coerceAtLeast(0)
    val now = OdFocus.iptvNow()
    guideFocusT.longValue = now
    guideStart.longValue = floorTo(now)
    overlay.value = OverlayAurum.Guide
}

/** Opens search on the keyboard; [searchFrom] records that it was opened from the list. */
fun openSearch(
    overlay: MutableState<OverlayAurum>,
    searchFrom: MutableState<Boolean>,
    searchInResults: MutableState<Boolean>,
    resIdx: MutableIntState,
) {
    searchFrom.value = overlay.value == OverlayAurum.List
    searchInResults.value = false
    resIdx.intValue = 0
    overlay.value = OverlayAurum.Search
}

/** An on-screen key of the search keyboard; VOICE starts speech recognition. */
fun pressKey(
    voiceLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    toast: MutableState<String?>,
    searchQuery: MutableState<String>,
    key: String,
) {
    if (key == "VOICE") {
        try {
            voiceLauncher.launch(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_PROMPT, "Say a channel"),
            )
        } catch (e: ActivityNotFoundException) {
            toast.value = "Voice search isn't available. Use the keyboard."
        }
    } else {
        searchQuery.value = OdFocus.iptvApplyKey(searchQuery.value, key)
    }
}

/** Loads [channel]'s URL (or its alternate) into the player: the channel's or the playlist's user agent, Referer, HLS. */
fun startAurumStream(
    lineup: IptvLineup,
    player: ExoPlayer,
    context: Context,
    useAlt: MutableState<Boolean>,
    forceHls: MutableState<Boolean>,
    channel: IptvChannel,
) {
    val url = (if (useAlt.value) channel.altUrl else null) ?: channel.url
    // the alternate URL is always HLS
    val hls = forceHls.value || (useAlt.value && channel.altUrl != null) || channel.hls
    val dsf = DefaultHttpDataSource.Factory()
        .setUserAgent(channel.userAgent ?: lineup.userAgent)
        .setAllowCrossProtocolRedirects(true)
    channel.referer?.let { dsf.setDefaultRequestProperties(mapOf("Referer" to it)) }
    val item = MediaItem.Builder().setUri(url).setMimeType(if (hls) MimeTypes.APPLICATION_M3U8 else null).build()
    player.stop()
    player.clearMediaItems()
    player.setMediaSource(DefaultMediaSourceFactory(context).setDataSourceFactory(dsf).createMediaSource(item))
    player.prepare()
    player.play()
}

/** Plays [ch]: remembers it as the last channel, resets the retry state and fallbacks, bumps playGen. */
fun tune(
    prefs: IptvPrefs,
    current: MutableState<IptvChannel?>,
    previous: MutableState<IptvChannel?>,
    playGen: MutableIntState,
    playError: MutableState<String?>,
    attempt: MutableIntState,
    useAlt: MutableState<Boolean>,
    forceHls: MutableState<Boolean>,
    lineup: IptvLineup?,
    player: ExoPlayer,
    context: Context,
    bannerUntil: MutableLongState,
    ch: IptvChannel,
    showBanner: Boolean,
) {
    val was = current.value
    if (was != null && was.id != ch.id) previous.value = was
    current.value = ch
    prefs.setLastChannel(ch.id)
    // pending retries of the old attempt are dropped
    playGen.intValue++
    playError.value = null
    attempt.intValue = 0
    useAlt.value = false
    forceHls.value = false
    if (lineup != null) startAurumStream(lineup, player, context, useAlt, forceHls, ch)
    if (showBanner) bannerUntil.longValue = System.currentTimeMillis() + 4500
}

/** Channel up/down through [zapList], wrapping; off the list it starts from the first entry. */
fun zap(
    zapList: List<IptvChannel>,
    channels: List<IptvChannel>,
    current: MutableState<IptvChannel?>,
    prefs: IptvPrefs,
    previous: MutableState<IptvChannel?>,
    playGen: MutableIntState,
    playError: MutableState<String?>,
    attempt: MutableIntState,
    useAlt: MutableState<Boolean>,
    forceHls: MutableState<Boolean>,
    lineup: IptvLineup?,
    player: ExoPlayer,
    context: Context,
    bannerUntil: MutableLongState,
    delta: Int,
) {
    val list = zapList.ifEmpty { channels }
    if (list.isEmpty()) return
    val i = list.indexOfFirst { it.id == current.value?.id }
    val next = if (i < 0) list.first() else list[(i + delta).mod(list.size)]
    tune(prefs, current, previous, playGen, playError, attempt, useAlt, forceHls, lineup, player, context, bannerUntil, next, true)
}
