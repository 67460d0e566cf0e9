package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle

/** The best Snake score over every mode, 0 when none is kept. */
fun snakeBestOfAll(prefs: SnakePrefs): Int = SnakeMode.entries.maxOf { prefs.best(it) }

/** The Snake widget on home: a mini snake and the best score; OK opens Snake. */
@Composable
fun SnakeWidget(visible: Boolean, kind: SlotKind, modifier: Modifier, onClick: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { SnakePrefs(context) }
    val best = remember { mutableStateOf(snakeBestOfAll(prefs)) }
    // Re-read on every resume, so a best set in the game shows on return to home.
    OdFocus.OnLifecycleEvent(Lifecycle.Event.ON_RESUME) { best.value = snakeBestOfAll(prefs) }
    WidgetFrame(visible, modifier, onClick) { SnakeWidgetFrameContent(best) }
}
