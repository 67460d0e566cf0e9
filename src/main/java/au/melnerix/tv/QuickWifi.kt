/*
 * Keeps a quick Wi-Fi panel's state in Compose state and updates it from shell commands run on the
 * IO dispatcher. refresh sends the status, saved-network and scan-result queries as one batch, and
 * QuickWifiLambda0 parses the output back into these fields. act runs one command, waits for it to
 * settle, then refreshes. rows builds the visible list from the fields, and move keeps focus
 * inside it.
 */
package au.melnerix.tv

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QuickWifi(val activity: ComponentActivity, val openNetworkSettings: () -> Unit) {
    var open by mutableStateOf(false)
    var focus by mutableIntStateOf(0)
    var loading by mutableStateOf(false)
    var note by mutableStateOf<String?>(null)
    var shell by mutableStateOf(false)
    var enabled by mutableStateOf<Boolean?>(null)
    var connected by mutableStateOf<String?>(null)
    var nets by mutableStateOf<List<WifiNetwork>>(emptyList())
    var saved by mutableStateOf<List<WifiSaved>>(emptyList())
    var confirm by mutableStateOf<String?>(null)
    /**
     * This is a plain field, not Compose state, so changing it causes no recomposition. Each
     * coroutine compares it against the copy it took at launch.
     */
    var generation = 0

    fun refresh(rescan: Boolean) {
        loading = true
        // Order matters: QuickWifiLambda0 reads index 0 as status, 1 as saved networks and 2 as
        // scan results. start-scan goes last and only on a rescan, and its output is never read.
        val cmds = listOfNotNull("cmd wifi status", "cmd wifi list-networks", "cmd wifi list-scan-results",
            if (rescan) "cmd wifi start-scan" else null)
        // With rescan true, the callback leaves loading on and schedules another rescanning
        // refresh 3.5 s later. The scan repeats while the panel stays open and Wi-Fi is not known
        // to be off.
        val then = QuickWifiLambda0(this, rescan, 0)
        val gen = generation
        activity.lifecycleScope.launch {
            val out = withContext(Dispatchers.IO) { runShellBatch(cmds) }
            // Answers from an older generation are dropped.
            if (gen == generation) then(out)
        }
    }

    fun act(settleMs: Long, cmd: String, note: String) {
        loading = true
        this.note = note
        val only = listOf(cmd)
        val gen = generation
        activity.lifecycleScope.launch {
            val out = withContext(Dispatchers.IO) { runShellBatch(only) }
            if (gen != generation) return@launch
            if (out == null) { loading = false; shell = false
                this@QuickWifi.note = "Couldn't get a shell on this TV."; return@launch }
            // settleMs gives the command time to take effect; joining a network passes 7000.
            delay(settleMs)
            if (gen != generation || !open) return@launch
            this@QuickWifi.note = null
            refresh(rescan = true)
        }
    }

    /** After a command: waits [settleMs] for it to take effect, then rescans unless superseded or closed. */
    suspend fun refreshAfterAct(settleMs: Long, gen: Int) {
        delay(settleMs)
        if (gen != generation || !open) return
        note = null
        refresh(rescan = true)
    }

    fun move(delta: Int) {
        confirm = null
        // rows always holds at least the settings row, so the upper bound never drops below 0.
        // With 3 rows, focus 2 and delta +1, focus stays 2. Clearing confirm cancels a pending
        // second OK.
        focus = (focus + delta).coerceIn(0, (rows().size - 1).coerceAtLeast(0))
    }

    /**
     * A row whose key equals confirm shows its second-press prompt. Without a shell, only the
     * final settings row is built.
     */
    fun rows(): List<QuickRow> {
        val list = mutableListOf<QuickRow>()
        if (shell) {
            list += QuickRow(
                "toggle",
                when {
                    confirm == "toggle" -> "OK again to turn Wi-Fi off"
                    enabled == false -> "Wi-Fi is off"
                    else -> "Wi-Fi is on"
                },
                when {
                    confirm == "toggle" -> "Turning it back on needs the TV's own settings"
                    enabled == false -> "OK to turn it on"
                    else -> (connected?.let { "On $it  ·  OK to turn off" }) ?: "Not on a network  ·  OK to turn off"
                },
                0, false)
            // Networks are hidden only when Wi-Fi is known to be off; an unknown state (null)
            // still lists them.
            if (enabled != false) nets.forEach { net ->
                val key = "net:${net.ssid}"
                val isSaved = saved.any { it.ssid == net.ssid }
                list += if (confirm == key) QuickRow(key, "OK again to forget it", net.ssid, net.bars, net.secured)
                else if (net.ssid == connected) QuickRow(key, net.ssid, "Connected", net.bars, net.secured)
                else if (isSaved) QuickRow(key, net.ssid, "Saved  ·  OK to forget", net.bars, net.secured)
                else if (net.secured) QuickRow(key, net.ssid, "OK to join, with its password", net.bars, net.secured)
                else QuickRow(key, net.ssid, "OK to join", net.bars, net.secured)
            }
        }
        list += QuickRow("settings", "Network settings", "The TV's own page", 0, false)
        return list
    }
}

/**
 * The shell command that joins [ssid]: as WPA2 with [password], or as an open network when it is null.
 * Both are single-quoted for the shell, so spaces and quotes in them pass through.
 */
fun connect(ssid: String, password: String?): String {
    // Each quote closes the quoting, adds an escaped quote and reopens, so it's becomes 'it'\''s'.
    fun quoted(s: String) = "'" + s.replace("'", "'\\''") + "'"
    return "cmd wifi connect-network ${quoted(ssid)} " + if (password == null) "open" else "wpa2 ${quoted(password)}"
}
