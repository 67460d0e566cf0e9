package au.melnerix.tv

/**
 * Inputs and callbacks for starting a stream in a multi-view slot. [needsSlot] is
 * whether this plan's open takes a new slot; [guard], [atLimit], [stopOld],
 * [allowed] and [open] are supplied by the caller, which also re-checks [gen].
 */
internal class MvStartPlan(
    val stream: IptvStream,
    val channelId: String,
    val gen: Int,
    reason: MvStartReason,
    val needsSlot: Boolean,
    val guard: suspend () -> Boolean,
    val atLimit: () -> Boolean = { false },
    val stopOld: (() -> Boolean)? = null,
    val allowed: () -> Boolean = { true },
    val open: () -> Unit,
)
