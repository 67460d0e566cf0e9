package au.melnerix.tv

/** Why a channel stands where it does; [tag] is its short label. */
sealed interface IptvReason {
    val tag: String

    /** Placed by the user's own choice. */
    data class ByYou(val shown: Boolean) : IptvReason {
        /**
         * The label stays the same whatever shown is.
         */
        override val tag get() = "by you"
    }

    /** Placed by [language], which is also the tag. */
    data class Language(val language: String, val shown: Boolean) : IptvReason {
        /**
         * An empty language gives an empty tag, like Special.
         */
        override val tag get() = language
    }

    /** Special placement, with an empty tag. */
    data object Special : IptvReason {
        override val tag get() = ""
    }
}
