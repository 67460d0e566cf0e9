package au.melnerix.tv

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import au.melnerix.tv.tv2.AdvancedSettingsState
import au.melnerix.tv.tv2.SettingsScreenState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The launcher's home (MAIN/LAUNCHER, LEANBACK_LAUNCHER and HOME). Shows the sign-in screen while
 * signed out, the waiting screen while the account is pending or declined, else the dashboard
 * (MainActivityOnCreate2); the state below is what those screens and the MainActivity* actions read.
 */
class MainActivity : ComponentActivity() {
    /** The sign-in form. */
    val signIn = MelnerixSignInState(20)
    /** The stored session; null while signed out. */
    val sessionState = mutableStateOf<MelnerixSession?>(null)
    /** melnerix_account.status: "pending" and "declined" show the waiting screen. */
    val accountStatusState = mutableStateOf<String?>(null)
    /** The service notice (melnerix_account.maintenance), shown on every screen. */
    val maintenanceState = mutableStateOf<String?>(null)
    val sitesState = mutableStateOf<List<Site>>(emptyList())
    val homePrefsState = mutableStateOf(HomePrefs())
    val savedTileOrder = mutableStateOf<List<String>?>(null)
    val rearranging = mutableStateOf(false)
    val justUnlockedAtMs = mutableStateOf<Long?>(null)
    val tileAccessState = mutableStateOf<Map<String, Boolean>>(emptyMap())
    val updateInfoState = mutableStateOf<UpdateInfo?>(null)
    val updateRequiredState = mutableStateOf(false)
    val showUpdateDialog = mutableStateOf(false)
    val downloadingUpdate = mutableStateOf(false)
    val weatherState = mutableStateOf<WeatherNow?>(null)
    internal val upcomingState = mutableStateOf<List<OdItem>>(emptyList())
    internal val recommendedState = mutableStateOf<List<OdItem>>(emptyList())
    internal val comingState = mutableStateOf<List<OdItem>>(emptyList())
    val youtubeState = mutableStateOf<YtRow?>(null)
    /** The YouTube sign-in prompt: the code of a YouTube sign-in ([YtSignIn]) or the gate's link ([SignInStatus]). */
    val youtubeSignIn = mutableStateOf<Any?>(null)
    var youtubeSignInJob: Job? = null
    val youtubeOffer = mutableStateOf<Any?>(null)
    val youtubeGateMsg = mutableStateOf<Any?>(null)
    val youTubeDownload = mutableStateOf<DownloadProgress?>(null)
    /** HOME presses while already on home (onNewIntent): the dashboard resets focus on each. */
    val homePresses = mutableIntStateOf(0)
    val appsList = mutableStateOf<List<PinnedApp>>(emptyList())
    val showApps = mutableStateOf(false)
    val appsFocus = mutableIntStateOf(0)
    val appsClosedCount = mutableIntStateOf(0)
    var appsOkDownAt = 0L
    var appsOkHeld = false
    var appsBackDown = false
    val tourStep = mutableStateOf<Int?>(null)
    val tourClosed = mutableIntStateOf(0)
    val trayState = mutableStateOf<NotificationTrayState?>(null)
    /** The quick panel's Wi-Fi section (MainActivityExternalSyntheticLambda0 id 7). */
    val quickWifi: QuickWifi by lazy { MainActivityExternalSyntheticLambda0(this, 7)() as QuickWifi }
    val quickFocus = mutableIntStateOf(0)
    val showQuick = mutableStateOf(false)
    val quickTick = mutableIntStateOf(0)
    val wizardStep = mutableStateOf<WizardStep?>(null)
    val showWizard = mutableStateOf(false)
    val wizardMode = mutableStateOf(WizardMode.MAKE_HOME)
    val isHomeApp = mutableStateOf(false)
    /** The Settings state of the current session (settingsFor). */
    var settingsState: SettingsScreenState? = null
    /** Opens Settings from the quick panel; MainActivitySettingsLambda sets it when the panel opens. */
    var openMelnerixSettings: () -> Unit = {}
    var selfAdbJob: Job? = null
    val adbStatus = mutableStateOf<String?>(null)

