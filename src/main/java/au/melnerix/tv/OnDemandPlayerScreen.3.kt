package au.melnerix.tv

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * A row of five scrub thumbnails around [base], [step] apart. The centre frame is larger,
 * fully opaque and bordered; frames outside 0..[end] stay empty.
 */
@Composable
fun OdScrubStrip(thumbs: OdScrubThumbs, base: Long, step: Long, end: Long) {
    Row(
        Modifier.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally).padding(bottom = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        for (o in -2..2) {
            // Edge frames can land before 0 or past end. With base 5000 and step 10000, o = -2
            // gives -15000, which stays an empty box with no background.
            val ms = base + o * step
            val centre = o == 0
            // Height keeps 16:9, so 420 gives 236.25 dp and 300 gives 168.75 dp.
            val boxWidth = if (centre) 420f else 300f
            val frameShape = RoundedCornerShape(if (centre) 12.dp else 8.dp)
            // Only in-range frames reach the cache, so its key ms / 10_000 is never negative. For
            // example, 25_000 ms maps to key 2.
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
                                // With no manifest or no cell for ms, the result is null and the
                                // 10 s cache is used instead.
                                if (cell == null) null
                                else sheets.frames[cell.index]
                                    ?: sheets.roughFrames[cell.index]
                                    ?: sheets.roughSheets[cell.sheet]?.let { source ->
                                        val mf = sheets.manifest ?: return@let null
                                        // The rough sheet may be smaller than the manifest grid,
                                        // so manifest coordinates are scaled to it. With 5 cols of
                                        // 320 px (1600) on a 400 px sheet, scaleX is 0.25 and a
                                        // cell.left of 640 becomes 160.
                                        val scaleX = source.width / (mf.cols * mf.frameWidth).toFloat()
                                        val scaleY = source.height / (mf.rows * mf.frameHeight).toFloat()
                                        val left = (cell.left * scaleX).toInt()
                                        val top = (cell.top * scaleY).toInt()
                                        val width = (cell.width * scaleX).toInt()
                                        val height = (cell.height * scaleY).toInt()
                                        // Truncating to Int can make a tiny cell's size 0, and
                                        // createBitmap rejects a rectangle that leaves the source.
                                        // Such cells give null here, so the whole sheet lookup
                                        // falls through to the 10 s cache.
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
                // A missing frame leaves only the dark background, or nothing when out of range.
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
    // Children draw in order, so the gradient sits under the preview and the controls draw on top
    // of both.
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
                val sizeLabel = if (PremiumLook.netflixColours) Color(0xFFE5E5E5) else if (PremiumLook.accentThemed) PremiumLook.themeAccent200 else Color(0xFFC6A15B)
                Text("SIZE", color = sizeLabel, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = PremiumType.mono, letterSpacing = 2.5.sp, modifier = Modifier.padding(end = 6.dp))
                // Sizes take selected indexes 0 until OD_LOOK_SIZES.size.
                OD_LOOK_SIZES.forEachIndexed { i, o ->
                    val isSel = selected == i
                    // Extra large is shown as large.
                    OdLookOption(o.label, isSel, (if (look.size == OdSubSize.ExtraLarge) OdSubSize.Large else look.size) == o)
                }
                Box(Modifier.padding(horizontal = 18.dp).width(2.dp).height(36.dp).background(Color.White.copy(alpha = 0.25f)))
                // This uses the same colour rule as the SIZE label, so both headings match.
                val styleLabel = if (PremiumLook.netflixColours) Color(0xFFE5E5E5) else if (PremiumLook.accentThemed) PremiumLook.themeAccent200 else Color(0xFFC6A15B)
                Text("STYLE", color = styleLabel, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = PremiumType.mono, letterSpacing = 2.5.sp, modifier = Modifier.padding(end = 6.dp))
                // Styles follow the sizes, so the first style is selected at index
                // OD_LOOK_SIZES.size.
                OD_LOOK_STYLES.forEachIndexed { i, o ->
                    OdLookOption(o.label, selected == OD_LOOK_SIZES.size + i, look.background == o)
                }
            }
            Text("OK to choose  ·  BACK when you're done", color = Color.White.copy(alpha = 0.6f), fontSize = 17.sp, fontFamily = PremiumType.body, modifier = Modifier.padding(top = 18.dp))
        }
    }
}
