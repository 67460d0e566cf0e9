package au.melnerix.tv

import androidx.compose.runtime.MutableState

/** Kind 0 forwards to the callback held in [state]; otherwise stores the pair, or null when a part is missing. */
class PremiumBrowseRowClipLambda(private val state: MutableState<Any?>, private val kind: Int) : Function2<String?, Long?, Unit> {
    /**
     * Kind 0 requires state to hold a (String?, Long?) -> Unit, or the cast fails.
     */
    override fun invoke(first: String?, second: Long?) { when (kind) { 0 -> { val f = BILLBOARD_H
    (state.value as (String?, Long?) -> Unit)(first, second) }
        else -> { val pair = if (first != null && second != null) (Pair(first, second)) else null
    val list = OD_TABS
    state.value = pair
} } }
}
