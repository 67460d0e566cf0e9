package au.melnerix.tv.tv2

/** Where focus is in the avatar picker: the tab strip, the search keys (Search tab) or the avatar grid. */
enum class AvatarZone { Tabs, Keys, Grid }
