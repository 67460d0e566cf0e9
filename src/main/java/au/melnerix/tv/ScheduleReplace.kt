package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ScheduleReplace {

    suspend fun replace(multiview: IptvMultiview, stream: IptvStream, id: String, reason: MvStartReason, netNew: Boolean, group: String) {
        delay(200)
        // The delay lets the slots change, so recheck that the stream is still slotted and the
        // multiview is not over.
        if (stream !in multiview.st.slots || multiview.over) return
        // A stream that is already open and was ready once, or one held back, needs no fresh start
        val keptWarm = stream.open && stream.everReady || stream in multiview.held
        val guardReason = reason
        val gTail = netNew
        // Only a stream that is not kept warm asks for a fresh start.
        val out = multiview.coord.startVia(multiview.plan(stream, id, guardReason, !keptWarm, gTail, check = { !gTail || multiview.silentGuard(stream, guardReason) }, onStart = { s, _ -> multiview.groups[s] = group }))
        if (out == MvStartResult.Started) multiview.save()
        else if (out == MvStartResult.Refused) { multiview.m.showToast("No stream is free for that channel right now.") }
    }

    internal suspend fun refresh(netNew: Boolean, confirm: MutableState<String?>, editGroup: MutableState<List<EditMenuItem>>, ctx: Context, edit: MutableState<List<Any?>>) {
        if (!netNew) {
            closeEditMenu(confirm, editGroup)
            return
        }
        // Assets load on Dispatchers.Default, and edit is set only once loading returns.
        // The launchable apps (ServerAssets.loadFocus), as the settings overlay lists them.
        edit.value = withContext(Dispatchers.Default) {
            ServerAssets.loadFocus(ctx)
        }
    }
}
