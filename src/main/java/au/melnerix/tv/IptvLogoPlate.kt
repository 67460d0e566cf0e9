package au.melnerix.tv

import kotlin.math.pow

/**
 * Whether a channel logo needs a plate behind it, per logo url; IptvBrowserLambda's logo body
 * fills it and reads it while holding its lock.
 */
val iptvLogoPlateCache = HashMap<String, Boolean>()

/** An sRGB channel ([c], 0 to 1) in linear light, for the logo's relative luminance. */
fun iptvNeedsLogoPlateLinear(c: Double): Double =
    if (c <= 0.04045) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
