/*
 * Holds an audio track's language and label, either of which may be null.
 */
package au.melnerix.tv

internal data class OdAudioTrackInfo(val language: String?, val label: String?)
