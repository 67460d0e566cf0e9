package au.melnerix.tv

/** How a title's lettered wordmark is drawn when it has no logo art: the standard look or the Kids look. */
enum class OdWordmarkStyle { Standard, Kids }
