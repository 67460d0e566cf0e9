package au.melnerix.tv

/**
 * GuideTuneRequest is a data class, so two requests are equal only when both channel and group
 * match.
 */
class IptvModel {
    /** A request from the guide to tune to [channel] within [group]. */
    data class GuideTuneRequest(
        val channel: IptvChannel,
        val group: String,
    )
}
