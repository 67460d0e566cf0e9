package au.melnerix.tv

/** A meta lookup result plus whether that lookup has finished. */
internal data class OdMetaLook(
    val meta: OdMeta?,
    val settled: Boolean,
)
