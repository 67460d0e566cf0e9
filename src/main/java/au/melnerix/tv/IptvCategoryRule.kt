package au.melnerix.tv


/** Decides whether a channel group is shown: explicit hide/show sets win over the language rule. */
class IptvCategoryRule(val vis: MergedDispatcher) {
    fun shown(group: String): Boolean {
        // The running set is checked first, so a group in both sets is hidden.
        val explicit: Boolean? = when {
            (vis.runningAsyncCalls as Set<*>).contains(group) -> false
            (vis.readyAsyncCalls as Set<*>).contains(group) -> true
            else -> null
        }
        if (explicit != null) return explicit
        // Only groups in neither set reach the language rule.
        return vis.byLanguage(group)
    }
}
