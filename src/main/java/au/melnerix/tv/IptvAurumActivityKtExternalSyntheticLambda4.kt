/*
 * Handles three callbacks picked by classId. Branches 0 and 1 run the same steps on a
 * speech-recognition ActivityResult, copying the first recognised phrase into the search query and
 * setting flag. Branch 2 installs a refocus hook when a DisposableEffect starts.
 */
package au.melnerix.tv

import androidx.activity.result.ActivityResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import java.util.Locale

class IptvAurumActivityKtExternalSyntheticLambda4(
    val requester: FocusRequester,
    val query: MutableState<String>,
    val flag: MutableState<Boolean>,
    val classId: Int
) : Function1<Any?, Any?> {

    /**
     * Builds a branch 2 instance, with the focus requester passed last.
     */
    constructor(query: MutableState<String>, flag: MutableState<Boolean>, requester: FocusRequester) :
        this(requester, query, flag, 2)

    override fun invoke(value: Any?): Any? {
        when (classId) {
            0 -> {
                val result = value as ActivityResult
                // requestFocus runs inside runCatching, so a failure to move focus still lets the
                // result be read.
                runCatching { requester.requestFocus() }
                val data = result.data
                val spoken = data?.getStringArrayListExtra("android.speech.extra.RESULTS")?.firstOrNull()?.trim()
                // A missing intent, an empty result list or a blank phrase leaves query and flag
                // untouched.
                if (spoken != null && !spoken.isBlank()) {
                    val upper = spoken.uppercase(Locale.ROOT)
                    // The phrase is uppercased with Locale.ROOT and cut to 40 characters; for
                    // example, " news tonight " becomes "NEWS TONIGHT".
                    query.value = upper.take(40)
                    flag.value = true
                }
                return Unit
            }
            1 -> {
                val result = value as ActivityResult
                runCatching { requester.requestFocus() }
                val data = result.data
                val spoken = data?.getStringArrayListExtra("android.speech.extra.RESULTS")?.firstOrNull()?.trim()
                if (spoken != null && !spoken.isBlank()) {
                    val upper = spoken.uppercase(Locale.ROOT)
                    query.value = upper.take(40)
                    flag.value = true
                }
                return Unit
            }
            else -> {
                val scope = value as DisposableEffectScope
                // Assigning OdFocus.refocus replaces any hook that was set before, so the most
                // recent effect to start wins.
                OdFocus.refocus = DashboardKtExternalSyntheticLambda27(scope, query, flag, requester)
                return OnDemandScreenOnDispose()
            }
        }
    }
}
