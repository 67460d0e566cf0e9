package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.tv2.Tv2

/**
 * One row of a player side panel: an optional check mark for the selected entry,
 * the label, and an optional dimmed detail text on the right.
 */
@Composable
fun OdPanelItem(label: String, focused: Boolean, selected: Boolean = false, detail: String? = null) {
    val textColor = if (focused) {
        // Netflix colours take precedence, and the accent theme only applies when they are off.
        if (PremiumLook.netflixColours) {
            Color.Black
        } else {
            var c = Color(0xFF1A0F08)
            if (PremiumLook.accentThemed) {
                // Dark text on a light accent, white text on a dark one.
                c = if (PremiumLook.themeAccent.luminance() > 0.45f) Color(0xFF111111) else Color.White
            }
            c
        }
    } else {
        var c = Color(0xFFEDE6D8)
        // If both flags are set, the isWeed colour wins over premiumNetflix.
        if (Tv2.isWeed) {
            c = Color(0xFFE4EBDD)
        } else if (Tv2.premiumNetflix) {
            c = Color(0xFFE5E5E5)
        }
        c
    }
    val background = if (focused) {
        if (PremiumLook.netflixColours) {
            Color.White
        } else {
            var c = Color(0xFFC6A15B)
            if (PremiumLook.accentThemed) {
                c = PremiumLook.themeAccent
            }
            c
        }
    } else {
        Color.Transparent
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(background)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 40dp slot is kept even when the row is not selected, so labels line up across rows.
        Box(Modifier.width(40.dp)) {
            if (selected) {
                // A focused row already sits on the accent, so the check mark takes the text
                // colour there and the accent elsewhere.
                val checkColor = if (focused) {
                    textColor
                } else {
                    var c = Color(0xFFC6A15B)
                    if (PremiumLook.accentThemed) {
                        c = PremiumLook.themeAccent
                    }
                    c
                }
                Icon(Icons.Default.Check, "Selected", Modifier.size(26.dp), tint = checkColor)
            }
        }
        Text(
            label,
            Modifier.weight(1f),
            color = textColor,
            fontSize = 22.sp,
            fontWeight = if (!focused && !selected) FontWeight.Normal else FontWeight.SemiBold,
            fontFamily = PremiumType.body,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        if (detail != null) {
            Text(
                detail,
                Modifier.padding(start = 12.dp),
                color = textColor.copy(alpha = 0.75f),
                fontSize = 18.sp,
                fontFamily = PremiumType.body,
                maxLines = 1
            )
        }
    }
}

/** Elapsed time, the seek bar and the remaining time, side by side. */
@Composable
fun OdProgressRow(positionMs: Long, durationMs: Long, progress: Float, focused: Boolean, modifier: Modifier = Modifier) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both time labels have a fixed 112dp width, so the bar's width does not change as the
        // digit count changes.
        Text(
            formatOdTime(positionMs),
            Modifier.width(112.dp),
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = PremiumType.body,
            textAlign = TextAlign.End,
            style = OpLegible
        )
        // The fixed 56dp box keeps the row's height the same when the bar thickens on focus.
        BoxWithConstraints(Modifier.weight(1f).height(56.dp)) {
            val barHeight = if (focused) 8.dp else 6.dp
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxWidth()
                    .height(barHeight)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color.White.copy(alpha = 0.3f))
            ) {
                Box(
                    Modifier
                        .fillMaxHeight()
                        .width(maxWidth * progress.coerceIn(0f, 1f))
                        .background(Color.White)
                )
            }
        }
        // Remaining time goes negative when the position passes the duration, for example a
        // duration of 0 with a position of 5000 gives -5000. It is clamped so the label shows 0
        // instead of a negative time.
        val remaining = durationMs - positionMs
        Text(
            formatOdTime(if (remaining < 0L) 0L else remaining),
            Modifier.width(112.dp),
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = PremiumType.body,
            style = OpLegible
        )
    }
}

/** Round transport button; white with a black icon while focused. */
@Composable
fun OdRoundIcon(icon: ImageVector, focused: Boolean) {
    Box(
        Modifier
            .size(62.dp)
            .clip(CircleShape)
            .background(if (focused) Color.White else Color.Black.copy(alpha = 0.25f)),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, null, Modifier.size(34.dp), tint = if (focused) Color.Black else Color.White)
    }
}
