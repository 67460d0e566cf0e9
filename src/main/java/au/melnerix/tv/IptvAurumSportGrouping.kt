/*
 * Groups live events by their sport string for Kotlin's Grouping operations such as eachCount or
 * fold.
 */
package au.melnerix.tv

import kotlin.collections.Grouping

class IptvAurumSportGrouping(private val source: List<IptvLiveEvent>) : Grouping<IptvLiveEvent, String> {
override fun sourceIterator(): Iterator<IptvLiveEvent> {
    return source.iterator()
}

override fun keyOf(e: IptvLiveEvent): String {
    return e.sport
}
}
