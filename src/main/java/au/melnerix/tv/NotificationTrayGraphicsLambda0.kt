/*
 * Sets a graphics layer's transform from the tray state's motion value. classId 0 makes the motion
 * value the alpha, and any other classId slides the layer horizontally and fades it.
 */
package au.melnerix.tv

import androidx.compose.ui.graphics.GraphicsLayerScope

class NotificationTrayGraphicsLambda0(
    private val state: NotificationTrayState,
    private val classId: Int,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        when (classId) {
            0 -> {
                scope.alpha = (state.motion.value as Number).toFloat()
            }
            else -> {
                // Slides the panel in from its own width plus a margin while fading in.
                val floatValue = (state.motion.value as Number).toFloat()
                scope.translationX = (scope.size.width + 40.0f) * (1.0f - floatValue)
                val f = floatValue * 1.6f
                // Alpha rises 1.6 times faster than motion and is capped at 1, so the layer is
                // fully opaque from motion 0.625 on; at 0.5 alpha is 0.8.
                scope.alpha = if (f > 1.0f) 1.0f else f
            }
        }
    }
}
