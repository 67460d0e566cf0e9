package au.melnerix.tv

import kotlinx.coroutines.delay

// Runs the pending OK action once the press window has passed.
private suspend fun IptvModel.okPressAfterDelay() {
    delay(650)
    runOk(okPress.fire())
}

// Refreshes the clock every 15 seconds.
private suspend fun IptvModel.clockTicker() {
    // The first update waits a full interval; the loop never ends on its own and stops only when
    // the coroutine is cancelled.
    delay(15_000)
    while (true) {
        clock = OdFocus.iptvNow()
        delay(15_000)
    }
}

// Clears the hint once its deadline has passed.
suspend fun IptvModel.expireHint() {
    val rem = hintUntil - System.currentTimeMillis()
    if (rem > 0) {
        delay(rem)
        hintUntil = 0L
    }
}

// Hides the toast after a short while.
suspend fun IptvModel.expireToast() {
    if (toast == null) return
    delay(2_500)
    toast = null
}

// Commits the typed channel number after a pause in input.
suspend fun IptvModel.commitNumBuf() {
    if (numBuf.isEmpty()) return
    delay(1_500)
    commitNumber()
}

// Shows the opening overlay only if the player is still not ready after a short wait.
suspend fun IptvModel.onPlayGen() {
    // Cleared before the wait so the overlay stays hidden for the first 700 ms.
    main.openingShown = false
    delay(700)
    if (!main.playerReady && playError == null && current != null) main.openingShown = true
}

// Clears the banner deadline unless a preview is still showing.
suspend fun IptvModel.runBannerTimer() {
    val rem = bannerUntil - System.currentTimeMillis()
    if (rem <= 0) return
    delay(rem)
    // While a preview is showing the deadline is kept, so the banner stays up.
    if (previewChannel == null) bannerUntil = 0L
}

// Delayed Back: closes the multiview entry or returns to the watching surface.
private suspend fun IptvModel.backPress() {
    delay(650)
    if (backArmed) {
        val ate = when {
            mvEntry != null -> {
                mvEntry = null
                true
            }
            current == null -> false
            surfaceState == IptvSurface.Link && phase is IptvPhase.NeedsLink -> false
            surfaceState != IptvSurface.Watching || modal != IptvModal.None || bannerVisible -> {
                modal = IptvModal.None; numBuf = ""; dismissBanner()
                backStack.clear(); surface = IptvSurface.Watching; true
            }
            else -> false
        }
        // Set only if Back is still armed after the 650 ms wait; true means the press was
        // consumed.
        backFired = ate
    }
}

private suspend fun IptvModel.previewDelay() {
    delay(250)
    commitPreview()
}
