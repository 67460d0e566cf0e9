package au.melnerix.tv.tv2

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The shapes screens name through `Tv2.shape`; the corners follow the skin and corner choice ([Tv2.shape]). */
object Tv2Shapes {
    /** Long cards set under a tab rail. */
    val rail: RoundedCornerShape get() = Tv2.shape(16.dp)
}

/** The text styles screens name through `Tv2.type`, coloured by the caller. */
object Tv2Type {
    /** A small spaced-out capitals label over a card. */
    val overline = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
    /** A title inside a card or row. */
    val itemTitle = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    /** Metadata under a title. */
    val metaChip = TextStyle(fontSize = 16.sp)
}