    private var advancedSession: MelnerixSession? = null
    private var advancedState: AdvancedSettingsState? = null
    private var settingsSession: MelnerixSession? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        refreshAuth()
        tileAccessState.value = RemoteConfigRepository.tileAccess(this)
        isHomeApp.value = OdFocus.isDefaultHome(this)
        setContent { MainActivityOnCreate2(this) }
        lifecycleScope.launch { refreshAccount() }
        // Auth changes (sign-out, status, features) and the update check.
        lifecycleScope.launch(block = MainActivityOnCreateLambda(this, 0))
        lifecycleScope.launch(block = MainActivityOnCreateLambda(this, 1))
        lifecycleScope.launch(block = MainActivityOnCreateLambda(this, 4))
        // While the account waits for approval, ask the server again every 30 s, so the waiting
        // screen opens home by itself once the account is approved.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    delay(30_000)
                    val status = accountStatusState.value
                    if (sessionState.value != null && (status == "pending" || status == "declined")) refreshAccount()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        isHomeApp.value = OdFocus.isDefaultHome(this)
        if (showWizard.value) wizardStep.value = OdFocus.currentStep(this, wizardMode.value)
        sessionState.value?.let { MainActivityExternalSyntheticLambda6(this, it, 2)() }
        lifecycleScope.launch { refreshAccount(sync = false) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        homePresses.intValue++
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        UiIdle.lastKeyAt = SystemClock.uptimeMillis()
        return super.dispatchKeyEvent(event)
    }

