/*
 * Gives one Function1 whose behaviour is picked by kind, with text as the shared argument. Kinds 0
 * and 5 and above act as predicates that build a key from the entry and compare it with text.
 * Kinds 1 to 3 set accessibility semantics on a receiver, and kind 4 prepares an HTTP connection.
 */
package au.melnerix.tv

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import java.net.HttpURLConnection

internal class OdWatchlistLambda1(
    private val text: String,
    private val kind: Int
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        val result: Any
        when (kind) {
            0 -> {
                val it = p1 as OdItem
                // For tmdbId 550 and mediaType "movie" the key is "550:movie", so the result is
                // true only when text is exactly that.
                result = "${it.tmdbId}:${it.mediaType}" == (text)
            }
            1 -> {
                val receiver = p1 as SemanticsPropertyReceiver
                receiver.contentDescription = text
                receiver.role = Role.Image
                result = Unit
            }
            2 -> {
                val receiver = p1 as SemanticsPropertyReceiver
                // Here text is used as the pane title instead of a content description.
                receiver.set(SemanticsProperties.PaneTitle, text)
                result = Unit
            }
            3 -> {
                val receiver = p1 as SemanticsPropertyReceiver
                receiver.contentDescription = text
                receiver.role = Role.Image
                result = Unit
            }
            4 -> {
                val connection = p1 as HttpURLConnection;
                // ConfigAuth.applyKeyOnly runs first, and then the token header is set on the same
                // connection.
                ConfigAuth.applyKeyOnly(connection)
                connection.setRequestProperty("X-Melnerix-Token", text)
                result = Unit
            }
            else -> {
                val it = p1 as OdWatchEntry
                // A missing season or episode becomes "-". For example, 1399 with neither gives
                // "1399:-:-", while season 2, episode 5 gives "1399:2:5".
                result = "${it.tmdbId}:${it.season ?: "-"}:${it.episode ?: "-"}" == (text)
            }
        }
        return result;
    }

}
