package au.melnerix.tv

import android.content.Context

/** The cover a game tile shows. */
object BoxArt {
    /**
     * A bundled cover loads from the app's assets; a server cover is a file beside the ROM in the library,
     * downloaded into the cache like a ROM (null when that fails).
     */
    suspend fun url(ctx: Context, game: RetroGame): String? = game.cover?.let {
        if (!game.synced) "file:///android_asset/$it"
        else runCatching { ServerRoms.fetch(ctx, game.system.key, it).toURI().toString() }.getOrNull()
    }
}
