package au.melnerix.tv

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleCoroutineScope

import au.melnerix.tv.tv2.AvatarException

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Downloads and installs app updates, through a `PackageInstaller` session or, as a fallback,
 * through the system's install screen.
 */
object UpdateInstaller {

    /**
     * Set while a download runs and cleared to null in its finally block, so null means no
     * download is in progress.
     */
    var progress by mutableStateOf<DownloadProgress?>(null)

    /** Held while an APK is being downloaded. */
    val lock = Mutex()
    var installStartedFor: Int? = null
    /**
     * On the SystemClock.elapsedRealtime clock, because installStartedRecently measures against
     * that clock.
     */
    var installStartedAt = 0L

    fun apkFile(context: Context) = File(context.cacheDir, "nuvelo-update.apk")

    /**
     * Holds the version code of the saved APK; written only once the download is complete.
     */
    fun marker(context: Context) = File(context.cacheDir, "nuvelo-update.version")

    /**
     * Below API 26 there is no per-app install permission to ask for, so no check is made.
     */
    fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < 26 || context.packageManager.canRequestPackageInstalls()

    /**
     * Below Android 12 a silent install needs the app to be device owner, or [OdFocus] to be enabled.
     */
    fun canInstallSilently(context: Context): Boolean {
        // From API 31 the session asks for USER_ACTION_NOT_REQUIRED, so no further check is made
        // there.
        if (Build.VERSION.SDK_INT < 31) {
            // Any failure while asking the policy service counts as not being device owner.
            val deviceOwner = runCatching {
                val manager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
                manager != null && manager.isDeviceOwnerApp(context.packageName)
            }.getOrDefault(false)
            if (!deviceOwner && !OdFocus.enabled(context)) {
                return false
            }
        }
        return true
    }

    /** Starts a background download of [info]'s APK unless it is already saved or being fetched. */
    fun prefetch(context: Context, info: UpdateInfo, scope: LifecycleCoroutineScope) {
        info.apkPath ?: return
        // download re-checks isReady under the lock, so a caller that slips past this check still
        // gets the saved file.
        if (isReady(context, info) || lock.isLocked) return            // already there, or already coming

        // The application context keeps the coroutine from holding on to an activity.
        val app = context.applicationContext
        scope.launch { download(app, info) }
    }

    /**
     * The marker is written only after the rename, so a matching marker means a complete APK, e.g.
     * versionCode 57 with marker text "57".
     */
    fun isReady(context: Context, info: UpdateInfo): Boolean =
        apkFile(context).exists() &&
            runCatching { marker(context).readText().trim() }.getOrNull() == info.versionCode.toString()

    private const val SESSION_MARKER = "session_tried_version"

    /**
     * Installs the saved APK: through a session the first time for a version, else through the
     * system install screen when [nudge] is set.
     */
    fun install(context: Context, nudge: Boolean) {
        val file = apkFile(context)
        if (!file.exists()) throw AvatarException("APK is missing")

        // Record when the update was handed over, before any installer starts.
        context.getSharedPreferences("install_helper", Context.MODE_PRIVATE).edit()
            .putLong("update_started_at", System.currentTimeMillis()).commit()

        // A session install is tried only once per version.
        val version = runCatching { marker(context).readText().trim().toInt() }.getOrNull()
        val prefs = context.getSharedPreferences("update_installer", Context.MODE_PRIVATE)
        // A missing or non-numeric marker never counts as tried, so every call then tries a
        // session.
        val attemptedThisVersion = version != null && prefs.getInt(SESSION_MARKER, -1) == version

        if (!useClassic(context) && !attemptedThisVersion) {

            try {
                if (version != null) {
                    // Committed before the session starts, so a run after the app is replaced sees
                    // this version as tried and does not retry the session.
                    prefs.edit().putInt(SESSION_MARKER, version).commit()
                }
                installWithSession(context, file, nudge)
            } catch (e: Exception) {
                Log.w("UpdateInstaller", "PackageInstaller session failed - falling back to the Install screen", e)
                // This flag makes useClassic true from now on, for every later version.
                prefs.edit().putBoolean("session_failed", true).apply()
                if (nudge) {
                    launchInstallerUi(context) {
                        installFile(context,file)
                    }
                }
            }
        } else if (nudge) {
            launchInstallerUi(context) {
                installFile(context,file)
            }
        }
    }

    // Opens the system install screen for [file].

