package au.melnerix.tv


/** What one side hands over on return: its surface and, if any, a snapshot. */
class IptvReturn(val surface: IptvSurface, val snap: MergedDispatcher?)
