/*
 * Keeps sport-follow alarms and Premium release reminders in step with stored state, and turns
 * them into tray entries and system notifications. Sport follows are stored per profile in
 * TrayStore. resync and refreshFromSchedule ask TrayLogic.sportAction whether each follow should
 * arm an alarm through scheduleSport or fire now through fireSport. fireSport records firedAtMs
 * before posting, so each follow posts once. pollReminders reads the saved account, fetches
 * reminders, stores the pending ones and posts newly released titles, deduped by a per-profile
 * announced set. post is the shared notification path, and each notification id is the hash of its
 * key.
 */
package au.melnerix.tv

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

internal object TrayAlarms {
    /**
     * The SupervisorJob means one failed child coroutine does not cancel the others launched in
     * this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Asks for the notification permission only once. */
    fun askPermissionOnce(a: Activity) {
        // Below Android 13 notificationsAllowed always returns true, so nothing is ever asked
        // there.
        if (notificationsAllowed(a)) return
        val prefs = a.getSharedPreferences("nf_tray_ask", Context.MODE_PRIVATE)
        if (prefs.getBoolean("asked", false)) return
        // The flag is written before the request, so later calls return early even if the user
        // dismisses the dialog.
        prefs.edit().putBoolean("asked", true).apply()
        runCatching {
            ActivityCompat.requestPermissions(a, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 4711)
        }
    }

    /** No-op when not a follow or already fired. */
    fun fireSport(c: Context, p: String, key: String, now: Long) {
        val fired = synchronized(TrayStore) {
            val list = TrayStore.follows(c, p)
            val f = list.firstOrNull { it.key == key } ?: return
            if (f.firedAtMs != null) return
            // Too early -> re-aim the alarm at the real start instead of posting.
            if (now / 1000 < f.startS - 60) { scheduleSport(c, p, f); return }
            // firedAtMs is saved before the tray entry and notification, so a repeated alarm or resync
            // stops at the check above.
            val fired = f.copy(firedAtMs = now)
            TrayStore.saveFollows(c, p, list.map { if (it.key == key) fired else it })
            fired
        }
        val name = fired.name.ifBlank { "Your game" }
        val text = "🔴 $name is live now"
        // The tray id omits the profile, but the notification key includes it, so the same game
        // followed in two profiles gives two notifications.
        TrayStore.add(c, p, TrayItem("live:$key", TrayKind.SPORT, text,
            "OK to watch", now, sport = fired))
        post(c, "live:$p:$key", text, "OK to watch", sportIntent(c, fired))
    }

    /** Remove a follow + cancel its alarm. */
    fun unfollow(c: MainActivity, p: String, key: String) {
        // Locking on TrayStore keeps this read-filter-save from interleaving with
        // refreshFromSchedule, which locks the same object.
        synchronized(TrayStore) {
            val list = TrayStore.follows(c, p)
            if (list.none { it.key == key }) return@synchronized
            TrayStore.saveFollows(c, p, list.filter { it.key != key })
        }
        // The alarm is cancelled even when no follow matched, because return@synchronized only
        // leaves the block.
        cancelSport(c, p, key)
    }

    /** Syncs follows with fresh schedule data and re-arms those whose start or name changed. */
    fun refreshFromSchedule(c: Context, events: List<SportEvent>) {
        val p = TrayStore.currentProfile(c)
        val updated = mutableListOf<FollowedSport>()
        synchronized(TrayStore) {
            // Follow keys have the form league:id, so events are indexed the same way. With
            // duplicate keys, the last event wins.
            val byKey = events.associateBy { "${it.league}:${it.id}" }
            val existing = TrayStore.follows(c, p).map { f ->
                val e = byKey[f.key] ?: return@map f
                if (e.startS == f.startS && e.name == f.name) f else {
                    val the = f.copy(name = e.name, startS = e.startS,
                        firedAtMs = if (e.startS > f.startS) null else f.firedAtMs)
                    updated += the
                    the
                }
            }
            // Nothing is written when no follow changed.
            if (updated.isNotEmpty()) TrayStore.saveFollows(c, p, existing)
        }
        // Alarms are armed after the lock is released. Changed follows that sportAction does not
        // map to SCHEDULE are left untouched here.
        for (f in updated) {
            val now = System.currentTimeMillis() / 1000
            if (TrayLogic.sportAction(f, now) == TrayLogic.SportAction.SCHEDULE) scheduleSport(c, p, f)
        }
    }

