/*
 * A composable callback that picks one of three composables by kind and passes on the stored text
 * and modifier with the composer.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

class PremiumHomeItemLambda : Function2<ComposerImpl, Int, Unit> { private val text: String; private val modifier: Modifier; private val kind: Int
    constructor(text: String, modifier: Modifier, unused: Int, kind: Int) { this.text = text; this.modifier = modifier; this.kind = kind }
    override fun invoke(impl: ComposerImpl, unused: Int) { when (kind) { 0 -> { val updateChangedFlags = Updater.updateChangedFlags(1)
    PremiumNoticeChip(text, modifier, impl, updateChangedFlags)
}
        1 -> { val updateChangedFlags = Updater.updateChangedFlags(1)
    PremiumDateChip(text, modifier, impl, updateChangedFlags)
}
        else -> { val updateChangedFlags = Updater.updateChangedFlags(49)
    KidsPoster(text, modifier, impl, updateChangedFlags)
} } }
}
