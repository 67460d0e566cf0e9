package au.melnerix.tv

/** A cast member with their headshot. */
data class OdCastMember(val id: Int, val name: String, val character: String?, val profilePath: String?)
