/*
 * Holds one stored sign-in; MelnerixAuth.onResponse ignores responses whose access token differs
 * from this one's.
 */
package au.melnerix.tv

data class MelnerixSession(
    val serverUrl: String,
    val accessToken: String,
    val userId: String,
    val username: String,
)
