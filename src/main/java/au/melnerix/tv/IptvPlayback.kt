package au.melnerix.tv

/** Playback timings shared by the Live TV screens. */
object IptvPlayback {
    /** Unbroken buffering this long shows a pane's "Catching up…" pill, and it shows as long again (MvPaneTimerEffect 0). */
    const val CATCH_UP_LINGER_MS = 700L
}
