package au.melnerix.tv

import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import androidx.compose.runtime.snapshotFlow

/** Coroutine bodies launched from [MainActivity]; [classId] picks which one runs. */
internal class MainActivityOnCreateLambda(private val activity: MainActivity, private val classId: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (classId) {
            0 -> {
                MelnerixAuth.changes.collect(MainActivityOnCreate11(0, activity))
            }
            1 -> {
                // check for an update, then tell the user the result either way
                val info = RemoteConfigRepository.checkUpdate() // null when there's no update
                activity.updateInfoState.value = info
                if (info != null) UpdateInstaller.prefetch(activity, info, activity.lifecycleScope)
                val gate = activity.applicationContext.getSharedPreferences("update_lock", 0)
                var code: Int? = null
                // A missing key gives a null code; the second argument tells decide() whether a
                // code was stored at all.
                if (gate.contains("latest_version_code")) code = gate.getInt("latest_version_code", 0) else code = null
                // The lock is applied after every check, whether or not an update was found.
                activity.applyUpdateLock(UpdateGate.decide(code, code != null), false)
                if (info != null) {
                    activity.showUpdateDialog.value = true
                } else {
                    // "You're up to date" is only truthful when the probe actually reached the
                    // server. Otherwise say so, so a failed check isn't reported as current.
                    val ok = RemoteConfigRepository.lastCheckOk
                    if (!ok) {
                        Toast.makeText(
                            activity,
                            "Couldn't reach the update server - check the internet connection",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(activity, "You're up to date (1.1)", Toast.LENGTH_SHORT).show()
                    }
                }
                return Unit
            }
            2 -> {
                val appsFocus = activity.appsFocus
                val appsList = withContext(Dispatchers.Default) { activity.loadFocus() }
                activity.appsList.value = appsList
                // When the new list is shorter, a stale focus index is sent back to the first app.
                // For example, focus 5 with 3 apps becomes 0.
                if (appsFocus.value >= appsList.size) appsFocus.value = 0
                return Unit
            }
            3 -> {
                val youTubeDownload = activity.youTubeDownload
                // A non-null value marks a download in progress. The finally block always clears
                // it, whether the install succeeds or fails.
                youTubeDownload.value = DownloadProgress(0L, -1L)
                try {
                    // Progress goes to youTubeDownload (NotificationTrayLambda kind 7), which the
                    // download dialog shows.
                    val onProgress = NotificationTrayLambda(activity, 7)
                    val apk = withContext(Dispatchers.IO) { downloadTizenTube(activity) { onProgress(it) } }
                    UpdateInstaller.installFile(activity, apk)
                } catch (e: Exception) {
                    Toast.makeText(activity, "Couldn't get YouTube: " + e.message, Toast.LENGTH_LONG).show()
                } finally {
                    youTubeDownload.value = null
                }
                return Unit
            }
            4 -> {
                // While started: the tray of the signed-in profile (its user id, else "guest"),
                // read now and every minute, so the bell's count and countdowns stay current.
                activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // Home starts with the TV (a launcher), so this also re-arms the follow alarms and
                    // the 6 h reminder poll after a reboot.
                    TrayAlarms.resync(activity)
                    while (true) {
                        val profile = activity.sessionState.value?.userId ?: "guest"
                        val tray = activity.trayState.value?.takeIf { it.profile == profile }
                            ?: NotificationTrayState(activity, profile) { MainActivityExternalSyntheticLambda0(activity, 0)() }
                                .also { activity.trayState.value = it }
                        if (activity.sessionState.value != null) TrayAlarms.noteUpdate(activity, profile)
                        MainActivityOnCreate11(3, tray).emit(Unit)
                        // A minute, or less when the account changes (a sign-in), so the bell follows the profile.
                        withTimeoutOrNull(60_000) {
                            snapshotFlow { activity.sessionState.value?.userId ?: "guest" }.first { it != profile }
                        }
                    }
                }
                return Unit
            }
            else -> {
                val isHome = withContext(Dispatchers.IO) { activity.tryWirelessDebug() }
                // The home flag is read again from OdFocus rather than taken from the worker's
                // result.
                activity.isHomeApp.value = OdFocus.isDefaultHome(activity)
                if (isHome) {
                    // runCatching keeps a failure to stop the pairing service from skipping the
                    // cleanup below.
                    runCatching {
                        activity.stopService(Intent(activity, PhonePairingService::class.java))
                    }
                    // drop the pending wireless setup request, in memory and on disk
                    WirelessSetup.wantedAt = 0L
                    activity.getSharedPreferences("wireless_setup", 0).edit().remove("wanted_at").apply()
                    // The wizard step is recomputed only while the wizard is showing.
                    if (activity.showWizard.value) activity.wizardStep.value = OdFocus.currentStep(activity, activity.wizardMode.value)
                    return Unit
                }
                if (activity.showWizard.value) activity.wizardStep.value = OdFocus.currentStep(activity, activity.wizardMode.value)
                // When this is not the home app, the user is sent to the developer settings page.
                activity.openSettingsPage("android.settings.APPLICATION_DEVELOPMENT_SETTINGS")
                return Unit
            }
        }
    }
}
