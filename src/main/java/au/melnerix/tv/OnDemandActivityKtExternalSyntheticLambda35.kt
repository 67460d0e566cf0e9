/*
 * Calls onSelect with the home tab's id, except that a classId of 1 passes the integer 0 instead.
 */
package au.melnerix.tv

class OnDemandActivityKtExternalSyntheticLambda35
/* synthetic */ constructor(
    val onSelect: (Any?) -> Unit,
    private val classId: Int
) : Function0<Unit> {

    override fun invoke() = when (classId) {
        0 -> onSelect(OD_HOME_TAB.id)
        1 -> onSelect(0)
        else -> onSelect(OD_HOME_TAB.id)
    }
}
