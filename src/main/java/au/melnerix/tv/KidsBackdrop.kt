package au.melnerix.tv

/**
 * Backdrop behind the kids screen: the [Cosmic] scene, or a [Show] image whose [Show.url] may be null.
 */
sealed class KidsBackdrop {
    object Cosmic : KidsBackdrop()

    /**
     * A null url still selects Show, not Cosmic. Equality compares url.
     */
    data class Show(val url: String?) : KidsBackdrop()
}
