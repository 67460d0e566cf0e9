package au.melnerix.tv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

object RemoteConfigRepository {
    @JvmField @Volatile var lastCheckOk = false       // true only after a successful version check this session
    @JvmField @Volatile var lastNewerInfo: UpdateInfo? = null

    /** Tile ids, in display order. */
    @JvmField val ALL_TILE_IDS = listOf("liveEvents", "youtube", "iptv", "retrotv", "ondemand", "folder:games")

    /**
     * Builds each tile's open state in ALL_TILE_IDS order. A tile closes only when its feature is
     * off in OdFocus.features, or when a logged-in user's stored tile_access_json sets that
     * feature false; anything missing counts as open.
     */
    @JvmStatic
    fun tileAccess(context: Context): LinkedHashMap<String, Boolean> {
        val features = OdFocus.features(context)
        val json = context.getSharedPreferences("remote_config_prefs", Context.MODE_PRIVATE)
            .getString("tile_access_json", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        // Read the live session directly via prefs.
        val sp = context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE)
        val su = sp.getString("server_url", null)
        val token = sp.getString("token", null)
        val uid = sp.getString("user_id", null)
        val name = sp.getString("name", null)
        // A session exists only when all four account values are stored; any null means logged
        // out, so account flags are ignored.
        val session = if (su != null && token != null && uid != null && name != null) {
            MelnerixSession(su, token, uid, name)
        } else null
        val loggedIn = session != null
        // feature -> tile it gates; features without a tile are skipped. Account flags only apply when logged in.
        val tileToAccess = MelnerixFeatures.ALL.mapNotNull { feature ->
            val tile = when (feature) {
                "arcade" -> "folder:games"
                "youtube" -> "youtube"
                "premium" -> "ondemand"
                "live" -> "iptv"
                "retrotv" -> "retrotv"
                else -> null
            } ?: return@mapNotNull null
            val featureA = features?.get(feature) ?: true                      // unknown/unfetched → open
            val accountA = if (!loggedIn || json == null) true else json.optBoolean(feature, true)
            tile to (featureA && accountA)
        }.toMap()
        val access = LinkedHashMap<String, Boolean>()
        // No feature maps to liveEvents, so it is always true; filling in ALL_TILE_IDS order keeps
        // display order in the LinkedHashMap.
        for (tile in ALL_TILE_IDS) access[tile] = tileToAccess[tile] ?: true
        return access
    }

    /**
     * Rebuilds the whole map on every call; an unknown tile id is allowed.
     */
    @JvmStatic
    fun isTileAllowed(context: Context, tileId: String): Boolean = tileAccess(context)[tileId] ?: true

    /** Lightweight update check. On failure lastCheckOk is cleared and only the info of an update that
     *  is already required is returned. */
    suspend fun checkUpdate(): UpdateInfo? {
        val cfg: UpdateInfo = try {
            withContext(Dispatchers.IO) { RemoteConfigClient.fetchLatestVersion() }
        } catch (_: Exception) {
            lastCheckOk = false
            // While an update is required, the last known newer info is still returned after a
            // failed fetch.
            return if (UpdateGate.state.updateRequired) lastNewerInfo else null
        }
        // A version code of zero or less counts as a failed check, so the gate and the cached
        // version code stay unchanged.
        val ok = cfg.versionCode > 0
        lastCheckOk = ok
        val gate = UpdateGate.state
        val versionCode = cfg.versionCode
        if (ok && versionCode > 0) {
            gate.updateRequired = UpdateGate.decide(versionCode, true)
        }

        // Cache the latest server version code.
        if (ok && cfg.versionCode > 0) {
            MelnerixApplication.appContext.applicationContext
                .getSharedPreferences("update_lock", Context.MODE_PRIVATE)
                .edit().putInt("latest_version_code", cfg.versionCode).apply()
        }

        return if (!ok) {
            if (gate.updateRequired) lastNewerInfo else null
        } else {
            val newerLatest = cfg.versionCode > 2
            lastNewerInfo = if (newerLatest) cfg else null   // clear the "newer latest" signal when not newer
            if (newerLatest) cfg else null
        }
    }

    /** Full sync: sites, tile access and the maintenance message from the remote config. */
    suspend fun syncAndApply(context: Context) {
        // Only with a live session, read directly via prefs.
        val sp = context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE)
        val su = sp.getString("server_url", null)
        val token = sp.getString("token", null)
        val uid = sp.getString("user_id", null)
        val name = sp.getString("name", null)
        val session = if (su != null && token != null && uid != null && name != null) {
            MelnerixSession(su, token, uid, name)
        } else null
        // Runs before the config fetch, so it starts even when that fetch fails.
        if (session != null) {
            withContext(Dispatchers.IO) { ServerAssets.startPairing(context) }
        }
        val cfg: RemoteConfig = try {
            withContext(Dispatchers.IO) { RemoteConfigClient.fetch() }
        } catch (_: Exception) { return }   // best-effort; local data is left untouched on failure

        // Empty list: keep the existing sites.
        if (cfg.sites.isNotEmpty()) {
            // Keep-ids merge: reuse the existing site id when (name,url) matches; all other fields come
            // from the remote payload.
            val existing = load(context)
            // Sites missing from the remote list are dropped. Existing [id 1: (n, u)] with remote
            // [(n, u), (m, v)] gives [id 1, new random id].
            val merged = cfg.sites.map { remote ->
                val match = existing.firstOrNull { it.name == remote.name && it.url == remote.url }
                Site(match?.id ?: UUID.randomUUID().toString(), remote.name, remote.url, remote.image)
            }
            // Save only when the merge changed the list.
            if (merged != existing) save(context, merged)
        }
        // An empty tiles map keeps the stored flags.
        if (cfg.tiles.isNotEmpty()) {
            val json = JSONObject(cfg.tiles.mapValues { (_, v) -> v as Any })
            context.getSharedPreferences("remote_config_prefs", Context.MODE_PRIVATE)
                .edit().putString("tile_access_json", json.toString()).apply()
        }
        // A blank maintenance message clears the stored one.
        val mxp = context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE)
        // Null or whitespace becomes null, and putString with null removes the key.
        val want = cfg.maintenanceMessage?.trim().orEmpty().ifBlank { null }
        mxp.edit().putString("maintenance", want).apply()
        context.getSharedPreferences("remote_config_prefs", Context.MODE_PRIVATE)
            .edit().putString("last_sync_at", cfg.updatedAt).apply()
        // Home and the open screens (TileGuard) read the tile access and the notice again.
        MelnerixAuth.changed()
    }
}
