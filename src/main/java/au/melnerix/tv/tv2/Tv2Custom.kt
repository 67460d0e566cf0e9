package au.melnerix.tv.tv2

/**
 * The customisable-theme value: an optional accent tint, a background choice, a corner
 * style and an optional background recolour.
 */
data class Tv2Custom(
    /** A user-tinted accent, or null to leave each scheme's own accent. */
    val accentArgb: Long? = null,
    /** The background choice. */
    val background: Tv2Background = Tv2Background.DEFAULT,
    /** The card corner style. */
    val corners: Tv2Corners = Tv2Corners.DEFAULT,
    /** User background recolour, or null = pick by background. */
    val backgroundArgb: Long? = null,
) {
    /** Whether the background differs from the default or has been recoloured. */
    val hasCustomBackground: Boolean
        get() = background != Tv2Background.DEFAULT || backgroundArgb != null
}
