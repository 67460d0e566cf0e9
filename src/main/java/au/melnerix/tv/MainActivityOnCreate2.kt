package au.melnerix.tv

import androidx.compose.material3.ButtonKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.Expect_jvmKt

import au.melnerix.tv.tv2.AdvancedSettingsState
import au.melnerix.tv.tv2.SettingsScreenState

import coil.util.ContinuationCallback

import kotlin.text.`Regex$$ExternalSyntheticLambda0`

/**
 * One composable body for the main activity, picked by arity. 0 fits the home content to a 960x540
 * base and passes 3 for that content. 1 draws the quick panel, and 2 draws a text button. Any
 * other value draws the home content itself. p1 must be the composer and p2 the change mask; any
 * other argument types throw ClassCastException at the casts below.
 */
class MainActivityOnCreate2(
        val activity: MainActivity,
        val arity: Int,
) : Function2<Any?, Any?, Unit> {
    /**
     * Remembered values come back as Any? and are cast to function types the runtime cannot check.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?) {
        // Composer.Empty is what rememberedValue returns for a slot that has never been written.
        // Every "=== policy" test below is therefore true on the first composition, and the value
        // is built then.
        val policy = Composer.Empty
        when (arity) {
            0 -> {
                val composer = p1 as ComposerImpl
                // When the low two bits of the change mask are 2 and the composer allows skipping,
                // the body does not run and the previous output stays. For example, p2 = 6 gives 6
                // and 3 = 2, so it may skip; p2 = 3 gives 3, so the body runs.
                if (((p2 as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Lay the home screen out on a 960x540 base and scale it to the screen.
                    ScreenFitKt.ScreenFit_cf5BqRc(960.0f, 540.0f, 0L,
                            Expect_jvmKt.rememberComposableLambda(-1167817700,
                            MainActivityOnCreate2(activity, 3), composer), composer, 3126, 4)
                }
            }
            // Arity 1 is the quick-panel overlay content, composed only while showQuick is true.
            1 -> {
                val composer = p1 as ComposerImpl
                if (((p2 as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val quickWifi = activity.quickWifi
                    val quickFocus = activity.quickFocus.value
                    composer.startReplaceGroup(5004770)
                    // The tray callback is rebuilt only when the activity instance changes;
                    // otherwise the remembered one is passed again.
                    val activityChanged = composer.changedInstance(activity)
                    var trayAction6 = composer.rememberedValue()
                    if (activityChanged || trayAction6 === policy) {
                        trayAction6 = `NotificationTrayState$$ExternalSyntheticLambda1`(activity, 6)
                        composer.updateRememberedValue(trayAction6)
                    }
                    composer.end(false)
                    // While the Wi-Fi section is closed, the panel gets no title and an empty row
                    // list.
                    QuickPanelKt.QuickPanelOverlay(quickFocus, null, trayAction6 as Function1<Any?, Unit>,
                            if (quickWifi.open) "Wi-Fi & network" else null,
                            if (quickWifi.open) quickWifi.rows() else emptyList(),
                            quickWifi.focus, quickWifi.note, quickWifi.loading, composer, 0)
                }
            }
            // Arity 2 is the button handed to the device sign-in dialog further down.
            2 -> {
                val composer = p1 as ComposerImpl
                if (((p2 as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    composer.startReplaceGroup(5004770)
                    val activityChanged = composer.changedInstance(activity)
                    var activityAction28 = composer.rememberedValue()
                    if (activityChanged || activityAction28 === policy) {
                        activityAction28 = `MainActivity$$ExternalSyntheticLambda0`(activity, 28)
                        composer.updateRememberedValue(activityAction28)
                    }
                    composer.end(false)
                    ButtonKt.TextButton(activityAction28 as Function0<Unit>, null, false, null, null, null,
                            `ComposableSingletons$MainActivityKt`.`lambda$567258375`, composer, 805306368, 510)
                }
            }
            else -> {
                val composer = p1 as ComposerImpl
                if (((p2 as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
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
                    composer.startReplaceGroup(-1286335947)
                    // A null session means signed out. The sign-in screen and banner stay inside
                    // the group opened above, which this branch closes at its end.
                    if (session == null) {
                        // Signed out: sign-in screen plus any maintenance notice.
                        val moxState = activity.signIn
                        composer.startReplaceGroup(5004770)
                        val activityChanged = composer.changedInstance(activity)
                        var onRedeem = composer.rememberedValue()
                        if (activityChanged || onRedeem === policy) {
                            // Remembered per activity instance, so the sign-in screen receives the
                            // same callback object across recompositions.
                            onRedeem = activity::redeemCode
                            composer.updateRememberedValue(onRedeem)
                        }
                        composer.end(false)
                        OdFocus.MelnerixSignInScreen(moxState, onRedeem as Function1<String, Unit>, composer, 0)
                        // The banner follows the sign-in screen, so a maintenance notice still
                        // shows while signed out.
                        val maint = maintenanceState.value
                        if (maint != null) {
                            OdFocus.MelnerixMaintenanceBanner(maint, composer, 0)
                        }
                        // Closes the group opened before the session check.
                        composer.end(false)
                    } else {
                        val username = session.username
                        val serverUrl = session.serverUrl
                        // On this path the group opened before the session check is closed here,
                        // before any dashboard content. The signed-out path closes it after its
                        // banner instead. Every path must end each group it starts, or the
                        // composer's group stack is left unbalanced.
                        composer.end(false)
                        composer.startReplaceGroup(-1286328463)
                        // Only the exact strings "pending" and "declined" lead to the waiting
                        // screen. Any other value, null included, shows the dashboard.
                        if (accountStatusState.value != "pending" && accountStatusState.value != "declined") {
                            // For approved accounts the status group is closed straight away, so
                            // the dashboard groups that follow sit beside it, not inside it. The
                            // waiting branch keeps it open until its own end.
                            composer.end(false)
                            // Per-account state, rebuilt when the signed-in account changes.
                            composer.startReplaceGroup(-1633490746)
                            // The two changed() calls are joined with a non-short-circuit `or` so
                            // both run on every pass. Each call reads and stores a slot, so
                            // skipping the second one when the first is true would shift every
                            // later slot in this group. The advanced state is rebuilt only when
                            // serverUrl or username differs from the last pass, so recomposing for
                            // the same account keeps the same object.
                            val accountChanged = composer.changed(serverUrl) or composer.changed(username)
                            var rememberedAdvanced = composer.rememberedValue()
                            if (accountChanged || rememberedAdvanced === policy) {
                                rememberedAdvanced = activity.advancedFor(session)
                                composer.updateRememberedValue(rememberedAdvanced)
                            }
                            val advanced = rememberedAdvanced as AdvancedSettingsState
                            composer.end(false)
                            // Reusing the previous group key is fine because sibling groups are
                            // matched by position.
                            composer.startReplaceGroup(-1633490746)
                            // Same keys as the advanced state, so both per-account objects are
                            // replaced on the same account change.
                            val accountChangedForSettings = composer.changed(serverUrl) or composer.changed(username)
                            var rememberedSettings = composer.rememberedValue()
                            if (accountChangedForSettings || rememberedSettings === policy) {
                                rememberedSettings = activity.settingsFor(session)
                                composer.updateRememberedValue(rememberedSettings)
                            }
                            val settings = rememberedSettings as SettingsScreenState
                            composer.end(false)
                            // Reading each state's value during composition subscribes this body
                            // to it, so a change to any of these recomposes the whole dashboard
                            // call below.
                            val prefs = homePrefsState.value
                            // Bundles the three closed counters so the dashboard takes them as one
                            // value: settings first, then apps, then the tour.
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
                            // Package names of listed apps that HomeLayout.isPinned marks as
                            // pinned under the current home prefs. The set is rebuilt on every
                            // pass of this body. With apps a, b and c where only b is pinned, the
                            // result is {b}. An empty app list gives an empty set, and repeated
                            // package names collapse to one entry.
                            val pinnedPackages = appsList.value.filter { app ->
                                HomeLayout.isPinned(pinPrefs, app.packageName)
                            }.map { app -> app.packageName }.toSet()
                            composer.startReplaceGroup(5004770)
                            val changedFor3 = composer.changedInstance(activity)
                            var trayAction3 = composer.rememberedValue()
                            if (changedFor3 || trayAction3 === policy) {
                                trayAction3 = `NotificationTrayState$$ExternalSyntheticLambda1`(activity, 3)
                                composer.updateRememberedValue(trayAction3)
                            }
                            composer.end(false)
                            composer.startReplaceGroup(5004770)
                            val changedFor13 = composer.changedInstance(activity)
                            var activityAction13 = composer.rememberedValue()
                            if (changedFor13 || activityAction13 === policy) {
                                activityAction13 = `MainActivity$$ExternalSyntheticLambda0`(activity, 13)
                                composer.updateRememberedValue(activityAction13)
                            }
                            composer.end(false)
                            composer.startReplaceGroup(5004770)
                            val changedFor16 = composer.changedInstance(activity)
                            var activityAction16 = composer.rememberedValue()
                            if (changedFor16 || activityAction16 === policy) {
                                activityAction16 = `MainActivity$$ExternalSyntheticLambda0`(activity, 16)
                                composer.updateRememberedValue(activityAction16)
                            }
                            composer.end(false)
                            composer.startReplaceGroup(5004770)
                            val changedFor17 = composer.changedInstance(activity)
                            var activityAction17 = composer.rememberedValue()
                            if (changedFor17 || activityAction17 === policy) {
                                activityAction17 = `MainActivity$$ExternalSyntheticLambda0`(activity, 17)
                                composer.updateRememberedValue(activityAction17)
                            }
                            composer.end(false)
                            composer.startReplaceGroup(5004770)
                            val changedFor18 = composer.changedInstance(activity)
                            var activityAction18 = composer.rememberedValue()
                            if (changedFor18 || activityAction18 === policy) {
                                activityAction18 = `MainActivity$$ExternalSyntheticLambda0`(activity, 18)
                                composer.updateRememberedValue(activityAction18)
                            }
                            composer.end(false)
                            composer.startReplaceGroup(5004770)
                            val changedFor19 = composer.changedInstance(activity)
                            var activityAction19 = composer.rememberedValue()
                            if (changedFor19 || activityAction19 === policy) {
                                activityAction19 = `MainActivity$$ExternalSyntheticLambda0`(activity, 19)
                                composer.updateRememberedValue(activityAction19)
                            }
                            composer.end(false)
                            composer.startReplaceGroup(5004770)
                            val changedFor20 = composer.changedInstance(activity)
                            var activityAction20 = composer.rememberedValue()
                            if (changedFor20 || activityAction20 === policy) {
                                activityAction20 = `MainActivity$$ExternalSyntheticLambda0`(activity, 20)
                                composer.updateRememberedValue(activityAction20)
                            }
                            composer.end(false)
                            composer.startReplaceGroup(5004770)
                            val changedFor21 = composer.changedInstance(activity)
                            var activityAction21 = composer.rememberedValue()
                            if (changedFor21 || activityAction21 === policy) {
                                activityAction21 = `MainActivity$$ExternalSyntheticLambda0`(activity, 21)
                                composer.updateRememberedValue(activityAction21)
                            }
                            composer.end(false)
                            composer.startReplaceGroup(-1633490746)
                            // Keyed on the settings instance as well as the activity. When a new
                            // account yields a new settings state, this callback is rebuilt so it
                            // does not keep acting on the previous one.
                            val changedForSettings = composer.changedInstance(activity) or composer.changedInstance(settings)
                            var settingsAction = composer.rememberedValue()
                            if (changedForSettings || settingsAction === policy) {
                                settingsAction = `MainActivity$onCreate$2$1$$ExternalSyntheticLambda24`(activity, settings, 0)
                                composer.updateRememberedValue(settingsAction)
                            }
                            composer.end(false)
                            composer.startReplaceGroup(5004770)
                            val changedFor22 = composer.changedInstance(activity)
                            var activityAction22 = composer.rememberedValue()
                            if (changedFor22 || activityAction22 === policy) {
                                activityAction22 = `MainActivity$$ExternalSyntheticLambda0`(activity, 22)
                                composer.updateRememberedValue(activityAction22)
                            }
                            composer.end(false)
                            composer.startReplaceGroup(-1633490746)
                            // Rebuilt whenever session compares unequal to the last pass, so this
                            // callback never holds an older session.
                            val changedForSession0 = composer.changedInstance(activity) or composer.changed(session)
                            var sessionAction0 = composer.rememberedValue()
                            if (changedForSession0 || sessionAction0 === policy) {
                                sessionAction0 = `MainActivity$onCreate$2$1$$ExternalSyntheticLambda2`(activity, session, 0)
                                composer.updateRememberedValue(sessionAction0)
                            }
                            composer.end(false)
                            composer.startReplaceGroup(5004770)
                            val changedFor24 = composer.changedInstance(activity)
                            var activityAction24 = composer.rememberedValue()
                            if (changedFor24 || activityAction24 === policy) {
                                activityAction24 = `MainActivity$$ExternalSyntheticLambda0`(activity, 24)
                                composer.updateRememberedValue(activityAction24)
                            }
                            composer.end(false)
                            composer.startReplaceGroup(5004770)
                            val changedFor4 = composer.changedInstance(activity)
                            var trayAction4 = composer.rememberedValue()
                            if (changedFor4 || trayAction4 === policy) {
                                trayAction4 = `NotificationTrayState$$ExternalSyntheticLambda1`(activity, 4)
                                composer.updateRememberedValue(trayAction4)
                            }
                            composer.end(false)
                            composer.startReplaceGroup(5004770)
                            val changedFor25 = composer.changedInstance(activity)
                            var activityAction25 = composer.rememberedValue()
                            if (changedFor25 || activityAction25 === policy) {
                                activityAction25 = `MainActivity$$ExternalSyntheticLambda0`(activity, 25)
                                composer.updateRememberedValue(activityAction25)
                            }
                            composer.end(false)
                            composer.startReplaceGroup(5004770)
                            val changedFor5 = composer.changedInstance(activity)
                            var trayAction5 = composer.rememberedValue()
                            if (changedFor5 || trayAction5 === policy) {
                                trayAction5 = `NotificationTrayState$$ExternalSyntheticLambda1`(activity, 5)
                                composer.updateRememberedValue(trayAction5)
                            }
                            composer.end(false)
                            composer.startReplaceGroup(5004770)
                            val changedFor26 = composer.changedInstance(activity)
                            var activityAction26 = composer.rememberedValue()
                            if (changedFor26 || activityAction26 === policy) {
                                activityAction26 = `MainActivity$$ExternalSyntheticLambda0`(activity, 26)
                                composer.updateRememberedValue(activityAction26)
                            }
                            composer.end(false)
                            composer.startReplaceGroup(-1633490746)
                            // Same keying as the other session callback, for the same reason.
                            val changedForSession1 = composer.changedInstance(activity) or composer.changed(session)
                            var sessionAction1 = composer.rememberedValue()
                            if (changedForSession1 || sessionAction1 === policy) {
                                sessionAction1 = `MainActivity$onCreate$2$1$$ExternalSyntheticLambda2`(activity, session, 1)
                                composer.updateRememberedValue(sessionAction1)
                            }
                            composer.end(false)
                            composer.startReplaceGroup(5004770)
                            val changedFor27 = composer.changedInstance(activity)
                            var activityAction27 = composer.rememberedValue()
                            if (changedFor27 || activityAction27 === policy) {
                                activityAction27 = `MainActivity$$ExternalSyntheticLambda0`(activity, 27)
                                composer.updateRememberedValue(activityAction27)
                            }
                            composer.end(false)
                            composer.startReplaceGroup(5004770)
                            val changedFor12 = composer.changedInstance(activity)
                            var activityAction12 = composer.rememberedValue()
                            if (changedFor12 || activityAction12 === policy) {
                                activityAction12 = `MainActivity$$ExternalSyntheticLambda0`(activity, 12)
                                composer.updateRememberedValue(activityAction12)
                            }
                            composer.end(false)
                            // Arguments are positional, and many share a function type, so
                            // swapping two callbacks of the same type still compiles. Keep the
                            // order matched to DashboardScreen's parameters.
                            DashboardKt.DashboardScreen(sites, updateInfo, username, justUnlockedAt, access,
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
                                    pinnedPackages, composer, 0)
                            composer.startReplaceGroup(-1286154333)
                            // The apps key handler exists only while the apps overlay shows. When
                            // showApps turns false, the handler and its remembered slot leave
                            // composition.
                            if (showApps.value) {
                                composer.startReplaceGroup(-1633490746)
                                val changedForApps = composer.changedInstance(activity) or composer.changed(session)
                                var appsKeyHandler = composer.rememberedValue()
                                if (changedForApps || appsKeyHandler === policy) {
                                    // Rebuilt when the session changes, so the handler always
                                    // carries the current session.
                                    appsKeyHandler = ContinuationCallback(activity, 11, session)
                                    composer.updateRememberedValue(appsKeyHandler)
                                }
                                composer.end(false)
                                val appsContent = `ComposableSingletons$MainActivityKt`.`lambda$324626396`
                                TvGridKt.OverlayKeyEventHandler(appsKeyHandler as Function1<Any?, Boolean>, composer, 48)
                            }
                            composer.end(false)
                            composer.startReplaceGroup(5004770)
                            val changedForUpdate = composer.changedInstance(activity)
                            var updateEffect = composer.rememberedValue()
                            if (changedForUpdate || updateEffect === policy) {
                                // Created once per activity instance. Only the launch at the next
                                // line decides when it runs.
                                updateEffect = `MainActivity$startUpdate$1$1`(activity, null, 3)
                                composer.updateRememberedValue(updateEffect)
                            }
                            composer.end(false)
                            // Keyed on Unit, so the effect starts once when this dashboard branch
                            // enters composition and recomposition does not restart it. It is
                            // cancelled when the branch leaves composition, for example on
                            // sign-out or when the account status becomes pending or declined.
                            Updater.LaunchedEffect(composer, Unit, updateEffect as Function2<Any?, Any?, Any?>)
                            val step = tourStep.value
                            composer.startReplaceGroup(-1286139578)
                            if (step != null) {
                                // The handler is keyed on the step index, so moving to another
                                // tour step builds a handler bound to the new index.
                                val stepIndex = step.toInt()
                                composer.startReplaceGroup(-1633490746)
                                val changedForTour = composer.changed(stepIndex) or composer.changedInstance(activity)
                                var tourKeyHandler = composer.rememberedValue()
                                if (changedForTour || tourKeyHandler === policy) {
                                    tourKeyHandler = `PremiumKidsKt$$ExternalSyntheticLambda7`(stepIndex, activity, 4)
                                    composer.updateRememberedValue(tourKeyHandler)
                                }
                                composer.end(false)
                                TvGridKt.OverlayKeyHandler(tourKeyHandler as Function1<Any?, Boolean>,
                                        `ComposableSingletons$MainActivityKt`.`_lambda$_103898955`, composer, 48)
                            }
                            composer.end(false)
                            composer.startReplaceGroup(-1286123436)
                            // The quick overlay and its key handler are composed only while
                            // showQuick is true. Its content is the arity 1 case.
                            if (activity.showQuick.value) {
                                composer.startReplaceGroup(5004770)
                                val changedForQuick = composer.changedInstance(activity)
                                var quickKeyHandler = composer.rememberedValue()
                                if (changedForQuick || quickKeyHandler === policy) {
                                    quickKeyHandler = `NotificationTrayState$$ExternalSyntheticLambda1`(activity, 1)
                                    composer.updateRememberedValue(quickKeyHandler)
                                }
                                composer.end(false)
                                TvGridKt.OverlayKeyHandler(quickKeyHandler as Function1<Any?, Boolean>,
                                        Expect_jvmKt.rememberComposableLambda(-630880001,
                                        MainActivityOnCreate2(activity, 1), composer), composer, 48)
                            }
                            composer.end(false)
                            val currentStep = activity.wizardStep.value
                            composer.startReplaceGroup(-1286105637)
                            if (currentStep != null) {
                                composer.startReplaceGroup(-1286104721)
                                // The wizard overlay needs both a non-null wizard step and
                                // showWizard; either one alone shows nothing.
                                if (activity.showWizard.value) {
                                    composer.startReplaceGroup(5004770)
                                    val changedForWizard = composer.changedInstance(activity)
                                    var wizardKeyHandler = composer.rememberedValue()
                                    if (changedForWizard || wizardKeyHandler === policy) {
                                        wizardKeyHandler = `NotificationTrayState$$ExternalSyntheticLambda1`(activity, 2)
                                        composer.updateRememberedValue(wizardKeyHandler)
                                    }
                                    composer.end(false)
                                    TvGridKt.OverlayKeyHandler(wizardKeyHandler as Function1<Any?, Boolean>,
                                            Expect_jvmKt.rememberComposableLambda(1322136497,
                                            `OnDemandActivity$onCreate$1`(5, currentStep), composer), composer, 48)
                                }
                                composer.end(false)
                            }
                            composer.end(false)
                            // The 1080 fit gets the per-account settings and advanced states
                            // remembered above, so it shares their instances with the dashboard.
                            ScreenFitKt.ScreenFit1080(Expect_jvmKt.rememberComposableLambda(2011018189,
                                    `ArcadeActivity$onCreate$1`(settings, 4, advanced), composer), composer, 6)
                            val pendingUpdate = updateInfoState.value
                            composer.startReplaceGroup(-1286078451)
                            // The update dialog needs both the show flag and non-null update info;
                            // the flag alone shows nothing.
                            if (showUpdateDialog.value && pendingUpdate != null) {
                                val updating = downloadingUpdate.value
                                val progress = UpdateInstaller.progress
                                // Only whether progress is null takes part in the readiness key;
                                // the actual progress value is passed straight to the dialog.
                                val noProgress = UpdateInstaller.progress == null
                                composer.startReplaceGroup(-1633490746)
                                val updateChanged = composer.changed(pendingUpdate)
                                // ready is recomputed when the pending update changes or when
                                // progress switches between null and non-null. Moving from one
                                // non-null progress value to another keeps the remembered result.
                                // `or` keeps both changed() calls running on every pass.
                                val readyChanged = composer.changed(noProgress) or updateChanged
                                var rememberedReady = composer.rememberedValue()
                                if (readyChanged || rememberedReady === policy) {
                                    rememberedReady = UpdateInstaller.isReady(activity, pendingUpdate)
                                    composer.updateRememberedValue(rememberedReady)
                                }
                                val ready = rememberedReady as Boolean
                                composer.end(false)
                                val updateRequired = updateRequiredState.value
                                composer.startReplaceGroup(-1633490746)
                                val changedForInstall = composer.changedInstance(activity) or composer.changed(pendingUpdate)
                                var updateAction = composer.rememberedValue()
                                if (changedForInstall || updateAction === policy) {
                                    // Bound to the update shown in the dialog; a different pending
                                    // update rebuilds it.
                                    updateAction = `Regex$$ExternalSyntheticLambda0`(activity, 20, pendingUpdate)
                                    composer.updateRememberedValue(updateAction)
                                }
                                composer.end(false)
                                composer.startReplaceGroup(5004770)
                                val changedFor14 = composer.changedInstance(activity)
                                var activityAction14 = composer.rememberedValue()
                                if (changedFor14 || activityAction14 === policy) {
                                    activityAction14 = `MainActivity$$ExternalSyntheticLambda0`(activity, 14)
                                    composer.updateRememberedValue(activityAction14)
                                }
                                composer.end(false)
                                DashboardKt.UpdateDialog(pendingUpdate, updating, updateAction as Function0<Unit>,
                                        activityAction14 as Function0<Unit>, updateRequired, progress, ready,
                                        composer, 0)
                            }
                            composer.end(false)
                            // YouTube device sign-in prompt.
                            val deviceCode = activity.youtubeSignIn.value
                            composer.startReplaceGroup(-1286053364)
                            // The device sign-in dialog stays up for as long as youtubeSignIn
                            // holds a value.
                            if (deviceCode != null) {
                                composer.startReplaceGroup(5004770)
                                val changedFor15 = composer.changedInstance(activity)
                                var activityAction15 = composer.rememberedValue()
                                if (changedFor15 || activityAction15 === policy) {
                                    activityAction15 = `MainActivity$$ExternalSyntheticLambda0`(activity, 15)
                                    composer.updateRememberedValue(activityAction15)
                                }
                                composer.end(false)
                                ButtonKt.AlertDialog_Oix01E0(activityAction15 as Function0<Unit>,
                                        Expect_jvmKt.rememberComposableLambda(-906655030,
                                        MainActivityOnCreate2(activity, 2), composer), null, null,
                                        `ComposableSingletons$MainActivityKt`.`lambda$41132494`,
                                        Expect_jvmKt.rememberComposableLambda(-795662449,
                                        `OnDemandActivity$onCreate$1`(6, deviceCode), composer), null, 0L, 0L, 0L, 0L,
                                        0.0f, null, composer, 1769520, 16284)
                            }
                            composer.end(false)
                            val maint = maintenanceState.value
                            composer.startReplaceGroup(-1286031810)
                            // The maintenance banner is drawn after the dialogs in this branch, as
                            // in the other two branches, so a notice appears on every screen.
                            if (maint != null) {
                                OdFocus.MelnerixMaintenanceBanner(maint, composer, 0)
                            }
                            composer.end(false)
                            val download = activity.youTubeDownload.value
                            if (download != null) {
                                composer.startReplaceGroup(1849434622)
                                var onDismiss = composer.rememberedValue()
                                // Remembered with no key, so one dismiss callback is built on the
                                // first pass and reused while this slot stays in composition.
                                if (onDismiss === policy) {
                                    onDismiss = `TvHiss$$ExternalSyntheticLambda0`(1)
                                    composer.updateRememberedValue(onDismiss)
                                }
                                composer.end(false)
                                ButtonKt.AlertDialog_Oix01E0(onDismiss as Function0<Unit>,
                                        `ComposableSingletons$MainActivityKt`.`_lambda$_9194012`, null, null,
                                        `ComposableSingletons$MainActivityKt`.`lambda$1358727400`,
                                        Expect_jvmKt.rememberComposableLambda(-446775895,
                                        `OnDemandActivity$onCreate$1`(7, download), composer), null, 0L, 0L, 0L, 0L,
                                        0.0f, null, composer, 1769526, 16284)
                            }
                        } else {
                            // Account not approved yet (or declined): waiting screen.
                            val declined = accountStatusState.value == "declined"
                            // The sign-out callback is remembered per activity instance, the same
                            // way as the redeem callback on the sign-in screen.
                            composer.startReplaceGroup(5004770)
                            val activityChanged = composer.changedInstance(activity)
                            var onSignOut = composer.rememberedValue()
                            if (activityChanged || onSignOut === policy) {
                                onSignOut = activity::signOut
                                composer.updateRememberedValue(onSignOut)
                            }
                            composer.end(false)
                            OdFocus.MelnerixWaitingScreen(username, declined, onSignOut as Function0<Unit>, composer, 0)
                            val maint = maintenanceState.value
                            if (maint != null) {
                                OdFocus.MelnerixMaintenanceBanner(maint, composer, 0)
                            }
                            // Closes the status group that the approved branch closed early.
                            composer.end(false)
                        }
                    }
                }
            }
        }
    }
}
