package au.melnerix.tv

import android.content.Context
import android.content.Intent

// Opens the premium screen for an item; both classId variants do the same.
class BuildChannelsHomeAction(
    private val item: OdItem,
    private val context: Context,
    private val premiumLauncher: (Intent) -> Unit,
    private val onDone: () -> Unit,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        // The intent is rebuilt from the item's current tmdbId, mediaType, title and posterPath on
        // every invocation.
        val intent = buildChannelsHomePremiumIntent(
            context,
            item.tmdbId,
            item.mediaType,
            item.title,
            item.posterPath,
        )
        buildChannelsHomeOpenPremium(
            premiumLauncher,
            onDone,
            context,
            intent,
        )
    }
}
