/*
 * Composes one of two centred text overlays to draw over a game, picking one by classId on each
 * composition. Both read game and pauseIdx while composing, so Compose recomposes them whenever
 * those states change: the highlighted pause button follows pauseIdx, and the countdown number
 * updates as it counts down.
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

// —— full-screen overlays ——
// Id 0 is the maze pause overlay; any other id is the paper-round countdown, where
// pauseIdx holds the remaining count.
class GlowOverlayContent(
    private val game: MutableState<out Any?>,
    private val pauseIdx: MutableIntState,
    private val classId: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        when(classId){
            0->{
                Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Paused", color = GlowColors.text, fontSize = 64.sp, fontWeight = FontWeight.Bold)
                    // For id 0 the game state must hold a GlowMazeGame, and otherwise a
                    // PaperRoundGame; any other value makes the cast throw a ClassCastException.
                    val maze = game.value as GlowMazeGame
                    Text("Level " + maze.level + "  \u00b7  " + (game.value as GlowMazeGame).maze.name, color = GlowColors.dim, fontSize = 28.sp)
                    Spacer(Modifier.height(10.dp))
                    // Label positions match the pause indexes handled by the key listener: 0
                    // resumes through a countdown, 1 restarts and 2 returns to the menu.
                    listOf("Carry on", "Start again", "Menu").forEachIndexed { index, label ->
                        GlowButton(label, pauseIdx.intValue == index)
                    }
                    Spacer(Modifier.height(16.dp))
                    Text("D-pad steer (press early to turn)  \u00b7  OK dash  \u00b7  Back pause", color = GlowColors.dim, fontSize = 24.sp)
                }
            }
            else -> {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    val title = "Day " + (game.value as PaperRoundGame).day
                    val text = PaperColors.text
                    Text(title, color = text, fontSize = 56.sp, fontWeight = FontWeight.Bold)
                    // The number is shown exactly as pauseIdx holds it, with no limit on its
                    // range.
                    Text(pauseIdx.intValue.toString(), color = PaperColors.accent, fontSize = 180.sp, fontWeight = FontWeight.Black)
                    Text("\u2191 \u2193 change lane  \u00b7  \u2190 \u2192 slow / fast  \u00b7  OK throw  \u00b7  Back pause", color = text, fontSize = 26.sp)
                }
            }
        }
    }
}
