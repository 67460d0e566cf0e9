package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Movie / TV tile: backdrop art when available, poster otherwise. */
internal fun movieTile(i: OdItem): @Composable (Boolean, SlotKind, Modifier, () -> Unit) -> Unit =
    { focused, _, modifier, onClick ->
        GtvArtCard(
            focused,
            modifier,
            onClick,
            i.backdropPath?.let { "https://image.tmdb.org/t/p/w780$it" } ?: odPosterUrl(i.posterPath),
            i.title,
        )
    }
