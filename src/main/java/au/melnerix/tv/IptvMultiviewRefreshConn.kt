/*
 * Fetches connection info, turning any thrown error into null.
 */
package au.melnerix.tv

internal suspend fun IptvMultiview.fetchConnectionsOrNull(): IptvConnections? = try { m.fetchConnections() } catch (_: Throwable) { null }
