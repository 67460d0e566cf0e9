package au.melnerix.tv

import kotlinx.coroutines.delay

// One-shot coroutine bodies for the stream, the emulator, the IPTV model,
// the on-demand client and quick Wi-Fi, selected by classId.
internal class IptvStreamBeginTask(private val classId: Int, private val gen: Int, private val target: Any) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        return when (classId) {
            0 -> run {
                // Shows the opening screen only if this play is still buffering without an error.
                val stream = target as IptvStream
                delay(700)
                // The 700 ms timer can outlive its play, so it acts only if playGen still equals
                // the generation it was started with.
                if (gen == stream.playGen && !stream.playerReady && stream.playError == null && stream.channel != null) stream.openingShown = true
                return@run
            }
            2 -> run {
                // Sends command 0 and then command 1 to the emulator after short delays.
                val activity = target as GameEmulatorActivity
                delay(60)
                activity.send(0, gen)
                delay(150)
                activity.send(1, gen)
                return@run
            }
            3 -> run {
                // (Re)loads the lineup; a failed refresh of an already loaded index only shows a toast.
                val model = target as IptvModel
                // Without a token, and outside dev mode, it stops at NoSignIn and never calls
                // fetchLineup.
                if (model.token == null && !model.devMode.on) { model.phase = IptvPhase.NoSignIn; model.switching = false; return@run }
                // Only a first load (no index yet) shows Loading and can end in LoadFailed; a
                // refresh keeps the current phase.
                val needFetch = model.index == null
                if (needFetch) model.phase = IptvPhase.Loading
                val result: IptvPhase = try {
                    model.fetchLineup()?.let { l -> if (l.channels.isEmpty()) IptvPhase.Empty(l.label) else IptvPhase.Ready(l) } ?: IptvPhase.NeedsLink
                } catch (e: Exception) {
                    // A failed refresh returns early, so phase, index and phaseIdx stay as they
                    // were.
                    if (needFetch) IptvPhase.LoadFailed else { model.showToast("Couldn't refresh. Try again."); model.switching = false; return@run }
                }
                model.switching = false
                model.phase = result; model.phaseIdx = 0
                // A null lineup means no link: the player and loaded state are torn down and the
                // Link surface is shown.
                if (result is IptvPhase.NeedsLink) { model.mv?.shutdown(); model.index = null; model.catalog = null; model.current = null; model.entered = false; model.main.player.stop(); model.link = null; model.linkError = false; model.surface = IptvSurface.Link }
                // Clearing the index makes the next run a full first load again.
                if (result is IptvPhase.Empty) { model.index = null; model.catalog = null }
                return@run
            }
            4 -> run {
                // Seasons of an on-demand title, or null if the request fails.
                val title = target as String
                return try { OnDemandClient.api.title(title, gen).seasons } catch (e: Exception) { null }
            }
            else -> run {
                // Refreshes the Wi-Fi sheet only if it is still open in the same generation.
                val wifi = target as QuickWifi
                delay(3000)
                if (gen == wifi.generation && wifi.open) wifi.refresh(false)
                return@run
            }
        }
    }
}
