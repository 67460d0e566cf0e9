package au.melnerix.tv

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.tv2.Tv2
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

/** The TMDB image URL of a poster [path] (w500), or null when there is none. */
internal fun odPosterUrl(path: String?): String? =
    path?.takeIf { it.isNotBlank() }?.let { "https://image.tmdb.org/t/p/w500$it" }

/** The TMDB image URL of a backdrop [path] (w1280), or null when there is none. */
internal fun odBackdropUrl(path: String?): String? =
    path?.takeIf { it.isNotBlank() }?.let { "https://image.tmdb.org/t/p/w1280$it" }

/**
 * Picks the tile's poster and wide art. Textless TMDB art is preferred when the metadata has it;
 * otherwise the base poster and backdrop stand in for each other.
 */
internal fun odTileArt(
    basePoster: String?,
    baseBackdrop: String?,
    durationUnknown: Boolean,
    meta: OdMeta?,
): OdTileArt {
    val textlessPoster = odPosterUrl(meta?.textlessPosterPath)
    val textlessBackdrop = odBackdropUrl(meta?.textlessBackdropPath)
    // With no textless art, each base image falls back to the other; for example, a null base
    // poster takes the base backdrop.
    val posterModel = textlessPoster ?: basePoster ?: baseBackdrop
    val backdropModel = textlessBackdrop ?: baseBackdrop ?: basePoster
    // Textless poster art stands in for the wide art only when there is no textless backdrop and
    // either no base backdrop or an unknown duration.
    val useTextless = textlessBackdrop == null && (baseBackdrop == null || durationUnknown)
    // The second flag is true when the poster is textless or there is no poster at all.
    return OdTileArt(
        posterModel,
        textlessPoster != null || posterModel == null,
        if (useTextless && textlessPoster != null) textlessPoster else backdropModel,
        !useTextless || textlessPoster != null || backdropModel == null,
    )
}

/** Queues this tile's detail fetch after `delayMs`; changing or disposing the key cancels it. */
@Composable
internal fun rememberTitleMetaLook(
    mediaType: String,
    tmdbId: Int?,
    delayMs: Long = 200,
    enabled: Boolean = true,
): OdMetaLook {
    // With no id there is nothing to look up, so it settles at once with no meta.
    if (tmdbId == null) return OdMetaLook(null, settled = true)
    // The key leaves out enabled, so toggling loading keeps the fetched or cached result.
    val state = remember(mediaType, tmdbId) {
        val cached = OdMetas.cache[OdMetas.key(tmdbId, mediaType)]
        // A cache hit starts settled, so the effect skips the fetch.
        mutableStateOf(OdMetaLook(cached, settled = cached != null))
    }
    LaunchedEffect(mediaType, tmdbId, enabled) {
        if (!enabled || state.value.settled) return@LaunchedEffect
        // This delay can be cancelled, so a tile whose key changes or that leaves composition
        // within delayMs never starts a load.
        delay(delayMs)
        // This settles even when the load gives null, so the effect does not fetch again while
        // this state is remembered.
        state.value = OdMetaLook(OdMetas.load(mediaType, tmdbId), settled = true)
    }
    // With loading disabled, settle on what is already known or cached.
    return if (enabled || state.value.settled) state.value
    else OdMetaLook(state.value.meta ?: OdMetas.cache[OdMetas.key(tmdbId, mediaType)], settled = true)
}

// Heavy Bodoni for the standard wordmark, Archivo Black for the Netflix look.
@OptIn(ExperimentalTextApi::class)
internal val BodoniHeavy = FontFamily(
    Font(
        R.font.bodoni_moda,
        FontWeight.Black,
        variationSettings = FontVariation.Settings(FontVariation.weight(900)),
    )
)
internal val ArchivoBlack = FontFamily(Font(R.font.archivo_black))

/**
 * Text-only title wordmark. With [autoSize], the font steps down in 2 sp steps from the
 * safety-capped [titleSize] to 40% of it (at least 4 sp) to fit the box.
 */
