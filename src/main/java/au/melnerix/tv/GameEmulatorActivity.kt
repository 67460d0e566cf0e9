package au.melnerix.tv

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Hosts a libretro core for one game (extras [EXTRA_CORE], [EXTRA_ROM], [EXTRA_TITLE]).
 * The emulator view (LibretroDroid's GLRetroView) is not on this build's class path, so no core can
 * run here: the activity reports "Couldn't start <title>" and closes, as it does when a core fails.
 */
class GameEmulatorActivity : ComponentActivity() {
    /** The "BACK for Reset, Select and Quit" hint; hidden 4 s after the game starts. */
    var showHint by mutableStateOf(true)

    /** Bumped for each start, so delayed commands of an earlier start are dropped. */
    var gen = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        gen++
        lifecycleScope.launch { MainActivityOnCreate11(4, this@GameEmulatorActivity).emit(null) }
    }

    /** Sends command [cmd] to the running core, if [gen] is still the current start. */
    fun send(cmd: Int, gen: Int) {
        if (gen != this.gen) return
        Log.w("GameEmulator", "command $cmd dropped: no core is running")
    }

    companion object {
        const val EXTRA_CORE = "core"
        const val EXTRA_ROM = "rom"
        const val EXTRA_TITLE = "title"
    }
}
