/*
 * Adapts a stored callback to a no-argument function. Any variant other than 1 runs the callback,
 * drops its result and returns Unit.
 */
package au.melnerix.tv

internal class OdPremiumIntroAction(
    private val variant: Int,
    private val action: () -> Any?,
) : () -> Any {
    override fun invoke(): Any {
        when (variant) {
            1 -> {
                // Progress value clamped to [0, 1].
                var value = (action() as Number).toFloat()
                // The result is clamped into range, so -0.3 becomes 0.0 and 1.4 becomes 1.0.
                if (value < 0.0f) {
                    value = 0.0f
                }
                return if (value > 1.0f) 1.0f else value
            }
            else -> action()
        }
        return Unit
    }
}
