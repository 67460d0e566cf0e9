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
