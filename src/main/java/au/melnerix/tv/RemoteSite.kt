/*
 * Holds a site's name and URL, with an image that may be null.
 */
package au.melnerix.tv

data class RemoteSite(val name: String, val url: String, val image: String?)
