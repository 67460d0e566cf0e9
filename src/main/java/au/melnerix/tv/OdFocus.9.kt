package au.melnerix.tv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.listOf
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

@Composable
fun MinesBoard(game: MinesGame, cursor: Int, hint: Int) {
    // Largest cell that fits the whole board into the available area.
    val cellTarget = minOf(1560f / game.w, 830f / game.h).dp

    Column(
        Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF2B3540))
            .padding(4.dp),
    ) {
        for (r in 0 until game.h) {
            Row {
                for (c in 0 until game.w) {
                    val i = r * game.w + c
                    Box(Modifier.padding(1.dp)) {
                        // Order matters: the boom check comes first, and the wrong-flag and mine
                        // reveals apply only after a loss, so during play a flag always hides what
                        // is under it.
                        val look = when {
                            game.lost && i == game.boom -> MinesLook.BOOM
                            game.lost && game.flag[i] && !game.mine[i] -> MinesLook.WRONG_FLAG
                            game.lost && game.mine[i] && !game.flag[i] -> MinesLook.MINE
                            game.flag[i] -> MinesLook.FLAG
                            !game.open[i] -> MinesLook.HIDDEN
                            else -> MinesLook.OPEN
                        }
                        // Each tile is cellTarget minus its 1dp padding on both sides, so a padded
                        // box is exactly cellTarget. On a 9-row board the height bound gives 830 /
                        // 9 ≈ 92.2dp per box. Odd r + c picks the alternate shade for a
                        // checkerboard.
                        MinesCellView(look, game.count[i], i == cursor, cellTarget - 2.dp, (r + c) % 2 == 1)
                    }
                }
            }
        }
    }
}

/** Draws one cell as a flat tile with its flag, mine or number. */
@Composable
fun MinesCellView(look: MinesLook, count: Int, focused: Boolean, size: Dp, alt: Boolean = false) {
    val bg = when (look) {
        // A flagged cell keeps the hidden background and differs only by its flag.
        MinesLook.HIDDEN, MinesLook.FLAG -> if (alt) MinesColors.hiddenAlt else MinesColors.hidden
        MinesLook.BOOM -> MinesColors.boom
        else -> if (alt) MinesColors.openAlt else MinesColors.open
    }
    val corner = size * 0.14f
    // A focused cell always gets at least a 4dp rim, so small cells still show the cursor. A 40dp
    // cell gives 3.6dp, which is raised to 4dp.
    val border = if (focused) (size * 0.09f).coerceAtLeast(4.dp) else 0.dp
    val rim = if (focused) MinesColors.cursor else Color.Transparent

    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(corner))
            .background(bg)
            .border(border, rim, RoundedCornerShape(corner)),
        contentAlignment = Alignment.Center,
    ) {
        when (look) {
            MinesLook.FLAG, MinesLook.WRONG_FLAG -> MinesFlag(size * 0.62f, struck = look == MinesLook.WRONG_FLAG)
            MinesLook.MINE, MinesLook.BOOM -> MinesMine(size * 0.62f)
            MinesLook.OPEN -> if (count > 0) {
                Text(
                    count.toString(),
                    color = MinesColors.numbers[count - 1],
                    fontSize = (0.58f * size.value).sp,
                    fontWeight = FontWeight.Black,
                )
            }
            MinesLook.HIDDEN -> {}
        }
    }
}

@Composable
fun MinesFlag(size: Dp, struck: Boolean) {
    Canvas(Modifier.size(size)) {
        // this.size is the canvas size in pixels, not the Dp parameter. The stroke never goes
        // below 2px on tiny cells.
        val stroke = max(2f, this.size.width / 9f)
        val pole = Color(0xFFD0D8D0)
        // Pole.
        drawLine(
            pole,
            start = Offset(this.size.width * 0.30f, this.size.height * 0.18f),
            end = Offset(this.size.width * 0.30f, this.size.height * 0.86f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // Base bar.
        drawRoundRect(
            pole,
            topLeft = Offset(this.size.width * 0.16f, this.size.height * 0.80f),
            size = Size(this.size.width * 0.34f, stroke),
            cornerRadius = CornerRadius(stroke / 2),
        )
        // Cloth, overlapping the pole so they read as one piece.
        val cloth = Path().apply {
            // Inside apply the receiver is the Path, so the Canvas size needs its label; plain
            // size would be the Dp parameter.
            moveTo(this@Canvas.size.width * 0.30f, this@Canvas.size.height * 0.18f)
            lineTo(this@Canvas.size.width * 0.80f, this@Canvas.size.height * 0.30f)
            lineTo(this@Canvas.size.width * 0.30f, this@Canvas.size.height * 0.44f)
            close()
        }
        drawPath(cloth, Color(0xFFE05A4F))
        if (struck) {
            // The classic red bar through a wrongly flagged square.
            drawLine(
                Color(0xFFFF3030),
                start = Offset(this.size.width * 0.04f, this.size.height * 0.92f),
                end = Offset(this.size.width * 0.96f, this.size.height * 0.08f),
                strokeWidth = stroke * 1.6f,
                cap = StrokeCap.Round,
            )
        }
    }
}

@Composable
fun MinesMine(size: Dp) {
    Canvas(Modifier.size(size)) {
        val stroke = max(2f, this.size.width / 10f)
        val cx = this.size.width / 2
        val cy = this.size.height / 2
        val r = this.size.width * 0.26f
        val body = Color(0xFF101612)
        // Spikes first so the round body sits on top of them.
        for (i in 0 until 8) {
            // Steps of 45 degrees give eight evenly spaced spikes. Each spike starts at 0.9r,
            // inside the body, so no gap shows at the edge.
            val a = i * (Math.PI / 4)
            drawLine(
                body,
                start = Offset(cx + (cos(a) * r * 0.9f).toFloat(), cy + (sin(a) * r * 0.9f).toFloat()),
                end = Offset(cx + (cos(a) * r * 1.5f).toFloat(), cy + (sin(a) * r * 1.5f).toFloat()),
                strokeWidth = stroke * 1.3f,
                cap = StrokeCap.Round,
            )
        }
        drawCircle(body, radius = r, center = Offset(cx, cy))
        // A little glint so the mine reads against the boom cell.
        drawCircle(Color.White, radius = r * 0.30f, center = Offset(cx - r * 0.34f, cy - r * 0.34f))
    }
}

@Composable
fun MinesMenu(ui: MinesUi, prefs: MinesPrefs) {
    val rows = ui.menuRows()
    val sub = MinesLevel.entries.joinToString("   ") { it.label + " " + fmtTime(prefs.best(it)) }
    GameMenuScreen(
        "Mines", "Open every square without a mine. The numbers tell you how many are next door.",
        rows, ui.menu.intValue, MinesColors.palette,
        listOf("Best times: $sub", "OK opens  ·  Hold OK plants a flag  ·  Back to pause"),
    ) {}
}
