package au.melnerix.tv

import org.json.JSONObject

/** Where a title's scrub sheets come from: the OD API's /scrub endpoint. */
internal object ScrubSource {
    /** Asks for [key]'s sheets (for generation [gen]) and returns the manifest so far; null when the title has none. */
    suspend fun want(key: String, gen: Long): OdScrubManifest? =
        OnDemandClient.scrubRequest("POST", "/scrub/" + ConfigHttp.enc(key), JSONObject().put("gen", gen))
}
