package au.melnerix.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.melnerix.tv.OdFocus.iptvKbRows

/** Search keyboard state: typed query, keypad cursor and result focus. */
class IptvKb(open: Boolean) {

    var query by mutableStateOf("")
    var row by mutableIntStateOf(if (open) 1 else 0)
    var unit by mutableIntStateOf(0)
    // Whether focus is in the result list rather than on the keypad.
    var inResults by mutableStateOf(false)

    var idx by mutableIntStateOf(0)
    var top by mutableIntStateOf(0)

    /**
     * Rows are fixed by open at construction; row's starting value also depends on it.
     */
    val rows = iptvKbRows(open)
}
