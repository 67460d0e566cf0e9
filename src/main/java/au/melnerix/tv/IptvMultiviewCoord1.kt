/*
 * Supplies the current wall-clock time in milliseconds as a function value.
 */
package au.melnerix.tv

internal object IptvMultiviewCoord1 : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
