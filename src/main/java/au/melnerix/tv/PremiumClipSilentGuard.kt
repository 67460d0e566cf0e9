/*
 * Runs the multiview's silent guard for the stored stream, giving an automatic start reason.
 */
package au.melnerix.tv

internal class PremiumClipSilentGuard(private val multiview: IptvMultiview, private val stream: IptvStream) {
    suspend fun invoke() = multiview.silentGuard(stream, MvStartReason.Auto)
}
