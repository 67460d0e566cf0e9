package au.melnerix.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

// The arcade grid: every game found under assets/games/<system>, grouped by system.
// Systems without any game are left out.
internal class ArcadeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (guard(this)) return
        val assets = assets
        // A system folder that lists as null is treated as empty.
        val catalog = RetroCatalog.SYSTEMS.map { system ->
            val files = assets.list("games/${system.key}").orEmpty().toList()
            // Archives are accepted in every system folder, next to the system's own extensions.
            val roms = files.filter { file ->
                file.substringAfterLast('.', "").lowercase() in
                    (system.extensions + RetroCatalog.ARCHIVE_EXTENSIONS)
            }.map { file ->
                val base = file.substringBeforeLast('.')
                // A cover next to the file, any supported format.
                val cover = RetroCatalog.IMAGE_EXTENSIONS
                    .map { "$base.$it" }.firstOrNull { it in files }
                // "Super_Game (USA) [!]" becomes "Super Game". A name made only of tags, like
                // "(Demo)", strips to empty and keeps the base.
                RetroGame(
                    system,
                    // Bracketed tags and underscores are dropped from the title.
                    base.replace(Regex("""\s*[\(\[][^)\]]*[\)\]]"""), "")
                        .replace('_', ' ').trim().ifEmpty { base },
                    "games/${system.key}/$file",
                    cover?.let { "games/${system.key}/$it" },
                    false,
                )
            }.sortedBy { it.title.lowercase() }
            // toMap keeps RetroCatalog.SYSTEMS order, and empty systems were filtered out.
            system to roms
        }.filter { it.second.isNotEmpty() }.toMap()
        setContent { ArcadeScreen(catalog, onBack = ::finish) }
    }
}
