/*
 * Value type for one channel. Data class equality and copy cover all ten fields.
 */
package au.melnerix.tv

data class IptvChannel(
    val id: String,
    val num: Int,
    val name: String,
    val group: String,
    val logo: String?,
    val url: String,
    val altUrl: String?,
    val hls: Boolean,
    val userAgent: String?,
    val referer: String?,
)
