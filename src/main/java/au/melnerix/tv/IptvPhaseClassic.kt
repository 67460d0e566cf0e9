package au.melnerix.tv

/** The IPTV tab's top-level state. */
sealed interface IptvPhaseClassic {
    /**
     * Shown while the lineup is fetched, before it is ready or fails.
     */
    data object Loading : IptvPhaseClassic

    /** A link has to be set up before the lineup can load. */
    data object NeedsLink : IptvPhaseClassic

    /** A failure, with the message to show. */
    data class Error(val message: String) : IptvPhaseClassic

    data class Ready(val lineup: IptvLineup) : IptvPhaseClassic
}
