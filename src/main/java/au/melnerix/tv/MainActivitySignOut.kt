package au.melnerix.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun linkToken(token: String) {
    runCatching {
        withContext(Dispatchers.IO) {
            IptvClient.linkToken(token)
        }
    }
}

/**
 * When the signed-in request fails or yields null, retries once anonymously; with no token there
 * is no second try.
 */
internal suspend fun findOdHome(authToken: String?): OdHome? =
    runCatching { OnDemandClient.home(authToken, false) }.getOrNull()
        ?: (authToken?.let { runCatching { OnDemandClient.home(null, false) }.getOrNull() })

/**
 * Marks the banner reminders as seen. Fire-and-forget; failures are ignored.
 */
internal suspend fun markBannerSeen(token: String?) {
    // Without a user there is nothing to mark.
    if (token == null) return
    runCatching { OnDemandClient.remindersSeen(token, "banner") }
}
