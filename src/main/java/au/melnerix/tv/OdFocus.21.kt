package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file shows part of the class OdFocus: the sport event row, the sports
// side effects, and the mahjong tile face drawing. The members below are declared
// in other parts and are used here:
//
// fun DragonFace(dragon: Int, faceSize: Float)
// fun WindFace(tile: Int, faceSize: Float)
// fun getSportEvents(model: IptvModel): List<SportEvent>
// fun getSportLeague(model: IptvModel): SportLeague
// fun Modifier.iptvFocus(focused: Boolean, shape: RoundedCornerShape?, color: Color): Modifier
object OdFocus {

    @Composable
    fun SportEventRow(
        event: SportEvent,
        focused: Boolean,
        godMode: Boolean,
        following: Boolean,
        modifier: Modifier
    ) {
        val live = event.state == "in"
        val post = event.state == "post"
        Column(
            modifier = modifier
                .size(width = 380.dp, height = 58.dp)
                .iptvFocus(focused, null, if (godMode) IptvColors.card else Color.Transparent)
                .padding(horizontal = 12.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                when {
                    live -> Text(
                        "LIVE",
                        modifier = Modifier
                            .background(IptvColors.live, RoundedCornerShape(IptvRadius.badge))
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        style = IptvType.badge.copy(color = Color.White, fontSize = 13.sp, lineHeight = 14.sp)
                    )
                    // A finished event with a blank status falls back to "Finished". Any state
                    // other than "in" or "post" shows the start time instead.
                    post -> Text(
                        event.status.ifBlank { "Finished" },
                        maxLines = 1,
                        style = IptvType.secondary.copy(fontSize = 14.sp)
                    )
                    else -> Text(
                        sportTime(event.startS),
                        maxLines = 1,
                        style = IptvType.secondary.copy(
                            color = if (focused) IptvColors.onFocus else IptvColors.focus,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    )
                }
                // fill = false lets a long live status shrink and ellipsize within the remaining
                // width. This keeps the follow bell on the row.
                if (live && event.status.isNotBlank()) {
                    Text(
                        "  " + event.status,
                        modifier = Modifier.weight(1f, fill = false),
                        maxLines = 1,
                        style = IptvType.secondary.copy(fontSize = 14.sp)
                    )
                }
                if (following) {
                    // The weighted spacer pushes the bell to the right edge whatever the row shows
                    // before it.
                    Spacer(Modifier.weight(1f))
                    Icon(
                        Icons.Filled.NotificationsActive, contentDescription = "Following",
                        modifier = Modifier.size(16.dp),
                        tint = if (focused) IptvColors.onFocus else IptvColors.focus
                    )
                }
            }
            Text(
                event.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = IptvType.control.copy(
                    color = if (focused) IptvColors.onFocus else IptvColors.primary,
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold
                )
            )
        }
    }

    /**
     * Side effects for the sports panel.
     */
    @Composable
    fun SportsEffects(model: IptvModel) {
        val open = model.surfaceState == IptvSurface.Sports
        val genre = getSportLeague(model)
        LaunchedEffect(open) {
        }
        // This is null while the league has no entry. Keying on it restarts the effect when the
        // entry appears or changes.
        val events = model.spEvents[genre.id]
        LaunchedEffect(open, genre.id, events, model.spWantEvent) {
        }
        LaunchedEffect(open, genre.id, model.spRetry) {
        }
        val list = getSportEvents(model)
        // getOrNull gives null for an out-of-range index, so the effect below is then keyed on a
        // null id.
        val cur = list.getOrNull(model.spEvent)
        LaunchedEffect(open, cur?.id, model.catalog, model.guideVersion, model.liveEvents) {
        }
    }

    /** Number tile: rank digit above a suit glyph coloured by suit (dots, bamboo, numerals). */
    @Composable
    fun SuitFace(tile: Int, faceSize: Float) {
        // Each suit holds nine tiles. For example, tile 13 is suit 1 (bamboo) with rank 13 % 9 + 1
        // = 5. Any suit index above 1 takes the numerals colour.
        val suit = tile / 9
        val color = when (suit) {
            0 -> MahjongColors.dots
            1 -> MahjongColors.bamboo
            else -> MahjongColors.numerals
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Sizes scale with faceSize. At faceSize 40 the digit is 22.4sp on a 23.2sp line, and
            // the glyph canvas is 20 by 13.6dp.
            Text(
                (tile % 9 + 1).toString(),
                color = color,
                fontSize = (0.56f * faceSize).sp,
                fontWeight = FontWeight.Black,
                lineHeight = (0.58f * faceSize).sp
            )
            Canvas(Modifier.size(width = (0.5f * faceSize).dp, height = (0.34f * faceSize).dp)) {
            }
        }
    }

    /** Tiles 0..26 are suits, 27..30 winds, and from 31 on dragons. */
    @Composable
    fun TileFace(tile: Int, faceSize: Float) {
        // Integer division sorts the tiles: 0..26 give 0, 1 or 2 and draw as suits. 27..35 give 3,
        // so tiles 31..35 reach the dragon branch too. For example, tile 32 draws DragonFace(1).
        when (tile / 9) {
            0, 1, 2 -> SuitFace(tile, faceSize)
            else -> if (tile in 27 until 31) {
                WindFace(tile, faceSize)
            } else {
                DragonFace(tile - 31, faceSize)
            }
        }
    }
}
