package au.melnerix.tv

import java.util.ArrayList

/** One row on the title page. */
sealed class OdDetailRow {
    /**
     * Unlike the other rows, Seasons takes a java.util.ArrayList rather than a read-only List.
     */
    data class Seasons(val seasons: ArrayList<OdSeason>) : OdDetailRow()
    data class Episodes(val episodes: List<OdEpisode>) : OdDetailRow()
    data class Cast(val cast: List<OdCastMember>) : OdDetailRow()
    data class Similar(val items: List<OdItem>) : OdDetailRow()
    data class Action(val button: OdHeroButton) : OdDetailRow()
}

/** The buttons of the title page's action row. */
enum class OdHeroButton { Play, MyList, Remind, Trailer, Episodes, Cast }

/** How many cells the row has across (an action row is one button); at least one, so a cursor can be clamped to it. */
fun OdDetailRow.odDetailRowWidth(): Int = when (this) {
    is OdDetailRow.Seasons -> seasons.size
    is OdDetailRow.Episodes -> episodes.size
    is OdDetailRow.Cast -> cast.size
    is OdDetailRow.Similar -> items.size
    is OdDetailRow.Action -> 1
}.coerceAtLeast(1)
