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
