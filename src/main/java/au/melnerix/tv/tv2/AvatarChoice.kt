package au.melnerix.tv.tv2

/**
 * Avatar choice — a profile image with a name.
 *
 * When the choice has a TMDB [path], the image is loaded from [imageUrl].
 *
 * @param category the category label the choice is grouped under
 * @param path the TMDB poster/backdrop path, when the image is a TMDB still
 * @param backdrop true → fetch at the wide size instead of the poster size
 * @param colour flat colour behind the face
 * @param show optional show associated with the choice
 *
 * `focusX`/`focusY`/`zoom` describe the crop: the focus point (as fractions of
 * the image's width and height) and the zoom applied around it.
 */
data class AvatarChoice(
    val id: String,
    val label: String,
    val category: String,
    val path: String? = null,
    val backdrop: Boolean = false,
    val focusX: Float = 0.5f,
    val focusY: Float = 0.5f,
    val zoom: Float = 1f,
    /** Solid fill for colour faces, or `null` for none. */
    val colour: Long? = null,
    val show: String? = null,
) {
    /** Full poster/still URL, or null when there is no [path]. */
    val imageUrl: String?
        get() = path?.let {
            "https://image.tmdb.org/t/p/${if (backdrop) "w1280" else "w780"}$it"
        }
}
