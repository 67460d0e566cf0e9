package au.melnerix.tv

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import au.melnerix.tv.tv2.AdvancedSettingsState
import au.melnerix.tv.tv2.SettingsScreenState

/**
 * The main activity's composition. The home content is laid out on a 960x540 base and scaled to
 * the screen. Signed out it is the sign-in screen, with a pending or declined account the waiting
 * screen, else the dashboard with its overlays and dialogs; the maintenance banner shows on all
 * three.
 */
@Composable
fun MainActivityOnCreate2(activity: MainActivity) {
    // Lay the home screen out on a 960x540 base and scale it to the screen.
    ScreenFit(960f, 540f) {
        MainActivityHome(activity)
    }
}

/**
 * Remembered values are cast to the function types the dashboard takes; the runtime cannot check
 * them.
 */
@Suppress("UNCHECKED_CAST")
@Composable
private fun MainActivityHome(activity: MainActivity) {
    val sitesState = activity.sitesState
    val appsList = activity.appsList
    val showApps = activity.showApps
    val tourStep = activity.tourStep
    val updateRequiredState = activity.updateRequiredState
    val homePrefsState = activity.homePrefsState
    val accountStatusState = activity.accountStatusState
    val maintenanceState = activity.maintenanceState
    val updateInfoState = activity.updateInfoState
    val tileAccessState = activity.tileAccessState
    val showUpdateDialog = activity.showUpdateDialog
    val downloadingUpdate = activity.downloadingUpdate
    val session = activity.sessionState.value
    // A null session means signed out.
    if (session == null) {
        // Signed out: sign-in screen plus any maintenance notice.
        val moxState = activity.signIn
        // Remembered per activity instance, so the sign-in screen receives the same callback
        // object across recompositions.
        val onRedeem = remember(activity) { activity::redeemCode }
        OdFocus.MelnerixSignInScreen(moxState, onRedeem)
        // The banner follows the sign-in screen, so a maintenance notice still shows while signed
        // out.
        val maint = maintenanceState.value
        if (maint != null) {
            OdFocus.MelnerixMaintenanceBanner(maint)
        }
    } else {
        val username = session.username
        val serverUrl = session.serverUrl
        // Only the exact strings "pending" and "declined" lead to the waiting screen. Any other
        // value, null included, shows the dashboard.
        if (accountStatusState.value != "pending" && accountStatusState.value != "declined") {
            // Per-account state, rebuilt when the signed-in account changes. The advanced state is
            // rebuilt only when serverUrl or username differs from the last pass, so recomposing
            // for the same account keeps the same object.
            val advanced: AdvancedSettingsState = remember(serverUrl, username) { activity.advancedFor(session) }
            // Same keys as the advanced state, so both per-account objects are replaced on the
            // same account change.
            val settings: SettingsScreenState = remember(serverUrl, username) { activity.settingsFor(session) }
            // Reading each state's value during composition subscribes this body to it, so a
            // change to any of these recomposes the whole dashboard call below.
            val prefs = homePrefsState.value
            // Bundles the three closed counters so the dashboard takes them as one value: settings
            // first, then apps, then the tour.
            val closedCounts = Triple(settings.closedCount,
                    activity.appsClosedCount.value, activity.tourClosed.value)
            val weather = activity.weatherState.value
            val upcoming = activity.upcomingState.value
            val recommended = activity.recommendedState.value
            val coming = activity.comingState.value
            val youtube = activity.youtubeState.value
            val homePresses = activity.homePresses.intValue
            val sites = sitesState.value
            val updateInfo = updateInfoState.value
            val access = tileAccessState.value
            val needUpdate = updateRequiredState.value
            val savedOrder = activity.savedTileOrder.value
            val rearranging = activity.rearranging.value
            val justUnlockedAt = activity.justUnlockedAtMs.value
            val tray = activity.trayState.value
            val tourPage = tourStep.value
            val appsOpen = showApps.value
            val apps = appsList.value
            val appsFocus = activity.appsFocus.value
            val pinPrefs = homePrefsState.value
            // Package names of listed apps that HomeLayout.isPinned marks as pinned under the
            // current home prefs. The set is rebuilt on every pass of this body. With apps a, b and
            // c where only b is pinned, the result is {b}. An empty app list gives an empty set, and
            // repeated package names collapse to one entry.
            val pinnedPackages = appsList.value.filter { app ->
                HomeLayout.isPinned(pinPrefs, app.packageName)
            }.map { app -> app.packageName }.toSet()
            // The callbacks are remembered per activity instance.
            val trayAction3 = remember(activity) { NotificationTrayLambda(activity, 3) }
            val activityAction13 = remember(activity) { MainActivityExternalSyntheticLambda0(activity, 13) }
            val activityAction16 = remember(activity) { MainActivityExternalSyntheticLambda0(activity, 16) }
            val activityAction17 = remember(activity) { MainActivityExternalSyntheticLambda0(activity, 17) }
            val activityAction18 = remember(activity) { MainActivityExternalSyntheticLambda0(activity, 18) }
            val activityAction19 = remember(activity) { MainActivityExternalSyntheticLambda0(activity, 19) }
            val activityAction20 = remember(activity) { MainActivityExternalSyntheticLambda0(activity, 20) }
            val activityAction21 = remember(activity) { MainActivityExternalSyntheticLambda0(activity, 21) }
            // Keyed on the settings instance as well as the activity. When a new account yields a
            // new settings state, this callback is rebuilt so it does not keep acting on the
            // previous one.
            val settingsAction = remember(activity, settings) { MainActivitySettingsLambda(activity, settings, 0) }
            val activityAction22 = remember(activity) { MainActivityExternalSyntheticLambda0(activity, 22) }
            // Rebuilt whenever session compares unequal to the last pass, so this callback never
            // holds an older session.
            val sessionAction0 = remember(activity, session) { MainActivityTileOrderLambda(activity, session, 0) }
            val activityAction24 = remember(activity) { MainActivityExternalSyntheticLambda0(activity, 24) }
            val trayAction4 = remember(activity) { NotificationTrayLambda(activity, 4) }
            val activityAction25 = remember(activity) { MainActivityExternalSyntheticLambda0(activity, 25) }
            val trayAction5 = remember(activity) { NotificationTrayLambda(activity, 5) }
            val activityAction26 = remember(activity) { MainActivityExternalSyntheticLambda0(activity, 26) }
            // Same keying as the other session callback, for the same reason.
            val sessionAction1 = remember(activity, session) { MainActivityTileOrderLambda(activity, session, 1) }
            val activityAction27 = remember(activity) { MainActivityExternalSyntheticLambda0(activity, 27) }
            val activityAction12 = remember(activity) { MainActivityExternalSyntheticLambda0(activity, 12) }
            // Arguments are positional, and many share a function type, so swapping two callbacks
            // of the same type still compiles. Keep the order matched to DashboardScreen's
            // parameters.
            DashboardScreen(sites, updateInfo, username, justUnlockedAt, access,
                    trayAction3 as Function1<Any?, Unit>,
                    activityAction13 as Function0<Unit>, activityAction16 as Function0<Unit>,
                    activityAction17 as Function0<Unit>, activityAction18 as Function0<Unit>,
                    activityAction19 as Function0<Unit>, activityAction20 as Function0<Unit>,
                    activityAction21 as Function0<Unit>, settingsAction as Function0<Unit>,
                    activityAction22 as Function0<Unit>, savedOrder,
                    sessionAction0 as Function1<Any?, Unit>, rearranging,
                    activityAction24 as Function0<Unit>, needUpdate, prefs,
                    trayAction4 as Function1<Any?, Unit>, activityAction25 as Function0<Unit>,
                    closedCounts, homePresses, weather, upcoming, recommended, coming, youtube,
                    trayAction5 as Function1<Any?, Unit>, activityAction26 as Function0<Unit>,
                    sessionAction1 as Function1<Any?, Unit>, activityAction27 as Function0<Unit>,
                    tray, activityAction12 as Function0<Unit>, tourPage, appsOpen, apps, appsFocus,
                    pinnedPackages)
            // The apps key handler exists only while the apps overlay shows. When showApps turns
            // false, the handler leaves composition.
            if (showApps.value) {
                // Rebuilt when the session changes, so the handler always carries the current
                // session.
                val appsKeyHandler = remember(activity, session) { AppsDrawerKeys(activity, session) }
                // The drawer itself is drawn by DashboardScreen (appsOpen, apps, appsFocus,
                // pinnedPackages); this only takes its keys.
                OverlayKeyEventHandler(appsKeyHandler)
            }
            // Keyed on Unit, so the effect starts once when this dashboard branch enters
            // composition and recomposition does not restart it. It is cancelled when the branch
            // leaves composition, for example on sign-out or when the account status becomes
            // pending or declined. It starts the home tour on a fresh install.
            LaunchedEffect(Unit) { activity.showHomeTour() }
            val step = tourStep.value
            if (step != null) {
                // The handler is keyed on the step index, so moving to another tour step builds a
                // handler bound to the new index.
                val stepIndex = step
                val tourKeyHandler = remember(stepIndex, activity) { PremiumKidsLambda7(stepIndex, activity, 4) }
                // The tour itself is drawn by DashboardScreen (tourPage); this only takes its keys.
                OverlayKeyHandler(tourKeyHandler as Function1<Any?, Boolean>) {}
            }
            // The quick overlay and its key handler are composed only while showQuick is true.
            if (activity.showQuick.value) {
                val quickKeyHandler = remember(activity) { NotificationTrayLambda(activity, 1) }
                OverlayKeyHandler(quickKeyHandler as Function1<Any?, Boolean>) {
                    val quickWifi = activity.quickWifi
                    val quickFocus = activity.quickFocus.value
                    // The tray callback is rebuilt only when the activity instance changes;
                    // otherwise the remembered one is passed again.
                    val trayAction6 = remember(activity) { NotificationTrayLambda(activity, 6) }
                    // While the Wi-Fi section is closed, the panel gets no title and an empty row
                    // list.
                    QuickPanelOverlay(quickFocus, valueFor = trayAction6 as (String) -> String?,
                            title = if (quickWifi.open) "Wi-Fi & network" else null,
                            rows = if (quickWifi.open) quickWifi.rows() else emptyList(),
                            rowSelected = quickWifi.focus, footer = quickWifi.note, looking = quickWifi.loading)
                }
            }
            val currentStep = activity.wizardStep.value
            // The wizard overlay needs both a non-null wizard step and showWizard; either one alone
            // shows nothing.
            if (currentStep != null && activity.showWizard.value) {
                val wizardKeyHandler = remember(activity) { NotificationTrayLambda(activity, 2) }
                OverlayKeyHandler(wizardKeyHandler as Function1<Any?, Boolean>) { WizardOverlay(currentStep) }
            }
            // The 1080 fit gets the per-account settings and advanced states remembered above, so
            // it shares their instances with the dashboard.
            ScreenFit1080 { SettingsHost(settings, advanced) }
            val pendingUpdate = updateInfoState.value
            // The update dialog needs both the show flag and non-null update info; the flag alone
            // shows nothing.
            if (showUpdateDialog.value && pendingUpdate != null) {
                val updating = downloadingUpdate.value
                val progress = UpdateInstaller.progress
                // Only whether progress is null takes part in the readiness key; the actual
                // progress value is passed straight to the dialog.
                val noProgress = UpdateInstaller.progress == null
                // ready is recomputed when the pending update changes or when progress switches
                // between null and non-null. Moving from one non-null progress value to another
                // keeps the remembered result.
                val ready = remember(noProgress, pendingUpdate) { UpdateInstaller.isReady(activity, pendingUpdate) }
                val updateRequired = updateRequiredState.value
                // Bound to the update shown in the dialog; a different pending update rebuilds it.
                val updateAction = remember(activity, pendingUpdate) { UpdateInstallAction(activity, pendingUpdate) }
                val activityAction14 = remember(activity) { MainActivityExternalSyntheticLambda0(activity, 14) }
                UpdateDialog(pendingUpdate, updating, updateAction,
                        activityAction14 as Function0<Unit>, updateRequired, progress, ready)
            }
            // YouTube device sign-in prompt.
            val deviceCode = activity.youtubeSignIn.value
            // The device sign-in dialog stays up for as long as youtubeSignIn holds a value.
            if (deviceCode != null) {
                val activityAction15 = remember(activity) { MainActivityExternalSyntheticLambda0(activity, 15) }
                AlertDialog(
                    onDismissRequest = activityAction15 as Function0<Unit>,
                    confirmButton = {
                        val activityAction28 = remember(activity) { MainActivityExternalSyntheticLambda0(activity, 28) }
                        TextButton(activityAction28 as Function0<Unit>) { Text("Cancel") }
                    },
                    title = { Text("Sign in to YouTube") },
                    text = { YouTubeSignInText(deviceCode) },
                )
            }
            val maint = maintenanceState.value
            // The maintenance banner is drawn after the dialogs in this branch, as in the other
            // two branches, so a notice appears on every screen.
            if (maint != null) {
                OdFocus.MelnerixMaintenanceBanner(maint)
            }
            val download = activity.youTubeDownload.value
            if (download != null) {
                // Remembered with no key, so one dismiss callback is built on the first pass and
                // reused while this slot stays in composition.
                // A no-op (TvHissLambda id 1): the dialog stays until the download ends.
                val onDismiss: () -> Unit = remember { {} }
                AlertDialog(
                    onDismissRequest = onDismiss,
                    // No buttons: the dialog goes when the download ends.
                    confirmButton = {},
                    title = { Text("Getting YouTube") },
                    text = { DownloadProgressText("Downloading the YouTube app…", download) },
                )
            }
        } else {
            // Account not approved yet (or declined): waiting screen.
            val declined = accountStatusState.value == "declined"
            // The sign-out callback is remembered per activity instance, the same way as the redeem
            // callback on the sign-in screen.
            val onSignOut = remember(activity) { activity::signOut }
            OdFocus.MelnerixWaitingScreen(username, declined, onSignOut)
            val maint = maintenanceState.value
            if (maint != null) {
                OdFocus.MelnerixMaintenanceBanner(maint)
            }
        }
    }
}

/**
 * The YouTube sign-in prompt's text: the link to open on a phone or computer (with the code to enter
 * for a YouTube sign-in), with its QR code, or the error when the sign-in could not start or ran out.
 */
@Composable
private fun YouTubeSignInText(status: Any) {
    val error = (status as? SignInStatus)?.error
    if (error != null) {
        Text(error)
        return
    }
    val url = if (status is YtSignIn) status.url else (status as SignInStatus).url
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("On your phone or computer, open")
        Text(url, fontWeight = FontWeight.Bold)
        if (status is YtSignIn) Text("and enter the code " + status.code, fontWeight = FontWeight.Bold)
        Text("and sign in to YouTube. This closes by itself once you're signed in.")
        // Built once per link; a failed build leaves the text alone.
        val qr: Bitmap? = remember(url) { runCatching { iptvQr(256, url) }.getOrNull() }
        if (qr != null) {
            Box(Modifier.size(120.dp).background(Color.White, RoundedCornerShape(8.dp)).padding(6.dp)) {
                Image(qr.asImageBitmap(), "QR code for the YouTube sign-in link", Modifier.fillMaxSize())
            }
        }
    }
}
