package au.melnerix.tv

/** A single row of content. */
sealed class OdRow {
    data class Continue(val entries: ArrayList<Triple<OdItem, String?, Boolean>>) : OdRow()
    data class Categories(val categories: List<OdCategory>) : OdRow()
    data class Billboard(val item: OdItem, val label: String, val meta: OdMeta?) : OdRow()
    /**
     * Five shows put the mystery card at index 2, and four also at 2; no shows gives 0, which
     * matches no card.
     */
    data class KidsHero(val shows: List<OdItem>) : OdRow() {
        /** Index of the "mystery" slot - the middle card. */
        val mysteryCol: Int get() = shows.size / 2
    }
    data class Shelf(val shelf: OdShelf) : OdRow()
    data class MyList(val items: ArrayList<OdItem>) : OdRow()
    /** A row that only shows a text message. */
    data class Note(val text: String) : OdRow()
}

/** How many cells the home row has across (the billboard and a note are one); at least one. */
fun OdRow.odRowWidth(): Int = when (this) {
    is OdRow.Continue -> entries.size
    is OdRow.Categories -> categories.size
    is OdRow.Billboard -> 1
    // The shows plus the mystery tile (PremiumKidsHero draws one column more than the shows).
    is OdRow.KidsHero -> shows.size + 1
    is OdRow.Shelf -> shelf.items.size
    is OdRow.MyList -> items.size
    is OdRow.Note -> 1
}.coerceAtLeast(1)
