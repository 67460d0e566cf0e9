/*
 * Switches the client to another login on the given source, then resets playback, channel, guide,
 * live-event and settings state so the screen reloads for that login.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * switching is set to false only on failure paths here; on success it is left unchanged.
 */
suspend fun IptvAurumRunSetting1(
    player: ExoPlayer,
    prefs: IptvPrefs,
    info: IptvLoginInfo,
    source: String,
    toast: MutableState<String?>,
    switching: MutableState<Boolean>,
    sourceGen: MutableIntState,
    status: MutableState<IptvStatus?>,
    current: MutableState<IptvChannel?>,
    previous: MutableState<IptvChannel?>,
    guide: MutableState<Map<String, List<IptvProgram>>>,
    guideDetail: MutableState<Pair<String, List<IptvProgram>>?>,
    liveEvents: MutableState<List<IptvLiveEvent>>,
    settingsIdx: MutableIntState,
    removeArmed: MutableState<Boolean>,
    reloadToken: MutableIntState,
) {
    try {
        // runCatching turns any login error into null, so it reaches the toast branch below
        // instead of the catch clause.
        val st = runCatching {
            withContext(Dispatchers.IO) {
                IptvClient.useLogin(source, info.loginId)
            }
        }.getOrNull()
        if (st == null) {
            toast.value = "Couldn't switch. Try again."
            switching.value = false
            return
        }
        // Incremented first, so code that keeps an earlier sourceGen value can see that the source
        // changed.
        sourceGen.value++
        status.value = st
        // Stops the old stream before the channel state it belongs to is cleared.
        player.stop()
        current.value = null
        previous.value = null
        guide.value = emptyMap()
        guideDetail.value = null
        liveEvents.value = emptyList()
        // Clearing the saved channel keeps a channel from the old login from being restored.
        prefs.setLastChannel(null)
        settingsIdx.value = 0
        removeArmed.value = false
        // Incrementing reloadToken is the signal to load data for the new login.
        reloadToken.value++
        toast.value = "Now using ${info.label}"
    } catch (e: Exception) {
        // Covers exceptions after a successful login, such as from player.stop or prefs.
        switching.value = false
        throw e
    }
}
