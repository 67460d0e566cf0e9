/*
 * Lists the subtitle sizes and styles the look page offers, and formats a subtitle offset as
 * signed seconds.
 */
package au.melnerix.tv

val OD_LOOK_SIZES: List<OdSubSize> = listOf(OdSubSize.Small, OdSubSize.Medium, OdSubSize.Large)
val OD_LOOK_STYLES: List<OdSubBackground> = listOf(OdSubBackground.Shadow, OdSubBackground.BlackBox, OdSubBackground.Yellow, OdSubBackground.Box)

fun odFormatSubOffset(offsetMs: Long): String {
    if (offsetMs == 0L) {
        return "0.0s"
    }
    val abs = Math.abs(offsetMs)
    val msPerSecond = 1000L
    val seconds = abs / msPerSecond
    // Milliseconds are padded to three digits and trailing zeros cut: -1050 gives "05", so
    // "−1.05s"; 2000 gives "" and shows "+2.0s".
    val trimEnd = (abs % msPerSecond).toString().padStart(3, '0').trimEnd('0')
    val sb = StringBuilder()
    sb.append(if (offsetMs < 0) "\u2212" else "+")
    sb.append(seconds)
    sb.append(".")
    sb.append(if (trimEnd.length == 0) "0" else trimEnd)
    sb.append("s")
    return sb.toString()
}
