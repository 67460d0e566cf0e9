/*
 * Compose restart callback: when the runtime recomposes this scope, it calls ValueText_RPmYEkk
 * again with the text and value captured at construction.
 */
package au.melnerix.tv.tv2

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

import kotlin.Unit

/** Recomposition entry for [ValueText_RPmYEkk]; both [classId] variants render the same text. */
class AdvancedSettingsOverlayValueTextLambda(flags: Int, private val classId: Int, private val value: Long, private val text: String) :
    Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            0 -> {
                // Both branches pass updateChangedFlags(1) instead of the incoming changed mask,
                // so every restart sends the callee the same flags.
                ValueText_RPmYEkk(text, value, composer, Updater.updateChangedFlags(1))
            }

            else -> {
                ValueText_RPmYEkk(text, value, composer, Updater.updateChangedFlags(1))
            }
        }
    }
}
