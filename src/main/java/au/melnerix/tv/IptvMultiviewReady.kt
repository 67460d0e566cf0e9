/*
 * Timed follow-up steps for the multiview: each suspends for a fixed delay, then updates shared
 * overlay, hint, usage, back-press or number-entry state; some check over first so a closed view
 * is left alone.
 */
package au.melnerix.tv

import androidx.core.content.edit
import kotlinx.coroutines.delay

internal suspend fun IptvMultiview.readyRefreshAfterDelay() {
    delay(12_000)
    if (over) return
    // Fetch errors become null and are ignored; fresh connection data with a max, unless the limit
    // is ignored, resets the learner's bound and suppression.
    track { val c = try { m.fetchConnections() } catch (_: Throwable) { null }; if (c != null && !over) { conn = c; if (c.max != null && !ignoringLimit) { learner.bound = null; learner.suppressing = false; learner.recoveryOwed = false } } }
    flashUsage()
}

internal suspend fun IptvMultiview.readyCommitNumber() {
        delay(1_500)
        commitNumber()
    }

internal suspend fun IptvMultiview.readyHideHintAfterDelay() {
        delay(8_000)
        hintOn = false
    }

internal suspend fun IptvMultiview.readyPlateOff() {
        delay(4_500)
        plateOn = false
    }

internal suspend fun IptvMultiview.readyUsageOff() {
        delay(6_000)
        usageOn = false
    }

internal suspend fun IptvMultiview.readyShowHint() {
        delay(250)
        // Mark the hint as seen only once it is actually shown.
        if (hintPending && !over && ov == MvOverlay.None && picker == null && !checking && expanded == null) {
            hintPending = false
            m.prefs.p.edit { putBoolean("mv_hint_seen", true) }
            hintOn = true
            hintJob?.cancel()
            // Cancelling the old job keeps a single hide timer.
            hintJob = track { delay(8_000); hintOn = false }
        }
    }

internal suspend fun IptvMultiview.readyBackPress() {
        delay(650L)
        if (!backArmed) return      // released early
        backFired = true
        // Held back clears typed digits first; otherwise it closes open overlays, and with none
        // open asks to leave.
        if (numBuf.isNotEmpty()) { numBuf = ""; numJob?.cancel(); clearOverlays(); expanded = null }
        else {
            checkJob?.cancel(); checking = false
            if (ov != MvOverlay.None || expanded != null) { clearOverlays(); expanded = null }
            else push(MvOverlay.Leave, 0)
        }
    }

internal suspend fun IptvMultiview.readyOkPress() {
        delay(650L)
        runOk(okPress.fire())
    }

internal suspend fun IptvMultiview.readyCommitCh() {
        delay(250)
        commitCh()
    }
