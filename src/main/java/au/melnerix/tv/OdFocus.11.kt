package au.melnerix.tv

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import okhttp3.Dispatcher

/*
 * TV sign-in screen: instructions with a QR code on the left, the entered
 * code and an on-screen keyboard on the right.
 */
@Composable
fun MelnerixSignInScreen(state: Dispatcher, onSubmit: (String) -> Unit) {
    val code = state.code
    val status = state.status
    val submitting = state.submitting
    val keyCursor = state.keyCursor
    val focus = remember { FocusRequester() }
    // Runs once when the screen enters composition. requestFocus throws if the requester is not
    // attached yet, so a failure is swallowed and the screen stays unfocused.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0E0F12), MelnerixColors.black)))
            .focusRequester(focus)
            .focusable()
            .onKeyEvent { ev ->
                if (state.onTvKey(ev)) { onSubmit(state.code); true } else false
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 48.dp, vertical = 36.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // ── Left: instructions + QR ──
            Column(
                modifier = Modifier.width(380.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Image(
                    painter = painterResource(R.drawable.melnerix_logo),
                    contentDescription = "NORVIA",
                    modifier = Modifier.width(220.dp).height(64.dp),
                    alignment = Alignment.CenterStart,
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.height(28.dp))
                Text("Sign in to NORVIA", color = MelnerixColors.pearl, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(12.dp))
                Text("On your phone or computer, go to", color = MelnerixColors.secondary, fontSize = 16.sp)
                Text("norvia.example/tv", color = MelnerixColors.gold, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text("and enter the code it gives you here.", color = MelnerixColors.secondary, fontSize = 16.sp)
                Spacer(Modifier.height(20.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The QR bitmap is built once and kept across recompositions. A failed build
                    // gives null, which drops the white box and its spacer, leaving only the text.
                    val qr: Bitmap? = remember { runCatching { iptvQr(256, "https://norvia.example/tv") }.getOrNull() }
                    qr?.let {
                        Box(
                            modifier = Modifier
                                .size(96.dp)
                                .background(Color.White, RoundedCornerShape(8.dp))
                                .padding(6.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Image(
                                bitmap = it.asImageBitmap(),
                                contentDescription = "QR code for norvia.example/tv",
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                        Spacer(Modifier.width(14.dp))
                    }
                    Text(
                        "Or scan this with your phone's camera.",
                        color = MelnerixColors.secondary,
                        fontSize = 13.sp,
                        modifier = Modifier.width(200.dp),
                    )
                }
            }

            Spacer(Modifier.width(32.dp))

            // ── Right: code boxes + on-screen keyboard ──
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                CodeBoxes(code)
                Spacer(Modifier.height(10.dp))
                // Submitting wins over any status, so an earlier status stays hidden while a
                // sign-in is in flight.
                val statusText = when {
                    submitting -> "Signing in…"
                    status != null -> status
                    else -> "Codes last 15 minutes."
                }
                // Red is used only for a status shown while not submitting, and the neutral hint
                // keeps the secondary colour.
                val statusColor = if (status != null && !submitting) Color(0xFFFF8A80) else MelnerixColors.secondary
                Text(
                    statusText,
                    color = statusColor,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(36.dp),
                )
                Spacer(Modifier.height(6.dp))

                // rowW is the height of every key and the width of the letter keys. A letter row
                // spans 8 × 44 + 7 × 6 = 394dp.
                val rowW = 44.dp
                val gap = 6.dp
                Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
                    for (r in 0 until 4) {
                        Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                            for (c in 0 until 8) {
                                val idx = r * 8 + c
                                // Key idx = r * 8 + c runs 0..31 over this 32-character alphabet,
                                // which has no I, O, 0 or 1. For example, r = 2 and c = 3 gives
                                // idx 19.
                                val glyph = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[idx].toString()
                                KeyCap(glyph, keyCursor == idx, Modifier.size(rowW))
                            }
                        }
                    }
                    // Action keys follow the 32 letter keys in the cursor order.
                    Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                        // Cursor positions 32, 33 and 34 continue straight after the last letter
                        // key at 31.
                        KeyCap("Delete", keyCursor == 32, Modifier.width(110.dp).height(rowW))
                        KeyCap("Clear", keyCursor == 33, Modifier.width(110.dp).height(rowW))
                        // The last argument is true only when the code has exactly eight
                        // characters.
                        KeyCap("Sign in", keyCursor == 34, Modifier.width(166.dp).height(rowW), code.length == 8)
                    }
                }
            }
        }
    }
}
