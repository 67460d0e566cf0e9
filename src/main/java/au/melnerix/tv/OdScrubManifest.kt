package au.melnerix.tv

import org.json.JSONArray
import org.json.JSONObject

/**
 * A scrub-thumbnail sprite manifest: frame grid and timing, plus the URL of each sprite sheet.
 */
data class OdScrubManifest(
    val intervalMs: Long,
    val cols: Int,
    val rows: Int,
    val frameWidth: Int,
    val frameHeight: Int,
    val durationMs: Long,
    /** Sprite sheet URLs in order; a null entry is written as JSON null. */
    val sheets: List<String?>,
    val complete: Boolean,
    val making: Boolean
) {
    fun toJson(): JSONObject {
        val sheetsJson = JSONArray()
        for ((i, url) in sheets.withIndex()) {
            // Null slots stay as JSON null so each present sheet's array position equals its
            // index: [a, null, c] writes c with index 2 at position 2.
            if (url != null) sheetsJson.put(JSONObject().put("index", i).put("url", url))
            else sheetsJson.put(JSONObject.NULL)
        }
        return JSONObject()
            .put("intervalMs", intervalMs)
            .put("cols", cols)
            .put("rows", rows)
            .put("frameWidth", frameWidth)
            .put("frameHeight", frameHeight)
            .put("durationMs", durationMs)
            .put("sheets", sheetsJson)
            .put("complete", complete)
            .put("making", making)
    }
}
