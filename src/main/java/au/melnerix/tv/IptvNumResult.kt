/*
 * Result for a channel number: hidden, no channel with that number, or a channel to tune.
 */
package au.melnerix.tv

sealed interface IptvNumResult {

    data object Hidden : IptvNumResult

    data class NoChannel(val number: Int) : IptvNumResult

    data class Tune(val channel: IptvChannel) : IptvNumResult
}
