/*
 * Runs one of MainActivity's home-screen actions, chosen by classId when invoke is called, so one
 * class serves every button and row that holds the activity and an id. Some ids change the
 * activity's state or start another screen. Others return a value the caller shows, such as the
 * home-screen label (9) or lists of Tv2AdvRow (10, 11), whose onActivate builds a fresh instance
 * with another id and runs it. Action 19 hands action 23 to a PIN dialog. Action 26 keeps its
 * sign-in job in youtubeSignInJob, which action 15 and the else branch cancel.
 */
package au.melnerix.tv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.text.InputType
import android.widget.EditText
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import au.melnerix.tv.tv2.Tv2AdvRow

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// One class backs several actions; classId selects which one runs.
class MainActivityExternalSyntheticLambda0(
    private val activity: MainActivity,
    private val classId: Int,
) : () -> Any? {
    /**
     * The result type is Any? because the branches return different things: Unit for plain
     * actions, a String for 9, row lists for 10 and 11, and a QuickWifi for 7.
     */
    override fun invoke(): Any? =
        when (classId) {
            0 -> {
                // With no session nothing happens. Otherwise the settings panel and its advanced
                // page are opened, and focus jumps into "What's new" when that section is visible.
                activity.sessionState.value?.let { it ->
                    activity.isHomeApp.value = OdFocus.isDefaultHome(activity)
                    activity.settingsFor(it).open()
                    val st = activity.advancedFor(it)
                    st.open()
                    val secs = st.allSections()
                    // Only the first visibleSections sections are searched. A "What's new" section
                    // beyond them gives -1, and the advanced page keeps whatever position open()
                    // left.
                    val i = secs.take(st.visibleSections).indexOfFirst { s ->
                        s.name == "What's new"
                    }
                    if (i >= 0) {
                        // The search flags are cleared so the jump lands in normal section
                        // navigation rather than in search results.
                        st.onSearchEntry = false
                        st.searching = false
                        st.inResults = false
                        st.cameFromSearch = false
                        st.sectionIndex = i
                        st.rowIndex = 0
                        // An empty section leaves inRows false, which keeps focus on the section
                        // list; with rows, focus starts on row 0.
                        st.inRows = secs[i].rows.isNotEmpty()
                    }
                }
                Unit
            }

            1 -> {
                // Actions 1 to 6 close the settings panel first, so the tour, editor, wizard or
                // update check is not shown under it.
                activity.settingsState?.close()
                activity.tourStep.value = 0
            }

            2 -> {
                activity.settingsState?.close()
                activity.rearranging.value = true
            }

            3 -> {
                activity.settingsState?.close(); OdFocus.openSystemSettings(activity)
            }

            4 -> {
                activity.settingsState?.close()
                Toast.makeText(activity, "Checking for updates…", Toast.LENGTH_SHORT).show()
                // A null result from checkUpdate means no update and is shown as a toast. Any
                // other result stays in updateInfoState and raises the update dialog, which action
                // 14 hides and action 20 reopens.
                activity.lifecycleScope.launch {
                    activity.updateInfoState.value = RemoteConfigRepository.checkUpdate()
                    if (activity.updateInfoState.value == null) Toast.makeText(
                        activity,
                        "You're on the latest version",
                        Toast.LENGTH_LONG
                    ).show()
                    else activity.showUpdateDialog.value = true
                }
                Unit
            }

            5 -> {
                activity.settingsState?.close()
                activity.startWizard(WizardMode.BACK_TO_GOOGLE)
            }

            6 -> {
                activity.settingsState?.close()
                activity.startWizard(WizardMode.MAKE_HOME)
            }

            7 -> {
                // Returns the QuickWifi object rather than showing it. Its callback runs action 8,
                // which hides the quick panel and opens the wifi page.
                QuickWifi(
                    activity,
                    { MainActivityExternalSyntheticLambda0(activity, 8)() }
                )
            }

            8 -> {
                activity.showQuick.value = false; activity.openTvPage(QuickPanel.pages("wifi"))
            }

            9 -> {
                // The label follows isHomeApp as last set, for example by action 0.
                if (activity.isHomeApp.value) "MELNERIX is your home screen" else "Google TV is your home screen"
            }

            10 -> {
                // In the CHANNELS home style the edit row is left out and the list is empty;
                // otherwise the single row starts rearranging through action 2.
                if (activity.homePrefsState.value.style == HomeStyle.CHANNELS) emptyList<Tv2AdvRow>() else
                    listOf(
                        Tv2AdvRow(
                            title = "Edit home screen",
                            help = "Move, remove and add tiles, apps and widgets.",
                            onActivate = { MainActivityExternalSyntheticLambda0(activity, 2)() }
                        )
                    )
            }

            11 -> {
                buildList {
                    add(
                        Tv2AdvRow(
                            "System settings",
                            "Wi-Fi, accounts, display and everything else.",
                            onActivate = { MainActivityExternalSyntheticLambda0(activity, 3)() }
                        )
                    )
                    // When an update is known, the title changes and its versionName shows as the
                    // row's value; with none, the value is null.
                    add(
                        Tv2AdvRow(
                            title = if (activity.updateInfoState.value != null) "Update available" else "Check for updates",
                            help = "You have 1.1. Update any time - you don't have to wait to be asked.",
                            value = activity.updateInfoState.value?.versionName,
                            onActivate = { MainActivityExternalSyntheticLambda0(activity, 4)() }
                        )
                    )
                    // Only one wizard row is added: with MELNERIX as home it leads back to Google
                    // TV (5), otherwise it makes MELNERIX the home screen (6).
                    if (activity.isHomeApp.value)
                        add(
                            Tv2AdvRow(
                                "Use the Google TV home screen instead",
                                "Walks you through putting it back, one step at a time.",
                                onActivate = { MainActivityExternalSyntheticLambda0(activity, 5)() }
                            )
                        )
                    else
                        add(
                            Tv2AdvRow(
                                "Make MELNERIX the home screen",
                                "Walks you through it, one step at a time.",
                                onActivate = { MainActivityExternalSyntheticLambda0(activity, 6)() }
                            )
                        )
                }
            }

            12 -> {
                // Permission is asked only when the tray has loaded entries and at least one is in
                // UPCOMING; a null state or null entries skip it.
                activity.trayState.value?.let { st ->
                    st.entries?.let { all ->
                        if (all.isNotEmpty() && all.any { e -> e.section == TraySection.UPCOMING }) {
                            TrayAlarms.askPermissionOnce(activity)
                        }
                    }
                }
                Unit
            }

            13 -> {
                activity.openYouTube()
            }

            14 -> {
                activity.showUpdateDialog.value = false
            }

            15 -> {
                activity.youtubeSignInJob?.cancel()
                activity.youtubeSignIn.value = null
            }

            16 -> {
                run {
                    // The look is read from the "iptv_look" preferences and defaults to "new".
                    // "classic" and "aurum" pick their own activities, and any other string, "new"
                    // included, opens IptvActivity.
                    val look = activity.getSharedPreferences("iptv_look", Context.MODE_PRIVATE)
                        .getString("iptv_look", "new")
                    val cls = when (look) {
                        "classic" -> IptvClassicActivity::class.java
                        "aurum" -> IptvAurumActivity::class.java
                        else -> IptvActivity::class.java
                    }
                    activity.startActivity(Intent(activity, cls))
                }
            }

            17 -> {
                activity.startActivity(Intent(activity, RetroTvActivity::class.java))
            }

            18 -> {
                activity.startActivity(Intent(activity, OnDemandActivity::class.java))
            }

            19 -> {
                run {
                    // Action 23 runs only after the typed PIN is accepted (QuickWifiLambda1 id 1). A
                    // rejected PIN says so and closes the dialog.
                    val unlock = MainActivityExternalSyntheticLambda0(activity, 23)
                    val view = EditText(activity)
                    // A numeric keyboard with the password variation, so the PIN digits are masked
                    // as they are typed.
                    view.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    view.hint = "PIN"
                    AlertDialog.Builder(activity).setTitle("Enter PIN").setView(view)
                        .setPositiveButton("Unlock", QuickWifiLambda1(view, unlock, activity, 1))
                        .setNegativeButton("Cancel", null).show()
                }
                Unit
            }

            20 -> {
                activity.showUpdateDialog.value = true
            }

            21 -> {
                run {
                    // The drawer's focus and its OK and back key tracking are reset before it is
                    // shown, so no earlier press state carries into the new opening.
                    activity.appsFocus.value = 0
                    activity.appsOkDownAt = 0L
                    activity.appsOkHeld = false
                    activity.appsBackDown = false
                    activity.showApps.value = true
                    // The apps load in lifecycleScope after showApps is set, so this call does not
                    // wait for them.
                    activity.lifecycleScope.launch { activity.loadApps() }
                }
                Unit
            }

            22 -> {
                // Offers sign-out under the signed-in username; with no session no dialog appears.
                activity.sessionState.value?.let { s ->
                    AlertDialog.Builder(activity).setTitle(s.username).setItems(
                        arrayOf("Sign out of MELNERIX")
                    ) { _, _ -> activity.signOut() }
                        .setNegativeButton("Cancel", null).show()
                }
                Unit
            }

            23 -> {
                // Reached only through the PIN dialog of action 19.
                AlertDialog.Builder(activity).setItems(arrayOf("Add a site")) { _, _ ->
                    activity.startActivity(
                        Intent(
                            activity,
                            AddSiteActivity::class.java
                        )
                    )
                }.show()
                Unit
            }

            24 -> {
                // Ends rearranging. Action 27 starts it again without closing settings, unlike
                // action 2.
                activity.rearranging.value = false
            }

            25 -> {
                activity.startActivity(Intent(activity, SnakeActivity::class.java))
            }

            26 -> {
                activity.sessionState.value?.let {
                    val uid = it.userId
                    // A sign-in starts only when no job is running, and a null job counts as not
                    // running, so repeated taps do not stack requests.
                    if (activity.youtubeSignInJob?.isActive != true) activity.youtubeSignInJob =
                        activity.lifecycleScope.launch {
                            val url = try {
                                YouTubeGate.redeemCode(activity, uid)
                            } catch (t: CancellationException) {
                                throw t
                            } catch (t: Throwable) {
                                null
                            }
                            if (url.isNullOrBlank()) {
                                // A null or blank URL clears the job and shows an empty link with
                                // an error message.
                                activity.youtubeSignInJob = null; activity.youtubeSignIn.value =
                                SignInStatus("", "Couldn't start a YouTube sign-in. Try again.")
                            } else {
                                activity.youtubeSignIn.value = SignInStatus(url, null)
                                // The polling job replaces the stored one, so cancelling
                                // youtubeSignInJob now stops the polling.
                                activity.youtubeSignInJob =
                                    activity.lifecycleScope.launch {
                                        // Polls every 3000 ms up to 120 times, which is 360000 ms,
                                        // or six minutes.
                                        repeat(120) {
                                            kotlinx.coroutines.delay(3000)
                                            // A failed or null check ends the polling at once and
                                            // leaves the current status shown.
                                            val own = try {
                                                YouTubeGate.check(
                                                    activity,
                                                    null
                                                )
                                            } catch (t: Throwable) {
                                                null
                                            } ?: return@launch
                                            // Once access is allowed, the sign-in, offer and gate
                                            // message are cleared and tile access is reloaded
                                            // before YouTube opens.
                                            if (own.allowed) {
                                                activity.youtubeSignIn.value = null
                                                activity.youtubeOffer.value = null
                                                activity.youtubeGateMsg.value = null
                                                activity.tileAccessState.value =
                                                    RemoteConfigRepository.tileAccess(activity)
                                                activity.openYouTube()
                                                return@launch
                                            }
                                        }
                                        // Reached only when all 120 checks pass without access
                                        // being allowed.
                                        activity.youtubeSignIn.value = SignInStatus(
                                            "",
                                            "That didn't go through in time. Tap YouTube to get a fresh link."
                                        )
                                    }
                            }
                        }
                }
                Unit
            }

            27 -> {
                activity.rearranging.value = true
            }

            else -> {
                // Any id not listed cancels the YouTube sign-in the same way as action 15.
                activity.youtubeSignInJob?.cancel()
                activity.youtubeSignIn.value = null
            }
        }
}