    /** Drops stale follows, schedules or fires the rest, and keeps the periodic poll alarm armed. */
    fun resync(c: Context, nowMs: Long = System.currentTimeMillis()) {
        val nowS = nowMs / 1000
        for (p in TrayStore.profiles(c)) {
            val kept = synchronized(TrayStore) {
                val list = TrayStore.follows(c, p)
                // Follows that started more than 8 hours ago are dropped.
                val kept = list.filter { nowS - it.startS <= 28_800L }
                if (kept.size != list.size) TrayStore.saveFollows(c, p, kept)
                kept
            }
            for (f in kept) {
                when (TrayLogic.sportAction(f, nowS)) {
                    TrayLogic.SportAction.SCHEDULE -> scheduleSport(c, p, f)
                    // fireSport re-reads the list and checks firedAtMs itself, so FIRE for a
                    // follow that has already fired posts nothing.
                    TrayLogic.SportAction.FIRE -> fireSport(c, p, f.key, nowMs)
                    else -> {}
                }
            }
        }
        val am = c.getSystemService(AlarmManager::class.java) ?: return
        // Request code 1 and the TRAY_POLL action keep this apart from the sport alarms. Reusing
        // the same PendingIntent means each resync replaces the poll alarm instead of adding
        // another.
        val poll = PendingIntent.getBroadcast(c, 1,
            Intent(c, TrayAlarmReceiver::class.java).setAction("au.melnerix.tv.TRAY_POLL"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) ?: return
        runCatching {
            // 21_600_000 ms is six hours, used for both the first delay and the interval.
            // ELAPSED_REALTIME does not wake the device, so a due poll waits until the device is
            // awake.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 21_600_000L, 21_600_000L, poll)
        }
    }

    /**
     * After an update (a higher version code than the one last noted), with "Update notes in the bell" on, puts
     * one UPDATE entry in the bell; OK on it opens What's new. A fresh install notes its version quietly.
     */
    fun noteUpdate(c: Context, p: String, now: Long = System.currentTimeMillis()) {
        val prefs = c.applicationContext.getSharedPreferences("nf_update_notice", Context.MODE_PRIVATE)
        val info = runCatching { c.packageManager.getPackageInfo(c.packageName, 0) }.getOrNull() ?: return
        val code = androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(info)
        val last = prefs.getLong("noted_code", -1L)
        if (last == code) return
        prefs.edit().putLong("noted_code", code).apply()
        if (last < 0 || last > code || !prefs.getBoolean("notes_in_bell", false)) return
        val notes = WhatsNewData.ENTRIES.firstOrNull { it.version == info.versionName }?.notes.orEmpty()
        TrayStore.add(c, p, TrayItem("update:$code", TrayKind.UPDATE, "What's new in ${info.versionName}",
            notes.firstOrNull() ?: "OK to see what changed", now))
    }

    /** Periodic re-fetch of premium reminders; posts the ones newly out. */
    suspend fun pollReminders(c: Context) {
        val prefs = c.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE)
        // If any account field is missing, the poll ends before any network call or state change.
        val sess = MelnerixSession(
            prefs.getString("server_url", null) ?: return,
            prefs.getString("token", null) ?: return,
            prefs.getString("user_id", null) ?: return,
            prefs.getString("name", null) ?: return,
        )
        val uid = sess.userId
        if (!RemoteConfigRepository.isTileAllowed(c, "ondemand")) return
        // A blank user id stores reminders under the guest profile, while the blank uid is still
        // what the client receives.
        val profileId = uid.ifBlank { "guest" }
        // The poll time is recorded before fetching, so it is set even when the fetch fails and
        // the method returns.
        TrayStore.lastReminderPollMs = System.currentTimeMillis()
        val rows = try { OnDemandClient.reminders(uid) } catch (_: Throwable) { return }
        // In Kids mode only the titles the server returns from the kids check are kept.
        val visible = if (c.getSharedPreferences("od_kids", Context.MODE_PRIVATE).getBoolean("kids_$uid", false)) {
            val dark = try {
                OnDemandClient.kidsCheck(rows.map { "${it.item.mediaType}:${it.item.tmdbId}" })
            } catch (_: Throwable) { return }
            rows.filter { "${it.item.mediaType}:${it.item.tmdbId}" in dark }
        } else rows
        TrayStore.saveReminders(c, profileId, visible.filter { !it.out }.map {
            PremiumRef(it.item.tmdbId, it.item.mediaType, it.item.title, it.item.posterPath, it.item.badge)
        })
        val announced = TrayStore.announced(c, profileId)
        val now = System.currentTimeMillis()
        val fired = visible.filter { it.out && !it.seen }.mapNotNull { r ->
            val key = "${r.item.mediaType}:${r.item.tmdbId}:${r.season ?: 0}:${r.episode ?: 0}"
            if (key in announced) null else Triple(r, key, r.item)
        }
        // Mark before posting: this set is the dedupe. Only the newest 400 keys are kept.
        if (fired.isNotEmpty()) {
            // New keys are appended after the stored ones, so takeLast(400) keeps all of them
            // unless more than 400 arrive at once.
            val merged = (TrayStore.announced(c, profileId) + fired.map { it.second }).toList().takeLast(400).toSet()
            c.applicationContext.getSharedPreferences("nf_tray", Context.MODE_PRIVATE).edit()
                .putStringSet("announced_$profileId", merged).apply()
        }
        for ((r, key, item) in fired) {
            val ref = PremiumRef(item.tmdbId, item.mediaType, item.title, item.posterPath, item.badge)
            val name = item.title.ifBlank { "Something you were waiting for" }
            // Any other badge, including none, falls back to the generic out-now text.
            val text = when (item.badge) {
                "NEW EPISODE" -> "$name - new episode out now"
                "NEW SEASON" -> "$name - new season out now"
                else -> "$name is out now"
            }
            TrayStore.add(c, profileId, TrayItem(
                "out:$key", TrayKind.PREMIUM, text, "Lumo Premium  \u00b7  OK to open", now,
                premium = ref)
            )
            // As in fireSport, the notification key carries the profile id while the tray id does
            // not.
            post(c, "out:$profileId:$key", text, "Lumo Premium", premiumIntent(c, ref))
        }
    }

