package au.melnerix.tv

import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/** Fetch the genre list for the given type. */
internal suspend fun loadGenres(type: String): List<CatalogGenre> =
    genres(type)

/** Waits for one display frame after another for as long as [scope] is active. */
internal suspend fun runFrameLoop(scope: CoroutineScope) {
    // Each pass suspends until the next frame, so the loop ends after the frame in which the scope
    // stops being active.
    while (scope.isActive) withFrameNanos { }
}
