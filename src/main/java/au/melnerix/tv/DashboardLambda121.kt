/*
 * Binds a fixed Int to a one-argument function so the pair can be handed around and later run as a
 * no-argument callback.
 */
package au.melnerix.tv

class DashboardLambda121 (
    private val f: Function1<Int, Any?>,
    private val integer : Int,
    // selects the branch taken in invoke(); both make the same call
    private val variant: Int
) : Function0<Unit> {
    override fun invoke() {
        when (variant) {
            0 -> {
                f.invoke(integer)
            }
            else -> {
                f.invoke(integer)
            }
        }
    }
}
