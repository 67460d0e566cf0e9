package au.melnerix.tv.tv2

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import au.melnerix.tv.ConfigHttp
import org.json.JSONArray
import org.json.JSONObject

/** Loads the avatar gallery and resolves each user's chosen avatar. */
object ProfileAvatars {
    /**
     * Pairs the fetch time in milliseconds with the gallery, and is volatile so a write from one
     * thread is seen by the others. The offline fallback never sets it, so the next call tries the
     * server again.
     */
    @Volatile
    var galleryCache: Pair<Long, AvatarGallery>? = null

    val PLAIN_CATEGORY = AvatarCategory("plain", "Plain")

    val LETTER = AvatarChoice("letter", "Letter", "plain")

    val PLAIN_CHOICES: List<AvatarChoice> = listOf(LETTER) + listOf(
        "Blue" to 0xFF2B5FD9L,
        "Yellow" to 0xFFE5B80BL,
        "Red" to 0xFFD22F27L,
        "Green" to 0xFF2E9E5BL,
        "Purple" to 0xFF8E44ADL,
        "Pink" to 0xFFE84393L,
        "Orange" to 0xFFE67E22L,
        "Teal" to 0xFF16A085L,
        "Sky" to 0xFF3DC8FFL,
        "Slate" to 0xFF4A5568L,
        "Gold" to 0xFFC9A227L,
    ).map { (name, colour) ->
        AvatarChoice("colour-" + name.lowercase(), name, "plain", colour = colour)
    }

    /**
     * Bumping this makes every composable that called get() recompose, because the chosen map
     * itself is not observable state.
     */
    var version by mutableIntStateOf(0)

    /**
     * Keyed by trimmed, lowercased username and guarded by synchronizing on itself.
     */
    val chosen = HashMap<String, AvatarChoice?>()

    /** The user's stored avatar, or null when they have none (callers show
     *  the generated initial instead). Reads [version] so composition
     *  recomposes when it changes. */
    fun get(context: Context, username: String): AvatarChoice? {
        version // observe so callers recompose when choices change
        // Trimming and lowercasing lets " Ann" and "ann" share one stored entry.
        val name = username.trim().lowercase()
        if (name.isEmpty()) return null
        return synchronized(chosen) {
            // A cached null counts as a miss, so users with no avatar re-read preferences on every
            // call.
            chosen[name] ?: run {
                val entry = context.getSharedPreferences("profile_avatars", Context.MODE_PRIVATE)
                    .getString(name, null)
                // A missing or unparsable entry gives null instead of throwing.
                val stored = entry?.let { runCatching { fromJson(JSONObject(it)) }.getOrNull() }
                // A choice with neither path nor colour, such as LETTER, resolves to null, so
                // callers draw the initial.
                val resolved = stored?.takeIf { it.path != null || it.colour != null }
                chosen[name] = resolved
                resolved
            }
        }
    }

    /** Reads a stored choice (the JSON [toJson] writes under profile_avatars.<username>). */
    fun fromJson(o: JSONObject): AvatarChoice = AvatarChoice(
        o.getString("id"),
        o.optString("label").ifBlank { o.getString("id") },
        o.optString("category"),
        o.optString("path").takeIf { o.has("path") && !o.isNull("path") && it.isNotBlank() },
        o.optBoolean("backdrop"),
        o.optDouble("focusX", 0.5).toFloat(),
        o.optDouble("focusY", 0.5).toFloat(),
        o.optDouble("zoom", 1.0).toFloat(),
        if (o.has("colour") && !o.isNull("colour")) o.getLong("colour") else null,
        o.optString("show").takeIf { o.has("show") && !o.isNull("show") && it.isNotBlank() },
    )

    /** A choice as stored under profile_avatars.<username>; [fromJson] reads it back. */
    fun toJson(c: AvatarChoice): JSONObject = JSONObject()
        .put("id", c.id).put("label", c.label).put("category", c.category)
        .put("path", c.path ?: JSONObject.NULL).put("backdrop", c.backdrop)
        .put("focusX", c.focusX.toDouble()).put("focusY", c.focusY.toDouble()).put("zoom", c.zoom.toDouble())
        .put("colour", c.colour ?: JSONObject.NULL).put("show", c.show ?: JSONObject.NULL)

