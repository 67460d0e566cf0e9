/*
 * Runs the given resolver on the stored target once invoke is called.
 */
package au.melnerix.tv

internal class PremiumClipInvoke(
    private val resolve: suspend (OdPreviewTarget) -> PreviewStream?,
    private val target: OdPreviewTarget,
) {
    suspend fun invoke() = resolve(target)
}
