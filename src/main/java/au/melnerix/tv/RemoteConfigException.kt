package au.melnerix.tv

/** Raised when a config relay request fails. */
class RemoteConfigException(message: String) : Exception(message)
