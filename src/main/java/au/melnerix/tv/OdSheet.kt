package au.melnerix.tv

/**
 * Holds a heading, optional sub line and actions for one target.
 */
data class OdSheet(
    val heading: String,
    val sub: String?,
    val acts: List<OdSheetAction>,
    val target: OdManageTarget,
    val index: Int,
)

/** What the Menu key's options sheet offers for a title or episode. */
enum class OdSheetAction(val label: String) {
    MarkWatched("Mark as watched"),
    MarkUnwatched("Mark as unwatched"),
    RemoveFromContinue("Remove from Continue Watching"),
}
