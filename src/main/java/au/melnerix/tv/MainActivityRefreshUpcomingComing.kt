package au.melnerix.tv

/** Coming Soon for the channel rows, only if they include it.
 *  Any fetch failure gives an empty list. */
internal suspend fun MainActivity.loadComingByChannel(prefs: HomePrefs): List<OdItem> {
    // Skips the fetch entirely when the rows leave out "coming".
    if ("coming" !in prefs.channelRows) return emptyList()
    return try {
        // Same fetch as the showcase's, and each caller asks separately.
        OnDemandClient.comingSoon()
    } catch (e: Throwable) {
        emptyList()
    }
}

/** Coming Soon for the showcase, only if it is turned on.
 *  Any fetch failure gives an empty list. */
internal suspend fun MainActivity.loadComingByShowcase(prefs: HomePrefs): List<OdItem> {
    if (!prefs.showcaseComing) return emptyList()
    return try {
        OnDemandClient.comingSoon()
    } catch (e: Throwable) {
        emptyList()
    }
}
