/*
 * Phases of getting a lineup: needs a link, loading, failed, no sign-in, empty with a label, or
 * ready.
 */
package au.melnerix.tv

sealed interface IptvPhase {
    data object NeedsLink : IptvPhase
    data object Loading : IptvPhase
    data object LoadFailed : IptvPhase
    data object NoSignIn : IptvPhase

    data class Empty(val label: String) : IptvPhase
    data class Ready(val lineup: IptvLineup) : IptvPhase
}
