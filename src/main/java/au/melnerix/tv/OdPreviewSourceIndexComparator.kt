/*
 * Extends OdPreviewOrderComparator's order, comparing labels by odPreviewSourceIndexSizeGb only
 * when that order ties.
 */
package au.melnerix.tv

internal class OdPreviewSourceIndexComparator(
    private val previous: OdPreviewOrderComparator,
    private val labels: ArrayList<String>
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        val classOrder = previous.compare(a, b)
        if (classOrder != 0) return classOrder
        // A label with no size counts as Double.MAX_VALUE, so unsized labels sort last.
        return compareValues(
            odPreviewSourceIndexSizeGb(labels[a]) ?: Double.MAX_VALUE,
            odPreviewSourceIndexSizeGb(labels[b]) ?: Double.MAX_VALUE
        )
    }
}
