package au.melnerix.tv

import okhttp3.Dispatcher

/** What one side hands over on return: its surface and, if any, a snapshot. */
class IptvReturn(val surface: IptvSurface, val snap: Dispatcher?)
