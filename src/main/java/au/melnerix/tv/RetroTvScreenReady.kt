package au.melnerix.tv

import androidx.media3.common.MediaItem

/** A ready-to-play item together with the schedule position and time it was built for. */
class RetroTvScreenReady(val now: RetroNow, val got: Long, val item: MediaItem)
