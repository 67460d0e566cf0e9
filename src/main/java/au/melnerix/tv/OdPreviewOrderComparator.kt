/*
 * Orders label indices by a key chosen by classId: class 0 compares odIsHdr results, every other
 * class compares odPreviewSourceIndexScore, both ascending.
 */
package au.melnerix.tv

internal class OdPreviewOrderComparator(
    private val classId: Int,
    private val labels: ArrayList<String>
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        return when (classId) {
            0 -> compareValues(odIsHdr(labels[a]), odIsHdr(labels[b]))
            else -> compareValues(
                odPreviewSourceIndexScore(labels[a]),
                odPreviewSourceIndexScore(labels[b])
            )
        }
    }
}
