/*
 * Names an audio track; its language may be null but its name may not.
 */
package au.melnerix.tv

data class OdAudioTrackName(val language: String?, val name: String)
