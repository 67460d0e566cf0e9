/*
 * Returns true while gen still holds value and gate is not busy.
 */
package au.melnerix.tv

class GenCurrentCheck(
    private val gen: OdGen,
    private val value: Long,
    private val gate: OdMutationGate,
) : () -> Boolean {
  override fun invoke(): Boolean {
    return gen.value == value && !gate.busy
  }
}
