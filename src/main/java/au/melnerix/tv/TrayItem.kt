package au.melnerix.tv

/** One row in the notification tray. [read] defaults to false (unread). */
data class TrayItem(
    val id: String,
    val kind: TrayKind,
    val title: String,
    val body: String,
    val createdAtMs: Long,
    val read: Boolean = false,
    val sport: FollowedSport? = null,
    val premium: PremiumRef? = null,
)

/** What a tray item is about: a new release, a followed game, a Premium title, an app update. */
enum class TrayKind { NEW, SPORT, PREMIUM, UPDATE }
