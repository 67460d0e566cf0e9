/*
 * Builds two composable content lambdas as values, for callers to place inside a
 * BoxWithConstraints and an AnimatedVisibility. The initial's lambda reads the container's
 * constraints and sets the font size to 46% of the smaller side. For example, a 120dp by 80dp box
 * gives 0.46 × 80 = 36.8dp, converted to sp through the current density. The banner's lambda draws
 * the name as text in a dark, mostly opaque pill with a faint white border.
 */
package au.melnerix.tv.tv2

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.PremiumType

/** Content of a colour face: the user's initial, sized to the smaller side
 *  of the container. */
fun colourFaceInitial(username: String?): @Composable BoxWithConstraintsScope.() -> Unit = {
    val density = LocalDensity.current
    val fontSize = with(density) { (minOf(maxWidth, maxHeight) * 0.46f).toSp() }
    Text(
        avatarInitial(username),
        color = Color.White,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
    )
}

/** Content of the name banner; keeps the last name shown while it hides. */
fun nameBannerContent(name: String?): @Composable AnimatedVisibilityScope.() -> Unit = {
    val shown = remember { mutableStateOf("") }
    if (name != null) {
        // Only a non-null name overwrites the remembered text, so when the name turns null the
        // previous name stays on screen while the banner animates out.
        shown.value = name
    }
    Text(
        shown.value,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0xE6202020))
            .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(50))
            .padding(horizontal = 30.dp, vertical = 14.dp),
        color = Color.White,
        fontSize = 24.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = PremiumType.body,
    )
}
