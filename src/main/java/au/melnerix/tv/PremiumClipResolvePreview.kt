/*
 * Resolves the stored target through the given resolver, and returns null without calling it when
 * the target is null.
 */
package au.melnerix.tv

internal class PremiumClipResolvePreview(
    private val target: OdPreviewTarget?,
    private val resolve: suspend (OdPreviewTarget) -> PreviewStream?,
) {
    suspend fun invoke(): PreviewStream? {
        val t = target ?: return null
        return resolve(t)
    }
}
