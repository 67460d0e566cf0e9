package au.melnerix.tv

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Redeem a pairing code: load its channels' art, then reset the sign-in form,
 *  refresh the account and apply the remote config for the code.
 *  The body MainActivity.redeemCode launches. */
internal suspend fun MainActivity.redeemCodeBody(code: String) {
    try {
        // Runs off the main thread. If it throws, the steps below are skipped, so the entered code
        // stays in the form.
        withContext(Dispatchers.IO) { AppArt.redeemKey(this@redeemCodeBody, code) }
        signIn.code = ""
        signIn.keyCursor = 0
        signIn.setError(null)
        refreshAuth()
        // Pick up the channels this code has turned on without waiting for the next refresh.
        RemoteConfigRepository.syncAndApply(this)
        tileAccessState.value = RemoteConfigRepository.tileAccess(this)
    } catch (e: Exception) {
        // A failed code should say so -- never die silently.
        signIn.setError(e.message ?: "Couldn't sign in. Try again.")
    } finally {
        // Cleared on success and failure alike, so the form never stays marked as running.
        signIn.submitting = false
    }
}

/** Read this code's YouTube link and show it, if one came back.
 *  Cheap enough to call again after starting or ending the sign-in. */
internal suspend fun MainActivity.loadYoutubeState(code: String) {
    YoutubeClient.load(code)?.let { youtubeState.value = it }
}

/** Link YouTube -- or undo it, if it's already linked. */
internal suspend fun MainActivity.signInYoutube(code: String) {
    val state = youtubeState.value
    // A null state counts as not linked, so it starts a sign-in.
    if (state?.signedIn == true) {
        YoutubeClient.signOut(code)
        Toast.makeText(this, "Signed out of YouTube", Toast.LENGTH_SHORT).show()
    } else {
        val start = YoutubeClient.signInStart(code)
        if (start == null) {
            Toast.makeText(
                    this,
                    "YouTube sign-in couldn't be started. Try again in a moment.",
                    Toast.LENGTH_LONG,
            )
                    .show()
            return
        }
        youtubeSignIn.value = start

        // Ask every five seconds until the sign-in is no longer pending
        var outcome = "pending"
        // Only "pending" keeps looping. Any answer other than "done" or "denied" is shown as an
        // expired code.
        while (true) {
            kotlinx.coroutines.delay(5_000)
            outcome = YoutubeClient.signInState(code)
            if (outcome != "pending") break
        }
        youtubeSignIn.value = null

        val message =
                when (outcome) {
                    "done" -> "Signed in to YouTube"
                    "denied" -> "The sign-in was refused"
                    else -> "The code ran out. Try again."
                }
        Toast.makeText(this@signInYoutube, message, Toast.LENGTH_LONG).show()
    }
    // Reached after a sign-out or a finished sign-in, but not when the start failed.
    loadYoutubeState(code)
}
