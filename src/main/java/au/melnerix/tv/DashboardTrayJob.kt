/*
 * run performs one tray task chosen by classId. It refreshes the tray on each TrayStore.version
 * emission, or animates tray.motion toward 1 when open or 0 when closed, or refreshes every 30
 * seconds while the tray stays open.
 */
package au.melnerix.tv

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal class DashboardTrayJob(
    private val tray: NotificationTrayState,
    private val classId: Int,
) {
    suspend fun run() {
        when (classId) {
            0 -> {
                TrayStore.version.collect { tray.refresh() }
            }

            1 -> {
                // Opening uses a spring with damping ratio 0.9 and stiffness 420, and closing uses
                // a 220 ms tween.
                tray.motion.animateTo(
                    if (tray.isOpen) 1f else 0f,
                    if (tray.isOpen) spring(0.9f, 420f) else tween(220, easing = FastOutSlowInEasing),
                )
            }

            else -> {
                // isOpen is checked only before each wait, so closing during the delay still
                // allows one more refresh.
                while (tray.isOpen) {
                    delay(30_000)
                    tray.refresh()
                }
            }
        }
    }
}
