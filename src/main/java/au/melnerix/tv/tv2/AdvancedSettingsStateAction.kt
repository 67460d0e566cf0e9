/*
 * Runs the button actions of the advanced settings screen against a shared AdvancedSettingsState,
 * choosing the action by an integer id fixed at construction. Actions open colour wheels, show a
 * weather location dialog, release device ownership after a two-press confirmation, and reset
 * colours, the home layout or per-user settings through shared preferences. Most end by bumping
 * state.version or calling a state callback so observers of the state see the change. Id 7 has no
 * branch of its own: the weather dialog creates it as its completion callback, and it lands in the
 * else branch.
 */
package au.melnerix.tv.tv2

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.SystemClock
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.ComponentActivity

import au.melnerix.tv.AdminReceiver
import au.melnerix.tv.isOwner
import au.melnerix.tv.HomeLayout
import au.melnerix.tv.SkipSegmentsClient
import au.melnerix.tv.Weather
import au.melnerix.tv.AutomaticWeatherLocationListener
import au.melnerix.tv.WeatherSearchActionListener
import au.melnerix.tv.WeatherSearchClickListener


/** No-argument actions of the advanced settings screen; [classId] selects the action. */
class AdvancedSettingsStateAction(private val state: AdvancedSettingsState, private val classId: Int) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                state.openWheel(Tv2WheelTarget.ACCENT)
            }

            1 -> {
                state.openWheel(Tv2WheelTarget.BACKGROUND)
            }

            // The dialog needs a ComponentActivity, so with any other context this press does
            // nothing.
            2 -> {
                val activity = state.context as? ComponentActivity
                if (activity != null) {
                    // Id 7 falls through to the else branch, so every dialog outcome ends by
                    // calling onHomeChanged and bumping version.
                    val onLocationChanged = AdvancedSettingsStateAction(state, 7)
                    val input = EditText(activity).apply {
                        hint = "Suburb, town or postcode"
                        setSingleLine()
                        inputType = InputType.TYPE_CLASS_TEXT or
                                InputType.TYPE_TEXT_FLAG_CAP_WORDS
                        imeOptions = EditorInfo.IME_ACTION_SEARCH
                    }
                    // 24 dp converted to pixels: at density 2.0 pad is 48, giving 48 px sides and
                    // a 24 px top.
                    val pad =
                        (24 * activity.resources.displayMetrics.density).toInt()
                    val wrap = FrameLayout(activity).apply {
                        setPadding(pad, pad / 2, pad, 0)
                        addView(input)
                    }
                    val dialog = AlertDialog.Builder(activity)
                        .setTitle("Weather location")
                        .setMessage(
                            "Now: ${Weather.placeLabel(activity)}. " +
                                    "Automatic uses this TV's location. Or type your " +
                                    "suburb, town or postcode."
                        )
                        .setView(wrap)
                        .setPositiveButton(
                            "Search",
                            WeatherSearchClickListener(activity, input, onLocationChanged)
                        )
                        .setNeutralButton(
                            "Use automatic",
                            AutomaticWeatherLocationListener(activity, onLocationChanged)
                        )
                        .setNegativeButton("Cancel", null)
                        .create()
                    // Attached after create() because the listener takes the built dialog, which
                    // does not exist while the builder is still chaining.
                    input.setOnEditorActionListener(
                        WeatherSearchActionListener(
                            dialog,
                            activity,
                            input,
                            onLocationChanged
                        )
                    )
                    dialog.show()
                    // Focus is requested after show(), once the field belongs to a visible window.
                    input.requestFocus()
                }
            }

            3 -> {
                val now = SystemClock.elapsedRealtime()
                val context = state.context
                // A second press within five seconds confirms the release.
                if (now - state.releaseArmedAt > 5000L) {
                    // First press, or a press more than 5000 ms after the last arm: armed at
                    // 100000, a press at 106000 only re-arms and warns again.
                    state.releaseArmedAt = now
                    Toast.makeText(
                        context,
                        "Press OK again to stop managing this TV", Toast.LENGTH_LONG
                    ).show()
                } else {
                    // Disarming before the attempt means a third press starts a new two-press
                    // cycle, whatever the outcome.
                    state.releaseArmedAt = 0L
                    // Any throw from the policy calls yields false, which selects the failure
                    // toast.
                    val ok: Boolean = try {
                        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
                        var result = false
                        // Nothing is cleared unless the service exists and GtvPace.isOwner reports
                        // ownership; otherwise result stays false.
                        if (dpm != null && isOwner(context)) {
                            try {
                                // Done before clearDeviceOwnerApp, while the owner status this
                                // policy call requires is still held.
                                dpm.clearPackagePersistentPreferredActivities(
                                    ComponentName(
                                        context,
                                        AdminReceiver::class.java
                                    ),
                                    context.packageName
                                )
                            } catch (e: Throwable) {
                                // Ignored; device ownership is cleared regardless.
                            }

                            dpm.clearDeviceOwnerApp(context.packageName)
                            result = true
                        }
                        result
                    } catch (e: Throwable) {
                        false
                    }
                    Toast.makeText(
                        context,
                        if (ok) "Veltra no longer manages this TV"
                        else
                            "Couldn't change that on this TV",
                        Toast.LENGTH_LONG
                    ).show()
                    // Bumped on success and on failure alike, so anything reading version
                    // refreshes either way.
                    state.version = state.version + 1
                }
            }

            4 -> {
                val ctx = state.context
                // Stores a default-constructed Tv2Custom, replacing every stored colour and corner
                // choice at once.
                Tv2.setCustom(ctx, Tv2Custom())
                Toast.makeText(ctx, "Colours reset", Toast.LENGTH_SHORT).show()
            }

            5 -> {
                val context = state.context
                val serverUrl = state.serverUrl
                val username = state.username
                // The stored key is built from both serverUrl and username, so only this server
                // and user's layout is removed.
                context.getSharedPreferences("home_layout", 0).edit()
                    .remove(HomeLayout.prefsKey(serverUrl, username)).apply()
                // This reset passes true to updateHome, while the single-field setters pass false.
                state.updateHome(HomeLayout.defaultPrefs(), true)
                Toast.makeText(context, "Home screen reset", Toast.LENGTH_SHORT).show()
            }

            6 -> {
                val context = state.context
                val uid = state.userId
                // Per-user store; a null userId maps to the guest store, so a guest reset clears
                // only guest settings.
                context.getSharedPreferences("melnerix_tv2_advanced_" + (uid ?: "guest"), 0)
                    .edit().clear().apply()
                SkipSegmentsClient.setAutoSkipEnabled(context, uid, false)
                // Subtitle size and background are rewritten to Medium and Shadow rather than
                // removed.
                context.getSharedPreferences("melnerix_premium_player_" + (uid ?: "guest"), 0).edit()
                    .putString("sub_size", "Medium")
                    .putString("sub_bg", "Shadow")
                    .apply()
                // Loaded after the writes above so the result includes them, then kept on state
                // and sent to onPlayerSettingsChanged.
                val settings = Tv2PlayerStore.load(context, uid)
                state.player = settings
                state.onPlayerSettingsChanged.invoke(settings)
                Toast.makeText(context, "Settings reset", Toast.LENGTH_SHORT).show()
            }

            else -> {
                // Reached by id 7 and by any other unlisted id.
                state.onHomeChanged.invoke()
                state.version = state.version + 1
            }
        }
    }
}
