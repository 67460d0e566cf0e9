/*
 * Runs on-demand video playback on a TV screen with Jetpack Compose and a media3 ExoPlayer, with
 * overlays drawn above the video. OnDemandPlayerScreen creates or adopts the player, loads media
 * whenever the URL or reload tick changes, polls the position every 500 ms, fails over to the next
 * source on errors and saves progress through saveNow on odSaveScope. Remembered state decides
 * what is drawn: the mode (Clean, Controls, Panel, Look), the focus zone, the skip, up-next, sleep
 * and still-watching prompts, and the scrub strip. One onKeyEvent handler checks prompts first,
 * then the mode, then the zone, while stacked BackHandlers take Back. The top-level helpers take
 * State holders and the player, so track choice, auto-advance, sleep and saving run outside the
 * composable body.
 */
package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.OdFocus.loadLook
import au.melnerix.tv.OdFocus.odMediaItem
import au.melnerix.tv.OdFocus.saveLook
import au.melnerix.tv.OdFocus.odDefaultTextTrack
import au.melnerix.tv.OdFocus.odPanelSubtitles
import au.melnerix.tv.OdFocus.odSleepChip
import au.melnerix.tv.OdFocus.odSleepEpisodeEnding
import au.melnerix.tv.tv2.Tv2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.preload.PreloadMediaSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.video.VideoRendererEventListener
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import au.melnerix.tv.tv2.Tv2PlayerSettings
import au.melnerix.tv.tv2.Tv2SubtitleMode
import au.melnerix.tv.tv2.tv2TwoLetterLanguage
import au.melnerix.tv.tv2.Tv2PlayerStore
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.awaitCancellation
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import androidx.media3.ui.CaptionStyleCompat
import au.melnerix.tv.tv2.Tv2AudioLanguage
import java.util.regex.Pattern

// Background saves run here, not in rememberCoroutineScope(): this app-lifetime scope is not
// cancelled when the screen or panel leaves composition.
val odSaveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

// Text style with a soft dark drop shadow so labels stay legible over video.
val OpLegible = TextStyle(
    shadow = Shadow(color = Color.Black.copy(alpha = 0.95f), offset = Offset(0f, 2f), blurRadius = 8f)
)

/** Small bordered upper-case info pill. */
@Composable
fun OdDolbyBadge(label: String) {
    // The same shape is passed to both border and background, so the outline and the translucent
    // fill share one set of rounded corners.
    val shape = RoundedCornerShape(6.dp)
    Text(
        text = label.uppercase(),
        fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp,
        color = Color.White,
        modifier = Modifier
            .border(1.5.dp, Color.White.copy(alpha = 0.8f), shape)
            .background(Color.Black.copy(alpha = 0.35f), shape)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        style = OpLegible
    )
}

/**
 * The Audio & Subtitles side panel: a header and a scrolling list of track rows that keeps
 * the focused row in view.
 */
@Composable
fun OdAudioSubtitlesPanel(
    items: List<OdPanelRow>,
    focusIndex: Int,
    sleepLabel: String,
    sleepChip: String?,
    sourceLine: String,
    sourceQuality: String?,
    modifier: Modifier
) {
    // The scroll state is remembered across recompositions, so the list keeps its offset while
    // rows are rebuilt and only the effect below moves it.
    val listState = rememberLazyListState()
    // Keyed on focusIndex, so each focus move restarts the scroll and cancels any animation still
    // running, keeping the focused row in view; -1 (no focusable row while the tracks reload) scrolls nowhere.
    LaunchedEffect(focusIndex) { if (focusIndex >= 0) listState.animateScrollToItem(focusIndex) }
    // Subtitles are off when no subtitle track is selected.
    val isOff = items.isEmpty() || items.none { it is OdPanelRow.Sub && it.track?.selected == true }

    val surface = Color(0xFF0F0F0F)   // solid — no video bleeding through the text
    // The caller's modifier comes first, so its alignment and width (38 percent of the screen from
    // OnDemandPlayerScreen) apply before the solid fill and the padding are added inside that
    // area.
    Column(
        modifier
            .background(surface)
            .padding(top = 56.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Single "Audio & Subtitles" header.
        // Per-palette heading tint via isWeed()/premiumNetflix/standard.
        val headerColor = when {
            // The branches are checked in order, so when isWeed() and premiumNetflix are both true
            // the isWeed() tint wins; the same order is used for the section headers below.
            Tv2.isWeed() -> Color(0xFFF2F5EE)
            Tv2.premiumNetflix -> Color.White
            else -> Color(0xFFF6EFE1)
        }
        Text("Audio & Subtitles", fontFamily = PremiumType.body, fontSize = 32.sp,
            fontWeight = FontWeight.Bold, color = headerColor,
            modifier = Modifier.padding(horizontal = 44.dp))
        // Rows are addressed by their position in items, including Header and Note rows;
        // focusIndex is such a position too, because the caller maps its focus slot through the
        // focusable-row list before passing it here.
        LazyColumn(
            Modifier.fillMaxWidth().padding(top = 14.dp),
            state = listState,
            contentPadding = PaddingValues(start = 28.dp, top = 8.dp, end = 28.dp, bottom = 8.dp)
        ) {
            // Each row compares its own index with focusIndex, so at most one row is drawn as
            // focused, and none when focusIndex is -1.
            itemsIndexed(items) { index, row ->
                val focused = index == focusIndex
                // Header and Sub rows are drawn inline; every other row type goes to
                // OdAudioSubtitlesItemContent, whose result is invoked with this item scope and
                // the row index, so it can look the row up in items itself.
                when (row) {
                    is OdPanelRow.Header -> Text(
                        text = row.text,
                        fontFamily = PremiumType.body, fontSize = 23.sp,
                        fontWeight = FontWeight.Bold,
                        color = when {
                            // Section headers use the same isWeed()-before-premiumNetflix order as
                            // the panel title; the "Subtitles" header gets extra top padding, all
                            // others 4 dp.
                            Tv2.isWeed() -> Color(0xFFF5EDD8)
                            Tv2.premiumNetflix -> Color.White
                            else -> Color(0xFFC8C8CD)
                        },
                        modifier = Modifier.padding(start = 16.dp, top = if (row.text == "Subtitles") 22.dp else 4.dp)
                    )
                    is OdPanelRow.Sub -> {
                        // A row without a track is the "Off" choice, chosen when no subtitle track is.
                        val selected = row.track?.selected ?: isOff
                        // A Sub row with no track is labelled "Off". For example, with three
                        // subtitle tracks none of which is selected, isOff is true, so the Off row
                        // gets the check mark and the three track rows do not.
                        OdChipView(row.track?.label ?: "Off", focused, selected)
                    }
                    // The other rows (audio, timing, stream, sleep) are drawn by the panel's item content.
                    else -> OdAudioSubtitlesItemContent(items, focusIndex, isOff, sourceLine, sourceQuality, sleepLabel, sleepChip).invoke(this, index)
                }
            }
        }
    }
}

/** Selectable chip: white fill with dark content when focused, optional check mark and glyph. */
@Composable
fun OdChipView(label: String?, focused: Boolean, checked: Boolean = false, glyph: ImageVector? = null) {
    // A 50 percent corner radius makes the chip a pill whatever its height.
    val shape = RoundedCornerShape(50)
    // Content colour flips with focus so it contrasts with the fill: black on the solid white
    // focused chip, white on the faint translucent one.
    val fg = if (focused) Color.Black else Color.White
    Row(
        Modifier
            .clip(shape)
            .background(if (focused) Color.White else Color.White.copy(alpha = 0.12f))
            .border(1.5.dp, if (focused) Color.White else Color.White.copy(alpha = 0.3f), shape)
            // Icon-only chips get a tighter horizontal inset.
            .padding(horizontal = if (label == null) 14.dp else 26.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Children are laid out as check mark, glyph, then label, 10 dp apart. The Look chip
        // passes only a glyph, so it shows a single icon with the tighter inset chosen above.
        if (checked) {
            Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(24.dp), tint = fg)
        }
        if (glyph != null) {
            // Only the glyph gets a content description; the check mark is decorative and the
            // label is already text.
            Icon(glyph, contentDescription = "Subtitle look", modifier = Modifier.size(28.dp), tint = fg)
        }
        if (label != null) {
            Text(label, fontFamily = PremiumType.body, fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold, color = fg, maxLines = 1)
        }
    }
}

/** Text-style look option: white fill with black text when focused; an accented ✓ and an
 *  accent border when chosen. */
@Composable
fun OdLookOption(label: String, focused: Boolean, selected: Boolean) {
    // Same pill shape as OdChipView, so the look options match the chips in the controls row.
    val sh = RoundedCornerShape(50)
    val fg = if (focused) Color.Black else Color.White
    // Clip comes before background so the fill follows the pill; the border is drawn on the
    // clipped shape, and padding comes last so it insets the content, not the fill.
    val rowModifier = Modifier
        .clip(sh)
        .background(
            when {
                // Look options glow WHITE when focused — palette-independent.
                focused -> Color.White
                // A chosen but unfocused option gets a faint white fill, so it stays visible once
                // focus moves away.
                selected -> Color.White.copy(alpha = 0.16f)
                else -> Color.Transparent
            }
        )
        .border(1.5.dp, if (selected && !focused) { val acc = Color(0xFFC6A15B); if (PremiumLook.accentThemed) PremiumLook.themeAccent else acc } else Color.Transparent, sh)   // accent unless themed
        .padding(horizontal = 20.dp, vertical = 10.dp)
    // The check mark comes before the label in the row, so a chosen option shifts its text right
    // by the icon and the 8 dp gap.
    Row(
        rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (selected) {
            // Accent the checkmark unless the option is focused, where it follows the dark text.
            val checkTint = if (focused) fg else (if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B))
            // The check mark is only added when selected; unselected options start directly with
            // the label.
            Icon(Icons.Filled.Check, contentDescription = "Chosen", modifier = Modifier.size(22.dp), tint = checkTint)
        }
        Text(label, fontFamily = PremiumType.body, fontSize = 21.sp,
            fontWeight = if (focused || selected) FontWeight.SemiBold else FontWeight.Normal, color = fg,
            maxLines = 1)
    }
}

/**
 * One row of a player side panel: an optional check mark for the selected entry,
 * the label, and an optional dimmed detail text on the right.
 */
@Composable
fun OdPanelItem(label: String, focused: Boolean, selected: Boolean = false, detail: String? = null) {
    // Focused text colour depends on the palette. With netflixColours it is black on white; with a
    // themed accent, the accent's luminance decides: 0.6 gives near-black text, 0.3 gives white;
    // otherwise a dark tone on the default accent fill.
    val textColor = if (focused) {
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
        // Unfocused text is checked in the order isWeed(), then premiumNetflix, then the default
        // cream, so isWeed() wins when both flags are on.
        var c = Color(0xFFEDE6D8)
        if (Tv2.isWeed()) {
            c = Color(0xFFE4EBDD)
        } else if (Tv2.premiumNetflix) {
            c = Color(0xFFE5E5E5)
        }
        c
    }
    // The focused fill is chosen from the same palette flags as the text above, so text and fill
    // always come from one pairing; unfocused rows have no fill.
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
        // The 40 dp box is always present, even without a check mark, so labels of selected and
        // unselected rows start at the same x position.
        Box(Modifier.width(40.dp)) {
            if (selected) {
                // On a focused row the check takes the text colour to stand out against the filled
                // background; otherwise it uses the accent.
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
        // The label takes the remaining width and is cut with an ellipsis, so a long label never
        // pushes the detail text off the row.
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
        // The detail is drawn at 75 percent of the text colour's alpha, so it reads as secondary
        // on both focused and unfocused rows.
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
    // Times are formatted by formatOdTime; the bar between them takes all remaining width.
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The elapsed time has a fixed 112 dp width and is right-aligned, so the bar does not
        // shift as digits are added, for example from "9:59" to "10:00".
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
        // BoxWithConstraints exposes the bar's measured width, so the filled part can be sized as
        // a fraction of it.
        BoxWithConstraints(Modifier.weight(1f).height(56.dp)) {
            // The focused bar is 2 dp thicker, which is the only focus cue the progress row has.
            val barHeight = if (focused) 8.dp else 6.dp
            val barWidth = maxWidth
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxWidth()
                    .height(barHeight)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color.White.copy(alpha = 0.3f))
            ) {
                // The fill width is the track width times progress, clamped to 0..1. With a 1000
                // dp track and progress 0.25 the fill is 250 dp; a progress of 1.3 fills the whole
                // track.
                Box(
                    Modifier
                        .fillMaxHeight()
                        .width(barWidth * progress.coerceIn(0f, 1f))
                        .background(Color.White)
                )
            }
        }
        // Remaining time is clamped at zero, so an unknown duration (0) with a position of 5000 ms
        // shows "0:00" rather than a negative time.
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
    // A 62 dp circle; the top-bar label offset in OnDemandPlayerScreen assumes this width plus the
    // 14 dp spacing between icons.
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

/**
 * A row of five scrub thumbnails around [base], [step] apart. The centre frame is larger,
 * fully opaque and bordered; frames outside 0..[end] stay empty.
 */
@Composable
fun OdScrubStrip(thumbs: OdScrubThumbs, base: Long, step: Long, end: Long) {
    // wrapContentWidth centres the row of frames horizontally, so the larger middle frame stays in
    // the screen centre.
    Row(
        Modifier.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally).padding(bottom = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // Offsets -2..2 give exactly five frames, with the centre one at the scrub position
        // itself.
        for (o in -2..2) {
            // Each frame's time is base plus offset times step. With base 600000 and step 10000,
            // the frames are at 580000, 590000, 600000, 610000 and 620000 ms.
            val ms = base + o * step
            val centre = o == 0
            // The centre frame is 420 dp wide and the others 300 dp; the height is width times
            // 9/16, so 236.25 dp and 168.75 dp.
            val boxWidth = if (centre) 420f else 300f
            val frameShape = RoundedCornerShape(if (centre) 12.dp else 8.dp)
            // Frames outside 0..end keep their size but get no background and no picture, so the
            // strip stays symmetric near the start and end of the video.
            val inRange = ms in 0..end
            Box(
                Modifier
                    .width(boxWidth.dp).height((boxWidth * 9 / 16).dp)
                    .alpha(if (centre) 1f else 0.8f).clip(frameShape)
                    .then(if (inRange) Modifier.background(Color(0xFF151515)) else Modifier)
                    .then(if (centre) Modifier.border(3.dp, Color.White, frameShape) else Modifier),
                contentAlignment = Alignment.TopStart,
            ) {
                // Prefer the exact sheet frame, then a cached rough frame, then a crop from the
                // rough sheet; otherwise fall back to the thumbnail cache keyed in 10 s steps.
                val frame = if (inRange)
                    (
                        thumbs.sheets
                            ?.let { sheets ->
                                val cell = sheets.manifest?.let { OdFocus.odScrubCell(ms, it) }
                                // A null cell, whether from no manifest or no matching cell, skips
                                // the sheet path, and the elvis below falls through to the
                                // 10-second cache.
                                if (cell == null) null
                                else sheets.frames[cell.index]
                                    ?: sheets.roughFrames[cell.index]
                                    ?: sheets.roughSheets[cell.sheet]?.let { source ->
                                        val mf = sheets.manifest ?: return@let null
                                        // The rough sheet can be smaller than the manifest's
                                        // full-size sheet, so cell coordinates are scaled. With 5
                                        // columns of 320-wide frames the sheet should be 1600 px;
                                        // a 800 px rough sheet gives scaleX 0.5, so a cell at left
                                        // 640 is cut at 320.
                                        val scaleX = source.width / (mf.cols * mf.frameWidth).toFloat()
                                        val scaleY = source.height / (mf.rows * mf.frameHeight).toFloat()
                                        val left = (cell.left * scaleX).toInt()
                                        val top = (cell.top * scaleY).toInt()
                                        val width = (cell.width * scaleX).toInt()
                                        val height = (cell.height * scaleY).toInt()
                                        // A crop that is empty or runs past the sheet's edges is
                                        // rejected before createBitmap is called, since
                                        // createBitmap throws on such bounds; runCatching below
                                        // catches any other failure.
                                        if (width <= 0 || height <= 0 || left + width > source.width || top + height > source.height) {
                                            null
                                        } else {
                                            // createBitmap may return the source itself; copy it then so the
                                            // cached frame is a separate bitmap from the sheet.
                                            val cropped = runCatching { Bitmap.createBitmap(source, left, top, width, height) }.getOrNull()
                                            (if (cropped != null && cropped === source) cropped.copy(cropped.config ?: Bitmap.Config.RGB_565, false) else cropped)
                                                ?.also { sheets.roughFrames[cell.index] = it }
                                        }
                                    }
                            }
                            ?: thumbs.cache[ms / 10_000L]
                    ) else null
                // When no frame is found, the box stays empty with only its dark background, or
                // none at all out of range.
                frame?.let {
                    Image(it.asImageBitmap(), null, Modifier.fillMaxSize().testTag("odScrubPicture"), contentScale = ContentScale.Crop)
                }
            }
        }
    }
}

/**
 * Subtitle look page: a row of caption sizes and background styles over a caption preview
 * in the current [look]. [selected] indexes the sizes first, then the styles.
 */
@Composable
fun OdSubtitleLookPage(look: OdSubtitleLook, selected: Int, modifier: Modifier) {
    // Children are drawn in order, so the gradient is at the bottom, the caption preview covers
    // it, and the option row sits on top.
    Box(modifier) {
        // Bottom gradient behind the controls.
        Box(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(320.dp)
                .background(Brush.verticalGradient(0f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.9f))),
        )
        // Caption preview rendered in the current look.
        AndroidView(
            factory = { ctx -> android.widget.ImageView(ctx).apply { scaleType = android.widget.ImageView.ScaleType.CENTER_INSIDE; adjustViewBounds = true } },
            modifier = Modifier.fillMaxSize(),
            update = { view -> UpliftedSubtitleRenderer.presentAndroid(view, look) },
        )
        Column(Modifier.align(Alignment.BottomCenter).padding(bottom = 60.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // netflixColours is checked before accentThemed, so the Netflix grey wins when
                // both are on; the STYLE label below uses the same order.
                val sizeLabel = if (PremiumLook.netflixColours) Color(0xFFE5E5E5) else if (PremiumLook.accentThemed) PremiumLook.themeAccent200 else Color(0xFFC6A15B)
                Text("SIZE", color = sizeLabel, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = PremiumType.mono, letterSpacing = 2.5.sp, modifier = Modifier.padding(end = 6.dp))
                // Size options take indices 0 up to OD_LOOK_SIZES.size - 1 in the shared selection
                // index.
                OD_LOOK_SIZES.forEachIndexed { i, o ->
                    val isSel = selected == i
                    // Extra large is shown as large.
                    OdLookOption(o.label, isSel, (if (look.size == OdSubSize.ExtraLarge) OdSubSize.Large else look.size) == o)
                }
                Box(Modifier.padding(horizontal = 18.dp).width(2.dp).height(36.dp).background(Color.White.copy(alpha = 0.25f)))
                val styleLabel = if (PremiumLook.netflixColours) Color(0xFFE5E5E5) else if (PremiumLook.accentThemed) PremiumLook.themeAccent200 else Color(0xFFC6A15B)
                Text("STYLE", color = styleLabel, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = PremiumType.mono, letterSpacing = 2.5.sp, modifier = Modifier.padding(end = 6.dp))
                // Style options continue the same index after the sizes: with, say, three sizes,
                // the first style is selected at index 3. The key handler in OnDemandPlayerScreen
                // uses the same split.
                OD_LOOK_STYLES.forEachIndexed { i, o ->
                    OdLookOption(o.label, selected == OD_LOOK_SIZES.size + i, look.background == o)
                }
            }
            // This hint only describes keys; the key handling itself lives in
            // OnDemandPlayerScreen's Look branch and its Look BackHandler.
            Text("OK to choose  ·  BACK when you're done", color = Color.White.copy(alpha = 0.6f), fontSize = 17.sp, fontFamily = PremiumType.body, modifier = Modifier.padding(top = 18.dp))
        }
    }
}