    /** Stores [choice] as [username]'s avatar (same trimmed, lower-cased key as [get]) and bumps [version] so
     *  everything showing it recomposes. */
    fun set(context: Context, username: String, choice: AvatarChoice) {
        val name = username.trim().lowercase()
        if (name.isEmpty()) return
        context.getSharedPreferences("profile_avatars", Context.MODE_PRIVATE).edit()
            .putString(name, toJson(choice).toString()).apply()
        // Same rule as get: a choice with neither path nor colour (LETTER) reads as none.
        synchronized(chosen) { chosen[name] = choice.takeIf { it.path != null || it.colour != null } }
        version++
    }

    /** Parses the server's gallery; only categories that hold at least one
     *  valid avatar are kept. */
    fun parseGallery(json: JSONObject): AvatarGallery {
        val categoryArray = json.optJSONArray("categories") ?: JSONArray()
        val categories = (0 until categoryArray.length()).mapNotNull { i ->
            val obj = categoryArray.optJSONObject(i) ?: return@mapNotNull null
            val id = obj.optString("id")
            val label = obj.optString("label")
            // "plain" is built in and never comes from the server
            if (id.isBlank() || label.isBlank() || id == "plain") null else AvatarCategory(id, label)
        }
        val categoryIds = categories.map { it.id }.toSet()
        val avatarArray = json.optJSONArray("avatars") ?: JSONArray()
        val avatars = (0 until avatarArray.length()).mapNotNull { i ->
            val obj = avatarArray.optJSONObject(i) ?: return@mapNotNull null
            val path = obj.optString("path")
            val focus = obj.optJSONObject("focus") ?: JSONObject()
            // Only avatars with an absolute path, a non-blank id and a kept category survive, so
            // none can land in the built-in "plain" category.
            if (!path.startsWith("/") || obj.optString("id").isBlank() ||
                obj.optString("category") !in categoryIds
            ) return@mapNotNull null
            // The null check stops an explicit JSON null from becoming the text "null".
            val show = obj.optString("show")
                .takeIf { obj.has("show") && !obj.isNull("show") && it.isNotBlank() }
            AvatarChoice(
                obj.getString("id"),
                obj.optString("label").ifBlank { obj.getString("id") },
                obj.getString("category"),
                path,
                obj.optString("image") == "backdrop",
                focus.optDouble("x", 0.5).toFloat().coerceIn(0f, 1f),
                focus.optDouble("y", 0.5).toFloat().coerceIn(0f, 1f),
                focus.optDouble("zoom", 1.0).toFloat().coerceIn(1f, 12f),
                null,
                show,
            )
        }
        // Categories left with no valid avatar are dropped.
        val usedCategories = avatars.map { it.category }.toSet()
        return AvatarGallery(categories.filter { it.id in usedCategories }, avatars)
    }

    /** The avatar gallery, fetched from the server and saved for offline use. */
    suspend fun gallery(context: Context): AvatarGallery {
        // Reuse the gallery for half an hour
        galleryCache?.let { (fetchedAt, cached) ->
            if (System.currentTimeMillis() - fetchedAt < 1800000L) return cached
        }
        val prefs = context.getSharedPreferences("profile_avatars", Context.MODE_PRIVATE)
        val fresh = try {
            // The request times out after 20000 ms, that is 20 seconds.
            ConfigHttp.request("GET", "/api/avatars", null, 20000, ::AvatarException)
        } catch (e: Exception) {
            // Offline: fall back to the last gallery saved
            return prefs.getString("_gallery", null)
                ?.let { runCatching { parseGallery(JSONObject(it)) }.getOrNull() }
                ?: throw e
        }
        val gallery = parseGallery(fresh)
        // The raw server JSON is saved, so the offline copy goes through the same parsing rules.
        prefs.edit().putString("_gallery", fresh.toString()).apply()
        galleryCache = System.currentTimeMillis() to gallery
        return gallery
    }
}
