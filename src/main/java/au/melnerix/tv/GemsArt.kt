/*
 * Draws the board's gems with their animations: a swap slide that eases across or springs back, a
 * gravity fall from fx.fallRows that ends in a short squash and bob, a swell on the arriving gem
 * and a pulse on the selected one. drawBoardGems works out each cell's position and scale from
 * fx's clock and passes them to drawGem, which paints layered paths in unit space. fx.squash is
 * reset and written for each cell before it is read, so it only holds the current cell's value.
 */
package au.melnerix.tv

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

val scoreStyle = TextStyle(Color.White, 40.sp, FontWeight.Black)
val comboStyle = TextStyle(GemsColors.cursor, 72.sp, FontWeight.Black, letterSpacing = 2.sp)

fun DrawScope.drawBoardGems(game: GemsGame, fx: GemsFx, hand: GemsHand, cell: Float) {
    val sel = hand.selected
    repeat(game.size) { i ->
        val kind = game.cells[i]
        // Negative kinds are empty cells and draw nothing.
        if (kind < 0) return@repeat
        // Resolve any in-flight swap slide into a screen offset for this cell.
        var off = Offset.Zero
        if (i == fx.swapA || i == fx.swapB) {
            // t is the share of the slide elapsed: 190 ms for a swap, or 380 ms when it springs
            // back.
            val t = (fx.now - fx.swapStart).toFloat() / if (fx.swapBack) 380L else 190L
            if (t < 1f) {
                // rt is the share of a cell's distance from home toward the partner. A swap runs 1
                // minus an ease-in-out cubic, so the gem starts on the partner's spot and is
                // halfway at t = .5. A spring-back pulls out to .5 by t = .4, then settles in a
                // damped wobble.
                val rt = if (fx.swapBack) {
                    if (t < .4f) .5f * (1f - (1f - t / .4f).let { p -> p * p * p }) // ease-out pull to meet
                    else .5f * exp(-4f * ((t - .4f) / .6f)) * cos(2.5f * PI.toFloat() * ((t - .4f) / .6f))
                } else 1f - (if (t < .5f) 4f * t * t * t else 1f - (-2f * t + 2f).let { p -> p * p * p } / 2f)
                val toward = if (i == fx.swapA) fx.swapB else fx.swapA
                val dx = (toward % fx.w) - (i % fx.w)
                val dy = (toward / fx.w) - (i / fx.w)
                off = Offset(dx * rt, dy * rt)
            }
        }
        // Gems fall under gravity, then squash and bob briefly after landing.
        var bob = 0f
        fx.squash = 0f
        val drop = fx.fallRows[i]
        if (drop != 0) {
            val e = (fx.now - fx.fallStart).toFloat() / 1000f
            // The pull is 95 rows per second squared, so a 2-row drop lands after sqrt(4/95),
            // about 0.21 s.
            val fallen = 47.5f * e * e // rows fallen so far
            // While the gem is falling, bob is negative and lifts it by the rows still to go.
            if (fallen < drop.toFloat()) bob = fallen - drop
            else {
                val dt = (e - sqrt(2f * drop / 95f)) * 1000f / 170L // share of the landing bounce elapsed
                // A 2-row drop gives .8; drops of 3 or more are capped at 1.
                val imp = (drop / 5f + .4f).coerceAtMost(1f)     // fall distance sets the slam
                if (dt < 1f) {
                    val w = 1f - dt
                    // Squash starts at .14 times imp and turns into a stretch past a third of the
                    // 170 ms bounce, fading with w.
                    fx.squash = imp * .14f * w * cos(1.5f * PI.toFloat() * dt)
                    bob = imp * -.1f * sin(PI.toFloat() * dt) * w
                }
            }
        }
        val sq = fx.squash
        val pos = Offset((i % game.w + .5f + off.x) * cell, (i / game.w + .5f + off.y + bob) * cell)
        // Gems still more than a cell above the board are skipped.
        if (pos.y < -cell) return@repeat
        // The arriving gem of a swap swells briefly as it lands.
        var grow = 1f
        // The arriving gem is swapB on a swap and swapA on a spring-back.
        if (i == (if (fx.swapBack) fx.swapA else fx.swapB)) {
            val st = (fx.now - fx.swapStart).toFloat() / if (fx.swapBack) 380L else 190L
            if (st in 0f..1f) grow = 1f + .14f * sin(PI.toFloat() * st)
        }
        if (sel != null && i == sel) {
            // The selected gem pulses and rocks side to side.
            val s = sin(fx.now / 1000f * 2f * PI.toFloat() * 1.6f)
            drawGem(kind, pos, .37f * cell * (1.08f + .03f * s), rotation = s * 7f)
        } else {
            // Squash widens and flattens the gem; a negative value stretches it.
            drawGem(kind, pos, cell * .36f * grow,
                scaleX = 1f + .6f * sq, scaleY = 1f - sq)
        }
    }
}

fun DrawScope.drawGem(
    kind: Int,
    center: Offset,
    radius: Float,
    scaleX: Float = 1f,
    scaleY: Float = 1f,
    rotation: Float = 0f,
    alpha: Float = 1f,
    flash: Float = 0f,
    shadow: Boolean = true,
) {
    val art = GemArts.all.getOrNull(kind) ?: return
    val body = art.body
    withTransform({
        translate(center.x, center.y)
        if (rotation != 0f) rotate(rotation, Offset.Zero)
        // Scaling by the radius lets the art be drawn in unit coordinates.
        scale(scaleX * radius, radius * scaleY, Offset.Zero)
    }) {
        // Drawn in gem-local units around the center.
        if (shadow) drawCircle(Color.Black, .86f, Offset(.06f, .2f), alpha * .22f)
        drawPath(body, art.bodyBrush, alpha)
        drawPath(art.lightFacets, Color.White, alpha * .22f)
        drawPath(art.darkFacets, Color.Black, alpha * .2f)
        drawPath(art.table, art.tableBrush, alpha)
        drawPath(body, art.rim, .7f * alpha, Stroke(width = .07f))
        // Highlight glints.
        drawOval(Color.White, Offset(-.62f, -.6f), Size(.46f, .22f), .55f * alpha)
        drawCircle(Color.White, .07f, Offset(.3f, -.48f), alpha * .8f)
        // The flash overlay's alpha is capped at 1.
        if (flash > 0f) drawPath(body, Color.White, (flash * .85f * alpha).coerceAtMost(1f))
    }
}
