/*
 * Bundles one-argument callbacks over IptvModel into a single Function1, with classId choosing
 * which body runs. Each branch casts arg to the type it expects and hands it to the model. A
 * mismatched argument therefore throws ClassCastException.
 */
package au.melnerix.tv

import android.speech.RecognizerIntent

import androidx.activity.result.ActivityResult
import androidx.compose.runtime.DisposableEffectScope

internal class IptvModelLambda1(
  private val model: IptvModel,
  private val classId: Int,
) : Function1<Any?, Any?> {
  override fun invoke(arg: Any?): Any? {
    when (classId) {
      0 -> {
        model.onStreamReady(arg as IptvStream)
        return Unit
      }
      1 -> {
        // Takes the first recognized phrase, trimmed. It is null when the result carries no data
        // or no matches.
        val spoken = (arg as ActivityResult).data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.trim()
        model.focusRoot()
        (model.voiceTarget?.let { t ->
          if (!(spoken == null) && !spoken.isBlank()) {
            // The query is uppercased and capped at 40 characters, and the selection and scroll
            // position are reset to the start.
            t.query = spoken.uppercase().take(40)
            t.idx = 0
            t.top = 0
            // a voice query into the search keyboard jumps straight to the results
            if (t === model.searchKb) {
              model.searchKb.inResults = true
              model.sFocus = IptvSearchFocus.Results
            }
          }
        })
        return Unit
      }
      2 -> {
        // Returns a dispose result that refocuses the root when the effect leaves composition.
        return ((arg as DisposableEffectScope).onDispose { model.focusRoot() })
      }
      3 -> {
        val g = arg as String
        // True for an open Live Sports or All channels folder, or for a group whose country folder
        // is open.
        return (g == "Live Sports" && model.sportsOpen || g == "All channels" && model.allOpen || model.countriesOpen.contains(iptvCountryOfGroup(g)))
      }
      4 -> {
        return model.eligible(arg as IptvChannel)
      }
      5 -> {
        model.onStreamReady(arg as IptvStream)
        return Unit
      }
      else -> {
        val req = arg as IptvModel.GuideTuneRequest
        model.tune(req.channel, false, req.group)
        return Unit
      }
    }
  }
}
