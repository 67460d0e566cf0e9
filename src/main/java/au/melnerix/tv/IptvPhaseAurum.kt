package au.melnerix.tv

/** The IPTV tab's top-level state. */
sealed interface IptvPhaseAurum {
    /**
     * Shown while the lineup is fetched, before it is ready or fails.
     */
    data object Loading : IptvPhaseAurum

    /** A link has to be set up before the lineup can load. */
    data object NeedsLink : IptvPhaseAurum

    /** A failure, with the message to show. */
    data class Error(val message: String) : IptvPhaseAurum

    data class Ready(val lineup: IptvLineup) : IptvPhaseAurum
}
