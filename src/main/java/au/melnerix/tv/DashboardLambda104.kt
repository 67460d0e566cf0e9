/*
 * This adapts one-argument callbacks to the two-argument slot0, using the id to choose the
 * behaviour. Three ids tag a layout position with a pill name. The other reports an animation's
 * value and its velocity.
 */
package au.melnerix.tv

import androidx.compose.animation.core.AnimationScope
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.ui.layout.LayoutCoordinates

@Suppress("unused_parameter")
class DashboardLambda104(private val classId: Int, private val slot0: Function2<Any?, Any?, Any?>) : Function1<Any?, kotlin.Unit> {
    override fun invoke(arg: Any?): kotlin.Unit {
        when (this.classId) {
            // Id 0 uses the bell tag and id 2 the settings tag. Any id other than 0, 1 or 2 uses
            // the profile tag.
            0 -> this.slot0.invoke("pill:bell", arg as LayoutCoordinates)
            1 -> {
                // Reports the current value together with the velocity as a float.
                val scope = arg as AnimationScope<*, *>
                // The velocity vector must be an AnimationVector1D, so this branch suits
                // single-float animations only. Any other vector throws ClassCastException.
                this.slot0.invoke(scope.value, Float.VectorConverter.convertFromVector(scope.velocityVector as AnimationVector1D))
            }
            2 -> this.slot0.invoke("pill:settings", arg as LayoutCoordinates)
            else -> this.slot0.invoke("pill:profile", arg as LayoutCoordinates)
        }
        return kotlin.Unit
    }
}
