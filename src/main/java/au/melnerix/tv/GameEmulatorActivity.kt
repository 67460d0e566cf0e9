package au.melnerix.tv

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import au.melnerix.tv.tv2.Tv2
import com.swordfish.libretrodroid.GLRetroView
import com.swordfish.libretrodroid.GLRetroViewData
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Hosts a libretro core for one game (extras [EXTRA_CORE], [EXTRA_ROM], [EXTRA_TITLE], [EXTRA_SYSTEM]) in
 * LibretroDroid's GLRetroView. The remote is the pad: the D-pad is the joystick, OK the system's first button; BACK
 * opens the menu of the console switches (Reset, Select) and Quit. A core or game that fails to load reports
 * "Couldn't start <title>" and closes.
 */
class GameEmulatorActivity : ComponentActivity() {
    /** The "BACK for Reset, Select and Quit" hint; hidden 4 s after the game starts. */
    var showHint by mutableStateOf(true)

    /** Bumped for each start, so delayed commands of an earlier start are dropped. */
    var gen = 0

    /** The Back menu's focused row (the switches, then Quit), or -1 while it is closed. */
    var menu by mutableIntStateOf(-1)

    private lateinit var system: RetroSystem
    private lateinit var retroView: GLRetroView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        system = RetroCatalog.SYSTEMS.firstOrNull { it.key == intent.getStringExtra(EXTRA_SYSTEM) } ?: RetroCatalog.SYSTEMS.first()
        retroView = GLRetroView(this, GLRetroViewData(this).apply {
            coreFilePath = intent.getStringExtra(EXTRA_CORE)
            gameFilePath = intent.getStringExtra(EXTRA_ROM)
        })
        lifecycle.addObserver(retroView)
        gen++
        lifecycleScope.launch { retroView.getGLRetroErrors().first(); MainActivityOnCreate11(4, this@GameEmulatorActivity).emit(null) }
        // A tap of the first switch (Reset) once the core runs, which starts most Atari games.
        lifecycleScope.launch { IptvStreamBeginTask(2, gen, this@GameEmulatorActivity).invoke() }
        lifecycleScope.launch { TuneSuspendLambda_9(this@GameEmulatorActivity).invoke(this) }
        val rows = system.switches.map { it as String } + "Quit"
        setContent {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                AndroidView({ retroView }, Modifier.fillMaxSize())
                if (showHint && menu < 0) Text("BACK for Reset, Select and Quit", color = Tv2.textAlpha(62), fontSize = 16.sp,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp))
                if (menu >= 0) Column(Modifier.align(Alignment.Center).width(280.dp)
                    .background(Tv2.palette.tileBottom, RoundedCornerShape(12.dp)).padding(12.dp)) {
                    Text(title.toString(), color = Tv2.palette.accent300, fontSize = 14.sp, modifier = Modifier.padding(8.dp))
                    rows.forEachIndexed { i, label ->
                        Text(label, color = if (i == menu) Tv2.palette.bg else Tv2.palette.text, fontSize = 20.sp,
                            modifier = Modifier.padding(vertical = 2.dp)
                                .background(if (i == menu) Tv2.palette.accent else Color.Transparent, RoundedCornerShape(8.dp))
                                .padding(horizontal = 16.dp, vertical = 8.dp))
                    }
                }
            }
        }
    }

    /** The pad key of the system's button [name]. */
    private fun button(name: Any?): Int = system.buttons[name] as Int

    /** Sends [cmd] (the key action: 0 down, 1 up) of the first switch to the running core, if [gen] is still the current start. */
    fun send(cmd: Int, gen: Int) {
        if (gen != this.gen) return
        retroView.sendKeyEvent(cmd, button(system.switches.first()))
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        val ok = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) menu = if (menu < 0) 0 else -1
            return true
        }
        if (menu < 0) {
            // The D-pad and the pad's own buttons go to the core as they are; OK is the first button.
            val pad = when {
                ok -> button(system.buttons.keys.first())
                code in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT || KeyEvent.isGamepadButton(code) -> code
                else -> return super.dispatchKeyEvent(event)
            }
            retroView.sendKeyEvent(event.action, pad)
            return true
        }
        if (event.action != KeyEvent.ACTION_DOWN) return true
        when {
            code == KeyEvent.KEYCODE_DPAD_UP -> menu = (menu - 1).coerceAtLeast(0)
            code == KeyEvent.KEYCODE_DPAD_DOWN -> menu = (menu + 1).coerceAtMost(system.switches.size)
            ok && menu == system.switches.size -> finish()
            ok -> {
                // A switch is pressed and let go, long enough for the core to read it in a frame.
                val key = button(system.switches[menu])
                menu = -1
                lifecycleScope.launch {
                    retroView.sendKeyEvent(KeyEvent.ACTION_DOWN, key)
                    delay(150)
                    retroView.sendKeyEvent(KeyEvent.ACTION_UP, key)
                }
            }
        }
        return true
    }

    companion object {
        const val EXTRA_CORE = "core"
        const val EXTRA_ROM = "rom"
        const val EXTRA_TITLE = "title"
        const val EXTRA_SYSTEM = "system"
    }
}
