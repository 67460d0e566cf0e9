/*
 * A no-op action: invoke does nothing for any classId.
 */
package au.melnerix.tv

internal class WithStartedAction(private val classId: Int) : () -> Unit {
    override operator fun invoke() {
        when (classId) {
            0 -> Unit

            1 -> Unit

            else -> Unit
        }
    }
}
