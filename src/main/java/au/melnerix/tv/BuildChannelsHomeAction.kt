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

/** The Premium screen opened on one title (the extras OnDemandActivity reads, as the Showcase's OK gives them). */
internal fun buildChannelsHomePremiumIntent(context: Context, tmdbId: Int, mediaType: String, title: String, posterPath: String?): Intent =
    Intent(context, OnDemandActivity::class.java)
        .putExtra("od_open_tmdb_id", tmdbId)
        .putExtra("od_open_media_type", mediaType)
        .putExtra("od_open_title", title)
        .putExtra("od_open_poster", posterPath)

/** Starts the Premium screen's intent, then runs what follows the open. */
internal fun buildChannelsHomeOpenPremium(premiumLauncher: (Intent) -> Unit, onDone: () -> Unit, context: Context, intent: Intent) {
    runCatching { premiumLauncher(intent) }
        .onFailure { android.widget.Toast.makeText(context, "Couldn't open Premium", android.widget.Toast.LENGTH_SHORT).show() }
    onDone()
}
