package au.melnerix.tv

import android.os.SystemClock
import java.io.IOException
import java.net.URLEncoder
import org.json.JSONObject

object RetroTvClient {
    /**
     * serverClock − localClock (ms), estimated from replies that carry serverTime.
     * 0 until the first such reply.
     */
    @JvmField
    @Volatile
    var clockOffsetMs: Long = 0

    suspend fun guide(hours: Int): RetroGuide {
        val obj = get("/api/retrotv/guide?hours=$hours", GUIDE_TIMEOUT)
        val arr = obj.optJSONArray("channels")
        // A missing "channels" array gives an empty guide. Entries that are not objects, or that
        // have a blank id, are dropped.
        val channels = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            val c = arr!!.optJSONObject(i) ?: return@mapNotNull null
            val pr = c.optJSONArray("programmes")
            // Programmes with durationMs of zero or less are left out of the channel.
            // RetroChannel is a Java class: arguments by position (number, id, name, blurb, icon,
            // rewind, ready, tapes, hours, programmes).
            RetroChannel(
                c.optInt("number"),
                c.optString("id").ifBlank { return@mapNotNull null },
                c.optString("name"),
                c.optString("blurb"),
                c.optString("icon"),
                c.optBoolean("rewind"),
                c.optBoolean("ready"),
                c.optInt("tapes"),
                c.optInt("hours"),
                ArrayList((0 until (pr?.length() ?: 0)).mapNotNull { j ->
                    pr!!.optJSONObject(j)?.let(::parseProg)
                }.filter { it.durationMs > 0 }),
            )
        }
        return RetroGuide(ArrayList(channels), obj.optLong("from"), obj.optLong("to"))
    }

    /**
     * A missing or non-positive year becomes null. Other missing fields fall back to "" or 0.
     */
    @JvmStatic
    fun parseProg(obj: JSONObject): RetroProg = RetroProg(
        title = obj.optString("title"),
        year = obj.optInt("year", 0).takeIf { it > 0 },
        desc = obj.optString("desc"),
        startsAt = obj.optLong("startsAt"),
        durationMs = obj.optLong("durationMs"),
    )

    @Throws(IOException::class)
    suspend fun now(channelId: String): RetroNow {
        // The id is encoded so that it fills exactly one path segment.
        val enc = URLEncoder.encode(channelId, "UTF-8")
        val obj = get("/api/retrotv/channels/$enc/now", NOW_TIMEOUT)
        val next = obj.optJSONArray("next")
        val bump = obj.optBoolean("bump")
        val url = obj.optString("url").ifBlank { null }
        // A bump reply may come without a URL; anything else needs one.
        if (url == null && !bump) throw IOException("Nothing to play")
        return RetroNow(
            channelId = channelId, bump = bump,
            title = obj.optString("title"), year = obj.optInt("year", 0).takeIf { it > 0 },
            desc = obj.optString("desc"), url = url,
            offsetMs = obj.optLong("offsetMs"), durationMs = obj.optLong("durationMs"),
            startsAt = obj.optLong("startsAt"), endsAt = obj.optLong("endsAt"),
            next = (0 until (next?.length() ?: 0)).mapNotNull { i ->
                next!!.optJSONObject(i)?.let(::parseProg)
            },
            videoId = obj.optString("archiveId").ifBlank { null },
        )
    }

    suspend fun get(path: String, timeoutMs: Int): JSONObject {
        val t0 = SystemClock.elapsedRealtime()
        val obj = ConfigHttp.request("GET", path, null, timeoutMs, ::ex)
        // Refine clockOffsetMs from serverTime, assuming it was taken halfway through the round trip.
        val rtt = SystemClock.elapsedRealtime() - t0
        val serverTime = obj.optLong("serverTime")
        // Replies with a round trip of 3 s or more leave the offset unchanged, since the halfway
        // guess gets too rough. Example: serverTime 10000, local clock 10400, rtt 200 gives 10000
        // − (10400 − 100) = −300.
        if (serverTime > 0 && rtt < 3000) clockOffsetMs = serverTime - (System.currentTimeMillis() - rtt / 2)
        return obj
    }

    private fun ex(message: String): IOException = IOException(message)

    private const val GUIDE_TIMEOUT = 15000
    private const val NOW_TIMEOUT = 40000
}
