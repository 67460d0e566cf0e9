package au.melnerix.tv

import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.melnerix.tv.OdFocus.GamePanel

/** Bricks: the menu, or the play screen with the paused / game-over panel over it. */
@Composable
internal fun BricksScreenContent(ui: BricksUi, prefs: BricksPrefs, p: CalmPalette) {
    // The menu is drawn alone; every other phase draws the play field first.
    if (ui.phase == BricksPhase.MENU) BricksMenu(ui, prefs)
    else {
        BricksPlay(ui, prefs)
        // Panels come after the play field, so they are drawn over it.
        when (ui.phase) {
            BricksPhase.PAUSED -> GamePanel("Paused", ui.panelRows(), ui.panel.idx, p)
            BricksPhase.OVER -> GamePanel("Game over", ui.panelRows(), ui.panel.idx, p,
                "Score ${ui.game.score}  ·  level ${ui.game.level}" +
                    if (ui.newBest) "  ·  a new best!" else "  ·  best ${prefs.p.getInt("best", 0)}")
            else -> {}
        }
    }
}

/** One row of the multiview picker's results. */
@Composable
internal fun MvPickResult(idx: Int, ui: IptvMvPicker, prefs: IptvMultiview, mv: IptvKb) {
    val ch = ui.results[idx]
    // The row is highlighted only while focus is in the results and on this index.
    MvPickRow(prefs.m, ui, ch, mv.inResults && idx == mv.idx, Modifier, 260)
}

/** Patience: the menu, or the table with the paused / won panel over it. */
@Composable
internal fun PatienceScreenContent(ui: PatienceUi, prefs: PatiencePrefs, pa: CalmPalette) {
    val g = ui.game
    // A null game also shows the menu, so g is non-null below.
    if (ui.phase == PatiencePhase.MENU || g == null) PatienceMenu(ui, prefs)
    else {
        val draws = g.drawCount
        // The value is unused, but reading it makes this recompose whenever frame changes.
        ui.frame // state read only
        // The side panel is drawn after, and so over, the table.
        PatienceTable(ui, g)
        // 7 * 220 + 50 - 10 places the side panel at x = 1580 dp.
        PatienceSide(ui, g, Modifier.offset(x = (7 * 220f + 50f - 10f).dp, y = 40.dp))
        when (ui.phase) {
            PatiencePhase.PAUSED -> GamePanel("Paused", ui.panelRows(), ui.panel.idx, pa, "Your game is saved")
            PatiencePhase.WON -> GamePanel("All home!", ui.panelRows(), ui.panel.idx, pa,
                "${g.moves} moves  ·  ${prefs.wins(draws)} won with draw ${if (draws == 3) "three" else "one"}")
            else -> {}
        }
    }
}

/** 2048: the menu, or the board with the paused / won / game-over panel over it. */
@Composable
internal fun Twenty48ScreenContent(ui: Twenty48Ui, prefs: Twenty48Prefs, p: CalmPalette) {
    val g = ui.game
    // A null game falls back to the menu, so g is non-null below.
    if (ui.phase == Twenty48Phase.MENU || g == null) Twenty48Menu(ui, prefs)
    else {
        Twenty48Play(ui, g)
        when (ui.phase) {
            Twenty48Phase.PAUSED -> GamePanel("Paused", ui.panelRows(), ui.panel.idx, p, "Your game is saved")
            Twenty48Phase.WON -> GamePanel("You made 2048!", ui.panelRows(), ui.panel.idx, p,
                "Score ${g.score}. Keep going for a bigger tile?")
            Twenty48Phase.OVER -> GamePanel("No more moves", ui.panelRows(), ui.panel.idx, p,
                "Score ${g.score}  ·  biggest tile ${g.maxTile}")
            else -> {}
        }
    }
}
