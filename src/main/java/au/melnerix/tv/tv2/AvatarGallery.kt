/*
 * Pairs two lists and derives equality, hashing and text from both, so two galleries match
 * only when both lists hold equal elements in the same order.
 */
package au.melnerix.tv.tv2

/** The server's avatar gallery: its categories and avatars (ProfileAvatars.parseGallery). */
data class AvatarGallery(val categories: List<AvatarCategory>, val avatars: List<AvatarChoice>)
