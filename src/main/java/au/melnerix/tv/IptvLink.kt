/*
 * Holds a link code with its URL and draws the Link screen purely from the model's state. The
 * screen reads model.link and model.linkError on each recomposition and chooses one of three
 * views. It never asks for a code itself, so the model must update those two fields for the screen
 * to move on. The QR image is cached per URL, so recompositions with the same address reuse it.
 */
package au.melnerix.tv

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One link code and the URL it belongs to. */
data class IptvLink(val code: String, val url: String)

/**
 * The Link surface: the code and the address to enter it at (with a QR of the address) while
 * reloadAfterLink waits for the account's playlist to change; "Getting a code…" until the code
 * arrives; on a failed request, the error and OK to retry (the model bumps linkAttempt).
 */
@Composable
fun IptvLinkScreen(model: IptvModel) {
    /**
     * Copied into a local so the else branch can use link.url and link.code without null checks,
     * and every read in this pass sees the same value.
     */
    val link = model.link
    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(IptvColors.navyTop, IptvColors.background))),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.width(640.dp).background(IptvColors.card, RoundedCornerShape(IptvRadius.panel)).padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Link your playlist", style = IptvType.pageTitle)
            // The order of the branches matters. An error is checked before a missing link, so a
            // failed request shows the retry text even though link is still null. The spinner
            // appears only when there is no error and no link.
            when {
                model.linkError -> {
                    Text("Couldn't get a link code.", style = IptvType.channel, modifier = Modifier.padding(top = 16.dp))
                    Text("Press OK to try again.", style = IptvType.secondary, modifier = Modifier.padding(top = 8.dp))
                }
                link == null -> {
                    CircularProgressIndicator(color = IptvColors.accent, modifier = Modifier.padding(top = 16.dp))
                    Text("Getting a code…", style = IptvType.secondary, modifier = Modifier.padding(top = 8.dp))
                }
                else -> Row(Modifier.padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The widths fit the card. The 380dp text column, the 24dp gap and the 160dp
                    // QR box add up to 564dp, within the 584dp left in the 640dp card after 28dp
                    // of padding on each side.
                    Column(Modifier.width(380.dp)) {
                        Text("On your phone or computer, open", style = IptvType.secondary)
                        Text(link.url, style = IptvType.channel, modifier = Modifier.padding(top = 4.dp))
                        Text("and enter this code:", style = IptvType.secondary, modifier = Modifier.padding(top = 12.dp))
                        Text(link.code, style = IptvType.pageTitle.copy(color = IptvColors.accent, fontSize = 40.sp, fontWeight = FontWeight.Bold, lineHeight = 46.sp), modifier = Modifier.padding(top = 4.dp))
                        Text("This screen moves on by itself once your playlist is set.", style = IptvType.secondary, modifier = Modifier.padding(top = 12.dp))
                    }
                    // Built once per address; a failed build leaves the text alone.
                    val qr: Bitmap? = remember(link.url) { runCatching { iptvQr(256, link.url) }.getOrNull() }
                    // When the QR build returns null or throws, the row shows only the text
                    // column.
                    if (qr != null) {
                        // The 8dp inner padding leaves a 144dp white area, and the image is scaled
                        // to fill it.
                        Box(Modifier.padding(start = 24.dp).size(160.dp).background(Color.White, RoundedCornerShape(8.dp)).padding(8.dp)) {
                            Image(qr.asImageBitmap(), "QR code for the link address", Modifier.fillMaxSize())
                        }
                    }
                }
            }
        }
    }
}
