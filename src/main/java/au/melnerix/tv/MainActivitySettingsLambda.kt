package au.melnerix.tv

import au.melnerix.tv.tv2.SettingsScreenState

/** Settings entry from Home: [classId] 0 shows the quick panel and arms the next open, anything else refreshes the home-app flag and opens [state]. */
@Suppress("RemovePrematureReturnLabel")
internal class MainActivitySettingsLambda(private val activity: MainActivity, private val state: SettingsScreenState, private val classId: Int) : () -> Unit {
    override fun invoke() {
        val classId = this.classId
        when (classId) {
            0 -> {
                // the next Settings open goes through the other branch; reset the quick
                // panel's Wi-Fi page and bump its generation before showing the panel
                activity.openMelnerixSettings = MainActivitySettingsLambda(activity, state, 1)
                // Each time the panel opens, focus starts at the first quick item.
                activity.quickFocus.value = 0
                val w = activity.quickWifi
                w.open = false
                w.generation += 1
                activity.showQuick.value = true
                return
            }
            else -> {
                // The home flag is refreshed on every open so Settings shows the current
                // default-home state.
                activity.isHomeApp.value = OdFocus.isDefaultHome(activity)
                state.open()
                return
            }
        }
    }
}
