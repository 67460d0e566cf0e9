package au.melnerix.tv

import android.content.Context

/** The cover a game tile shows. */
object BoxArt {
    /** A bundled cover loads from the app's assets; a server cover name is not joined to a URL, so it gives null. */
    fun url(ctx: Context, game: RetroGame): String? =
        game.cover?.takeIf { !game.synced }?.let { "file:///android_asset/$it" }
}
