package au.melnerix.tv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Must be assigned before any RText call that omits family, since the default is read on each
 * call; reading it earlier throws.
 */
lateinit var Star4000: FontListFontFamily

/**
 * Must be assigned before any RText call with withShadow left true.
 */
lateinit var shadowed: TextStyle

@Composable
fun RText(
    text: String,
    fontSize: TextUnit,
    color: Color,
    family: FontFamily = Star4000,
    modifier: Modifier = Modifier,
    maxLines: Int = 1,
    withShadow: Boolean = true,
) {
    // The large face gets a looser line height than the body face.
    val leading = if (family == Star4000Large) 1.35f else 1.2f
    // softWrap is off, so text beyond maxLines lines is cut with an ellipsis, never wrapped.
    Text(
        text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontFamily = family,
        lineHeight = fontSize * leading,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = maxLines,
        style = if (withShadow) shadowed else TextStyle.Default,
    )
}

@Composable
fun RetroHeader(time: Long, modifier: Modifier = Modifier) {
    Box(
        Modifier.fillMaxWidth().height(24.dp).background(RetroColors.Header),
        contentAlignment = Alignment.TopStart,
    ) {
    // Stripes start at x=12 and repeat every 52px (12, 64, 116, …). The loop runs 40px past the
    // width so the last slanted stripe still reaches the right edge.
    Canvas(
        Modifier.width(300.dp).fillMaxHeight(),
        onDraw = {
                var hx = 12f
                while (hx < size.width + 40f) {
                    // Each stripe runs from above the top edge, offset right by the bar height,
                    // down-left to below the bottom, so it slants and its ends are clipped by the
                    // Canvas, not shown as caps.
                    drawLine(Color.White, Offset(hx + size.height, -6f), Offset(hx - 6f, size.height + 6f), strokeWidth = 19f)
                    hx += 52f
                }
        }
    )
    val c = RetroColors
    Row(Modifier.padding(start = 8.dp).fillMaxHeight(), verticalAlignment = Alignment.CenterVertically,) {
        Box(Modifier.size(16.dp).background(c.Yellow, RoundedCornerShape(3.dp)), contentAlignment = Alignment.Center) {
            RText("R", 13.sp, Color(0xFF1C0A57), Star4000Large, withShadow = false)
        }
        Spacer(Modifier.width(5.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            RText("Retro TV", 9.sp, c.Yellow)
            RText("TV Guide", 9.sp, c.Yellow)
        }
    }
    // Placed after the stripes and logo, so it draws above them.
    Row(Modifier.align(Alignment.CenterEnd).padding(end = 10.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically,) {
        HeaderTab("GUIDE", true)
        HeaderTab("WATCH", false)
        Spacer(Modifier.width(8.dp))
        RText(clockFmt.format(Date(time)), 11.sp, c.Text)
    }
    }
}

@Composable
fun RetroTvTileBackground(modifier: Modifier = Modifier) {
    Box(modifier.background(RetroColors.Sky))
}

@Composable
fun RetroTvTileText() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(width = 150.dp, height = 92.dp)
                    .bevel(Color.Black)
                    .padding(3.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Box children draw in order: snow first, scanlines over it, then the channel
                // label on top.
                TvSnow(Modifier.fillMaxSize(), 64, 40, false)
                Scanlines(modifier = Modifier.fillMaxSize())
                RText("CH 02", 13.sp, Color.White, Star4000Large,
                    Modifier.align(Alignment.TopEnd).padding(4.dp))
            }
            Spacer(Modifier.height(6.dp))
            RText("RETRO TV", 34.sp, RetroColors.Yellow, Star4000Large)
        }
    }
}

lateinit var Star4000Large: FontListFontFamily

/**
 * Must be assigned before RetroHeader first composes.
 */
lateinit var clockFmt: SimpleDateFormat
