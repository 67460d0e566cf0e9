package au.melnerix.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Coalesces the guide's preview tunes: a tune starts a cooling period, and a request made while
 * cooling is queued in [pending] (replacing any earlier one) and started when the period ends.
 */
class IptvTuneCoalescer(
    /** The model's scope, where the cooling period runs. */
    @JvmField
    val timer: CoroutineScope,
    /** Starts the tune for a request. */
    @JvmField
    val tune: (IptvModel.GuideTuneRequest) -> Unit,
) {
    @JvmField
    var pending: IptvModel.GuideTuneRequest? = null

    @JvmField
    var cooling: Boolean = false

    /**
     * Resets pending and sets cooling before the coroutine is launched and tune is invoked with
     * the request.
     */
    fun start(request: IptvModel.GuideTuneRequest) {
        pending = null
        cooling = true
        timer.launch {
            delay(COOLDOWN_MS)
            cooling = false
            // A request queued while cooling starts now (and cools in turn).
            pending?.let { start(it) }
        }
        tune(request)
    }

    companion object {
        /** The cooling period, the same grace the opening caption gives a new stream. */
        const val COOLDOWN_MS = 700L
    }
}