    /** Turns a Premium reminder off on the server; failures are ignored. */
    suspend fun cancelReminder(userId: String, item: OdItem) {
        // The server call runs on the IO dispatcher, and any exception from it is discarded.
        withContext<Unit>(Dispatchers.IO) {
            runCatching { OnDemandClient.setReminder(userId, item, false) }
        }
    }

    // ---- platform wiring (alarms + notifications) ----

    fun cancelSport(c: Context, p: String, key: String) {
        val am = c.getSystemService(AlarmManager::class.java) ?: return
        // FLAG_NO_CREATE gives null when no matching PendingIntent exists, so an unknown key
        // cancels nothing.
        val pi = sportPending(c, p, key, PendingIntent.FLAG_NO_CREATE) ?: return
        am.cancel(pi)
        // Cancelling the PendingIntent too means a later FLAG_NO_CREATE lookup for this key finds
        // nothing.
        pi.cancel()
    }

    /** Arms an exact alarm at the follow's start, or a one-minute window when exact alarms are denied. */
    fun scheduleSport(c: Context, p: String, f: FollowedSport) {
        val am = c.getSystemService(AlarmManager::class.java) ?: return
        val pi = sportPending(c, p, f.key, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        // RTC_WAKEUP takes wall-clock milliseconds, so startS in seconds is scaled by 1000.
        val atMs = f.startS * 1000
        // Failures are swallowed, and the follow then has no alarm until the next resync or
        // refresh.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                // The alarm may arrive up to 60 seconds after the start. fireSport posts for
                // anything from 60 seconds before the start onward.
                am.setWindow(AlarmManager.RTC_WAKEUP, atMs, 60_000L, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
            }
        }
    }

    private fun notificationsAllowed(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            androidx.core.content.ContextCompat.checkSelfPermission(c, android.Manifest.permission.POST_NOTIFICATIONS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    fun post(c: Context, channelKey: String, text: String, sub: String, launch: Intent) {
        if (!notificationsAllowed(c)) return
        if (!NotificationManagerCompat.from(c).areNotificationsEnabled()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = c.getSystemService(NotificationManager::class.java)
            // The channel is created only when it is missing, so later posts leave its existing
            // settings alone.
            if (nm != null && nm.getNotificationChannel("melnerix_tray") == null) {
                nm.createNotificationChannel(
                    NotificationChannel("melnerix_tray", TrayLogic.NOTIF_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT))
            }
        }
        // The request code is the key's hash, so each notification keeps its own launch intent.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same key is posted again.
        val launchPi = PendingIntent.getActivity(c, channelKey.hashCode(),
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val built = NotificationCompat.Builder(c, "melnerix_tray")
            .setSmallIcon(R.drawable.ic_notify_bell).setContentTitle(text).setContentText(sub)
            .setAutoCancel(true).setContentIntent(launchPi)
            .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_EVENT)
            .build()
        // Using the same hash as the id means reposting a key replaces its earlier notification.
        runCatching { NotificationManagerCompat.from(c).notify(channelKey.hashCode(), built) }
    }

    /**
     * All sport alarms share request code 0. The data URI with the encoded profile and key is what
     * makes each follow's PendingIntent distinct, because extras are ignored when intents are
     * matched.
     */
    fun sportPending(c: Context, p: String, key: String, flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(c, 0,
            Intent(c, TrayAlarmReceiver::class.java).setAction("au.melnerix.tv.TRAY_SPORT")
                .setData(Uri.parse("melnerix-tray://sport/${Uri.encode(p)}/${Uri.encode(key)}"))
                .putExtra("profile", p).putExtra("key", key),
            flags or PendingIntent.FLAG_IMMUTABLE)

    /** Launch intent for a tapped Sports notification. */
    fun sportIntent(c: Context, f: FollowedSport): Intent =
        Intent(c, IptvActivity::class.java)
            .putExtra("iptv_sport_event", TrayLogic.followToJson(f).toString())

    /** Launch intent for a tapped Premium notification. */
    fun premiumIntent(c: Context, r: PremiumRef): Intent =
        Intent(c, OnDemandActivity::class.java)
            .putExtra("od_open_tmdb_id", r.tmdbId)
            .putExtra("od_open_media_type", r.mediaType)
            .putExtra("od_open_title", r.title)
            .putExtra("od_open_poster", r.posterPath)
}
