package au.melnerix.tv

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.text.removePrefix

// Composable content blocks shared by several screens, selected by classId.
class FourScreenContent(private val ui: Any?, val classId: Int, private val prefs: Any?) : (Any?, Any?, Any?) -> Any {
    /**
     * first is a scope or, for 3, a row index. second is the Composer and third the changed flags.
     * ui and prefs change type per branch.
     */
    override fun invoke(first: Any?, second: Any?, third: Any?): Any {
        when (classId) {
            0 -> {first as BoxScope
            val composer = second as Composer
            val changed = (third as Number).toInt()
            val prefs = prefs as FourPrefs
            val ui = ui as FourUi
            // The body is skipped only when the force bit 1 is clear, the 0x10 bit is set, and the
            // composer allows skipping.
            if (changed and 0x11 == 0x10 && composer.skipping) {
                composer.skipToGroupEnd()
            }
             else {
                val game = ui.game
                // Play is shown only outside MENU with a non-null game. A null game falls back to
                // the menu in any phase.
                if (ui.phase != FourPhase.MENU && game != null) {
                    // Separate group keys keep play and menu state apart. Each path opens one
                    // group, closed by the single endReplaceGroup below.
                    composer.startReplaceGroup(-104630689)
                    (GtvPace).FourPlay(ui, game, prefs, composer, 0)
                }
                 else {
                    composer.startReplaceGroup(-104631492)
                    (GtvPace).FourMenu(ui, prefs, composer, 0)
                }
                composer.endReplaceGroup()
            }
            return Unit
            }
1 -> {first as BoxScope
            val composer = second as Composer
            val changed = (third as Number).toInt()
            val prefs = prefs as GemsPrefs
            val ui = ui as GemsUi
            if (changed and 0x11 == 0x10 && composer.skipping) {
                composer.skipToGroupEnd()
            }
             else {
                val game = ui.game
                if (ui.phase != GemsPhase.MENU && game != null) {
                    composer.startReplaceGroup(-1593500129)
                    (GtvPace).GemsPlay(ui, game, prefs, composer, 0)
                }
                 else {
                    composer.startReplaceGroup(-1593500932)
                    (GtvPace).GemsMenu(ui, prefs, composer, 0)
                }
                composer.endReplaceGroup()
            }
            return Unit
            }
// Nothing is drawn when the channel is null.
2 -> {first as AnimatedVisibilityScope
            val composer = second as Composer
            val channel = ui as IptvChannel?
            if (channel != null) {
                IptvBanner(prefs as IptvModel, channel, null, null, composer, 0, 12)
            }

            return Unit
            }
// List item content. ui is the row list, prefs the keyboard state, and first the row index.
3 -> {val index = (first as Number).toInt()
            val composer = second as Composer
            var dirty = (third as Number).toInt()
            val kb = prefs as IptvKb
            // If the caller gave no state for index, record whether it changed: 4 means changed, 2
            // means unchanged.
            if (dirty and 0x6 == 0) {
                dirty = dirty or (if (composer.changed(index)) 4 else 2)
            }
            // Skips only when the index is unchanged, the force bit is clear, and the composer
            // allows skipping.
            if (dirty and 0x13 == 0x12 && composer.skipping) {
                composer.skipToGroupEnd()
            }
             else {
                // index must be inside the list, or the lookup throws.
                val row = (ui as ArrayList<*>)[index] as IptvGroupRow
                // The row is highlighted while the results list has focus on it.
                val focused = kb.inResults && index == kb.idx
                Box((OdFocus).iptvFocus(Modifier.size(260.dp, 56.dp), focused, null, Color(0), composer, 6).padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
                    Column(Modifier, Arrangement.Top, Alignment.Start) {
                        // Labels starting with the sport prefix show without it. Other labels show
                        // as stored.
                        Text(row.label.removePrefix("\u0000sport:"), overflow = TextOverflow.Ellipsis, maxLines = 1, style = IptvType.control.copy(color = if (focused) IptvColors.onFocus else IptvColors.primary))
                        Text(row.count.toString()+" channels", maxLines = 1, style = IptvType.secondary.copy(color = if (focused) IptvColors.onFocus else IptvColors.secondary))
                    }
                }
            }
            return Unit
            }
4 -> {first as BoxScope
            val composer = second as Composer
            val changed = (third as Number).toInt()
            val prefs = prefs as MinesPrefs
            val ui = ui as MinesUi
            if (changed and 0x11 == 0x10 && composer.skipping) {
                composer.skipToGroupEnd()
            }
             else {
                val game = ui.game
                if (ui.phase != MinesPhase.MENU && game != null) {
                    composer.startReplaceGroup(-1758730640)
                    (OdFocus).MinesPlay(ui, game, prefs, composer, 0)
                }
                 else {
                    composer.startReplaceGroup(-1758731475)
                    (OdFocus).MinesMenu(ui, prefs, composer, 0)
                }
                composer.endReplaceGroup()
            }
            return Unit
            }
else -> {first as AnimatedVisibilityScope
            // Any classId above 4 plays the intro clip, with prefs as the callback.
            val composer = second as Composer
            (OdFocus).OdPremiumIntroClip(ui as OdIntroState, prefs as () -> Unit, composer, 0)
            return Unit
            }
}
    }
}
