/*
 * Runs the home-layout actions for one MelnerixSession, whose stored layout is keyed by serverUrl
 * and username; classId picks the action. Id 0 returns a single reset row whose activation runs id
 * 1. Any other id reloads prefs and tile order and refreshes the weather.
 */
package au.melnerix.tv

import android.widget.Toast

import au.melnerix.tv.tv2.Tv2AdvRow

// One class backs several actions; classId selects which one runs.
class MainActivityExternalSyntheticLambda6(
    private val activity: MainActivity,
    private val session: MelnerixSession,
    private val classId: Int,
) : () -> Any? {
    override fun invoke(): Any? =
        when (classId) {
            0 -> {
                listOf(
                    Tv2AdvRow(
                        "Reset home screen layout",
                        "Put this profile's tiles back where they started.",
                        onActivate = { MainActivityExternalSyntheticLambda6(activity, session, 1)() }
                    )
                )
            }

            1 -> {
                HomeLayout.clear(activity, session.serverUrl, session.username)
                // The in-memory tile order is cleared too, so it matches the stored layout just
                // removed.
                activity.savedTileOrder.value = null
                activity.rearranging.value = false
                Toast.makeText(activity, "Home screen layout reset", Toast.LENGTH_SHORT).show()
            }

            else -> {
                activity.homePrefsState.value = HomeLayout.loadPrefs(activity, session.serverUrl, session.username)
                activity.savedTileOrder.value =
                    HomeLayout.load(activity, session.serverUrl, session.username)
                activity.refreshWeather()
            }
        }
}
