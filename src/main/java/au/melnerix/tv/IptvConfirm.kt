/*
 * A closed set of confirmable actions, so a when over them can be exhaustive.
 */
package au.melnerix.tv

/**
 * A pending action shown as a confirm popup; Hide keeps the group it applies to.
 */
sealed interface IptvConfirm {
    data class Hide(val group: String) : IptvConfirm
    data object Remove : IptvConfirm
    data object ClearRecent : IptvConfirm
}