    @Deprecated("Deprecated in ComponentActivity")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 4107: location for the weather (AutomaticWeatherLocationListener).
        if (requestCode == 4107 && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) refreshWeather()
    }

    /**
     * /api/tv/me and /api/config, then the stored account into state. The config's sites replace the stored ones (an added
     * site among them), so returning to home ([sync] false) reads the store as it is, as the app does between its start and
     * a sign-in.
     */
    private suspend fun refreshAccount(sync: Boolean = true) {
        MelnerixAccountClient.refreshMe(this)
        if (sync) RemoteConfigRepository.syncAndApply(this)
        // The website tiles as the sync left them (or as AddSiteActivity added one).
        sitesState.value = load(this)
        refreshAuth()
        tileAccessState.value = RemoteConfigRepository.tileAccess(this)
        // The Showcase (and the Showcase rows' Recommended and Coming soon) from Premium, for the home prefs as loaded.
        val prefs = homePrefsState.value
        sessionState.value?.let { runCatching { refreshUpcomingBody(prefs.style == HomeStyle.CHANNELS, prefs, it.userId) } }
    }

    /** Redeems a sign-in code unless a redeem is already running (the sign-in screen's submit). */
    fun redeemCode(code: String) {
        // The flag is set before the launch, so a second code sent while it is set is ignored;
        // the previous error is cleared first.
        if (!signIn.submitting) {
            signIn.submitting = true
            signIn.setError(null)
            lifecycleScope.launch {
                redeemCodeBody(code)
                // The new account's status (pending or declined shows the waiting screen),
                // features and notice.
                refreshAccount()
            }
        }
    }

    /** Reads the stored session into state; a new account loads its home layout and prefs. */
    fun refreshAuth() {
        val session = OdFocus.loadSession(this)
        val changed = session != sessionState.value
        sessionState.value = session
        refreshAccountNotes()
        if (changed && session != null) MainActivityExternalSyntheticLambda6(this, session, 2)()
    }

    /** Reads the stored account status and service notice into state. */
    fun refreshAccountNotes() {
        val prefs = getSharedPreferences("melnerix_account", Context.MODE_PRIVATE)
        accountStatusState.value = prefs.getString("status", null)
        maintenanceState.value = prefs.getString("maintenance", null)
    }

    /** Signs out of the account as MelnerixAuth.signedOut does, back to the sign-in screen. */
    fun signOut() {
        youtubeSignInJob?.cancel()
        youtubeSignIn.value = null
        MelnerixAuth.signedOut(this, "Signed out of MELNERIX.")
        signIn.code = ""
        signIn.keyCursor = 0
        signIn.setError(null)
        refreshAuth()
    }

    /** The Advanced settings state of [session], kept while the session stays the same. */
    fun advancedFor(session: MelnerixSession): AdvancedSettingsState {
        advancedState?.let { if (advancedSession == session) return it }
        val state = AdvancedSettingsState(
            this, session.serverUrl, session.username, session.userId,
            onHomeChanged = { MainActivityExternalSyntheticLambda6(this, session, 2)() },
            onShowTour = { MainActivityExternalSyntheticLambda0(this, 1)() },
        )
        advancedSession = session
        advancedState = state
        return state
    }

    /** The Settings state of [session] (the home rows and the TV rows), kept while the session stays the same. */
    fun settingsFor(session: MelnerixSession): SettingsScreenState {
        settingsState?.let { if (settingsSession == session) return it }
        val state = SettingsScreenState(
            advancedFor(session),
            { MainActivityExternalSyntheticLambda0(this, 9)() as String },
            { @Suppress("UNCHECKED_CAST") (MainActivityExternalSyntheticLambda0(this, 10)() as List<au.melnerix.tv.tv2.Tv2AdvRow>) },
            { @Suppress("UNCHECKED_CAST") (MainActivityExternalSyntheticLambda6(this, session, 0)() as List<au.melnerix.tv.tv2.Tv2AdvRow>) },
            { @Suppress("UNCHECKED_CAST") (MainActivityExternalSyntheticLambda0(this, 11)() as List<au.melnerix.tv.tv2.Tv2AdvRow>) },
        )
        settingsSession = session
        settingsState = state
        return state
    }

    /**
     * Applies the forced-update lock after an update check: while [locked] the dashboard opens only
     * UpdateGate.NEVER_BLOCKED; [showDialog] also raises the update dialog.
     */
    fun applyUpdateLock(locked: Boolean, showDialog: Boolean) {
        UpdateGate.state.updateRequired = locked
        updateRequiredState.value = locked
        if (locked && showDialog) showUpdateDialog.value = true
    }

    /** Reloads the weather for the current home prefs. */
    fun refreshWeather() {
        lifecycleScope.launch { refreshWeatherNow(homePrefsState.value) }
    }

    /** Loads the installed apps for the apps drawer (MainActivityOnCreateLambda id 2). */
    suspend fun loadApps() {
        MainActivityOnCreateLambda(this, 2).invoke(lifecycleScope)
    }

    /** Opens the home-screen wizard in [mode] at the step the device is on. */
    fun startWizard(mode: WizardMode) {
        wizardMode.value = mode
        wizardStep.value = OdFocus.currentStep(this, mode)
        showWizard.value = true
    }

    /**
     * Shows [message] as the wizard's busy step while the self-ADB setup runs: OK does nothing on
     * it ("melnerix:busy") until the setup puts the wizard back on its step.
     */
    fun switchHomeBySelfAdb(message: String) {
        adbStatus.value = message
        wizardStep.value = WizardStep("Pair this TV with MELNERIX", message, null, "melnerix:busy", 2, false, null)
    }

    /**
     * The self-ADB setup (MainActivityOnCreateLambda's last id): switch the Google TV home off over
     * ADB, else open Developer options to turn Wireless debugging on; the wizard moves on after.
     */
    suspend fun runSelfAdbSetup() {
        MainActivityOnCreateLambda(this, 5).invoke(lifecycleScope)
    }

    /**
     * Moves the quick panel's focus over its [total] tiles, laid out two to a row, by [dx] columns
     * or [dy] rows; a move past an edge or onto a missing tile keeps the focus.
     */
    fun onQuickKeyMove(total: Int, dx: Int, dy: Int) {
        val focus = quickFocus.intValue
        val next = focus + dx + dy * 2
        if (focus % 2 + dx in 0..1 && next in 0 until total) quickFocus.intValue = next
    }

    /**
     * Opens YouTube: the TizenTube app when it is installed, else fetches and installs it
     * (MainActivityOnCreateLambda id 3, with its progress dialog); a fetch already running is
     * left to finish.
     */
    fun openYouTube() {
        val pkg = "io.gh.sampledev.tizentube.cobalt"
        val intent = packageManager.getLeanbackLaunchIntentForPackage(pkg) ?: packageManager.getLaunchIntentForPackage(pkg)
        if (intent != null && runCatching { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess) return
        if (youTubeDownload.value == null) lifecycleScope.launch(block = MainActivityOnCreateLambda(this, 3))
    }

    /** Opens [url] in the web player under [title], with [userAgent] when one is given. */
    fun openWebPlayer(context: Context, url: String, title: String, userAgent: String?) {
        context.startActivity(
            Intent(context, WebPlayerActivity::class.java)
                .putExtra(WebPlayerActivity.EXTRA_TITLE, title)
                .putExtra(PlaybackActivity.EXTRA_URL, url)
                .putExtra(WebPlayerActivity.EXTRA_USER_AGENT, userAgent),
        )
    }

    /** Opens a system settings page by its intent action; says so when the TV has no such page. */
    fun openSettingsPage(action: String) {
        try {
            startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Toast.makeText(this, "This TV doesn't have that settings page", Toast.LENGTH_LONG).show()
        }
    }

    /** Opens the first of [candidates] that starts: "package/.Activity" names or intent actions. */
    fun openTvPage(candidates: List<String>) {
        for (candidate in candidates) {
            val intent = if ('/' in candidate) {
                val pkg = candidate.substringBefore('/')
                val cls = candidate.substringAfter('/').let { if (it.startsWith(".")) pkg + it else it }
                Intent().setClassName(pkg, cls)
            } else {
                Intent(candidate)
            }
            try {
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            } catch (e: Exception) {
                // try the next one
            }
        }
        Toast.makeText(this, "This TV doesn't have that settings page", Toast.LENGTH_LONG).show()
    }
}
