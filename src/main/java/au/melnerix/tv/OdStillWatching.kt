/*
 * The choices for when to ask about still watching: after some episodes, after an idle time, or
 * never, each with an id.
 */
package au.melnerix.tv

sealed class OdStillWatching(@JvmField val id: String) {

    class Episodes(@JvmField val count: Int) : OdStillWatching("ep$count")

    /**
     * The id counts whole minutes: 5400000 ms gives "idle90m".
     */
    class Idle(@JvmField val ms: Long) : OdStillWatching("idle" + (ms / 60000) + "m")

    /**
     * Single shared instance with id "never".
     */
    object Never : OdStillWatching("never")

    companion object {
        @JvmField
        val CHOICES: List<OdStillWatching> = listOf(Episodes(1), Episodes(2), Episodes(3), Episodes(5),
            Idle(3600000L), Idle(5400000L), Idle(7200000L), Idle(10800000L), Never)

        /**
         * Episodes(3), id "ep3".
         */
        @JvmField
        val DEFAULT: OdStillWatching = CHOICES[2]
    }
}
