/*
 * Binds one OdTab to onSelect, so that invoking it with no arguments reports that tab's id.
 */
package au.melnerix.tv

class OnDemandActivityKtExternalSyntheticLambda36
/* synthetic */ constructor(
    val onSelect: (Any?) -> Unit,
    val tab: OdTab,
    private val classId: Int
) : Function0<Unit> {

    override fun invoke() = when (classId) {
        0 -> onSelect(tab.id)
        1 -> onSelect(tab.id)
        2 -> onSelect(tab.id)
        else -> onSelect(tab.id)
    }
}
