/*
 * A Compose function value that, when invoked, calls one screen composable chosen by classId and
 * passes it the stored callback. Ids 0 to 18 each have a branch, and 8 and 9 both call IptvScreen.
 * Every other id falls to WordGuessScreen. Some screens are reached through the GtvPace or OdFocus
 * qualifiers, the rest as top-level functions.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

// Recomposes the game screen selected by classId.
class ScreenContentLambda(private val callback: () -> Unit, unused: Int, val classId: Int) : (Composer, Int) -> Unit {
    /**
     * The changed argument is not read; each branch builds its flags from updateChangedFlags(1).
     */
    override fun invoke(composer: Composer, changed: Int) {
        when (classId) {
            0 -> {
            val flags = updateChangedFlags(1)
            (GtvPace).FourScreen(callback, composer, flags)
            }
1 -> {
            val flags = updateChangedFlags(1)
            (GtvPace).BlocksScreen(callback, composer, flags)
            }
2 -> {
            val flags = updateChangedFlags(1)
            (GtvPace).BricksScreen(callback, composer, flags)
            }
3 -> {
            val flags = updateChangedFlags(1)
            (GtvPace).BurrowScreen(callback, composer, flags)
            }
4 -> {
            val flags = updateChangedFlags(1)
            CrosswordScreen(callback, composer, flags)
            }
5 -> {
            val flags = updateChangedFlags(1)
            (GtvPace).GemsScreen(callback, composer, flags)
            }
6 -> {
            val flags = updateChangedFlags(1)
            (GtvPace).GlowMazeScreen(callback, composer, flags)
            }
7 -> {
            val flags = updateChangedFlags(1)
            (OdFocus).InvadersScreen(callback, composer, flags)
            }
8 -> {
            val flags = updateChangedFlags(1)
            IptvScreen(callback, composer, flags)
            }
// This gives the same result as id 8.
9 -> {
            val flags = updateChangedFlags(1)
            IptvScreen(callback, composer, flags)
            }
10 -> {
            val flags = updateChangedFlags(1)
            (OdFocus).MahjongScreen(callback, composer, flags)
            }
11 -> {
            val flags = updateChangedFlags(1)
            (OdFocus).MinesScreen(callback, composer, flags)
            }
12 -> {
            val flags = updateChangedFlags(1)
            PaperRoundScreen(callback, composer, flags)
            }
13 -> {
            val flags = updateChangedFlags(1)
            PatienceScreen(callback, composer, flags)
            }
14 -> {
            val flags = updateChangedFlags(1)
            (GtvPace).RetroTvScreen(callback, composer, flags)
            }
15 -> {
            val flags = updateChangedFlags(1)
            RiverRunScreen(callback, composer, flags)
            }
16 -> {
            val flags = updateChangedFlags(1)
            SnakeScreen(callback, composer, flags)
            }
17 -> {
            val flags = updateChangedFlags(1)
            SudokuScreen(callback, composer, flags)
            }
18 -> {
            val flags = updateChangedFlags(1)
            Twenty48Screen(callback, composer, flags)
            }
else -> {
            val flags = updateChangedFlags(1)
            WordGuessScreen(callback, composer, flags)
            }
}
    }
}
