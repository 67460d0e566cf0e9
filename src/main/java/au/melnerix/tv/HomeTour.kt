package au.melnerix.tv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The home tour's steps (OdFocus.HomeTourSpotlight, HomeTourSpotlight1): each shows its icon, title
 * and text beside the part of the dashboard whose layout key is [Step.target] ("tour:tiles",
 * "pill:weather", "pill:apps" from DashboardLambda9; "pill:bell", "pill:settings", "pill:profile"
 * from DashboardLambda104).
 */
object HomeTour {
    data class Step(val icon: ImageVector, val title: String, val body: String, val target: String)

    val STEPS: List<Step> = listOf(
        Step(Icons.Rounded.Home, "Your tiles", "Live TV, Premium, games and more. Move with the arrows and press OK to open one.", "tour:tiles"),
        Step(Icons.Rounded.WbSunny, "Weather", "Today's weather where you are. Open it for the forecast and the rain radar.", "pill:weather"),
        Step(Icons.Rounded.Apps, "Your apps", "Every app on this TV. Pin the ones you use most to the home screen.", "pill:apps"),
        Step(Icons.Rounded.Notifications, "Notifications", "New releases, games you follow and Premium reminders.", "pill:bell"),
        Step(Icons.Rounded.Settings, "Settings", "Volume, theme and shortcuts, then all MELNERIX settings. You can watch this tour again there.", "pill:settings"),
        Step(Icons.Rounded.AccountCircle, "Profiles", "Switch who is watching or sign out.", "pill:profile"),
    )
}
