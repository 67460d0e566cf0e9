package au.melnerix.tv

/** What each back-stack entry is. Person pages sit on the same stack as titles. */
sealed class OdBackEntry {
    /**
     * season is nullable, so a title entry can exist without one.
     */
    data class Title(val item: OdItem, val season: Int?) : OdBackEntry()
    data class Person(val member: OdCastMember) : OdBackEntry()
}
