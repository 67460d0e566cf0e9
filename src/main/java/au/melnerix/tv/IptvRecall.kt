package au.melnerix.tv

/**
 * Channel recall: [current] is the tuned channel, [previous] the one tuned before it — one slot,
 * not a stack.
 */
data class IptvRecall(val current: String? = null, val previous: String? = null) {

    /** A tune to [id] succeeded: it becomes current and the old current becomes previous. */
    fun onSuccess(id: String): IptvRecall = if (id == current) this else IptvRecall(current = id, previous = current)

    /**
     * One recall step. [flip] is the channel actually playing, if known. When it differs from
     * [current], [current] is reopened and [flip] becomes previous; otherwise [previous] is opened.
     * Returns the channel to open and the next state, or null when there is nothing to open.
     */
    fun recallStep(flip: String?): Pair<String, IptvRecall>? {
        val cur = current
        return when {
            // Example: current A, flip B gives open A, next state current A, previous B.
            flip != null && cur != null && flip != cur -> cur to IptvRecall(current = cur, previous = flip)
            else -> {
                // A previous equal to current is skipped, so recall never reopens the tuned
                // channel.
                val target = previous?.takeIf { it != cur }
                // The state is unchanged here; onSuccess swaps the slots once the tune succeeds.
                if (target == null) null else target to this
            }
        }
    }
}
