package au.melnerix.tv

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One step of the home-screen wizard over home (keys: NotificationTrayLambda kind 2): "Step n of 2"
 * until the last step, the title and text, the pairing page's address as a QR code when the step
 * has one, and the button OK presses (none on the last step, where OK closes). Back closes.
 */
@Composable
fun WizardOverlay(step: WizardStep) {
    Box(Modifier.fillMaxSize().background(Color(0xCC000000)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(620.dp).background(MelnerixColors.black, RoundedCornerShape(16.dp)).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (!step.done) Text("Step ${step.step} of 2", color = MelnerixColors.gold, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(step.title, color = MelnerixColors.pearl, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.Top) {
                Text(step.body, color = MelnerixColors.secondary, fontSize = 16.sp, lineHeight = 22.sp, modifier = Modifier.weight(1f))
                val address = step.webAddress
                if (address != null) {
                    // Built once per address; a failed build drops the code and leaves the text.
                    val qr: Bitmap? = remember(address) { runCatching { iptvQr(256, address) }.getOrNull() }
                    if (qr != null) {
                        Spacer(Modifier.width(20.dp))
                        Box(Modifier.size(120.dp).background(Color.White, RoundedCornerShape(8.dp)).padding(6.dp)) {
                            Image(qr.asImageBitmap(), "QR code for $address", Modifier.fillMaxSize())
                        }
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    step.button ?: "Done",
                    color = MelnerixColors.black,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.background(MelnerixColors.gold, RoundedCornerShape(24.dp))
                        .padding(horizontal = 24.dp, vertical = 10.dp),
                )
                Text("Back to close", color = MelnerixColors.secondary, fontSize = 14.sp)
            }
        }
    }
}
