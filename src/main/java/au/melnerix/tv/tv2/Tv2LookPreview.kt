package au.melnerix.tv.tv2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The look preview beside the Advanced "Look & theme" rows: the layout's name on its background, two tiles (the
 * first focused, with the accent ring) and an accent pill, all read from [Tv2.palette] and [Tv2.shape], so a live
 * preview of a choice shows here at once.
 */
@Composable
fun Tv2LookPreview(modifier: Modifier) {
    val p = Tv2.palette
    Column(
        modifier.clip(Tv2.shape(16.dp)).background(p.stage).border(1.dp, Tv2.textAlpha(18), Tv2.shape(16.dp)).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(Tv2.skinLabel(Tv2.skin), color = p.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Box(Modifier.fillMaxWidth().clip(Tv2.shape(12.dp)).background(p.bg).padding(20.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    for (i in 0..1) {
                        Box(
                            Modifier.weight(1f).height(110.dp).clip(Tv2.shape(10.dp))
                                .background(Brush.verticalGradient(listOf(p.tileTop, p.tileBottom)))
                                .border(if (i == 0) 2.dp else 0.dp, if (i == 0) p.accent else Color.Transparent, Tv2.shape(10.dp)),
                        )
                    }
                }
                Box(Modifier.width(160.dp).height(40.dp).clip(Tv2.pillShape()).background(p.accent))
            }
        }
    }
}
