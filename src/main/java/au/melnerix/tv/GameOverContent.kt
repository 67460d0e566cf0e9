/*
 * Composes a centered game-over panel from shared state: the finished game supplies the win flag,
 * score and apple count, the new-best flag and mode choose the third line, and prefs supply the
 * stored best score. The selection index only decides which of the two menu buttons is drawn
 * highlighted. Input handling and changes to these states happen in the caller.
 */
package au.melnerix.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Game-over panel: the result, the score, the best line and the two menu choices. */
@Composable
fun GameOverContent(
    prefs: SnakePrefs,
    gameDelegate: MutableState<SnakeGame>,
    newBestDelegate: MutableState<Boolean>,
    modeDelegate: MutableState<SnakeMode>,
    overIdxDelegate: MutableIntState,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            if (gameDelegate.value.won) "You filled the board!" else "Game over",
            color = SnakeColors.text,
            fontSize = 64.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            gameDelegate.value.score.toString(),
            color = SnakeColors.accent,
            fontSize = 110.sp,
            fontWeight = FontWeight.Black,
        )
        // A new best replaces the stats line with a gold message. Otherwise the level is apples /
        // 5 + 1, so 12 apples shows level 3 and 4 apples shows level 1.
        Text(
            if (newBestDelegate.value) {
                "New best for ${modeDelegate.value.label}!"
            } else {
                "Best ${prefs.best(modeDelegate.value)}  \u00b7  ${gameDelegate.value.apples} apples  \u00b7  level ${gameDelegate.value.apples / 5 + 1}"
            },
            color = if (newBestDelegate.value) SnakeColors.gold else SnakeColors.dim,
            fontSize = 30.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(12.dp))
        // Index 0 highlights "Play again" and index 1 highlights "Menu". Any other value
        // highlights neither.
        MenuButton("Play again", overIdxDelegate.intValue == 0)
        MenuButton("Menu", overIdxDelegate.intValue == 1)
    }
}
