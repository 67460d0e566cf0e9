package au.melnerix.tv

import androidx.compose.runtime.MutableFloatState

/**
 * Zero-argument lambda chosen by [variant]: reads a float state, opens an iterator over a
 * collection, or hands back the captured value itself.
 */
internal class RadarValueProvider(private val variant: Int, private val value: Any) : () -> Any {
    /**
     * Variant 0 reads the current float, 1 returns a fresh iterator from the first element on
     * every call, others return value unchanged.
     */
    override fun invoke(): Any = when (variant) {
        0 -> (value as MutableFloatState).floatValue
        1 -> (value as Iterable<*>).iterator()
        else -> value
    }
}
