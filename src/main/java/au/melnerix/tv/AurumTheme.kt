package au.melnerix.tv

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** The Aurum look's theme: the dark Material scheme in [AurumColors] (gold accent, red for live and errors) and the
 *  [AurumType] styles (Display for the large titles, Sans for the rest). */
@Composable
fun AurumTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = AurumColors.gold,
            onPrimary = AurumColors.onGold,
            primaryContainer = AurumColors.goldDeep,
            secondary = AurumColors.goldStrong,
            background = AurumColors.surface000,
            onBackground = AurumColors.ink,
            surface = AurumColors.surface100,
            onSurface = AurumColors.ink,
            surfaceVariant = AurumColors.surface200,
            onSurfaceVariant = AurumColors.inkMuted,
            outline = AurumColors.line,
            scrim = AurumColors.scrim,
            error = AurumColors.live,
            onError = AurumColors.onLive,
        ),
        typography = Typography(
            displayLarge = AurumType.displayL,
            titleLarge = AurumType.title,
            headlineSmall = AurumType.headline,
            bodyLarge = AurumType.body,
            bodyMedium = AurumType.body,
            labelMedium = AurumType.label,
            labelSmall = AurumType.caption,
        ),
        content = content,
    )
}