    fun installFile(context: Context, file: File) {
        if (!file.exists()) throw AvatarException("APK is missing")
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, file)

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK is needed when the
            // context is not an activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        context.startActivity(intent)

    }

    /**
     * E.g. installStartedAt 10000, now 40000, withinMillis 60000 gives true; a null versionCode
     * always gives false.
     */
    fun installStartedRecently(versionCode: Int?, withinMillis: Long): Boolean =
        versionCode != null && installStartedFor == versionCode &&
            SystemClock.elapsedRealtime() - installStartedAt < withinMillis

    /**
     * Marks the coming stop of the UI as a hand-off to the installer while [launch] runs;
     * the mark is taken back if it fails.
     */
    internal fun launchInstallerUi(context: Context, launch: () -> Unit) {
        // Set before launch, so the stop that follows startActivity sees the hand-off.
        leavingForInstaller = true
        try {
            launch()
        } catch (e: Throwable) {
            // Cleared on failure so a later ordinary stop is not taken as a hand-off.
            leavingForInstaller = false
            throw e
        }
    }

    fun cleanUp(context: Context) {

        // Keep the saved APK only if its version code is above 2.
        val savedVersionCode = runCatching { marker(context).readText().trim().toInt() }.getOrNull()
        // A missing or unreadable marker deletes both files.
        if (savedVersionCode == null || savedVersionCode <= 2) {
            apkFile(context).delete()
            marker(context).delete()
        }

        File(context.cacheDir, "nuvelo-update.apk.part").delete()
    }

    fun useClassic(context: Context): Boolean {
        val prefs = context.getSharedPreferences("update_installer", Context.MODE_PRIVATE)
        return prefs.getBoolean("classic_installer", false) || prefs.getBoolean("session_failed", false)
    }

    /**
     * The lock serializes downloads; a caller that waited on it finds the file the first one
     * saved.
     */
    suspend fun download(context: Context, info: UpdateInfo): File = lock.withLock {
        val file = apkFile(context)
        if (isReady(context, info)) return file

        val apkPath = info.apkPath ?: throw AvatarException("No download for this update")

        // Download into a separate file, renamed only once complete.

        val part = File(context.cacheDir, "nuvelo-update.apk.part")
        try {
            // With the marker gone first, a failure before the final write leaves isReady false.
            marker(context).delete()        // the saved APK is about to be replaced
            val onProgress = { value: DownloadProgress? -> progress = value }
            withContext(Dispatchers.IO) {
                downloadApk(apkPath, part, onProgress)
            }

            // Deleted first so the rename never has to replace an existing file.
            file.delete()
            if(!part.renameTo(file)){
                throw AvatarException("Couldn't save the update")
            }

            // Only now does the marker say the APK is ready.
            marker(context).writeText(info.versionCode.toString())
        } finally {
            // After a successful rename this finds nothing; after a failure it removes the partial
            // file.
            part.delete()
            progress = null
        }


        return file;
    }

    /**
     * GET {base}[apkPath] with the app key into [dest], telling [onProgress] the bytes so far and
     * the Content-Length (-1 when the server sends none). A non-2xx answer, an empty body or one
     * shorter than its Content-Length throws.
     */
    private fun downloadApk(apkPath: String, dest: File, onProgress: (DownloadProgress?) -> Unit) {
        val base = ConfigHttp.baseUrl(::IOException)
        val conn = ConfigHttp.open(base + apkPath, "GET", 60_000, ConfigAuth::applyKeyOnly)
        try {
            if (conn.responseCode !in 200..299) throw IOException("Couldn't download the update (HTTP ${conn.responseCode})")
            val total = conn.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
            onProgress(DownloadProgress(0L, total))
            val done = conn.inputStream.use { input -> dest.outputStream().use { input.copyWithProgress(it, total, onProgress) } }
            if (done == 0L || (total > 0 && done != total)) throw IOException("The update download was cut short")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Writes [file] into a `PackageInstaller` session and commits it; the result is reported to
     * [UpdateInstallReceiver]. The session is abandoned if anything fails.
     */
    @Throws(IOException::class)
    fun installWithSession(
        context: Context, file: File, nudge: Boolean
    ) {
        val packageInstaller = context.packageManager.packageInstaller

        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            // Lets the installer check space before the write.
            setSize(file.length())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val sessionId = packageInstaller.createSession(params)
        try {
            packageInstaller.openSession(sessionId).use { session ->
                FileInputStream(file).use { inputStream ->
                    session.openWrite("nuvelo-update.apk", 0, file.length()).use { outputStream ->
                        inputStream.copyTo(outputStream, 65536)
                        // Flushes the written data before the session is committed.
                        session.fsync(outputStream)
                    }
                }
                // On API 31 and up mutability must be given, and mutable lets the installer add
                // its status extras.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                val intent = Intent(context, UpdateInstallReceiver::class.java).putExtra("interactive", nudge)

                // sessionId as request code gives each session its own PendingIntent.
                session.commit(PendingIntent.getBroadcast(context, sessionId, intent, flags).intentSender)
            }
        } catch (e: Exception) {
            // A failing abandon is ignored so the original exception is rethrown.
            runCatching { packageInstaller.abandonSession(sessionId) }
            throw e
        }
    }

    /**
     * Switches to the classic installer after a failed session and, if [nudge] is set, opens the
     * install screen.
     */
    internal fun onSessionFailed(context: Context, nudge: Boolean) {
        context.getSharedPreferences("update_installer", Context.MODE_PRIVATE).edit().putBoolean("session_failed", true).apply()
        if (nudge) {
            // Failures here, such as a missing APK, are swallowed.
            runCatching {
                launchInstallerUi(context) {
                    installFile(context, apkFile(context))
                }
            }
        }
    }

    /**
     * Opens the settings screen where the user can let this app install packages, else the
     * security settings, else asks the user to go there.
     */
    fun requestInstallPermission(context: Context) {
        val intent =
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

        // If the per-app screen cannot be opened, the security settings are tried.
        val result = runCatching { context.startActivity(intent) }.recoverCatching {
            context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        result.onFailure {
            Toast.makeText(context, "Allow NUVELO to install apps in the TV's Settings, under Security", Toast.LENGTH_LONG).show()
        }
    }

}

/**
 * Copies this stream into [out] in 64 KB chunks, telling [progress] the bytes so far and [total]
 * (-1 when unknown) after each; returns the bytes copied.
 */
internal fun InputStream.copyWithProgress(out: OutputStream, total: Long, progress: (DownloadProgress) -> Unit): Long {
    val buf = ByteArray(64 * 1024)
    var done = 0L
    while (true) {
        val n = read(buf)
        if (n < 0) break
        out.write(buf, 0, n)
        done += n
        progress(DownloadProgress(done, total))
    }
    return done
}
