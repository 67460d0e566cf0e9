package au.melnerix.tv

/** One card in the notification tray. */
data class TrayEntry(
    val id: String,
    val section: TraySection,
    val kind: TrayKind,
    val title: String,
    val detail: String,
    val countdown: String?,
    val live: Boolean,
    val unread: Boolean,
    val sport: FollowedSport?,
    val premium: PremiumRef?,
) {
    // Shorthand for a read entry in the upcoming section.
    constructor(
        id: String, kind: TrayKind, title: String, detail: String,
        countdown: String?, live: Boolean = false,
        sport: FollowedSport? = null, premium: PremiumRef? = null,
    ) : this(
        id, TraySection.UPCOMING, kind, title, detail,
        countdown, live, unread = false, sport, premium,
    )
}

/** Where a tray entry is listed: unread items (NEW), read ones (EARLIER), or coming games and titles. */
enum class TraySection(val label: String) { NEW("NEW"), EARLIER("EARLIER"), UPCOMING("COMING UP") }
