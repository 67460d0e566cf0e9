package au.melnerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A list's scroll position beside its rows: a [listHeight] track with a thumb [visibleRows] of
 * [total] long, placed at row [top]. Nothing is drawn when every row fits.
 */
@Composable
fun IptvScrollBar(modifier: Modifier, listHeight: Dp, top: Int, visibleRows: Int, total: Int) {
    if (total <= visibleRows || visibleRows <= 0) return
    val thumb = listHeight * visibleRows / total
    val y = (listHeight - thumb) * top.coerceIn(0, total - visibleRows) / (total - visibleRows)
    Box(modifier.size(4.dp, listHeight).background(IptvColors.divider, RoundedCornerShape(2.dp))) {
        Box(Modifier.offset(y = y).size(4.dp, thumb).background(IptvColors.secondary, RoundedCornerShape(2.dp)))
    }
}
