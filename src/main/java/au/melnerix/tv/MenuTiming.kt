package au.melnerix.tv

/*
 * Edge-pause timing shared by the menus' held-key stepping (OdFocus.menuStep): when a held key
 * reached the menu's edge ([since], 0 when not pausing) and when the last repeat came ([last]),
 * both in milliseconds of the monotonic clock.
 */
internal var since = 0L
internal var last = 0L
