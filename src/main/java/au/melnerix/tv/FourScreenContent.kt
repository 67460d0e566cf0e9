/*
 * Draws one of several composable bodies chosen by classId. The Four, Gems and Mines games show
 * either their play view or their menu. IPTV draws a channel banner or a group-row tile, and the
 * last case plays an intro clip. The untyped ui and prefs values are cast per branch, so a pairing
 * that does not match throws ClassCastException during composition.
 */
package au.melnerix.tv

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.melnerix.tv.OdFocus.iptvFocus
import kotlin.text.removePrefix

// Composable content blocks shared by several screens, selected by classId.
class FourScreenContent(private val ui: Any?, val classId: Int, private val prefs: Any?) {
    /**
     * first is a scope or, for 3, a row index. ui and prefs change type per branch.
     */
    @Composable
    operator fun invoke(first: Any?) {
        // Any classId outside 0 to 4 takes the intro-clip branch.
        when (classId) {
            0 -> {first as BoxScope
            val prefs = prefs as FourPrefs
            val ui = ui as FourUi
                val game = ui.game
                // The play view needs both a non-MENU phase and a game; a null game falls back to
                // the menu in any phase.
                if (ui.phase != FourPhase.MENU && game != null) {
                    FourPlay(ui, game, prefs)
                }
                 else {
                    FourMenu(ui, prefs)
                }
            }
1 -> {first as BoxScope
            val prefs = prefs as GemsPrefs
            val ui = ui as GemsUi
                val game = ui.game
                if (ui.phase != GemsPhase.MENU && game != null) {
                    GemsPlay(ui, game, prefs)
                }
                 else {
                    GemsMenu(ui, prefs)
                }
            }
// The scope is only cast and not used, and a null channel draws nothing.
2 -> {first as AnimatedVisibilityScope
            val channel = ui as IptvChannel?
            if (channel != null) {
                IptvBanner(prefs as IptvModel, channel)
            }
            }
// Any Number is accepted, so a Long 2 gives index 2. The list must hold an IptvGroupRow at that
// index, or indexing or the cast fails.
3 -> {val index = (first as Number).toInt()
            val kb = prefs as IptvKb
                val row = (ui as ArrayList<*>)[index] as IptvGroupRow
                // The row is highlighted while the results list has focus on it.
                val focused = kb.inResults && index == kb.idx
                // Color(0) is the ARGB value 0, which is a fully transparent fill.
                Box(Modifier.size(260.dp, 56.dp).iptvFocus(focused, fill = Color(0)).padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
                    Column(Modifier, Arrangement.Top, Alignment.Start) {
                        // The label is drawn with a leading NUL plus "sport:" marker removed;
                        // labels without that marker are shown unchanged, on one line with an
                        // ellipsis.
                        Text(row.label.removePrefix("\u0000sport:"), overflow = TextOverflow.Ellipsis, maxLines = 1, style = IptvType.control.copy(color = if (focused) IptvColors.onFocus else IptvColors.primary))
                        // A count of 12 is shown as "12 channels".
                        Text(row.count.toString()+" channels", maxLines = 1, style = IptvType.secondary.copy(color = if (focused) IptvColors.onFocus else IptvColors.secondary))
                    }
                }
            }
4 -> {first as BoxScope
            val prefs = prefs as MinesPrefs
            val ui = ui as MinesUi
                val game = ui.game
                // This is the same play-or-menu rule as the Four and Gems branches.
                if (ui.phase != MinesPhase.MENU && game != null) {
                    (OdFocus).MinesPlay(ui, game, prefs)
                }
                 else {
                    (OdFocus).MinesMenu(ui, prefs)
                }
            }
else -> {first as AnimatedVisibilityScope
            // The prefs slot carries a no-argument callback here, and the suppression covers that
            // cast.
            @Suppress("UNCHECKED_CAST")
            (OdFocus).OdPremiumIntroClip(ui as OdIntroState, prefs as () -> Unit)
            }
}
    }
}