@Composable
internal fun PremiumTitleWordmark(
    title: String,
    widthDp: Float,
    heightDp: Float,
    titleSize: TextUnit,
    style: OdWordmarkStyle,
    alignment: Alignment,
    autoSize: Boolean,
) {
    val netflix = Tv2.premiumNetflix
    val kids = style == OdWordmarkStyle.Kids
    val safeTitleSize = odSafeTitleSize(titleSize)
    val sizing = if (autoSize) {
        // For example, a 60 sp title shrinks to no less than 24 sp, and a 6 sp title to no less
        // than 4 sp.
        val minSize = (safeTitleSize * 0.4f).coerceAtLeast(4f)
        TextAutoSize.StepBased(
            minFontSize = minSize.sp,
            maxFontSize = safeTitleSize.sp,
            stepSize = 2.sp,
        )
    } else null
    // Only the three horizontally centred alignments centre the text; every other alignment is
    // start-aligned.
    val pixelAlignment = when (alignment) {
        Alignment.BottomCenter, Alignment.Center, Alignment.TopCenter -> TextAlign.Center
        else -> TextAlign.Start
    }
    val shownTitle = if (netflix || kids) title.uppercase() else title
    val sizedModifier = Modifier
        .widthIn(max = widthDp.dp)
        .heightIn(max = heightDp.dp)
    Box(sizedModifier, contentAlignment = Alignment.TopStart) {
        if (kids) {
            // Kids titles get a dark outline drawn beneath the fill.
            BasicText(
                text = shownTitle,
                style = odWordmarkStyle(style, netflix, safeTitleSize, pixelAlignment)
                    .copy(
                        color = Color(0xFF1A1030),
                        shadow = null,
                        drawStyle = Stroke(width = safeTitleSize * 0.14f),
                    ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                autoSize = sizing,
            )
        }
        // The fill comes after the outline so it paints on top. Both share the same style size,
        // sizing and box, so their glyphs line up.
        BasicText(
            text = shownTitle,
            style = odWordmarkStyle(style, netflix, safeTitleSize, pixelAlignment),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            autoSize = sizing,
        )
    }
}

/** Joins type, genre, year, seasons or runtime, and certification into one line; blank parts are skipped. */
internal fun odMetaLine(
    mediaType: String,
    meta: OdMeta?,
    fallbackYear: String? = null,
    includeType: Boolean = true,
): String = listOfNotNull(
    if (includeType) if (mediaType == "tv") "Show" else "Movie" else null,
    meta?.genre,
    meta?.year ?: fallbackYear,
    if (mediaType == "tv") meta?.seasons?.takeIf { it > 0 }?.let { "$it season${if (it == 1) "" else "s"}" }
    else odRuntime(meta?.runtimeMin),
    meta?.certification,
).filter(String::isNotBlank).joinToString("  •  ")

/** Compact runtime such as "1h 30m"; null or non-positive input gives null. */
internal fun odRuntime(runtimeMin: Int?): String? {
    val minutes = runtimeMin?.takeIf { it > 0 } ?: return null
    // For example, 90 gives "1h 30m", 120 gives "2h", and 45 gives "45m".
    return if (minutes >= 60) "${minutes / 60}h ${minutes % 60}m".replace(" 0m", "") else "${minutes}m"
}

/**
 * A non-SP, non-finite, or below-6 size falls back to 24 sp, and no size may exceed 400 sp.
 */
internal fun odSafeTitleSize(size: TextUnit): Float {
    // Em or unspecified sizes become NaN here and so take the 24 sp fallback.
    val sp = size.takeIf(TextUnit::isSp)?.value ?: Float.NaN
    // Sizes below 6 sp fall back to 24 sp rather than to 6. For example, 500 sp becomes 400 and 5
    // sp becomes 24.
    return if (sp.isFinite() && sp >= 6f) sp.coerceAtMost(400f) else 24f
}

/**
 * Shared text style for title wordmarks: the kids font, Archivo Black for the Netflix look,
 * or heavy Bodoni otherwise, with a soft drop shadow.
 */
internal fun odWordmarkStyle(
    style: OdWordmarkStyle,
    netflix: Boolean,
    fontSizeSp: Float,
    textAlign: TextAlign,
): TextStyle {
    val kids = style == OdWordmarkStyle.Kids
    return TextStyle(
        color = if (kids) Color.White else Color.White,
        fontFamily = when {
            kids -> KidsFont
            netflix -> ArchivoBlack
            else -> BodoniHeavy
        },
        fontSize = fontSizeSp.sp,
        lineHeight = (fontSizeSp * 1.02f).sp,
        letterSpacing = when {
            kids -> 0.sp
            netflix -> (-0.5f).sp
            else -> (-0.2f).sp
        },
        textAlign = textAlign,
        shadow = Shadow(
            color = Color.Black.copy(alpha = if (kids) 0.85f else 0.75f),
            offset = Offset(0f, 3f),
            blurRadius = if (kids) 18f else 14f,
        ),
    )
}

/**
 * Steps the title size down by 2 sp, to no less than 40% of the safe size, until the title
 * fits the given box in at most two lines.
 */
@Composable
internal fun rememberFittedTitleSize(
    title: String,
    widthDp: Float,
    heightDp: Float,
    titleSize: TextUnit,
): TextUnit {
    val measurer = androidx.compose.ui.text.rememberTextMeasurer()
    val density = androidx.compose.ui.platform.LocalDensity.current
    val netflix = Tv2.premiumNetflix
    // Size is always measured in the standard look, never the kids font, and uppercased only for
    // the Netflix look.
    val style = OdWordmarkStyle.Standard
    return remember(title, widthDp, heightDp, titleSize, style, netflix, density) {
        val normalSize = odSafeTitleSize(titleSize)
        val minSize = (normalSize * 0.4f).coerceAtLeast(4f)
        val shown = if (netflix) title.uppercase() else title
        val annotated = AnnotatedString(shown)
        // Clamping to 1 dp keeps the width constraint positive for zero or negative input.
        val maxWidthPx = with(density) { widthDp.dp.coerceAtLeast(1.dp).roundToPx() }
        val maxHeightPx = with(density) { heightDp.dp.coerceAtLeast(1.dp).roundToPx() }
        var fitted = normalSize
        // The loop exits once the size reaches minSize without measuring it, so minSize is
        // returned even if it still overflows. For example, 60 sp gives a floor of 24 sp.
        while (fitted > minSize) {
            val result = measurer.measure(
                text = annotated,
                style = odWordmarkStyle(style, netflix, fitted, TextAlign.Start),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                constraints = Constraints(maxWidth = maxWidthPx),
            )
            // With maxLines = 2 and Ellipsis, a cut-off third line counts as height overflow. Only
            // width is a constraint, so box height is checked against the measured size.
            if (!result.didOverflowWidth && !result.didOverflowHeight && result.size.height <= maxHeightPx) break
            // The last step clamps to the floor. For example, 61 sp runs 59, 57 … 25 and then
            // 24.4.
            fitted = (fitted - 2f).coerceAtLeast(minSize)
        }
        fitted.sp
    }
}

/**
 * Title art: shows the TMDB logo image while a path is given and it has not failed to load;
 * otherwise falls back to the text wordmark.
 */
@Composable
internal fun PremiumTitleLogo(
    title: String,
    posterPath: String?,
    widthDp: Dp,
    heightDp: Dp,
    titleSize: TextUnit,
    modifier: Modifier = Modifier,
    style: OdWordmarkStyle = OdWordmarkStyle.Standard,
    fillWidth: Boolean = false,
    alignment: Alignment = Alignment.BottomStart,
    decorative: Boolean = true,
    autoSize: Boolean = true,
) {
    // Keying on posterPath gives a new path a fresh chance to load.
    var loadFailed by remember(posterPath) { mutableStateOf(false) }
    val imageCandidate = posterPath != null && !loadFailed
    val imageWidth = widthDp.coerceAtLeast(1.dp)
    val imageHeight = heightDp.coerceAtLeast(1.dp)
    // clearAndSetSemantics hides the children from accessibility. A decorative logo exposes no
    // description at all.
    Box(
        modifier
            .widthIn(max = imageWidth)
            .heightIn(max = imageHeight)
            .clearAndSetSemantics { if (!decorative) contentDescription = title },
        contentAlignment = alignment,
    ) {
        if (imageCandidate) {
            // The path is appended directly after the w500 size segment.
            val logoModel = posterPath?.let { path -> "https://image.tmdb.org/t/p/w500$path" }
            // onError flips loadFailed, which recomposes this box into the wordmark.
            AsyncImage(
                model = logoModel,
                contentDescription = null,
                modifier = Modifier
                    .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
                    .widthIn(max = imageWidth)
                    .heightIn(max = imageHeight),
                onError = { loadFailed = true },
                alignment = alignment,
            )
        } else {
            PremiumTitleWordmark(
                title = title,
                widthDp = imageWidth.value,
                heightDp = imageHeight.value,
                titleSize = titleSize,
                style = style,
                alignment = alignment,
                autoSize = autoSize,
            )
        }
    }
}
