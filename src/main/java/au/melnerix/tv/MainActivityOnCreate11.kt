package au.melnerix.tv

import android.app.Activity
import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.flow.FlowCollector

// One collector class backs several flows; classId selects which one runs.
class MainActivityOnCreate11(
    private val classId: Int,
    private val captured: Any,
) : FlowCollector<Any?> {
    /**
     * captured is cast to the type each classId expects. Pairing a classId with the wrong object
     * throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        when (classId) {
            0 -> {
                run {
                    val activity = captured as MainActivity
                    activity.tileAccessState.value =
                        RemoteConfigRepository.tileAccess(activity)
                    activity.refreshAccountNotes()
                    val acct = activity.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE)
                    // A stored session counts only if server_url, token, user_id and name are all
                    // present. Any missing field gives null.
                    val acctSess = acct.getString("server_url", null)?.let { su ->
                        acct.getString("token", null)?.let { tk ->
                            acct.getString("user_id", null)?.let { uid ->
                                acct.getString("name", null)
                                    ?.let { nm -> MelnerixSession(su, tk, uid, nm) }
                            }
                        }
                    }
                    // Auth is refreshed only when the stored account is gone but the activity
                    // still holds a session.
                    if (acctSess == null && activity.sessionState.value != null) activity.refreshAuth()
                }
            }

            1 -> {
                val interaction = value as Interaction
                run {
                    val list = captured as SnapshotStateList<Interaction>
                    // End events remove the start event they are paired with, so the list holds
                    // only hovers, focuses and presses still in progress. Other interaction types
                    // are ignored.
                    when (interaction) {
                        is HoverInteraction.Enter -> list.add(interaction)
                        is HoverInteraction.Exit -> list.remove(interaction.enter)
                        is FocusInteraction.Focus -> list.add(interaction)
                        is FocusInteraction.Unfocus -> list.remove(interaction.focus)
                        is PressInteraction.Press -> list.add(interaction)
                        is PressInteraction.Release -> list.remove(interaction.press)
                        is PressInteraction.Cancel -> list.remove(interaction.press)
                        else -> {}
                    }
                }
            }

            // Id 2 (a motion duration scale following each value) and the last id (keep the
            // first value, then abort the flow) were compose-ui and kotlinx-coroutines collectors
            // R8 merged in here, on classes private to those libraries (MotionDurationScaleImpl,
            // AbortFlowException); the libraries run their own, and nothing in the app builds them.

            3 -> {
                run {
                    (captured as NotificationTrayState).refreshOffMain(System.currentTimeMillis())
                }
            }

            4 -> {
                run {
                    // The emulator (GameEmulatorActivity) failing to start a game; only Activity's
                    // title and finish are needed.
                    val activity = captured as Activity
                    Toast.makeText(
                        activity,
                        "Couldn't start ${activity.title}",
                        Toast.LENGTH_LONG
                    ).show()
                    activity.finish()
                }
            }
        }
    }
}
