package au.melnerix.tv.tv2

/**
 * The base skins, in the order the quick panel cycles them (Tv2.skinLabel names them); stored by
 * name under tv2_theme_prefs.skin_v2.
 */
enum class Tv2Skin { MODERN, RETRO, ORBITAL, WEED, NETFLIX }
