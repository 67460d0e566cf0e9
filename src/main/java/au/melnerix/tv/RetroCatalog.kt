package au.melnerix.tv

/**
 * The systems the arcade plays and the file kinds it accepts. The one system is the Atari of the
 * arcade's title ("Atari Arcade"), whose console switches are the Reset and Select of its Back menu.
 */
object RetroCatalog {
    val SYSTEMS: List<RetroSystem> = listOf(
        RetroSystem("atari", "Atari 2600", setOf("a26", "bin"), "stella2014", LinkedHashMap<String, Int>(),
            listOf("Reset", "Select")),
    )

    /** ROMs packed in an archive, accepted in every system folder. */
    val ARCHIVE_EXTENSIONS = setOf("zip")

    /** Cover images beside a ROM, in the order they are looked for. */
    val IMAGE_EXTENSIONS = listOf("png", "jpg", "jpeg", "webp")
}
