package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import au.melnerix.tv.tv2.Tv2

// Notification tray pieces: the bell with its count badge and the how-to rows.
object OdFocus {
    /**
     * Notification bell: the active icon with a count badge (capped at "99+")
     * when there are new entries, the plain icon and a dimmer tint when there
     * are none. Accent tint and an accent ring mark the selected state.
     */
    @Composable
    fun TrayBell(count: Int, selected: Boolean, onClick: () -> Unit) {
        // The outer Box lets the badge sit on top of the pill as a sibling, so the pill's clip
        // does not cut the badge off.
        Box(Modifier) {
            // Clip comes before background and border so both follow the rounded shape. Clickable
            // comes before padding so the padding area also takes the press.
            Box(
                Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(Tv2.palette.bgDeep)
                    .then(if (selected) Modifier.border(2.dp, Tv2.palette.accent, RoundedCornerShape(999.dp)) else Modifier)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                // The spoken label uses the raw count, not the capped one, so 150 is read as "150
                // new" while the badge shows "99+".
                androidx.compose.material3.Icon(
                    if (count > 0) Icons.Rounded.NotificationsActive else Icons.Rounded.Notifications,
                    contentDescription = if (count > 0) "Notifications, $count new" else "Notifications",
                    modifier = Modifier.height(20.dp),
                    tint = if (selected) Tv2.palette.accent else Tv2.textAlpha(if (count > 0) 92 else 70),
                )
            }
            // Zero or a negative count shows no badge and the plain bell.
            if (count > 0) {
                // The offset pushes the badge 6dp right and 4dp up, past the pill's corner. The
                // 18dp minimum width keeps a single digit from making a narrow sliver.
                Text(
                    if (count > 99) "99+" else count.toString(),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 6.dp, y = (-4).dp)
                        .widthIn(min = 18.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color(0xFFE5392F))
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }

    /**
     * A how-to row: a tinted icon tile, then the title over the dimmer body text.
     */
    @Composable
    fun TrayHowTo(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, body: String) {
        Row(
            Modifier,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Tv2.palette.accent.copy(alpha = 0.25f)),
                contentAlignment = Alignment.Center,
            ) {
                // No content description because the title next to it already names the row.
                androidx.compose.material3.Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Tv2.palette.text,
                )
            }
            androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
            Column(Modifier) {
                Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Tv2.palette.text)
                Text(
                    body,
                    fontSize = 13.sp,
                    color = Tv2.textAlpha(72),
                    lineHeight = 18.sp,
                )
            }
        }
    }

}
