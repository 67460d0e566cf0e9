package au.melnerix.tv

import android.os.SystemClock
import android.widget.Toast
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Apps to a row in the All-apps drawer. */
const val APPS_DRAWER_COLUMNS = 5

/**
 * Keys of the All-apps drawer while it shows (MainActivityOnCreate2, through OverlayKeyEventHandler);
 * every key is used. The D-pad moves over the [APPS_DRAWER_COLUMNS]-wide grid. OK opens the focused
 * app on its release; OK held 600 ms, or Menu, pins it to [session]'s home or takes it off. Back
 * closes the drawer on its release, after its own press arrived here.
 */
class AppsDrawerKeys(private val activity: MainActivity, private val session: MelnerixSession) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        val a = activity
        val apps = a.appsList.value
        val native = ev.nativeKeyEvent
        val back = ev.key == Key.Back || ev.key == Key.Escape
        if (ev.type == KeyEventType.KeyDown) {
            when {
                back -> a.appsBackDown = true
                isOk(native) -> if (native.repeatCount == 0) {
                    a.appsOkDownAt = SystemClock.uptimeMillis()
                    a.appsOkHeld = false
                } else if (a.appsOkDownAt != 0L && !a.appsOkHeld && SystemClock.uptimeMillis() - a.appsOkDownAt >= 600) {
                    // Held: pin once, and the release that follows opens nothing.
                    a.appsOkHeld = true
                    apps.getOrNull(a.appsFocus.intValue)?.let { togglePin(it) }
                }
                ev.key == Key.Menu -> if (native.repeatCount == 0) apps.getOrNull(a.appsFocus.intValue)?.let { togglePin(it) }
                ev.key == Key.DirectionLeft -> a.appsFocus.intValue = gridStep(a.appsFocus.intValue, apps.size, APPS_DRAWER_COLUMNS, -1, 0)
                ev.key == Key.DirectionRight -> a.appsFocus.intValue = gridStep(a.appsFocus.intValue, apps.size, APPS_DRAWER_COLUMNS, 1, 0)
                ev.key == Key.DirectionUp -> a.appsFocus.intValue = gridStep(a.appsFocus.intValue, apps.size, APPS_DRAWER_COLUMNS, 0, -1)
                ev.key == Key.DirectionDown -> a.appsFocus.intValue = gridStep(a.appsFocus.intValue, apps.size, APPS_DRAWER_COLUMNS, 0, 1)
            }
        } else if (ev.type == KeyEventType.KeyUp) {
            when {
                back && a.appsBackDown -> {
                    a.appsBackDown = false
                    a.showApps.value = false
                    // The dashboard puts its focus back on the All apps tile when this changes.
                    a.appsClosedCount.intValue++
                }
                isOk(native) && a.appsOkDownAt != 0L -> {
                    val held = a.appsOkHeld
                    a.appsOkDownAt = 0L
                    a.appsOkHeld = false
                    if (!held) apps.getOrNull(a.appsFocus.intValue)?.let { NotificationTrayLambda(a, 4)(it.packageName) }
                }
            }
        }
        return true
    }

    /** Pins [app] to the session's home, or takes it off when it is pinned (HomeLayout.isPinned). */
    private fun togglePin(app: PinnedApp) {
        val state = activity.advancedFor(session)
        val home = state.home
        val pin = !HomeLayout.isPinned(home, app.packageName)
        // Unpinning drops every entry of the package; either way its tile is no longer hidden.
        val pinned = if (pin) home.pinnedApps + app else home.pinnedApps.filter { it.packageName != app.packageName }
        state.updateHome(home.copy(hidden = home.hidden - ("app:" + app.packageName), pinnedApps = pinned), false)
        val text = if (pin) "${app.label} is on your home screen" else "${app.label} is off your home screen"
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }
}
