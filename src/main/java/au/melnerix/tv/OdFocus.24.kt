package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.SportsSoccer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.tv2.Tv2

// ────────────────────────────────────────────────────────────────────────────
// Composables
// ────────────────────────────────────────────────────────────────────────────

@Composable
fun WindFace(wind: Int, size: Float) {
    // Wind must be 27 to 30; any other value indexes outside "ESWN" and throws. At size 40 the
    // letter is 27.2sp and the bar is 16.8 by 2.4dp.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Wind tiles are numbered from 27 in E, S, W, N order
        Text(
            text = "ESWN"[wind - 27].toString(),
            color = MahjongColors.wind,
            fontSize = (0.68f * size).sp,
            fontWeight = FontWeight.Black,
            lineHeight = (0.7f * size).sp,
        )
        Box(Modifier.size(width = (0.42f * size).dp, height = (0.06f * size).dp).clip(RoundedCornerShape(percent = 50)).background(MahjongColors.wind))
    }
}

@Composable
fun TrayRow(entry: TrayEntry, selected: Boolean, highlighted: Boolean) {
    // The accent border shows only while the row is selected and its close button is not
    // highlighted. Once highlighted, the solid close button carries the focus cue instead.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(Tv2.palette.text.copy(alpha = if (selected) 0.12f else 0.04f))
            .border(if (selected && !highlighted) 2.dp else 0.dp,
                if (selected && !highlighted) Tv2.palette.accent else Color.Transparent, RoundedCornerShape(14.dp))
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Kind glyph badge
        Box(Modifier.size(34.dp).clip(CircleShape).background(when (entry.kind) {
            // Kinds other than SPORT and NEW fall back to the accent colour and the movie icon.
            TrayKind.SPORT -> Color(0xFF1E8E5A).copy(alpha = 0.32f)
            TrayKind.NEW -> Color(0xFF2F6FE5).copy(alpha = 0.32f)
            else -> Tv2.palette.accent.copy(alpha = 0.3f)
        }), contentAlignment = Alignment.Center) {
            Icon(when (entry.kind) {
                TrayKind.SPORT -> Icons.Outlined.SportsSoccer
                TrayKind.NEW -> Icons.Outlined.NewReleases
                else -> Icons.Outlined.Movie
            }, null, tint = Tv2.palette.text, modifier = Modifier.size(18.dp))
            if (entry.unread) {
                Box(Modifier.align(Alignment.TopEnd).size(9.dp).clip(CircleShape).background(Color(0xFFE5392F)))
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(entry.title, color = Tv2.palette.text, fontSize = 14.sp,
                fontWeight = if (entry.unread) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 18.sp)
            // A blank detail adds no second line, so the title keeps the full height.
            if (entry.detail.isNotBlank()) {
                Text(entry.detail, color = Tv2.textAlpha(62), fontSize = 11.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
        }
        entry.countdown?.let { cd ->
            Spacer(Modifier.width(8.dp))
            // The badge needs a non-null countdown even for live entries. A live entry without one
            // shows no badge.
            Text(if (entry.live) "LIVE" else cd,
                color = if (entry.live) Color.White else Tv2.palette.accent300, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier.clip(RoundedCornerShape(999.dp))
                    .background(if (entry.live) Color(0xFFE5392F)
                        else Tv2.palette.accent.copy(alpha = 0.16f))
                    .padding(horizontal = 8.dp, vertical = 3.dp))
        }
        if (selected) {
            Spacer(Modifier.width(8.dp))
            Box(Modifier.size(28.dp).clip(CircleShape)
                .background(if (highlighted) Tv2.palette.text
                    else Tv2.palette.text.copy(alpha = 0.1f)), contentAlignment = Alignment.Center) {
                // Upcoming entries are stopped; entries in every other section are dismissed.
                Icon(Icons.Outlined.Close, if (entry.section == TraySection.UPCOMING) "Stop" else "Dismiss",
                    tint = if (highlighted) Tv2.palette.bg else Tv2.textAlpha(70), modifier = Modifier.size(16.dp))
            }
        }
    }
}

// Starts a fresh invaders game after saving the best score so far.
fun `_access$InvadersScreen$newGame`(
    prefs: InvadersPrefs,
    game: MutableState<InvadersGame>,
    start: MutableState<InvadersStart>,
    round: MutableIntState,
    paused: MutableState<Boolean>,
    countdown: MutableIntState,
    phase: MutableState<InvadersPhase>,
) {
    // The best score is saved before the game is replaced, so it is read from the finished game
    // rather than from the fresh one.
    `InvadersScreen$keepBest`(prefs, game)
    game.value = InvadersGame(start.value)
    round.intValue += 1
    paused.value = false
    // The new game always opens unpaused, with a three-step countdown.
    countdown.intValue = 3
    phase.value = InvadersPhase.COUNTDOWN
}

// Submits the sign-in code once all 8 characters are entered and no submit is running.
fun `_access$MelnerixSignInScreen$submitIfReady`(state: MelnerixSignInState, onSubmit: (String) -> Unit) {
    // Only a code of exactly 8 characters is sent. The submitting flag stops the same code from
    // being sent twice while a request is running.
    if (state.code.length == 8 && !state.submitting) {
        onSubmit(state.code)
    }
}
