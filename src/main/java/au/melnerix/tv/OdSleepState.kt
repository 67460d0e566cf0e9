/*
 * Active only while an option other than Off is set and has not fired.
 */
package au.melnerix.tv

data class OdSleepState(
    val option: OdSleepOption = OdSleepOption.Off,
    val deadlineMs: Long = 0,
    val warned: Boolean = false,
    val fired: Boolean = false,
) { val active get() = option != OdSleepOption.Off && !fired }
