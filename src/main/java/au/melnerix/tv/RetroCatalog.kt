package au.melnerix.tv

import android.view.KeyEvent

/**
 * The systems the arcade plays and the file kinds it accepts. The one system is the Atari of the
 * arcade's title ("Atari Arcade"), whose console switches are the Reset and Select of its Back menu.
 */
object RetroCatalog {
    val SYSTEMS: List<RetroSystem> = listOf(
        // Buttons: name to the pad key the core reads, the first being the one OK presses; the
        // switches are buttons of the console, not of the joystick.
        RetroSystem("atari", "Atari 2600", setOf("a26", "bin"), "stella2014",
            linkedMapOf("Fire" to KeyEvent.KEYCODE_BUTTON_A, "Reset" to KeyEvent.KEYCODE_BUTTON_START,
                "Select" to KeyEvent.KEYCODE_BUTTON_SELECT),
            listOf("Reset", "Select")),
    )

    /** ROMs packed in an archive, accepted in every system folder. */
    val ARCHIVE_EXTENSIONS = setOf("zip")

    /** Cover images beside a ROM, in the order they are looked for. */
    val IMAGE_EXTENSIONS = listOf("png", "jpg", "jpeg", "webp")
}