/**
 * Full-screen player for one item. autoStarted starts it without controls, suspended holds
 * playWhenReady off, covered pauses it and passes keys to the page above, onExit gets the position
 * and duration when Back leaves with progress worth saving, and onClose runs when the player is
 * released.
 */
@Composable
fun OnDemandPlayerScreen(
    playing: OdPlaying,
    loadingNext: Boolean,
    onBack: () -> Unit,
    onNext: () -> Unit,
    nextNotice: String?,
    onNoticeShown: () -> Unit,
    profileId: String,
    autoStarted: Boolean,
    onStarted: () -> Unit,
    onAutoStartHandled: () -> Unit,
    suspended: Boolean,
    detail: OdDetail?,
    onEpisodes: () -> Unit,
    onExit: (Long, Long) -> Unit,
    covered: Boolean,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Settings are loaded once for the profileId of the first composition; remember has no key, so
    // a later profileId change does not reload them.
    val settings: Tv2PlayerSettings = remember {
        // Reads the signed-in account; the result is not used here.
        val account = context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE)
        if (account.getString("server_url", null) != null &&
            account.getString("token", null) != null &&
            account.getString("user_id", null) != null
        ) {
            account.getString("name", null)
        }
        Tv2PlayerStore.load(context, profileId)
    }
    val sources = playing.source.sources
    val title = playing.source.title

    // The index is reset whenever the item or its source list changes, and clamped. For example,
    // startSourceIndex 5 with three sources gives 2, and an empty list gives 0.
    var sourceIndex by remember(playing.tmdbId, playing.season, playing.episode, playing.source) {
        mutableStateOf(
            playing.startSourceIndex.coerceIn(0, (playing.source.sources.size - 1).coerceAtLeast(0))
        )
    }
    // An upgrade index is kept only when it points at another existing source; equal to the start
    // index or out of range gives null, and no preload is started.
    var upgradeIndex by remember(playing.tmdbId, playing.season, playing.episode, playing.source) {
        mutableStateOf(
            playing.upgradeSourceIndex?.takeIf {
                it != playing.startSourceIndex && it >= 0 && it < playing.source.sources.size
            }
        )
    }
    val primaryEntry = remember { arrayOfNulls<Pair<Any?, Any?>>(1) }
    val upgradeEntry = remember { arrayOfNulls<Pair<Any?, Any?>>(1) }
    val candidateLists = remember { arrayOfNulls<List<Any?>>(1) }
    val trackSlots = remember { arrayOfNulls<Any>(2) }

    // The modulo uses a divisor of at least 1, so an empty source list does not divide by zero;
    // getOrNull then gives null, the URL becomes blank, and the load effect below returns early.
    val url = sources.getOrNull(sourceIndex % sources.size.coerceAtLeast(1))?.url ?: ""

    // Decoder fallback lets playback move to another decoder when one fails to initialise. The
    // factory is remembered so the upgrade preload can read the same renderers' capabilities.
    val renderersFactory = remember {
        DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
    }
    // Buffers 50 s before and at most, starts playback after 1 s and resumes after 2.5 s following
    // a rebuffer. The byte target is a quarter of the heap clamped to 64..160 MiB: 512 MiB gives
    // 128 MiB, 192 MiB gives 64 MiB. 60 s of back buffer is kept from a keyframe.
    val loadControl = remember {
        DefaultLoadControl.Builder()
            .setBufferDurationsMs(50_000, 50_000, 1_000, 2_500)
            .setTargetBufferBytes(
                (Runtime.getRuntime().maxMemory() / 4)
                    .coerceIn(64L * 1024 * 1024, 160L * 1024 * 1024)
                    .toInt()
            )
            .setBackBuffer(60_000, true)
            .build()
    }
    // Every load goes through playerHttp with a 15 s connect and a 20 s read timeout and followed
    // redirects; retries follow OdPlayback.PatientLoadErrorPolicy.
    val mediaSourceFactory = remember {
        val http = playerHttp(
            context,
            OdHttpConfig().apply {
                connectTimeoutMs = 15_000
                readTimeoutMs = 20_000
                followRedirects = true
            },
        )
        DefaultMediaSourceFactory(context)
            .setDataSourceFactory(DefaultDataSource.Factory(context, http))
            .setLoadErrorHandlingPolicy(OdPlayback.PatientLoadErrorPolicy)
    }
    // The adopted player is read only on the first composition; a later playing.adopt has no
    // effect on this screen.
    val adopted: ExoPlayer? = remember { playing.adopt }
    // Holds a flag for the first load effect, so an adopted player's media is not replaced by
    // setMediaItem and prepare on that first pass.
    val adoptedFlag = remember { booleanArrayOf(adopted != null) }
    // The player is created or adopted once and released in the listener effect's onDispose, so it
    // lives exactly as long as this screen.
    val player: ExoPlayer = remember {
        if (adopted != null) {
            // An adopted player keeps its video off until this screen takes over.
            adopted.trackSelectionParameters = adopted.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                .build()
            adopted
        } else {
            buildPlayer(context, mediaSourceFactory, renderersFactory = renderersFactory, loadControl = loadControl)
        }
    }
    if (adopted != null) {
        // Runs once after the first composition and turns the video track type back on for the
        // adopted player, which was created above with video off.
        LaunchedEffect(Unit) {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
                .build()
        }
    }
    val guard = remember { OdPlaybackGuard(player) }
    remember<Any?> { null }

    val playingNowState = remember { mutableStateOf(true) }
    var playingNow by playingNowState
    // Mirrors STATE_ENDED and is cleared on any other state; it closes the scrub thumbnails and
    // gates the spinner and resume-after-scrub.
    var ended by remember { mutableStateOf(false) }
    // Updated by the 500 ms polling loop, not by player callbacks, so the screen sees the position
    // at most half a second late.
    var positionMs by remember { mutableStateOf(0L) }
    val durationMsState = remember { mutableStateOf(0L) }
    var durationMs by durationMsState
    // Starts true so the spinner shows before the first state callback arrives.
    var buffering by remember { mutableStateOf(true) }
    var started by remember { mutableStateOf(false) }
    var canFetchSubs by remember { mutableStateOf(false) }
    // Increments restart the load effect, which then calls setMediaItem from resumeAt, so the
    // stream reloads at the remembered spot.
    var reloadTick by remember { mutableIntStateOf(0) }
    val errorTextState = remember { mutableStateOf<String?>(null) }
    var errorText by errorTextState
    // A one-shot event: set on STATE_ENDED and cleared by its own effect, so each end of playback
    // is handled once.
    var completed by remember { mutableStateOf(false) }
    // Grows by 500 ms per poll tick while playing; up-next and the credits button need at least
    // 30000 ms of it, so a viewer who jumps to the end does not see them at once.
    val watchedMsState = remember { mutableStateOf(0L) }
    var watchedMs by watchedMsState
    // An error event for the failover effect; that effect clears it first, so every error is
    // handled once.
    var failover by remember { mutableStateOf(false) }
    // Counts automatic source switches for this item; failover stops after sources.size - 1 of
    // them, so each source is tried at most once.
    var attempt by remember { mutableStateOf(0) }
    val sourceCount by rememberUpdatedState(sources.size)
    LaunchedEffect(playing.tmdbId, playing.season, playing.episode, playing.source) {
        attempt = 0
    }
    var toast by remember { mutableStateOf<String?>(null) }
    // Computed once from the settings, the source's audio language and the detail's original
    // language, but only when the detail is for the same tmdbId and media type.
    var preferredAudio by remember {
        val matching = detail?.takeIf {
            it.tmdbId == playing.tmdbId && it.mediaType == playing.mediaType
        }
        mutableStateOf(
            odPreferredAudioLanguage(
                settings.audioLanguage,
                playing.source.audioLanguage,
                matching?.originalLanguage,
            )
        )
    }
    var tracks by remember { mutableStateOf(Tracks.EMPTY) }
    // An auto-started item opens with no controls (Clean); otherwise controls show at once.
    val modeState = remember { mutableStateOf(if (autoStarted) OdMode.Clean else OdMode.Controls) }
    var mode by modeState
    // Keyed by show, season and episode, so segments from one episode never apply to the next.
    var segments by remember(playing.tmdbId, playing.season, playing.episode) {
        mutableStateOf<OdSegments?>(null)
    }
    val textTracksState = remember { mutableStateOf<List<OdTextTrack>>(emptyList()) }
    var textTracks by textTracksState
    // A subtitle language is only preset when the subtitle mode is ALWAYS; every other mode starts
    // with none.
    val subtitleLanguageState = remember {
        mutableStateOf(
            if (settings.subtitleMode == Tv2SubtitleMode.ALWAYS) {
                tv2TwoLetterLanguage(settings.subtitleLanguage)
            } else {
                null
            }
        )
    }
    var subtitleLanguage by subtitleLanguageState
    var textPending by remember { mutableStateOf(false) }
    var look by remember { mutableStateOf(loadLook(context, profileId)) }
    // The timing offset is stored per tmdbId, so it carries over between episodes of the same
    // show.
    val subOffsetState = remember { mutableStateOf(OdSubtitleOffsets.get(playing.tmdbId)) }
    var subOffset by subOffsetState
    val lastSeek = remember { longArrayOf(0L) }
    val pendingText = remember { arrayOfNulls<OdTextTrack>(1) }
    val textSlot = remember { arrayOfNulls<Any>(1) }
    var subsLoading by remember { mutableStateOf(false) }
    var cues by remember { mutableStateOf<List<OdCue>?>(null) }
    var cuesLoading by remember { mutableStateOf(false) }
    // Holds the PlayerView's SubtitleView, set in its factory, so effects outside the AndroidView
    // can change its visibility.
    val subtitleViews = remember { arrayOfNulls<SubtitleView>(1) }
    // While set, the panel turns into the line picker built around this position.
    var cuePickAt by remember { mutableStateOf<Long?>(null) }
    val currentAutoStarted by rememberUpdatedState(autoStarted)
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    val sleepState = remember { mutableStateOf(OdSleepState()) }
    var sleep by sleepState
    // Refreshed when a sleep option is chosen here and also passed to the sleep timer runner, so
    // the chip's remaining time is worked out from it.
    val clockState = remember { mutableStateOf(SystemClock.elapsedRealtime()) }
    var clock by clockState
    val sleepPausedState = remember { mutableStateOf(false) }
    var sleepPaused by sleepPausedState
    val stillWatchingState = remember { mutableStateOf(false) }
    var stillWatching by stillWatchingState
    // 0 is "Continue" and 1 is "Back to browse", matching the button order of the still-watching
    // dialog.
    val stillWatchingFocusState = remember { mutableStateOf(0) }
    var stillWatchingFocus by stillWatchingFocusState
    // Episodes autoplayed in a row since the last key (tryAutoAdvance's count for "Still watching?").
    val promptCountState = remember { mutableStateOf(0) }
    var promptCount by promptCountState
    // A key in the player skips the still-watching check.
    val userInteracted = remember { mutableStateOf(false) }
    // A unique marker stored in view.tag, so the effect below can tell whether it still owns the
    // keep-awake flag.
    val keepAwakeToken = remember { Any() }

    // Keep the screen awake while something is actually playing.
    val view = LocalView.current
    // The screen stays awake only while playing with no sleep or still-watching prompt, so a
    // paused prompt lets the TV sleep.
    val keepOn = playingNow && !sleepPaused && !stillWatching
    DisposableEffect(keepOn) {
        view.keepScreenOn = keepOn
        view.tag = if (keepOn) keepAwakeToken else null
        onDispose {
            // The flag is cleared only if the tag is still this screen's token, so something that
            // set its own tag since then keeps its keep-awake. On a keepOn change the old effect
            // is disposed before the new one sets the flag.
            if (view.tag === keepAwakeToken) {
                view.keepScreenOn = false
                view.tag = null
            }
        }
    }
    // Elapsed time of the last key, read by tryAutoAdvance for the idle still-watching check.
    val lastInputState = remember { mutableStateOf(SystemClock.elapsedRealtime()) }
    var lastInput by lastInputState
    val promptShown = sleepPaused || stillWatching
    // Helpers called from callbacks and effects read playing through this holder, so they see the
    // current item even after the composable has recomposed with a new one.
    val playingState = rememberUpdatedState(playing)
    val currentPlaying by playingState
    val currentOnClose by rememberUpdatedState(onClose)
    // Set once the player is released or the viewer has left through Back; the lifecycle observer
    // and the auto-start effect check it before touching the player or calling back.
    val released = remember { booleanArrayOf(false) }
    // Keyed by episode, so a new episode starts from playing.resumeMs and not from a position
    // carried from the previous one.
    val resumeAt = remember(playing.tmdbId, playing.season, playing.episode) { arrayOfNulls<Long>(1) }
    var tracksTick by remember { mutableIntStateOf(0) }
    // Only a detail for this tmdbId and media type is kept; a mismatched one is stored as null.
    var detailState by remember(playing.tmdbId, playing.mediaType) {
        mutableStateOf(
            if (detail != null && detail.tmdbId == playing.tmdbId && detail.mediaType == playing.mediaType) {
                detail
            } else {
                null
            }
        )
    }
    LaunchedEffect(playing.tmdbId, playing.mediaType) {
        if (detailState != null && detailState?.tmdbId != playing.tmdbId) detailState = null
    }
    val currentDetail by rememberUpdatedState(detailState)
    // Remembered without keys, so the starting audio and subtitle choice in applyTracks happens
    // once for this screen's life.
    val audioChosen = remember { mutableStateOf(false) }
    // Slot 0 holds a flag and slot 1 the wanted text track; applyTracks reads and clears both on
    // its first pass with video.
    val pendingSwitch = remember { arrayOfNulls<Any>(2) }
    // onTracksChanged only bumps tracksTick, so track work runs here in a coroutine. After
    // applyTracks, preferredAudio is filled once a matching detail has arrived if it was still
    // null.
    LaunchedEffect(tracksTick) {
        tracks = player.currentTracks
        // The audio override, detail, playing and current-tracks values are wrapped in new holders
        // for this call only, so applyTracks reads the current values and its write to
        // currentTracks stays local to the call.
        applyTracks(pendingText, settings, pendingSwitch, textTracksState, player, audioChosen, mutableStateOf(preferredAudio),
            mutableStateOf(currentDetail), mutableStateOf(currentPlaying), subtitleLanguageState, mutableStateOf(null), tracks)
        if (currentDetail != null && preferredAudio == null) {
            preferredAudio = odPreferredAudioLanguage(
                settings.audioLanguage,
                currentPlaying.source.audioLanguage,
                currentDetail?.originalLanguage,
            )
        }
        pendingText[0]?.let { textPending = false }
    }

    // Keyed on Unit, so the listener is added once and removed only when the screen leaves.
    DisposableEffect(Unit) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playingNow = isPlaying
                // Progress is saved on every pause or stall, leaving included (OnDemandPlayerListener).
                if (!isPlaying) saveNow(player, context, playingState, profileId)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Buffering and ended are recomputed on each state change, so each goes back to
                // false as soon as the state moves on.
                buffering = playbackState == Player.STATE_BUFFERING
                ended = playbackState == Player.STATE_ENDED
                // The duration is only taken once it is positive; media3 reports an unknown
                // duration as a negative constant.
                if (playbackState == Player.STATE_READY) {
                    started = true
                    if (player.duration > 0L) durationMs = player.duration
                }
                if (playbackState == Player.STATE_ENDED) completed = true
            }

            override fun onTracksChanged(tracks: Tracks) {
                // Only a counter is bumped; the LaunchedEffect keyed on it reads
                // player.currentTracks itself.
                tracksTick++
            }

            override fun onPlayerError(error: PlaybackException) {
                // errorCodeName is media3's constant name for the error, shown as is in the error
                // block.
                errorText = error.errorCodeName
                // Setting failover hands the error to the failover effect, which may switch source
                // and clear errorText.
                failover = true
            }
        }
        player.addListener(listener)
        // The listener is removed first so release produces no more callbacks into this state;
        // released is set before onClose and release, so the lifecycle observer stops pausing the
        // player.
        onDispose {
            player.removeListener(listener)
            released[0] = true
            currentOnClose()
            player.release()
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is moved if the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && !released[0]) player.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Keyed on url and reloadTick, so a new source or a reload cancels the previous polling loop
    // and starts media again.
    LaunchedEffect(url, reloadTick) {
        // A blank URL, as with an empty source list, leaves the player idle and no polling runs.
        if (url.isBlank()) return@LaunchedEffect
        errorText = null
        buffering = true
        // The first pass on an adopted player only clears the flag and keeps the media and
        // position it already has; later passes load normally.
        if (adoptedFlag[0]) {
            adoptedFlag[0] = false
        } else {
            // The start position is the carried resumeAt if set, else the item's saved resume
            // point.
            player.setMediaItem(odMediaItem(url, playing.source.subtitles), resumeAt[0] ?: playing.resumeMs)
            player.prepare()
        }
        player.playWhenReady = true
        // The loop polls every 500 ms while the coroutine is active. The save check fires every
        // 60th tick, so the 60th tick is about 30 s in, the 120th about 60 s.
        var tick = 0
        while (isActive) {
            positionMs = player.currentPosition.coerceAtLeast(0L)
            if (player.duration > 0L) durationMs = player.duration
            if (player.isPlaying) watchedMs += 500L
            // Save progress every 60 ticks (30 s) once the duration is known (OnDemandPlaybackStart).
            if (++tick % 60 == 0 && durationMs > 0L && player.isPlaying) saveNow(player, context, playingState, profileId)
            delay(500L)
        }
    }
    // Opening the controls reloads the stream at the current position only when the player is idle
    // and online subtitles may still be fetched.
    LaunchedEffect(mode) {
        if (mode == OdMode.Controls && canFetchSubs && player.playbackState == Player.STATE_IDLE) {
            resumeAt[0] = player.currentPosition
            reloadTick++
        }
    }
    // Once a selected online subtitle track appears, the fetch flag is cleared, so the reload
    // above does not repeat.
    LaunchedEffect(canFetchSubs, textTracks) {
        if (canFetchSubs && textTracks.any { it.selected && it.online }) canFetchSubs = false
    }
    // A suspended screen keeps its media loaded but holds playback; releasing the suspension lets
    // it play again.
    LaunchedEffect(suspended) {
        player.playWhenReady = !suspended
    }
    LaunchedEffect(autoStarted) {
        // The auto-start is acknowledged only while the player has not been released.
        if (autoStarted && !released[0]) onAutoStartHandled()
    }
    val currentOnStarted by rememberUpdatedState(onStarted)
    // When buffering ends and playback is still wanted, play() is called again.
    LaunchedEffect(buffering) {
        if (!buffering && player.playWhenReady) player.play()
    }
    // Reports the start once buffering is over, the duration is known, STATE_READY has been seen
    // and there is no error. It runs again whenever one of its four keys changes while all
    // conditions hold, so onStarted can be called more than once.
    LaunchedEffect(buffering, durationMs, started, errorText) {
        if (!buffering && durationMs > 0L && started && errorText == null) currentOnStarted()
    }

    // Preloads an upgraded version of the stream next to the one playing.
    val upgradePreload = remember {
        // Renderers are built only to read their capabilities, which PreloadMediaSource.Factory
        // needs, and are released straight after.
        val renderers = renderersFactory.createRenderers(
            Handler(Looper.getMainLooper()),
            object : VideoRendererEventListener {},
            object : AudioRendererEventListener {},
            { },
            { },
        )
        val capabilities = renderers.map { it.capabilities }.toTypedArray()
        for (renderer in renderers) {
            renderer.release()
        }
        // The preload shares the player's track selector, playback looper and the load control (with
        // its allocator).
        OdUpgradeLoad to PreloadMediaSource.Factory(
            mediaSourceFactory,
            OdUpgradeLoad,
            player.trackSelector!!,
            DefaultBandwidthMeter.getSingletonInstance(context),
            capabilities,
            loadControl,
            player.playbackLooper,
        )
    }
    // Restarted when either index changes, which cancels the previous preload and releases it in
    // finally.
    LaunchedEffect(sourceIndex, upgradeIndex) {
        val target = upgradeIndex ?: return@LaunchedEffect
        val candidate = sources.getOrNull(target) ?: return@LaunchedEffect
        // The candidate is built through the same mediaSourceFactory as the playing stream, so it
        // uses the same HTTP client and error policy.
        val source = upgradePreload.second.createMediaSource(MediaItem.fromUri(candidate.url))
        // Preloading starts at position 0 of the candidate.
        source.preload(0L)
        upgradeEntry[0] = target to source
        // Held until the index changes or the screen leaves, then the preloaded source is released.
        try {
            awaitCancellation()
        } finally {
            // The slot is cleared only if it still holds this source, so a newer preload stored by
            // a restarted effect is not wiped.
            if (upgradeEntry[0]?.second === source) upgradeEntry[0] = null
            source.releasePreloadMediaSource()
        }
    }
    // Each error tries the next source until sources.size - 1 switches have been made. With three
    // sources, the first two errors move on and the third leaves the error on screen.
    LaunchedEffect(failover) {
        if (!failover) return@LaunchedEffect
        failover = false
        // With one source the condition is 0 < 0, so no switch happens and errorText stays set.
        if (attempt < sources.size - 1) {
            attempt++
            resumeAt[0] = player.currentPosition
            // Clearing the upgrade index stops its preload, which would otherwise race the
            // failover source.
            upgradeIndex = null
            // The next index wraps around; with three sources, index 2 moves to 0.
            sourceIndex = (sourceIndex + 1) % sources.size.coerceAtLeast(1)
            errorText = null
        }
    }
    // A new toast restarts this effect, so it always stays for a full 3 s after its latest change.
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(3_000L)
            toast = null
        }
    }
    // Same 3 s lifetime for notices, restarted by each new notice.
    LaunchedEffect(notice) {
        if (notice != null) {
            delay(3_000L)
            notice = null
        }
    }

    val currentUrl by rememberUpdatedState(url)
    // A new list is built every composition, but effect keys are compared with equals, so effects
    // keyed on it restart only when one of these values changes.
    val playbackKey = listOf(playing.tmdbId, playing.season, playing.episode, playing.source, url)
    val onlineLabel = textTracks.firstOrNull { it.selected && it.online }?.label
    // Any change of online subtitle or of item clears the cue list and the line picker; loading is
    // flagged only when an online track is selected.
    LaunchedEffect(onlineLabel, playbackKey) {
        cues = null
        cuePickAt = null
        cuesLoading = onlineLabel != null
    }
    // The PlayerView's own subtitles show only while cues is null; once cues are loaded the view
    // is made invisible. The AndroidView update applies the same rule.
    LaunchedEffect(cues) {
        subtitleViews[0]?.visibility = if (cues == null) View.VISIBLE else View.INVISIBLE
    }
    // Runs only with an online subtitle selected and keeps the position and pending text at the
    // moment the offset or stream changed.
    LaunchedEffect(subOffset, playbackKey, onlineLabel) {
        if (onlineLabel == null || currentUrl != url) return@LaunchedEffect
        lastSeek[0] = player.currentPosition
        textSlot[0] = pendingText[0]
    }
    // The URL holder is remembered once and given the current URL on every composition, so
    // OnDemandSubtitleTiming always sees the latest URL through one stable holder.
    OnDemandSubtitleTiming(
        playing, url, remember { longArrayOf(0L) }, remember { arrayOfNulls<Any>(1) }, onlineLabel, context, player, pendingText,
        subOffsetState, remember { mutableStateOf(false) }, remember { mutableStateOf(null) }, textTracksState,
        remember { mutableStateOf<String?>(url) }.also { it.value = url }, noticeState,
    )
    // Restarted whenever the sleep option or its fired flag changes, so a new choice resets the
    // timer loop.
    LaunchedEffect(sleep.option, sleep.fired) {
        runOnDemandSleepTimer(this, context, sleepState, clockState, stillWatchingState, modeState, player, playingState, profileId, sleepPausedState)
    }
    // The key uses durationMs > 0L and not the duration itself, so the segments are fetched once
    // when the duration first becomes known, not on every update. A failed fetch leaves null.
    LaunchedEffect(playing.tmdbId, playing.season, playing.episode, durationMs > 0L) {
        if (durationMs <= 0L) segments = null
        else segments = runCatching { OnDemandClient.segments(playing.mediaType, playing.tmdbId, playing.season, playing.episode, durationMs) }.getOrNull()
    }

    // Treated as not online while subtitles are loading, so the timing rows stay hidden until the
    // load finishes.
    val onlineSelected = if (!subsLoading) {
        val selected = textTracks.firstOrNull { it.selected }
        selected != null && selected.online
    } else {
        false
    }
    val sourceLabel = sources.getOrNull(sourceIndex % sources.size.coerceAtLeast(1))?.label ?: ""
    val focusRequester = remember { FocusRequester() }
    // The root box takes focus once on entry so it receives key events.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
    // Settings hold seconds; a 10 s step becomes 10000 ms. The normal step is used with controls
    // shown, the quick step in Clean mode.
    val seekStepMs = settings.seekStepSec * 1000L
    val quickSeekMs = settings.quickSeekSec * 1000L
    // Recomputed only when the playing item changes.
    val nextEp = remember(playing) { nextEpisode(playing) }
    val hasNext = nextEp != null
    val isEpisode = playing.season != null && playing.episode != null
    // Keyed also by sourceIndex, so switching source offers up-next again.
    var upNextDismissed by remember(playing.tmdbId, playing.season, playing.episode, sourceIndex) {
        mutableStateOf(false)
    }
    val nextRequestedState = remember(playing.tmdbId, playing.season, playing.episode) {
        mutableStateOf(false)
    }
    var nextRequested by nextRequestedState
    // An unknown duration gives Long.MAX_VALUE, which falls outside every up-next window and never
    // counts as near the end.
    val remainingMs = if (durationMs > 0L) {
        (durationMs - positionMs).coerceAtLeast(0L)
    } else {
        Long.MAX_VALUE
    }
    val upNextWindowMs = settings.upNextSeconds * 1000L
    val chromeMode = mode == OdMode.Clean || mode == OdMode.Controls
    // With upNextSeconds 20 the window is 20000 ms; the card shows from 20 s left, after at least
    // 30 s watched, and only with no error, prompt or pending next. The range starts at 1, so it
    // is hidden at exactly 0 ms left.
    val showUpNext = hasNext && !upNextDismissed && !nextRequested && !loadingNext &&
        errorText == null && !promptShown && chromeMode &&
        watchedMs >= 30_000L && durationMs > 0L &&
        remainingMs in 1L..upNextWindowMs
    var upNextStarted by remember(playing.tmdbId, playing.season, playing.episode) {
        mutableStateOf(false)
    }
    var status by remember { mutableStateOf<String?>(null) }
    // A next-episode notice shows as the status line, clears the pending request, hides up-next
    // for this episode and is acknowledged, so it is not shown twice.
    LaunchedEffect(nextNotice) {
        if (nextNotice != null) {
            status = nextNotice
            nextRequested = false
            upNextDismissed = true
            onNoticeShown()
        }
    }
    LaunchedEffect(status) {
        if (status != null) {
            delay(3_000L)
            status = null
        }
    }
    // Runs on every remainingMs change, and advances once 1000 ms or less is left. tryAutoAdvance
    // returns at once when a next episode is already requested, so repeated calls do nothing.
    LaunchedEffect(showUpNext, remainingMs) {
        if (showUpNext && !promptShown && settings.autoplayNext && remainingMs <= 1_000L) {
            upNextStarted = true
            tryAutoAdvance(promptShown, settings, nextRequestedState, sleepState, promptCountState, userInteracted, lastInputState,
                onNext, player, context, playingState, profileId, stillWatchingState, modeState, sleepPausedState, stillWatchingFocusState)
        }
    }
    // Rechecked on each position change: when the timer has fired with no prompt and no error,
    // playback pauses and the sleep dialog shows.
    LaunchedEffect(remainingMs, sleep.option, sleep.fired) {
        if (!promptShown && sleep.fired && errorText == null) {
            player.pause()
            sleepPaused = true
        }
    }
    // Sleep at the end of a film or last episode (tryAutoAdvance covers one with a next episode): it pauses 0.6 s
    // before the end, so the prompt is up (promptShown) before the end's LaunchedEffect(completed) would leave.
    OnDemandSleepAtEpisodeEnd(promptShown, remainingMs, sleepState, errorTextState, watchedMsState, durationMsState, stillWatchingState,
        modeState, released, player, context, playingState, profileId, playingNowState, mutableStateOf(currentPlaying), sleepPausedState)

    // Returns where to jump to when the position is inside [range].
    fun inside(range: Pair<Long, Long?>?): Long? {
        if (range == null || durationMs <= 0L) return null
        val (start, end) = range
        if (end == null) return null
        return if (positionMs in start until end) end else null
    }

    val currentSegments = segments
    // Recap is checked before intro, so when both contain the position the recap button wins.
    val skip: Pair<String, Long>? = inside(currentSegments?.recap)?.let { "Skip Recap" to it }
        ?: inside(currentSegments?.intro)?.let { "Skip Intro" to it }
    var skipDone by remember(playing.tmdbId, playing.season, playing.episode, sourceIndex) {
        mutableStateOf<String?>(null)
    }
    // Credits count only in the second half and at least 5 s before the end. With a 2400000 ms
    // duration, 2300000 is kept, 1000000 is dropped as before 1200000, and 2397000 is dropped as
    // after 2395000.
    val creditsStartMs = currentSegments?.creditsStartMs?.takeIf {
        durationMs > 0L && it <= durationMs - 5000 && durationMs / 2 <= it
    }
    var creditsDismissed by remember(playing.tmdbId, playing.season, playing.episode, sourceIndex) {
        mutableStateOf(false)
    }
    // The credits button needs a next episode to jump to, and gives way to the up-next card.
    val showCredits = creditsStartMs != null && hasNext && !creditsDismissed && !nextRequested &&
        !showUpNext && !promptShown && watchedMs >= 30_000L &&
        positionMs >= creditsStartMs && errorText == null
    // && binds tighter than ||, so the credits button alone makes showSkip true, but only with no
    // prompt and no overlay other than Clean or Controls.
    val showSkip = !promptShown && chromeMode &&
        (skip != null && skipDone != skip.first && errorText == null || showCredits)
    var countdown by remember(playing.tmdbId, playing.season, playing.episode) {
        mutableStateOf<Int?>(null)
    }
    // With "Skip Intro" and a countdown of 2 the label becomes "Skipping Intro in 2s"; the credits
    // button always reads "Next Episode".
    val skipLabel = when {
        showCredits -> "Next Episode"
        countdown != null ->
            (skip?.first ?: "").replace("Skip", "Skipping") + " in " + countdown + "s"
        else -> skip?.first ?: ""
    }
    val autoSkip = skip?.takeIf {
        settings.autoSkipIntro && !promptShown && errorText == null && skipDone != it.first && !showCredits
    }
    // Pausing cancels the countdown, and resuming starts again from 3. Once it reaches zero the
    // segment is marked done and the player seeks to its end.
    LaunchedEffect(autoSkip?.first, playingNow) {
        val target = autoSkip
        if (target == null) {
            countdown = null
            return@LaunchedEffect
        }
        if (!playingNow) return@LaunchedEffect
        for (left in 3 downTo 1) {
            countdown = left
            delay(1_000L)
        }
        countdown = null
        skipDone = target.first
        player.seekTo(target.second)
    }

    var zone by remember { mutableStateOf(OdZone.Play) }
    var topIndex by remember { mutableStateOf(0) }
    var chipIndex by remember { mutableStateOf(0) }
    var panelIndex by remember { mutableStateOf(0) }
    // The mode to go back to when the audio and subtitles panel closes.
    var panelReturn by remember { mutableStateOf(OdMode.Controls) }
    var lookIndex by remember { mutableStateOf(0) }
    var titleVisible by remember { mutableStateOf(true) }

    // Reads the raw position without clamping, unlike the playerPosition extension below.
    fun playerPosition(player: ExoPlayer): Long = player.currentPosition

    val scrubKey = sources.getOrNull(sourceIndex % sources.size.coerceAtLeast(1))?.scrubKey
    // One thumbnail loader per URL, starting from the live position or the saved resume point; a
    // blank URL gives none.
    val thumbs: OdScrubThumbs? = remember(url) {
        val resumeFrom = playerPosition(player).takeIf { it > 0L } ?: playing.resumeMs
        if (url.isBlank()) {
            null
        } else {
            OdScrubThumbs(context, url, scope, scrubKey, resumeFrom) { player.videoFormat }
        }
    }
    // The previous loader is closed when the URL changes or the screen leaves.
    DisposableEffect(thumbs) {
        onDispose { thumbs?.close() }
    }
    LaunchedEffect(thumbs, ended) {
        if (ended) thumbs?.close()
    }
    // Left and right presses add up in scrubMs; the effect below applies the total as one seek.
    var scrubMs by remember { mutableStateOf(0L) }
    var scrubHeld by remember { mutableStateOf(false) }
    var seekTarget by remember { mutableStateOf<Long?>(null) }
    var scrubPosition by remember { mutableStateOf(0L) }
    var resumeAfterScrub by remember { mutableStateOf(false) }
    val scrubbing = seekTarget != null
    // Waits 700 ms after the last change, then seeks relative to the position at that moment.
    // Three right presses of a 10 s step within 700 ms become one +30 s seek.
    LaunchedEffect(scrubMs, scrubbing) {
        if (scrubbing || scrubMs == 0L) return@LaunchedEffect
        delay(700L)
        player.seekTo((player.currentPosition + scrubMs).coerceAtLeast(0L))
        scrubMs = 0L
    }
    // Wall-clock time of the last key; the title and control hide timers restart on each change.
    var lastKeyAt by remember { mutableStateOf(System.currentTimeMillis()) }
    val seekStepNow = if (mode == OdMode.Controls) seekStepMs else quickSeekMs
    val shownPosition = if (scrubbing) scrubPosition else positionMs
    // Keyed by the 10 s bucket of the shown position, so prefetching restarts at most once per 10
    // s of movement: 583000 ms is bucket 58. The target is clamped to 0..duration.
    LaunchedEffect(scrubMs, shownPosition / 10000L, thumbs) {
        thumbs?.prefetch((shownPosition + scrubMs).coerceIn(0L, durationMs.coerceAtLeast(0L)), seekStepNow)
    }
    LaunchedEffect(thumbs, ended) {
        if (!ended) thumbs?.prefetch(player.currentPosition, quickSeekMs)
    }
    LaunchedEffect(thumbs, mode) {
        if (mode == OdMode.Controls && durationMs > 0L) thumbs?.prefetch(player.currentPosition, seekStepMs)
    }
    // Read so that newly decoded thumbnails recompose the strip.
    thumbs?.version?.intValue
    // The strip shows only while a scrub is pending or active, and only when the loader reports it
    // has something to show.
    val showStrip = !(scrubMs == 0L && !scrubbing) && thumbs != null && thumbs.showable

    var episodes by remember(playing.tmdbId, playing.season) {
        mutableStateOf<List<OdEpisode>>(emptyList())
    }
    LaunchedEffect(playing.tmdbId, playing.season) {
        if (playing.season == null) episodes = emptyList()
    }
    val currentEpisode = episodes.firstOrNull { episode ->
        val number = playing.episode
        number != null && episode.episodeNumber == number
    }
    // A blank detail title falls back to the source title.
    val displayTitle = detailState?.title?.takeIf { it.isNotBlank() } ?: title
    // For season 2, episode 5 named "Pilot" this gives "S2:E5 · Pilot"; without a known name just
    // "S2:E5".
    val episodeLine = if (isEpisode) {
        val episodeName = currentEpisode?.name?.takeIf { it.isNotBlank() }?.let { " \u00b7 $it" } ?: ""
        "S" + playing.season + ":E" + playing.episode + episodeName
    } else {
        null
    }
    val isFilm = !isEpisode

    // Recomputed when the tracks change or the original language arrives.
    val audioOptions = remember(tracks, detailState?.originalLanguage) {
        odAudioOptions(tracks, playing.source.audioLanguage, detailState?.originalLanguage)
    }
    val supportedAudio = audioOptions.filter { it.supported }
    val audio = supportedAudio.firstOrNull { it.selected }
    // Back and Restart are always present, Episodes only for an episode, and Next Episode only
    // when there is one, so key handling and the label offset index this list directly.
    val topIcons = remember(isEpisode, hasNext) {
        buildList {
            add(OdTopIcon.Back)
            add(OdTopIcon.Restart)
            if (isEpisode) add(OdTopIcon.Episodes)
            if (isEpisode && hasNext) add(OdTopIcon.NextEpisode)
        }
    }
    // When the list shrinks, the focused icon is clamped so it keeps pointing at an existing one.
    LaunchedEffect(topIcons) {
        topIndex = topIndex.coerceIn(0, (topIcons.size - 1).coerceAtLeast(0))
    }
    // A forced track is not shown as the viewer's subtitle choice.
    val subtitle = textTracks.firstOrNull { it.selected }?.takeIf { !it.forced }
    val audioName = audio?.name ?: audioOptions.firstOrNull { it.selected }?.name
    val audioLanguage = audio?.language
    // A name without "original" is marked original when its two-letter language matches the
    // source's, or its label says original. "en-US" against a source language "eng" matches on
    // "en".
    val isOriginal = if (audio != null && !audio.name.contains("original", ignoreCase = true)) {
        val sourceAudio = playing.source.audioLanguage
        sourceAudio != null && audioLanguage?.take(2) == sourceAudio.take(2) ||
            audio.label.contains("original", ignoreCase = true)
    } else {
        false
    }
    val preferredSub = tv2TwoLetterLanguage(settings.subtitleLanguage)
    // A default subtitle is only looked for while none is on; forced tracks are left out.
    val defaultSub = if (subtitle != null) {
        null
    } else {
        odDefaultTextTrack(textTracks.filter { !it.forced }, preferredSub)
    }
    // Builds the current chip. With audio "English [Original]", language "en" and Spanish
    // subtitles it reads "English [Original] with Spanish Subtitles".
    val currentLabel = odComboLabel(
        audioName?.let { if (isOriginal) "$it [Original]" else it },
        audioLanguage,
        subtitle?.language,
        subtitle?.let { odSubtitleName(it) },
    )
    // The other choice: subtitles off when some are on, else the default subtitle, else the
    // preferred language when subtitles may be fetched, else none.
    val altLabel = when {
        subtitle != null -> odComboLabel(audioName, audioLanguage, null, null)
        defaultSub != null -> odComboLabel(audioName, audioLanguage, defaultSub.language, odSubtitleName(defaultSub))
        canFetchSubs -> odComboLabel(audioName, audioLanguage, preferredSub, odLanguageName(preferredSub))
        else -> null
    }
    // The Alternative chip is left out when there is no alternative, which shifts the indices of
    // Other and Look.
    val chips = listOfNotNull(
        OdChip.Current,
        if (altLabel == null) null else OdChip.Alternative,
        OdChip.Other,
        OdChip.Look,
    )
    // Keeps chip focus inside the list when a chip disappears.
    LaunchedEffect(chips) {
        chipIndex = chipIndex.coerceIn(0, (chips.size - 1).coerceAtLeast(0))
    }

    val cuePick = cuePickAt?.let { at -> cues?.let { odCuesNear(at, subOffset, it) } }
    // The line picker replaces the normal rows while cue lines are available around cuePickAt.
    val rows: List<OdPanelRow> = if (cuePick != null) {
        buildList {
            add(OdPanelRow.Header("Which line was just said?"))
            add(OdPanelRow.Note("Pick it and the subtitles are lined up to it. Back to leave them as they are."))
            for (cue in cuePick.first) {
                add(OdPanelRow.Line(cue))
            }
        }
    } else {
        buildList {
            add(OdPanelRow.Header("Subtitles"))
            add(OdPanelRow.Sub(null))
            for (track in odPanelSubtitles(preferredSub, textTracks)) {
                add(OdPanelRow.Sub(track))
            }
            add(OdPanelRow.Header("Audio"))
            if (supportedAudio.isEmpty()) {
                add(OdPanelRow.Note("None found for this version."))
            }
            for (option in supportedAudio) {
                add(OdPanelRow.Audio(option))
            }
            add(OdPanelRow.Header("Subtitle timing", odFormatSubOffset(subOffset)))
            // Earlier and Later only work on downloaded subtitles; Sync to line also needs loaded
            // cues, and Reset appears only with a non-zero offset.
            if (onlineSelected) {
                add(OdPanelRow.Earlier)
                add(OdPanelRow.Later)
                if (cues != null) add(OdPanelRow.SyncToLine)
                if (subOffset != 0L) add(OdPanelRow.ResetTiming)
            } else {
                add(OdPanelRow.Note("For downloaded subtitles only - pick one above."))
            }
            add(OdPanelRow.Header("Stream"))
            // With several sources a next-version row is offered; otherwise the row is a note with
            // the quality line.
            add(
                if (sources.size > 1) {
                    OdPanelRow.NextVersion
                } else {
                    OdPanelRow.Note(odQualityLine(sourceLabel) ?: "The only version found")
                }
            )
            add(OdPanelRow.Header("Sleep timer"))
            add(OdPanelRow.SleepTimer)
        }
    }
    // Positions of the rows that take focus; panelIndex counts within this list, not within rows.
    val focusables = rows.indices.filter { rows[it].focusable }
    var panelAnchor by remember { mutableStateOf<Int?>(null) }
    // When rows are rebuilt, focus goes back to the anchored row if it is still focusable, else
    // the index is clamped to the new list.
    LaunchedEffect(rows) {
        val anchored = panelAnchor?.let { focusables.indexOf(it) }?.takeIf { it >= 0 }
        panelIndex = anchored ?: panelIndex.coerceIn(0, (focusables.size - 1).coerceAtLeast(0))
    }
    // Entering the picker stores the focused row and focuses the first line; leaving it puts focus
    // back on the stored row.
    LaunchedEffect(cuePickAt) {
        if (cuePick != null) {
            panelAnchor = focusables.getOrNull(panelIndex)
            panelIndex = 0
        } else if (cuePickAt == null && panelAnchor != null) {
            panelIndex = focusables.indexOf(panelAnchor).coerceAtLeast(0)
            panelAnchor = null
        }
    }

    // Exiting with a save needs a known duration, no error, and a screen that was not auto-started
    // or covered.
    val canSave = !covered && durationMs > 0L && errorText == null && !autoStarted
    // In Clean mode a newly shown skip button takes focus; when it disappears, focus falls back to
    // Play.
    LaunchedEffect(showSkip) {
        if (showSkip && mode == OdMode.Clean) {
            zone = OdZone.Skip
        } else if (!showSkip && zone == OdZone.Skip) {
            zone = OdZone.Play
        }
    }

    // BackHandlers declared later have priority, so this plain onBack only runs when none of the
    // ones below is enabled.
    BackHandler(enabled = !covered) {
        onBack()
    }
    // Marks the player released before pausing, so the lifecycle observer leaves it alone, then
    // hands the position and duration to onExit.
    BackHandler(enabled = chromeMode && !promptShown && canSave) {
        released[0] = true
        if (playingNow) player.pause()
        onExit(player.currentPosition, durationMs)
    }
    // Back first hides the controls while playing, unless up-next, the skip button or a prompt
    // needs it.
    val hideControlsOnBack = !covered && settings.backHidesControls && mode == OdMode.Controls &&
        playingNow && !showUpNext && zone != OdZone.Skip && !promptShown
    BackHandler(enabled = hideControlsOnBack) {
        mode = OdMode.Clean
    }
    // Back on a focused skip button dismisses the credits button, or marks the current segment as
    // skipped without seeking.
    BackHandler(enabled = !covered && showSkip && zone == OdZone.Skip && !showUpNext) {
        if (showCredits) {
            creditsDismissed = true
        } else {
            skipDone = skip?.first
        }
        zone = OdZone.Play
    }
    BackHandler(enabled = !covered && showUpNext) {
        upNextDismissed = true
    }
    // Inside the line picker, Back only leaves the picker and the panel stays open.
    BackHandler(enabled = !covered && mode == OdMode.Panel) {
        if (cuePickAt != null) {
            cuePickAt = null
        } else {
            mode = panelReturn
            zone = OdZone.Chips
        }
    }
    BackHandler(enabled = !covered && mode == OdMode.Look) {
        mode = OdMode.Controls
        zone = OdZone.Chips
    }
    // Declared last, so while scrubbing Back cancels the scrub before any other handler.
    BackHandler(enabled = !covered && scrubbing) {
        seekTarget = null
        scrubMs = 0L
        scrubPosition = positionMs
        if (resumeAfterScrub && !ended) player.play()
        resumeAfterScrub = false
    }

    // The flag is cleared first so a later end is seen again. With autoplay a next episode is
    // tried; otherwise the screen leaves unless a prompt is up.
    LaunchedEffect(completed) {
        if (!completed) return@LaunchedEffect
        completed = false
        if (hasNext && settings.autoplayNext && !promptShown && !upNextDismissed) {
            upNextStarted = true
            tryAutoAdvance(promptShown, settings, nextRequestedState, sleepState, promptCountState, userInteracted, lastInputState,
                onNext, player, context, playingState, profileId, stillWatchingState, modeState, sleepPausedState, stillWatchingFocusState)
        } else if (!promptShown) {
            onBack()
        }
    }
    // The title is shown on every key, pause, error or mode change, and hidden again after 4 s of
    // playback with controls up.
    LaunchedEffect(lastKeyAt, playingNow, errorText, mode) {
        titleVisible = true
        if (playingNow && errorText == null && mode == OdMode.Controls) {
            delay(4_000L)
            titleVisible = false
        }
    }
    // Controls fall back to Clean after 6 s with no key while playing; a change to any key, such
    // as buffering or canSave, restarts the count.
    LaunchedEffect(lastKeyAt, playingNow, mode, promptShown, canSave, buffering, scrubbing) {
        if (chromeMode && !promptShown && !scrubbing && playingNow && !buffering && mode == OdMode.Controls) {
            delay(6_000L)
            mode = OdMode.Clean
        }
    }
    // Records whether the player was playing when the page covered it, so uncovering resumes only
    // in that case.
    val coverPaused = remember { booleanArrayOf(false) }
    LaunchedEffect(covered) {
        if (covered) {
            coverPaused[0] = player.isPlaying
            player.pause()
        } else {
            if (coverPaused[0] && !ended) player.play()
            coverPaused[0] = false
            lastKeyAt = System.currentTimeMillis()
            focusRequester.requestFocus()
        }
    }

    // The title fades in over 400 ms when paused or recently touched, and fades out when hidden.
    val titleAlpha by animateFloatAsState(
        if (mode == OdMode.Controls && (!playingNow || titleVisible)) 1f else 0f,
        tween(400),
        label = "odTitleBlock",
    )

    // Covered, the player waits under the page, which takes the keys.
    val rootModifier = Modifier
        .zIndex(if (covered) -1f else 0f)
        .fillMaxSize()
        .background(Color.Black)
        .focusRequester(focusRequester)
        .focusable(!covered)
        .onKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
            // Every key-down refreshes the hide timers and the idle clock and resets the
            // episodes-in-a-row count before it is routed. Key-up events are not handled.
            lastKeyAt = System.currentTimeMillis()
            lastInput = SystemClock.elapsedRealtime()
            promptCount = 0
            userInteracted.value = true
            val isOk = event.key == Key.DirectionCenter || event.key == Key.Enter
            // Branches are tried in order: still-watching dialog, sleep dialog, up-next OK, Look
            // page, Sleep row OK, panel, Clean mode, then the controls zones.
            when {
                stillWatching -> {
                    when {
                        // Left or right toggles between 0 and 1.
                        event.key == Key.DirectionLeft || event.key == Key.DirectionRight ->
                            stillWatchingFocus = 1 - stillWatchingFocus
                        isOk -> {
                            stillWatching = false
                            // "Continue" plays the next episode at once; "Back to browse" leaves.
                            if (stillWatchingFocus == 0) playNextNow(onNext, nextRequestedState, player, context, playingState, profileId) else onBack()
                        }
                    }
                    true
                }
                sleepPaused -> {
                    // OK turns the timer off and resumes; any other key returns false, so it is
                    // not consumed here.
                    if (isOk) {
                        sleepPaused = false
                        sleep = OdSleepState()
                        player.play()
                        true
                    } else {
                        false
                    }
                }
                // OK on the up-next card requests the next episode; other keys go on to the
                // branches below.
                showUpNext && isOk -> {
                    nextRequested = true
                    onNext()
                    true
                }
                mode == OdMode.Look -> when (event.key) {
                    Key.DirectionUp -> {
                        // The index runs from 0 to the number of sizes plus styles minus 1,
                        // clamped at both ends.
                        lookIndex = (lookIndex - 1).coerceAtLeast(0)
                        true
                    }
                    Key.DirectionDown -> {
                        lookIndex = (lookIndex + 1).coerceAtMost(OD_LOOK_SIZES.size + OD_LOOK_STYLES.size - 1)
                        true
                    }
                    Key.DirectionCenter, Key.Enter -> {
                        // An index within the sizes changes the size; a higher one changes the
                        // style at that index minus the number of sizes. The result is saved for
                        // this profile at once.
                        look = OD_LOOK_SIZES.getOrNull(lookIndex)?.let { look.copy(size = it) }
                            ?: OD_LOOK_STYLES.getOrNull(lookIndex - OD_LOOK_SIZES.size)?.let { look.copy(background = it) } ?: look
                        saveLook(context, profileId, look)
                        true
                    }
                    else -> false
                }
                // OK on the panel's Sleep row steps through the sleep options.
                mode == OdMode.Panel && isOk && rows.getOrNull(focusables.getOrNull(panelIndex) ?: -1) == OdPanelRow.SleepTimer -> {
                    val option = stepFrom(OdSleepOption.values(), sleep.option, true)
                    val now = SystemClock.elapsedRealtime()
                    // Ordinal 0 turns the timer off; ordinal 5 arms without a deadline.
                    sleep = when (option.ordinal) {
                        0 -> OdSleepState()
                        5 -> OdSleepState(option)
                        else -> OdSleepState(option, option.minutes * 60_000L + now)
                    }
                    // The clock is refreshed so the chip shows the new remaining time right away.
                    // With a 30-minute option at now 1000000 the deadline is 2800000.
                    clock = now
                    true
                }
                mode == OdMode.Panel -> when (event.key) {
                    Key.DirectionUp -> {
                        // Moves within the focusable rows only, clamped to the first and last.
                        panelIndex = (panelIndex - 1).coerceAtLeast(0)
                        true
                    }
                    Key.DirectionDown -> {
                        panelIndex = (panelIndex + 1).coerceAtMost((focusables.size - 1).coerceAtLeast(0))
                        true
                    }
                    Key.DirectionCenter, Key.Enter -> {
                        // OK acts on the row under focus; headers, notes and other rows do nothing
                        // here.
                        when (val row = rows.getOrNull(focusables.getOrNull(panelIndex) ?: -1)) {
                            is OdPanelRow.Sub -> pickSubtitle(playing, textTracksState, subOffsetState, player, subtitleLanguageState, row.track)
                            is OdPanelRow.Audio -> startAudioOn(listOf(row.opt.group to row.opt.index), Ref.ObjectRef(), player, 0)
                            // Each press moves the offset by 250 ms, within ±10 minutes.
                            OdPanelRow.Earlier -> stepSubOffset(playing, subOffsetState, -1)
                            OdPanelRow.Later -> stepSubOffset(playing, subOffsetState, 1)
                            OdPanelRow.ResetTiming -> {
                                subOffset = 0L
                                OdSubtitleOffsets.set(playing.tmdbId, 0L)
                            }
                            else -> Unit
                        }
                        true
                    }
                    else -> false
                }
                // In Clean mode left and right only add to the pending scrub; any other key
                // activates a focused skip button or brings up the controls on Play.
                mode == OdMode.Clean -> when (event.key) {
                    Key.DirectionLeft -> {
                        scrubMs -= seekStepNow
                        true
                    }
                    Key.DirectionRight -> {
                        scrubMs += seekStepNow
                        true
                    }
                    else -> {
                        if (isOk && zone == OdZone.Skip && showSkip) {
                            if (showCredits) {
                                nextRequested = true
                                onNext()
                            } else if (skip != null) {
                                skipDone = skip.first
                                player.seekTo(skip.second)
                            }
                        } else {
                            mode = OdMode.Controls
                            zone = OdZone.Play
                        }
                        true
                    }
                }
                else -> when (event.key) {
                    Key.DirectionUp -> {
                        // Up moves Chips to Play and Play to Top; from Top or Skip it stays put,
                        // so the skip button is only reached going down from Play.
                        zone = when (zone) {
                            OdZone.Chips -> OdZone.Play
                            OdZone.Play -> OdZone.Top
                            else -> zone
                        }
                        true
                    }
                    Key.DirectionDown -> {
                        zone = when (zone) {
                            OdZone.Top -> OdZone.Play
                            OdZone.Play -> if (showSkip) OdZone.Skip else OdZone.Chips
                            OdZone.Skip -> OdZone.Chips
                            else -> zone
                        }
                        true
                    }
                    // Left in Top or Chips moves focus; in Play or Skip it scrubs back one step.
                    Key.DirectionLeft -> {
                        when (zone) {
                            OdZone.Top -> topIndex = (topIndex - 1).coerceAtLeast(0)
                            OdZone.Chips -> chipIndex = (chipIndex - 1).coerceAtLeast(0)
                            else -> scrubMs -= seekStepNow
                        }
                        true
                    }
                    Key.DirectionRight -> {
                        when (zone) {
                            // Right stops at the last icon or chip.
                            OdZone.Top -> topIndex = (topIndex + 1).coerceAtMost(topIcons.size - 1)
                            OdZone.Chips -> chipIndex = (chipIndex + 1).coerceAtMost(chips.size - 1)
                            else -> scrubMs += seekStepNow
                        }
                        true
                    }
                    Key.DirectionCenter, Key.Enter -> {
                        when (zone) {
                            // OK on Play toggles playback from the player's own state, not from
                            // playingNow.
                            OdZone.Play -> if (player.isPlaying) player.pause() else player.play()
                            OdZone.Skip -> if (showCredits) {
                                nextRequested = true
                                onNext()
                            } else if (skip != null) {
                                skipDone = skip.first
                                player.seekTo(skip.second)
                            }
                            // OK on Top acts on the icon at topIndex; an out-of-range index does
                            // nothing.
                            OdZone.Top -> when (topIcons.getOrNull(topIndex)) {
                                OdTopIcon.Back -> onBack()
                                OdTopIcon.Restart -> player.seekTo(0L)
                                OdTopIcon.Episodes -> onEpisodes()
                                OdTopIcon.NextEpisode -> {
                                    nextRequested = true
                                    onNext()
                                }
                                else -> Unit
                            }
                            // Other opens the panel and records the mode to return to; Look opens
                            // the look page.
                            OdZone.Chips -> when (chips.getOrNull(chipIndex)) {
                                OdChip.Other -> {
                                    panelReturn = mode
                                    mode = OdMode.Panel
                                }
                                OdChip.Look -> mode = OdMode.Look
                                else -> Unit
                            }
                            else -> Unit
                        }
                        true
                    }
                    else -> false
                }
            }
        }

    // Children are drawn in order, so later overlays such as prompts lie above the controls and
    // the video.
    Box(rootModifier) {
        // The factory runs once. For an adopted player the view keeps showing the last frame
        // across a player reset; the update lambda reapplies subtitle visibility and look on each
        // recomposition that changes them.
        AndroidView(
            factory = {
                PlayerView(context).apply {
                    useController = false
                    setKeepContentOnPlayerReset(adopted != null)
                    this.player = player
                    subtitleViews[0] = subtitleView
                }
            },
            modifier = Modifier.fillMaxHeight().fillMaxWidth(1f).align(Alignment.CenterStart),
            update = {
                subtitleViews[0]?.visibility = if (cues == null) View.VISIBLE else View.INVISIBLE
                subtitleViews[0]?.let { odApplySubtitleLook(it, look) }
            },
        )

        // The spinner shows while buffering or fetching the next item, but not after the end or on
        // an error.
        if ((buffering || loadingNext) && !ended && errorText == null) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B),
            )
        }

        // A status message wins; otherwise the loading message shows only once playback has ended
        // with a next episode requested.
        val message = status
            ?: if (loadingNext && nextRequested && ended) "Getting the next episode\u2026" else null
        if (message != null) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 190.dp)
                    .zIndex(20f)
                    .background(Color(0xFF1E1E1E).copy(alpha = 0.94f), RoundedCornerShape(14.dp))
                    .border(
                        1.dp,
                        (if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B))
                            .copy(alpha = 0.5f),
                        RoundedCornerShape(14.dp),
                    )
                    .padding(horizontal = 28.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the loading message gets a small spinner.
                if (status == null) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(end = 16.dp).size(26.dp),
                        color = if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B),
                        strokeWidth = 3.dp,
                    )
                }
                Text(message, color = Color.White, fontSize = 22.sp, maxLines = 2)
            }
        }

        // The error stays until a failover clears it; with one source nothing clears it here.
        val error = errorText
        if (error != null) {
            Column(Modifier.align(Alignment.Center).padding(32.dp)) {
                Text(
                    "Couldn't play this stream",
                    color = Color.White,
                    fontSize = 24.sp,
                    fontFamily = PremiumType.display,
                )
                Text(
                    error,
                    modifier = Modifier.padding(top = 8.dp),
                    color = Color(0xFFBBBBBB),
                    fontSize = 14.sp,
                    fontFamily = PremiumType.mono,
                )
                // The hint is shown only when there is another source to move to.
                if (sources.size > 1) {
                    Text(
                        "\u25b2 TRY NEXT SOURCE",
                        modifier = Modifier.padding(top = 20.dp),
                        color = if (PremiumLook.accentThemed) PremiumLook.themeAccent200 else Color(0xFFE5CE95),
                        fontSize = 14.sp,
                        fontFamily = PremiumType.mono,
                        letterSpacing = 2.sp,
                    )
                }
            }
        }

        // With a 2000000 ms duration and a shown position of 500000 the bar is a quarter full; an
        // unknown duration shows an empty bar.
        val progress = if (durationMs > 0L) {
            (shownPosition.toFloat() / durationMs).coerceIn(0f, 1f)
        } else {
            0f
        }

        // In Clean mode the bottom bar and strip appear only while a scrub is pending or active.
        if (mode == OdMode.Clean && (scrubMs != 0L || scrubbing)) {
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(300.dp)
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            1f to Color.Black.copy(alpha = 0.85f),
                        )
                    )
            )
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(start = 96.dp, end = 96.dp, bottom = 84.dp)
            ) {
                if (showStrip && thumbs != null) {
                    OdScrubStrip(thumbs, shownPosition, seekStepNow, durationMs)
                }
                // The bar is drawn thicker only when the strip is not shown.
                OdProgressRow(shownPosition, durationMs, progress, !showStrip)
            }
        }

        if (mode == OdMode.Controls) {
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .height(300.dp)
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Black.copy(alpha = 0.88f),
                            0.55f to Color.Black.copy(alpha = 0.5f),
                            1f to Color.Transparent,
                        )
                    )
            )
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(480.dp)
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.35f to Color.Black.copy(alpha = 0.7f),
                            1f to Color.Black.copy(alpha = 0.94f),
                        )
                    )
            )
            // This side gradient fades with the title, so it is only dark while the title is
            // visible.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .width(900.dp)
                    .alpha(titleAlpha)
                    .background(
                        Brush.horizontalGradient(
                            0f to Color.Black.copy(alpha = 0.6f),
                            1f to Color.Transparent,
                        )
                    )
            )

            Column(Modifier.align(Alignment.TopStart).padding(start = 80.dp, top = 52.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    topIcons.forEachIndexed { index, icon ->
                        OdRoundIcon(icon.icon, zone == OdZone.Top && topIndex == index)
                    }
                }
                val topLabel = if (zone == OdZone.Top) {
                    topIcons.getOrNull(topIndex)?.label ?: ""
                } else {
                    ""
                }
                // The label follows the focused icon: each icon is 62 dp plus 14 dp spacing, so
                // index 2 shifts it by 152 dp.
                Text(
                    topLabel,
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .offset(x = (76f * topIndex).dp)
                        .width(62.dp)
                        .wrapContentWidth(Alignment.CenterHorizontally),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = PremiumType.body,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = OpLegible,
                )
            }

            Column(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 56.dp, end = 96.dp)
                    .width(820.dp),
                horizontalAlignment = Alignment.End,
            ) {
                Text(
                    displayTitle,
                    color = creamBright,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = PremiumType.body,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = OpLegible,
                )
                if (episodeLine != null) {
                    Text(
                        episodeLine,
                        modifier = Modifier.padding(top = 6.dp),
                        color = Color.White.copy(alpha = 0.88f),
                        fontSize = 22.sp,
                        fontFamily = PremiumType.body,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = OpLegible,
                    )
                }
                // The sleep chip is shown under the title only while odSleepChip gives text.
                val sleepChip = odSleepChip(sleep, clock)
                if (sleepChip != null) {
                    Text(
                        sleepChip.uppercase(Locale.ROOT),
                        modifier = Modifier.padding(top = 10.dp),
                        color = meta,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = PremiumType.mono,
                        letterSpacing = 2.sp,
                        style = OpLegible,
                    )
                }
            }

            Column(
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 96.dp, bottom = 120.dp)
                    .width(1000.dp)
                    .alpha(titleAlpha)
            ) {
                Text(
                    displayTitle,
                    color = creamBright,
                    fontSize = 64.sp,
                    fontFamily = PremiumType.display,
                    lineHeight = 68.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = OpLegible,
                )
                // Joins the non-null parts, for example "Series · 2021 · S2:E5 · Pilot".
                val kind = if (isEpisode) "Series" else "Film"
                Text(
                    listOfNotNull(kind, detailState?.year, episodeLine).joinToString("  \u00b7  "),
                    modifier = Modifier.padding(top = 10.dp),
                    color = meta,
                    fontSize = 24.sp,
                    fontWeight = metaWeight,
                    fontFamily = PremiumType.body,
                    style = OpLegible,
                )
            }

            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(start = 80.dp, end = 96.dp, bottom = 48.dp)
            ) {
                if (showStrip && thumbs != null) {
                    OdScrubStrip(thumbs, shownPosition, seekStepNow, durationMs)
                }
                // Badges come from the source label and the selected audio label.
                val badges = odDolbyBadges(sourceLabel, audio?.label)
                // The end time is computed from the time left and shown only when the duration is
                // known and the setting is on.
                val endsAt = rememberEndsAtLabel(
                    (durationMs - positionMs).coerceAtLeast(0L),
                    durationMs > 0L && settings.showEndsAt,
                )
                if (badges.isNotEmpty() || endsAt != null) {
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        for (badge in badges) {
                            OdDolbyBadge(badge)
                        }
                        if (endsAt != null) {
                            Text(
                                endsAt,
                                modifier = Modifier.padding(start = 8.dp),
                                color = Color.White.copy(alpha = 0.85f),
                                fontSize = 20.sp,
                                fontFamily = PremiumType.body,
                                style = OpLegible,
                            )
                        }
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon shows what the player is doing, while the fill shows focus.
                    val playFocused = zone == OdZone.Play
                    Box(
                        Modifier
                            .size(84.dp)
                            .clip(CircleShape)
                            .background(if (playFocused) Color.White else Color.White.copy(alpha = 0.14f))
                            .border(
                                2.dp,
                                if (playFocused) Color.White else Color.White.copy(alpha = 0.5f),
                                CircleShape,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            if (playingNow) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            if (playingNow) "Pause" else "Play",
                            Modifier.size(46.dp),
                            tint = if (playFocused) Color.Black else Color.White,
                        )
                    }
                    // The bar is thicker while a scrub offset is pending and no strip is shown.
                    OdProgressRow(
                        shownPosition,
                        durationMs,
                        progress,
                        scrubMs != 0L && !showStrip,
                        Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.height(30.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Chips are drawn in list order, so chipIndex matches the focused chip; only
                    // Current carries a check.
                    chips.forEachIndexed { index, chip ->
                        val focused = zone == OdZone.Chips && chipIndex == index
                        when (chip) {
                            OdChip.Current -> OdChipView(currentLabel, focused, true)
                            OdChip.Alternative -> OdChipView(altLabel ?: "", focused)
                            OdChip.Other -> OdChipView("Other\u2026", focused)
                            OdChip.Look -> OdChipView(null, focused, false, Icons.Filled.Settings)
                        }
                    }
                }
            }
        }

        if (mode == OdMode.Panel) {
            // The panel is given the row position of the focused slot, or -1 when no row is
            // focusable.
            val focusedRow = focusables.getOrNull(panelIndex) ?: -1
            // The version line counts from 1: sourceIndex 1 of three sources reads "Version 2 of
            // 3".
            OdAudioSubtitlesPanel(
                rows,
                focusedRow,
                sleep.option.label(isFilm),
                odSleepChip(sleep, clock),
                "Version " + (sourceIndex % sources.size.coerceAtLeast(1) + 1) + " of " + sources.size,
                odQualityLine(sourceLabel),
                Modifier.align(Alignment.CenterEnd).fillMaxHeight().fillMaxWidth(0.38f),
            )
        }

        // The look page covers the whole screen while open.
        if (mode == OdMode.Look) {
            OdSubtitleLookPage(look, lookIndex, Modifier.fillMaxSize())
        }

        // The skip button sits higher while the controls are up, so it clears the bottom bar, and
        // hides while the up-next card shows.
        if (showSkip && !showUpNext) {
            val skipFocused = zone == OdZone.Skip
            Row(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 96.dp, bottom = if (mode == OdMode.Controls) 300.dp else 72.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (skipFocused) Color.White else Color(0xE6141414))
                    .border(
                        2.dp,
                        if (skipFocused) Color.White else Color.White.copy(alpha = 0.6f),
                        RoundedCornerShape(6.dp),
                    )
                    .padding(horizontal = 30.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "$skipLabel  \u203a",
                    color = if (skipFocused) Color.Black else Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = PremiumType.body,
                )
            }
        }

        val toastText = toast
        if (toastText != null) {
            Text(
                toastText,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 150.dp)
                    .background(Color(0xE6120F0C))
                    .border(
                        1.dp,
                        (if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B))
                            .copy(alpha = 0.6f),
                    )
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                color = PremiumLook.accentPale(Color(0xFFF3E3BD)),
                fontSize = 15.sp,
                fontFamily = PremiumType.mono,
                letterSpacing = 1.sp,
            )
        }

        if (showUpNext) {
            // The bar fills as the end nears, and only with autoplay on. With upNextSeconds 20 and
            // 5000 ms left it is 75 percent full.
            val upNextProgress = if (settings.autoplayNext) {
                1f - (remainingMs.toFloat() / (settings.upNextSeconds * 1000L)).coerceIn(0f, 1f)
            } else {
                0f
            }
            Column(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 96.dp, bottom = 72.dp)
                    .width(420.dp)
                    .background(Color(0xE6120F0C))
                    .border(2.dp, gold)
                    .padding(horizontal = 28.dp, vertical = 22.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Adds one so the count never reads 0 while the card is shown: 4500 ms shows "5s"
                // and 1 ms shows "1s".
                Text(
                    "UP NEXT  \u00b7  " + (remainingMs / 1000 + 1L) + "s",
                    color = gold,
                    fontSize = 13.sp,
                    fontFamily = PremiumType.mono,
                    letterSpacing = 2.5.sp,
                )
                // Falls back to 1 if no next episode is known.
                Text(
                    "Season " + (nextEp?.first ?: 1) + "  \u00b7  Episode " + (nextEp?.second ?: 1),
                    color = PremiumLook.accentPale(Color(0xFFF3E3BD)),
                    fontSize = 26.sp,
                    fontFamily = PremiumType.display,
                )
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(gold.copy(alpha = 0.25f))
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(upNextProgress)
                            .fillMaxHeight()
                            .background(goldBright)
                    )
                }
                Text(
                    "OK  PLAY NOW     BACK  KEEP WATCHING",
                    color = cream.copy(alpha = 0.6f),
                    fontSize = 11.sp,
                    fontFamily = PremiumType.mono,
                    letterSpacing = 1.5.sp,
                )
            }
        }

        val noticeText = notice
        if (noticeText != null) {
            Text(
                noticeText,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 150.dp)
                    .background(Color(0xE6120F0C))
                    .border(
                        1.dp,
                        (if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B))
                            .copy(alpha = 0.6f),
                    )
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                color = PremiumLook.accentPale(Color(0xFFF3E3BD)),
                fontSize = 15.sp,
                fontFamily = PremiumType.mono,
                letterSpacing = 1.sp,
            )
        }

        // Shown while the sleep timer holds playback; OK in the key handler resumes it.
        if (sleepPaused) {
            Column(
                Modifier
                    .align(Alignment.Center)
                    .width(560.dp)
                    .background(Color(0xF0120F0C))
                    .border(2.dp, gold)
                    .padding(horizontal = 36.dp, vertical = 30.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "SLEEP TIMER",
                    color = gold,
                    fontSize = 13.sp,
                    fontFamily = PremiumType.mono,
                    letterSpacing = 2.5.sp,
                )
                Text(
                    "Paused.",
                    color = PremiumLook.accentPale(Color(0xFFF3E3BD)),
                    fontSize = 30.sp,
                    fontFamily = PremiumType.display,
                )
                Text(
                    "Press OK to keep watching",
                    color = cream.copy(alpha = 0.8f),
                    fontSize = 20.sp,
                    fontFamily = PremiumType.body,
                )
                Text(
                    "OK  KEEP WATCHING     BACK  LEAVE",
                    color = cream.copy(alpha = 0.6f),
                    fontSize = 11.sp,
                    fontFamily = PremiumType.mono,
                    letterSpacing = 1.5.sp,
                )
            }
        }

        // Shown when tryAutoAdvance asks before the next episode.
        if (stillWatching) {
            Column(
                Modifier
                    .align(Alignment.Center)
                    .width(620.dp)
                    .background(Color(0xF0120F0C))
                    .border(2.dp, if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B))
                    .padding(horizontal = 36.dp, vertical = 30.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "STILL WATCHING?",
                    color = if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B),
                    fontSize = 13.sp,
                    fontFamily = PremiumType.mono,
                    letterSpacing = 2.5.sp,
                )
                Text(
                    "Still watching $displayTitle?",
                    color = PremiumLook.accentPale(Color(0xFFF3E3BD)),
                    fontSize = 30.sp,
                    fontFamily = PremiumType.display,
                    maxLines = 2,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                    // The order fixes the indices used by the key handler: 0 continues, 1 leaves.
                    listOf("Continue", "Back to browse").forEachIndexed { index, label ->
                        val focused = stillWatchingFocus == index
                        Text(
                            label.uppercase(Locale.ROOT),
                            modifier = Modifier
                                .background(
                                    if (focused) {
                                        if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B)
                                    } else {
                                        Color.Transparent
                                    }
                                )
                                .border(
                                    2.dp,
                                    if (PremiumLook.accentThemed) PremiumLook.themeAccent else Color(0xFFC6A15B),
                                )
                                .padding(horizontal = 26.dp, vertical = 14.dp),
                            color = if (focused) Color(0xFF120F0C) else PremiumLook.accentPale(Color(0xFFF3E3BD)),
                            fontSize = 16.sp,
                            fontFamily = PremiumType.mono,
                            letterSpacing = 2.5.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Reads the item from the holder at call time and stamps the entry with the current wall-clock
 * time.
 */
internal fun progressEntry(
    state: State<OdPlaying>,
    l: Long,
    l1: Long
): OdWatchEntry =
    OdWatchEntry(
        tmdbId = state.value.tmdbId, mediaType = state.value.mediaType, season = state.value.season,
        episode = state.value.episode, positionMs = l, durationMs = l1, title = state.value.source.title,
        posterPath = state.value.posterPath, lastWatchedAt = System.currentTimeMillis(),
    )

internal fun ExoPlayer.playerPlay() {
    play()
}

/**
 * A negative position is reported as 0.
 */
internal fun ExoPlayer.playerPosition(): Long = currentPosition.coerceAtLeast(0L)

/**
 * The flag guards against starting the next item twice; it is set before saving and calling back,
 * so a second call returns at once.
 */
internal fun playNextNow(
    function: () -> Unit,
    state: MutableState<Boolean>,
    player: ExoPlayer,
    context: Context,
    state1: State<OdPlaying>,
    s: String
) {
    if (state.value) return
    state.value = true
    saveNow(player, context, state1, s)
    function()
}

/**
 * Nothing is saved while the duration is unknown: media3 reports it as a negative constant, which
 * is clamped to 0 here.
 */
internal fun saveNow(
    player: ExoPlayer,
    context: Context,
    state: State<OdPlaying>,
    s: String
) {
    val duration = player.duration.coerceAtLeast(0L)
    if (duration <= 0L) return
    val position = player.currentPosition.coerceAtLeast(0L)
    val entry = progressEntry(state, position, duration)
    // The application context is used because the save runs on odSaveScope and can outlive this
    // screen.
    val applicationContext = context.applicationContext
    // A sequence number is taken on the calling thread before launching, so each write carries its
    // place in call order.
    val incrementAndGet = OdProgressSaver.seq.incrementAndGet()
    odSaveScope.launch {
        OdProgressSaver.write(applicationContext, s, entry, incrementAndGet)
    }
}

/**
 * Does nothing unless z is true. It stops playback, uses the held duration when the player's is
 * unknown, switches to Clean mode and passes a progress entry plus z1 to the callback.
 */
internal fun hold(
    z: Boolean,
    player: ExoPlayer,
    function: (OdWatchEntry, Boolean) -> Unit,
    state: State<OdPlaying>,
    state1: MutableState<Long>,
    state2: MutableState<OdMode>,
    z1: Boolean
) {
    if (!z) return
    player.playWhenReady = false
    val duration = player.duration.takeIf { it > 0 }
    val maxOf = duration ?: lambda101(state1)
    state2.value = OdMode.Clean
    function(progressEntry(state, player.playerPosition(), maxOf), z1)
}

// Subtitle offset moves in 250 ms steps and stays within ±10 minutes.
internal fun stepSubOffset(
    playing: OdPlaying,
    state: MutableState<Long>,
    i: Int
) {
    // From 599900 ms one step later gives 600150, clamped to 600000. The value is stored per
    // tmdbId as well as in the state.
    val coerceIn = (state.value + i * 250L).coerceIn(-600000L, 600000L)
    state.value = coerceIn
    OdSubtitleOffsets.set(playing.tmdbId, coerceIn)
}

/**
 * Clamps the index into the focusable positions and resolves the row under it; an empty list gives
 * index 0 and a null row.
 */
internal fun focusPanel(
    positions: ArrayList<Int>,
    rows: List<OdPanelRow>,
    focusIndex: MutableState<Int>,
    focusRow: MutableState<OdPanelRow?>,
    index: Int
) {
    val size = positions.size
    focusIndex.value = index.coerceIn(0, if (size == 0) 0 else size - 1)
    focusRow.value = rows.getOrNull(positions.getOrNull(focusIndex.value) ?: -1)
}

/**
 * The first call only leaves the line picker. Otherwise the next mode is set to the current mode,
 * and when that is Controls focus moves to the chips.
 */
internal fun closePanel(
    panelTarget: MutableState<Long?>,
    currentMode: MutableState<OdMode>,
    nextMode: MutableState<OdMode>,
    zone: MutableState<OdZone>
) {
    if (panelTarget.value != null) {
        panelTarget.value = null
        return
    }
    nextMode.value = lambda83(currentMode)
    if (lambda83(currentMode) == OdMode.Controls) zone.value = OdZone.Chips
}

// Remembers the current position so playback can resume there after a reload.
internal fun captureCarry(
    player: ExoPlayer,
    ls: Array<Long?>
) {
    // With an unset duration nothing is loaded, so an earlier carried position is kept.
    if (player.duration == C.TIME_UNSET) return
    ls[0] = player.currentPosition.coerceAtLeast(0L)
}

/**
 * With one source or none it does nothing. Otherwise the position is carried, the given state is
 * cleared and the index moves on, wrapping: three sources at index 2 go to 0.
 */
internal fun tryNextSource(
    list: List<*>,
    player: ExoPlayer,
    ls: Array<Long?>,
    state: MutableState<Any?>,
    state1: MutableState<Int>
) {
    if (list.size <= 1) return
    captureCarry(player, ls)
    state.value = null
    state1.value = (state1.value + 1) % list.size
}

/**
 * Closes the panel flag, drops to Clean, stops playback, saves progress and then marks the sleep
 * as fired.
 */
internal fun fireSleep(
    sleepState: MutableState<OdSleepState>,
    panelOpen: MutableState<Boolean>,
    mode: MutableState<OdMode>,
    player: ExoPlayer,
    context: Context,
    playing: State<OdPlaying>,
    s: String,
    fired: MutableState<Boolean>
) {
    sleepState.value = sleepState.value.copy()
    panelOpen.value = false
    mode.value = OdMode.Clean
    player.playWhenReady = false
    saveNow(player, context, playing, s)
    fired.value = true
}

/**
 * A one-shot trigger: the flag is cleared first, then the position is carried and the reload tick
 * bumped, so the stream reloads where it was.
 */
internal fun loadOnlineSubs(
    state: MutableState<Boolean>,
    player: ExoPlayer,
    ls: Array<Long?>,
    state1: MutableIntState
) {
    if (!state.value) return
    state.value = false
    captureCarry(player, ls)
    state1.intValue += 1
}

/**
 * Reads the holder's value when called, not when the function was created.
 */
internal fun lambda38(state: MutableState<Long>): Long = state.value

internal fun lambda39(
    state: MutableState<Long>,
    l: Long
): Unit      { state.value = l }

internal fun lambda41(state: MutableState<Long>): Long = state.value

internal fun lambda44(state: MutableState<Boolean>): Boolean = state.value

internal fun lambda53(state: MutableIntState): Int = state.intValue

internal fun lambda56(state: MutableState<String?>): String? = state.value

internal fun lambda62(state: MutableState<Long>): Long = state.value

internal fun lambda83(state: MutableState<OdMode>): OdMode = state.value

internal fun lambda86(state: MutableState<OdSegments>): OdSegments = state.value

internal fun lambda89(state: MutableState<List<*>>): List<*> = state.value

internal fun lambda10(state: MutableState<Int>): Int = state.value

internal fun lambda101(state: MutableState<Long>): Long = state.value

internal fun lambda98(state: MutableState<OdSubtitleLook>): OdSubtitleLook = state.value

internal fun lambda107(state: MutableState<Boolean>): Boolean = state.value

internal fun lambda124(state: MutableState<OdSleepState>): OdSleepState = state.value

internal fun lambda130(state: MutableState<Boolean>): Boolean = state.value

internal fun lambda133(state: MutableState<Boolean>): Boolean = state.value

/**
 * Throws if i is outside the list. The chosen track's language goes into the reference, and the
 * override replaces any earlier audio override.
 */
internal fun startAudioOn(
    list: List<Pair<Tracks.Group, Int>>,
    ref: Ref.ObjectRef<String?>,
    player: ExoPlayer,
    i: Int
) {
    val pair = list[i]
    val component1 = pair.component1()
    val intValue = pair.component2()
    ref.element = component1.getTrackFormat(intValue).language
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setOverrideForType(TrackSelectionOverride(component1.mediaTrackGroup, intValue)).build()
}

// Returns the segment end while the playhead is inside the segment and the segment ends before the media does.
internal fun lambda237Inside(
    state: MutableState<Long>,
    state1: MutableState<Long>,
    pair: Pair<Long, Long?>?
): Long? {
    // With a segment (60000, 120000) and duration 3000000, a position of 90000 gives 120000;
    // 119500 gives null because the last second is excluded, and a segment ending at or after the
    // duration gives null.
    val longValue = pair?.second ?: return null
    return if (lambda38(state) < pair.first || state.value >= longValue - 1000 || longValue >= state1.value) null else longValue
}

internal fun lambda153(state: MutableIntState): Int = state.intValue

internal fun lambda14(state: MutableState<Int?>): Int? = state.value

internal fun lambda35(state: MutableState<Boolean>): Boolean = state.value

internal fun lambda32(state: MutableState<Boolean>): Boolean = state.value

/**
 * Switching from one online subtitle to a different one resets a non-zero offset to 0, both here
 * and in the stored offsets.
 */
internal fun pickSubtitle(
    playing: OdPlaying,
    state: MutableState<List<OdTextTrack>>,
    state1: MutableState<Long>,
    player: ExoPlayer,
    state2: MutableState<String?>,
    track: OdTextTrack?
) {
    val component1 = state.value.firstOrNull { track2 -> track2.selected }
    if (track != null && track.online && component1 != null && component1.online && track.label != component1.label && state1.value != 0L
    ) {
        state1.value = 0L
        OdSubtitleOffsets.set(playing.tmdbId, 0L)
    }
    selectText(player, track)
    // The remembered subtitle language is the new track's, unless the track is forced or Off was
    // chosen, which both leave null.
    state2.value = track?.language?.takeIf { !track.forced }
}

internal fun lambda243(state: MutableState<Boolean>): Boolean = state.value

internal fun lambda251(state: MutableState<OdZone>): OdZone = state.value

internal fun lambda254(state: MutableState<Int>): Int = state.value

internal fun lambda257(state: MutableState<Int>): Int = state.value

internal fun lambda260(state: MutableState<Int>): Int = state.value

internal fun lambda266(state: MutableState<Int>): Int = state.value

internal fun lambda269(state: MutableState<Boolean>): Boolean = state.value

internal fun lambda279(state: MutableState<Long>): Long = state.value

internal fun lambda285(state: MutableState<Long?>): Long? = state.value

internal fun lambda301(state: MutableState<List<*>>): List<*> = state.value

/**
 * Only works with a DefaultTrackSelector; with any other selector nothing changes.
 */
internal fun selectText(player: ExoPlayer, track: OdTextTrack?) {
    val selector = player.trackSelector as? DefaultTrackSelector ?: return
    // Off clears text overrides and disables the text type; a track re-enables text and overrides
    // its group to that index.
    selector.parameters = if (track == null) {
        selector.parameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
    } else {
        selector.parameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(TrackSelectionOverride(track.group.mediaTrackGroup, track.index)).build()
    }
}

/** Rebuilds the subtitle list from the player's tracks and, on the first tracks that carry
 *  video, picks the starting audio track and the default subtitle track. */
private fun applyTracks(
    pendingText: Array<OdTextTrack?>,
    settings: Tv2PlayerSettings,
    pendingSwitch: Array<Any?>,
    textTracks: MutableState<List<OdTextTrack>>,
    player: ExoPlayer,
    audioChosen: MutableState<Boolean>,
    audioOverride: MutableState<String?>,
    detail: MutableState<OdDetail?>,
    playing: MutableState<OdPlaying>,
    textPreference: MutableState<String?>,
    currentTracks: MutableState<Tracks?>,
    tracks: Tracks,
) {
    val groups = tracks.groups
    // Only supported text tracks are listed, in group order and then track order.
    val textPairs = groups
        .filter { it.mediaTrackGroup.type == C.TRACK_TYPE_TEXT }
        .flatMap { group ->
            (0 until group.length).filter { group.isTrackSupported(it) }.map { group to it }
        }
    val textList = textPairs.mapIndexed { index, (group, trackIndex) ->
        val format = group.getTrackFormat(trackIndex)
        val label = format.label?.trim() ?: ""
        // A track counts as online when its id carries "nfonline:" or its label has a middle-dot
        // tag such as "· SubDL".
        val online = format.id?.contains("nfonline:") == true ||
            Regex("\u00b7 (Online|SubDL|OpenSubtitles|Stremio)\\b").containsMatchIn(label)
        val forced = (format.selectionFlags and C.SELECTION_FLAG_FORCED) != 0 ||
            label.contains("forced", ignoreCase = true)
        val language = odKnownLanguage(format.language)
        // Unnamed tracks are numbered by position among supported text tracks, so the third one is
        // "Subtitles 3".
        var name = odMeaningfulLabel(label) ?: odLanguageName(language) ?: "Subtitles ${index + 1}"
        if (forced && !name.contains("forced", ignoreCase = true)) name += " (Forced)"
        OdTextTrack(group, trackIndex, name, language, forced, online, group.isTrackSelected(trackIndex))
    }
    textTracks.value = textList

    // Re-select a subtitle the user had picked before the track list changed.
    val pending = pendingText[0]
    // A pending pick is matched by label, online flag and language, and is cleared only once
    // found, so it waits across track updates.
    if (pending != null) {
        val match = textList.firstOrNull {
            it.label == pending.label && it.online == pending.online && it.language == pending.language
        }
        if (match != null) {
            pendingText[0] = null
            selectText(player, match)
        }
    }

    // Runs once, and only on a track list that includes video, so an early list without video does
    // not use up the one-time choice.
    if (!audioChosen.value && groups.any { it.mediaTrackGroup.type == C.TRACK_TYPE_VIDEO }) {
        audioChosen.value = true
        val audio = groups
            .filter { it.mediaTrackGroup.type == C.TRACK_TYPE_AUDIO }
            .flatMap { group ->
                (0 until group.length).filter { group.isTrackSupported(it) }.map { group to it }
            }
        // -1 when no supported audio track is selected.
        var selected = audio.indexOfFirst { (group, trackIndex) -> group.isTrackSelected(trackIndex) }
        val currentAudio = Ref.ObjectRef<String?>()
        currentAudio.element = audio.getOrNull(selected)?.let { (group, trackIndex) ->
            group.getTrackFormat(trackIndex).language
        }
        // An explicit preference wins; otherwise the original language is wanted only when the
        // setting is ORIGINAL.
        val wanted = audioOverride.value
            ?: if (settings.audioLanguage == Tv2AudioLanguage.ORIGINAL) {
                odKnownLanguage(detail.value?.originalLanguage)
            } else {
                null
            }
        val languages = audio.map { (group, trackIndex) -> group.getTrackFormat(trackIndex).language }
        // Prefer a track in the wanted language; otherwise fall back to an untagged track
        // when the player started on a tagged one.
        val start: Int? = if (languages.isNotEmpty() && !odSameLanguage(languages.getOrNull(selected), wanted)) {
            languages.indexOfFirst { odSameLanguage(it, wanted) }.takeIf { it >= 0 }
                ?: if (odKnownLanguage(languages.getOrNull(selected)) != null) {
                    languages.indexOfFirst { odKnownLanguage(it) == null }.takeIf { it >= 0 }
                } else {
                    null
                }
        } else {
            null
        }
        // The switch happens before the Atmos check, so that check works from the new choice.
        if (start != null) startAudioOn(audio, currentAudio, player, start)

        val described = audio.map { (group, trackIndex) ->
            val format = group.getTrackFormat(trackIndex)
            Triple(format.language, format.sampleMimeType, format.label)
        }
        // Moves the reference index to the new choice for the Atmos lookup.
        if (start != null) selected = start
        val atmos = odAtmosIndex(described, selected)
        if (atmos != null) startAudioOn(audio, currentAudio, player, atmos)

        // A queued switch re-matches its subtitle by label, online flag and language, then by
        // language alone; no match turns subtitles off.
        if (pendingSwitch[0] == true) {
            val wantedText = pendingSwitch[1] as? OdTextTrack
            pendingSwitch[0] = null
            pendingSwitch[1] = null
            val match = if (wantedText != null) {
                val language = wantedText.language
                textList.firstOrNull {
                    it.label == wantedText.label && it.online == wantedText.online && it.language == language
                } ?: textList.firstOrNull { it.language == language }
            } else {
                null
            }
            selectText(player, match)
        } else {
            // The default subtitle is judged against the playing audio's language, then the
            // source's, then the original language under the ORIGINAL setting.
            val audioLanguage = odKnownLanguage(currentAudio.element)
                ?: playing.value.source.audioLanguage
                ?: if (settings.audioLanguage == Tv2AudioLanguage.ORIGINAL) detail.value?.originalLanguage else null
            selectText(
                player,
                odDefaultTextTrack(
                    textList, textPreference.value, audioLanguage, settings.subtitleMode,
                    settings.subtitleLanguage,
                ),
            )
        }
    }
    currentTracks.value = tracks
}

/** Called when an episode ends: plays the next one, fires the sleep timer, or asks
 *  whether the viewer is still watching. */
internal fun tryAutoAdvance(
    lastItem: Boolean,
    settings: Tv2PlayerSettings,
    advancing: MutableState<Boolean>,
    sleepState: MutableState<OdSleepState>,
    episodesInRow: MutableState<Int>,
    skipStillWatching: MutableState<Boolean>,
    lastInteractionMs: MutableState<Long>,
    onPlayNext: () -> Unit,
    player: ExoPlayer,
    context: Context,
    playing: State<OdPlaying>,
    itemId: String,
    stillWatching: MutableState<Boolean>,
    mode: MutableState<OdMode>,
    sleepNotice: MutableState<Boolean>,
    focusIndex: MutableState<Int>,
) {
    // Returns at once when a next item is already requested or a prompt is up.
    if (advancing.value || lastItem) return
    sleepState.value = odSleepEpisodeEnding(sleepState.value)
    val now = SystemClock.elapsedRealtime()
    var sleep = sleepState.value
    val episodes = episodesInRow.value
    val skipCheck = skipStillWatching.value
    val check = OdFocus.parse(settings.stillWatching)
    // Idle time runs from the last key, measured on the elapsed-time clock.
    val idleMs = now - lastInteractionMs.value
    // A timed sleep whose deadline has passed counts as fired.
    if (sleep.active && sleep.option != OdSleepOption.EndOfEpisode && sleep.deadlineMs - now <= 0L) {
        sleep = sleep.copy(fired = true)
    }
    // A fired or end-of-episode sleep wins over all else; a key since the last episode skips the
    // check; then the episode count and idle time are checked.
    val advance = when {
        sleep.fired || (sleep.active && sleep.option == OdSleepOption.EndOfEpisode) -> OdAdvance.Sleep
        skipCheck -> OdAdvance.Allow
        check is OdStillWatching.Episodes && episodes >= check.count -> OdAdvance.AskStillWatching
        check is OdStillWatching.Idle && idleMs >= check.ms -> OdAdvance.AskStillWatching
        else -> OdAdvance.Allow
    }
    when (advance) {
        OdAdvance.Allow -> {
            // Counts autoplayed episodes; any key in the player resets the count to 0.
            episodesInRow.value = episodesInRow.value + 1
            playNextNow(onPlayNext, advancing, player, context, playing, itemId)
        }
        OdAdvance.Sleep -> fireSleep(sleepState, stillWatching, mode, player, context, playing, itemId, sleepNotice)
        // Asking pauses and saves first, then shows the dialog with Continue focused.
        OdAdvance.AskStillWatching -> {
            player.playWhenReady = false
            saveNow(player, context, playing, itemId)
            mode.value = OdMode.Clean
            focusIndex.value = 0
            stillWatching.value = true
        }
    }
}

/**
 * The season and episode after the playing one: the next episode of this season while the season's
 * episode count says there is one, else episode 1 of the next season that has episodes; null for a
 * film or the last episode.
 */
internal fun nextEpisode(playing: OdPlaying): Pair<Int, Int>? {
    // With season 2, episode 10, 10 episodes, and seasons 3 (0 episodes) and 4 (8 episodes),
    // season 3 is skipped and (4, 1) is returned. A missing count goes straight to the next-season
    // lookup.
    val season = playing.season ?: return null
    val episode = playing.episode ?: return null
    val count = playing.episodeCount ?: playing.seasons?.firstOrNull { it.seasonNumber == season }?.episodeCount
    if (count != null && episode < count) return season to episode + 1
    val next = playing.seasons?.filter { it.seasonNumber > season && it.episodeCount > 0 }?.minByOrNull { it.seasonNumber }
    return next?.let { it.seasonNumber to 1 }
}

/** "Ends at 9:41 PM" for [remainingMs] from now in the device's time format, or null when not [show]n. */
@Composable
internal fun rememberEndsAtLabel(remainingMs: Long, show: Boolean): String? {
    // Returns before touching any composition state when hidden.
    if (!show) return null
    val context = LocalContext.current
    // Keyed by the minute it ends in, so the label is formatted again only when that minute changes.
    val endMinute = (System.currentTimeMillis() + remainingMs) / 60_000L
    return remember(endMinute) {
        "Ends at " + android.text.format.DateFormat.getTimeFormat(context).format(java.util.Date(endMinute * 60_000L))
    }
}

/** 3661000 → "1:01:01" ; 62000 → "1:02". Hours shown only once the item is ≥ 1h.
 *  Negative / zero clamps to "0:00". */
fun formatOdTime(ms: Long): String {
    // Division truncates, so 59999 ms shows "0:59" and a negative value becomes 0.
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** Applies the chosen subtitle look to the view. Medium size with a shadow keeps the
 *  stream's own embedded styles and sizes; every other look overrides them. */
fun odApplySubtitleLook(view: SubtitleView, look: OdSubtitleLook) {
    // Only the default Medium-with-Shadow look hands control back to the stream's embedded styles
    // and the user's system caption settings.
    if (look.size == OdSubSize.Medium && look.background == OdSubBackground.Shadow) {
        view.setUserDefaultStyle()
        view.setUserDefaultTextSize()
        view.setApplyEmbeddedStyles(true)
        view.setApplyEmbeddedFontSizes(true)
        return
    }
    // Every other look turns the embedded styles and sizes off, so its size and background are not
    // overridden by the stream.
    view.setApplyEmbeddedStyles(false)
    view.setApplyEmbeddedFontSizes(false)
    // The size is a fraction of the view height.
    view.setFractionalTextSize(look.size.fraction)
    val spec = when (look.background) {
        OdSubBackground.Shadow -> null
        OdSubBackground.None -> OdCaptionSpec(android.graphics.Color.TRANSPARENT)
        OdSubBackground.BlackBox -> OdCaptionSpec(0xB3000000.toInt())
        OdSubBackground.Box -> OdCaptionSpec(0xFF000000.toInt())
        OdSubBackground.Yellow -> OdCaptionSpec(
            android.graphics.Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, 0xFFFFE14D.toInt(),
        )
    }
    // The style takes foreground, background, a transparent window, the edge type and a black edge
    // colour with the default typeface; Shadow uses the user's default style.
    if (spec == null) view.setUserDefaultStyle()
    else view.setStyle(
        CaptionStyleCompat(
            spec.foregroundArgb, spec.backgroundArgb, android.graphics.Color.TRANSPARENT,
            spec.edgeType, 0xFF000000.toInt(), null,
        )
    )
}

/**
 * Resolve the audio streams of [tracks] into their display options, in group order with tracks in
 * index order. Every stream is named first: its known language's name, else its meaningful label,
 * else the preferred language when no stream already has it, else "Original audio" for a single
 * stream or "Audio N". The options are then built from those names.
 */
fun odAudioOptions(tracks: Tracks, persistedOriginalLang: String?, defaultLang: String?): List<OdAudioOpt> {
    // All audio tracks are listed, supported or not, in group and track order; callers filter on
    // supported.
    val ordered = tracks.groups.filter { it.mediaTrackGroup.type == C.TRACK_TYPE_AUDIO }.flatMap { g ->
        (0 until g.length).map { ti ->
            g to ti
        }
    }
    val info = ordered.map { (g, ti) ->
        val format = g.getTrackFormat(ti)
        OdAudioTrackInfo(format.language, format.label)
    }

    // Two-letter codes of the languages the streams already carry.
    val languageCounts = info.mapNotNull { odKnownLanguage(it.language)?.take(2)?.lowercase() }.toSet()
    // The preferred language, dropped when a stream already has it.
    val consensusLang = listOfNotNull(odKnownLanguage(persistedOriginalLang), odKnownLanguage(defaultLang))
        .firstOrNull()?.takeIf { it.take(2).lowercase() !in languageCounts }

    // PASS 1 — decide every stream's name before any option is built.
    val partial = info.mapIndexed { i, track ->
        val od = odKnownLanguage(track.language)
        val label = odMeaningfulLabel(track.label)
        // A stream in "fr" is named after its language; an untagged labelled stream keeps its
        // label; an untagged unlabelled one takes the preferred language, else "Original audio"
        // when alone, else "Audio 2" for the second.
        if (od != null) OdAudioTrackName(od, odLanguageName(od) ?: label ?: od)
        else if (label != null) OdAudioTrackName(null, label)
        else if (consensusLang != null) {
            OdAudioTrackName(consensusLang, odLanguageName(consensusLang) ?: consensusLang.uppercase())
        } else if (info.size == 1) OdAudioTrackName(null, "Original audio")
        else OdAudioTrackName(null, "Audio ${i + 1}")
    }

    // PASS 2 — build the options from the names decided above.
    return ordered.mapIndexed { i, (g, ti) ->
        val format = g.getTrackFormat(ti)
        val mime = format.sampleMimeType
        val roleFlags = format.roleFlags
        // The shown label prefers the track's own meaningful label, while name keeps the
        // language-based name from the first pass.
        val trackName = odMeaningfulLabel(format.label) ?: partial[i].name
        // Order matters: "eac3-joc" must come before "eac3", and "eac3" before "ac3", since an
        // E-AC3 mime type also contains "ac3".
        val codec = when {
            mime == null -> null
            mime.contains("eac3-joc") -> "Atmos"
            mime.contains("eac3") -> "E-AC3"
            mime.contains("ac3") -> "AC3"
            mime.contains("dts") -> "DTS"
            mime.contains("true-hd") || mime.contains("truehd") -> "TrueHD"
            mime.contains("mp4a") || mime.contains("aac") -> "AAC"
            mime.contains("opus") -> "Opus"
            else -> null
        }
        // 1, 2, 6 and 8 channels have names; 3 channels gives "ch3"; an unknown count gives none.
        val ch = when (format.channelCount) {
            1 -> "Mono"; 2 -> "Stereo"; 6 -> "5.1"; 8 -> "7.1"
            else -> if (format.channelCount > 0) "ch${format.channelCount}" else null
        }
        // A role suffix is added only if the name does not already mention it.
        val role = if ((roleFlags and C.ROLE_FLAG_COMMENTARY) != 0 && !trackName.contains("comment", true)) " (Commentary)"
            else if ((roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO) != 0 && !trackName.contains("descri", true)) " (Described)"
            else ""
        // A stereo AAC commentary in English gets the label "English (Commentary) · Stereo · AAC".
        OdAudioOpt(
            group = g, index = ti,
            label = listOfNotNull("$trackName$role", ch, codec).joinToString(" · "),
            name = partial[i].name,
            language = partial[i].language,
            trackLanguage = odKnownLanguage(format.language),
            selected = g.isTrackSelected(ti),
            supported = g.isTrackSupported(ti),
        )
    }
}

// The combo row's right side: the audio language optionally + the subtitle mode (joined with " with ").
fun odComboLabel(audioLang: String?, origKnown: String?, avId: String?, subValue: String?): String {
    // No subtitle gives just the audio name, or "Subtitles Off" with none.
    if (subValue == null) return audioLang ?: "Subtitles Off"
    val SUBS = "Subtitles"
    // Whole-match only, so "Subtitles 3" counts as generic and "Subtitles 3 (SDH)" does not; a
    // generic name is shown as "English with Subtitles 3".
    val isGeneric = Pattern.compile("Subtitles \\d+").matcher(subValue).matches()
    val subPart = when {
        isGeneric -> if (audioLang == null) subValue else "$audioLang with $subValue"
        audioLang == null -> "$subValue $SUBS"
        // Same language at both ends ("English with English Subtitles" is absurd), so the subtitle
        // language is left out.
        (origKnown != null && avId != null && origKnown.take(2).equals(avId.take(2), true))
            || audioLang.substringBefore(" [").equals(subValue, true) -> "$audioLang with $SUBS"
        else -> "$audioLang with $subValue $SUBS"
    }
    return subPart
}

// Dolby Vision / Dolby audio badge pills, derived from the quality tags and the audio summary.
fun odDolbyBadges(quality: String, audioSummary: String?): List<String> {
    // Quality "2160p DV" with audio "English · 5.1 · E-AC3" gives "Dolby Vision" and "Dolby
    // Digital Plus".
    val q = quality.uppercase(); val a = (audioSummary ?: "").uppercase()
    return buildList {
        // Matches DV, DOVI or DOLBY VISION with one optional character between the words, as whole
        // words.
        if (Pattern.compile("\\b(DV|DOVI|DOLBY.?VISION)\\b").matcher(q).find()) add("Dolby Vision")
        // Checked in order, so an "E-AC3" summary, which also contains "AC3", is caught by the
        // E-AC3 branch first.
        when {
            a.contains("ATMOS") -> add("Dolby Atmos")
            a.contains("TRUEHD") -> add(if (!q.contains("ATMOS")) "Dolby TrueHD" else "Dolby Atmos")
            a.contains("E-AC3") -> add(if (!q.contains("ATMOS")) "Dolby Digital Plus" else "Dolby Atmos")
            a.contains("AC3") -> add("Dolby Digital")
        }
    }
}

// The player settings drawer's video-quality line (e.g. "4K · Dolby Vision · Atmos"), derived
// from the quality tags. Null if nothing is recognised.
fun odQualityLine(quality: String): String? {
    // Only the quality tags count here. "2160p.DV.Atmos" gives "4K · Dolby Vision · Atmos", "1080p
    // WEB" gives "HD", and an empty tag gives null.
    val q = quality.uppercase(); val a = "".uppercase()
    val b = buildList {
        add(when { q.contains("2160P") || q.contains("4K") || q.contains("UHD") -> "4K"
            q.contains("1080P") || q.contains("720P") -> "HD"; else -> null })
        // A Dolby Vision tag hides a separate HDR tag.
        if (Pattern.compile("\\b(DV|DOVI|DOLBY.?VISION)\\b").matcher(q).find()) add("Dolby Vision")
        else if (q.contains("HDR")) add("HDR")
        when {
            q.contains("ATMOS") || a.contains("ATMOS") -> add("Atmos")
            a.contains("7.1") || q.contains("7.1") -> add("7.1")
            a.contains("5.1") || q.contains("5.1") || q.contains("DDP5") || q.contains("DD5") -> add("5.1")
        }
    }.filterNotNull()
    return b.joinToString(" · ").ifBlank { null }
}

// Re-enable the video track type, keeping the other track selection parameters. Errors are ignored.
@OptIn(androidx.media3.common.util.UnstableApi::class)
fun odResumeVideo(exo: ExoPlayer) {
    // The cast only succeeds for DefaultTrackSelector parameters; if it throws, video stays
    // disabled.
    val p = exo.trackSelectionParameters
    if (!p.disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO)) return
    try {
        val dtsp = p as DefaultTrackSelector.Parameters
        exo.trackSelectionParameters = dtsp.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false).build()
    } catch (_: Throwable) { }
}

// Scrub thumbnail spots around [posMs]: 0, ±1 and ±2 multiples of [kfMs], kept within [0, durMs].
fun odScrubSpots(posMs: Long, kfMs: Long, durMs: Long): List<Long> =
    listOf(0L, kfMs, -kfMs, 2L * kfMs, -2L * kfMs).map { posMs + it }.filter { it in 0..durMs }

/**
 * Prefers the language name; otherwise the label loses its check mark, anything after " · " and
 * the forced suffix, so "✓ Director notes · Online" becomes "Director notes".
 */
fun odSubtitleName(t: OdTextTrack): String =
    odLanguageName(t.language) ?: t.label.removePrefix("✓ ").substringBefore(" · ").removeSuffix(" (Forced)")
