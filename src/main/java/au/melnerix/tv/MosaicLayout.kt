/*
 * Groups a mosaic's slot order, nullable cell grid and optional widget row.
 */
package au.melnerix.tv

data class MosaicLayout(
    val order: List<au.melnerix.tv.MosaicSlot>,
    val cells: kotlin.collections.ArrayList<Array<out au.melnerix.tv.MosaicSlot?>?>,
    val widgetsFromRow: Int?,
)
