package au.melnerix.tv

import android.content.Context
import android.content.Intent
import android.widget.Toast
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Boots arcade games in the emulator. */
object ArcadeAlign {
    /**
     * Puts [game]'s ROM on disk (a server ROM is downloaded, a bundled one copied out of the assets),
     * checks its system's core is installed, then starts [GameEmulatorActivity]. [onBooting] gets
     * false once the launch is handed over or has failed.
     */
    suspend fun launchFixed21(ctx: Context, game: RetroGame, onBooting: (Boolean) -> Unit) {
        try {
            val core = ServerCores.coreFile(ctx, game.system.core)
            if (!core.isFile) throw IOException("The ${game.system.label} core isn't installed")
            val rom = if (game.synced) ServerRoms.fetch(ctx, game.system.key, game.fileName)
            else withContext(Dispatchers.IO) {
                File(ctx.cacheDir, "roms/${game.fileName}").also { f ->
                    f.parentFile?.mkdirs()
                    ctx.assets.open(game.fileName).use { input -> f.outputStream().use { input.copyTo(it) } }
                }
            }
            ctx.startActivity(Intent(ctx, GameEmulatorActivity::class.java)
                .putExtra(GameEmulatorActivity.EXTRA_CORE, core.path)
                .putExtra(GameEmulatorActivity.EXTRA_ROM, rom.path)
                .putExtra(GameEmulatorActivity.EXTRA_TITLE, game.title)
                .putExtra(GameEmulatorActivity.EXTRA_SYSTEM, game.system.key))
        } catch (e: Exception) {
            Toast.makeText(ctx, e.message ?: "Couldn't start ${game.title}", Toast.LENGTH_LONG).show()
        } finally {
            onBooting(false)
        }
    }
}
