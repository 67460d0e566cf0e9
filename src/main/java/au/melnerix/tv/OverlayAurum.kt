package au.melnerix.tv

/** The old looks' overlays; callers dispatch on the ordinal, so the order matters. */
enum class OverlayAurum { None, List, Guide, Settings, Categories, Link, Search }

enum class OverlayClassic { None, List, Guide, Settings, Categories, Link, Search }
