package au.melnerix.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object OdFocus {

    /**
     * Shown while the account waits for approval, or after it was denied.
     * Denied accounts get a plainer message.
     */
    @Composable
    fun MelnerixWaitingScreen(siteId: String, denied: Boolean, onSignOut: () -> Unit) {
        // Remembered so the same requester survives recomposition and stays attached to the Box's
        // focusRequester modifier.
        val focus = remember { FocusRequester() }
        // Keyed on Unit, so this runs once, after the first composition has attached the
        // requester. Without focus here, the Box never receives the D-pad key events below.
        LaunchedEffect(Unit) { focus.requestFocus() }
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFF0E0F12), MelnerixColors.black),
                    ),
                )
                .focusRequester(focus)
                .focusable()
                // Let D-pad OK sign out too.
                .onKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown &&
                        (event.key == Key.DirectionCenter || event.key == Key.Enter)
                    ) {
                        // Fires on KeyDown only, so a single press signs out once rather than also
                        // on KeyUp.
                        onSignOut()
                        true
                    } else {
                        // Returning false leaves every other key unconsumed, so it can still reach
                        // other handlers.
                        false
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier.width(560.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(R.drawable.melnerix_logo),
                    contentDescription = "VANTO",
                    modifier = Modifier.width(220.dp).height(60.dp),
                )
                Spacer(Modifier.height(28.dp))
                Text(
                    text = if (denied) "This account wasn't approved" else "Waiting for approval",
                    color = MelnerixColors.pearl,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = if (denied)
                        "$siteId can't use VANTO. Get in touch with VANTO if you think that's a mistake."
                    else
                        "$siteId is waiting for VANTO to approve it. This screen opens VANTO by itself once it's approved.",
                    color = MelnerixColors.secondary,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(28.dp))
                KeyCap("Sign out", true, Modifier.width(200.dp).height(44.dp))
            }
        }
    }

    /** Card with an optional title and subtitle above a block of rows. */
    @Composable
    fun MvCard(title: String?, subtitle: String?, rows: List<String>, startRow: Int, x: Int, y: Int, height: Int, maxRows: Int = 6) {
        // The offset moves the card by x and y in dp without changing the space it takes in the
        // layout. Width is fixed at 480dp, and the caller supplies the height.
        Column(
            Modifier
                .offset(x.dp, y.dp)
                .size(width = 480.dp, height = height.dp)
                .background(IptvColors.card, RoundedCornerShape(IptvRadius.panel))
                .border(1.dp, IptvColors.divider, RoundedCornerShape(IptvRadius.panel))
                .padding(horizontal = 24.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A null title or subtitle is left out entirely, with no empty gap in its place.
            if (title != null) {
                Text(title, style = IptvType.guideDetail, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            if (subtitle != null) {
                Text(
                    subtitle,
                    modifier = Modifier.padding(top = 4.dp),
                    style = IptvType.control.copy(color = IptvColors.secondary, fontWeight = FontWeight.Normal),
                    maxLines = maxRows,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Takes all leftover height, so the title stays at the top and the rows sit at the
            // bottom of the fixed-height card. If the text fills the card, this shrinks to zero.
            Spacer(Modifier.weight(1f))
            MvRows(rows, startRow, Modifier, 40.dp)
        }
    }

}
