package au.melnerix.tv

/** Intro/recap window + where credits begin, in media time (ms). */
data class OdSegments(val intro: Pair<Long, Long?>?, val recap: Pair<Long, Long?>?, val creditsStartMs: Long?)
