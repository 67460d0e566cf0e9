/*
 * Hands a preview target to whatever resolver the state holds when invoke is called.
 */
package au.melnerix.tv

import androidx.compose.runtime.State

internal class PremiumBrowseResolveTarget(private val resolveNow: State<suspend (OdPreviewTarget) -> PreviewStream?>) {
    suspend fun invoke(t: OdPreviewTarget): PreviewStream? = resolveNow.value(t)
}
