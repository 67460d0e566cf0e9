package au.melnerix.tv.tv2

/** A named colour scheme together with its customisation. */
data class Tv2Scheme(val name: String, val custom: Tv2Custom)
