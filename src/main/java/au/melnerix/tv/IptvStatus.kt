/*
 * Holds an immutable snapshot of IPTV status: setup, channel count, refresh times, errors,
 * connection limit and logins.
 */
package au.melnerix.tv

data class IptvStatus(
    @JvmField val configured: Boolean,
    @JvmField val label: String?,
    @JvmField val channelCount: Int,
    @JvmField val updatedAt: Long?,
    @JvmField val guideUpdatedAt: Long?,
    @JvmField val expires: Long?,
    @JvmField val refreshing: Boolean,
    @JvmField val error: String?,
    @JvmField val guideError: String?,
    @JvmField val maxConnections: Int?,
    @JvmField val logins: List<IptvLoginInfo>,
)
