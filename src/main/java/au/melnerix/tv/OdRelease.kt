/*
 * Decides whether a shelf counts as coming soon and turns an item's release text into an OdWhen,
 * then formats that as short or long day-and-month text. [of] first tries releaseDate as a plain
 * date, then as a timestamp converted into the given zone. Only if both fail does it read a
 * day-month badge, guessing the year from now. [short] and [long] index MONTHS by month - 1, so
 * they expect a month in 1..12.
 */
package au.melnerix.tv

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

object OdRelease {
    private val MONTHS = listOf("January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December") //0-based, for release text

    private val SHORT = MONTHS.map { it.take(3).uppercase() } //for date badges

    fun isComingSoon(shelf: OdShelf): Boolean {
        if(shelf.comingSoon) return true

        val kinds = setOf("coming", "coming-soon", "comingsoon", "upcoming")
        // Underscores become hyphens first, so 'COMING_SOON' matches 'coming-soon'.
        if(shelf.kind.lowercase().replace('_', '-') in kinds) return true

        return shelf.title.trim().equals("coming soon", ignoreCase = true)
    }

    /**
     * Resolve an item's release to a structure OdWhen.
     * Prefers [OdItem.releaseDate] ('YYYY-MM-DD', 'YYYY-MM-DDTHH:MM' with optional secs,
     * and either 'Z' or a '+HH:MM' / '-HHMM' offset suffix), falling back to a 'D MON' date in [OdItem.badge].
     * */
    fun of(item: OdItem, now: Calendar = Calendar.getInstance(), zone: TimeZone = TimeZone.getDefault()): OdWhen? {
        val s = item.releaseDate?.trim() ?: ""
        var o: OdWhen? = null

        Regex("^(\\d{4})-(\\d{2})-(\\d{2})$").find(s)?.let {
            val y = it.groupValues[1]
            val mo = it.groupValues[2]
            val d = it.groupValues[3]

            // An out-of-range month or day leaves o null, which sends control to the badge
            // fallback.
            o = OdWhen(y.toInt(), mo.toInt(), d.toInt()).takeIf { (mo.toInt() in 1..12 && d.toInt() in 1..31)}
        } ?: Regex("^(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.\\d+)?)?(Z|[+-]\\d{2}:?\\d{2})?$").find(s)?.let {
            val parts = it.groupValues

            val mo = parts[2].toInt()
            if(mo in 1..12) {
                val tz = parts[7]
                val off= if(tz == "" || tz == "Z") {
                    0
                }   else {
                    // The offset becomes signed minutes: '+05:30' gives '0530', which is 5*60+30 =
                    // 330, and '-0800' gives -480.
                    val h = tz.substring(1).replace(":", "")
                    (h.take(2).toInt() * 60 + h.drop(2).toInt()) * (if (tz[0] == '-') -1 else 1)
                }

                val dt = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                    clear();
                    set(parts[1].toInt(), parts[2].toInt() - 1, parts[3].toInt(), parts[4].toInt(), parts[5].toInt(), (parts[6].ifEmpty { "0" }.toInt()))
                }

                // Subtracting the offset gives the UTC instant, so 10:00+05:30 becomes 04:30 UTC.
                val inst = dt.timeInMillis - off  * 60_000L
                val c = Calendar.getInstance(zone).apply { timeInMillis = inst }
                // The zone abbreviation follows daylight time at the release instant, not at the
                // current time.
                val tzAbbr = zone.getDisplayName(zone.inDaylightTime(Date(inst)), TimeZone.SHORT, Locale.getDefault())

                o = OdWhen(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), tzAbbr)
            }
        }

        if(o == null) {
            //releaseDate missing or not parseable
            val badge = item.badge
            val nowY = now.get(Calendar.YEAR); val nowM = now.get(Calendar.MONTH)
            //Date badge, 13 JAN
            val match = "(\\d{1,2}) (JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC)\\b".toRegex().find(badge?.uppercase() ?: "")?.groupValues
            if(match != null) {
                val mo = SHORT.indexOf(match[2]) + 1
                // A month more than one behind the current month rolls over to next year; nowM is
                // 0-based, so in May (4) a JAN badge (1) becomes next year while MAR (3) stays
                // this year.
                val year = if (mo < nowM - 1) nowY + 1 else nowY
                return OdWhen(year, mo, match[1].toInt())
            }
            return null
        }

        return o
    }

    fun short(o: OdWhen):String{
        return "${o.day} ${MONTHS[o.month - 1].take(3)}"
    }
    fun long(o: OdWhen): String {
        var r = "${o.day} ${MONTHS[o.month - 1]}"

        o.hour?.let { h ->
            val h12 = if(h % 12 == 0) 12 else h % 12
            // Whole hours drop the minutes: 15:00 gives '3 pm' and 0:05 gives '12:05 am'.
            val ap = (if (o.minute == 0) "$h12" else "$h12:${o.minute.toString().padStart(2, '0')}") + if (h < 12) " am" else " pm"
            r += " at $ap${ o.zone?.let{ " $it"} ?: "" }"
        }
        return r
    }
}
