package au.melnerix.tv

/**
 * When built by RemoteConfigClient.fetch, updatedAt and maintenanceMessage are null, never blank.
 */
data class RemoteConfig(
    val sites: List<RemoteSite>,
    val updatedAt: String?,
    val tiles: Map<String, Boolean>,
    /**
     * Status message to show, or null when there is none.
     */
    val maintenanceMessage: String?,
)
