package au.melnerix.tv

import androidx.compose.animation.core.Animation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.height
import androidx.compose.material3.TextKt
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.SizeKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// —— full-screen overlays ——
// Id 0 is the maze pause overlay; any other id is the paper-round countdown, where
// pauseIdx holds the remaining count.
class GlowOverlayContent(
    private val game: MutableState<out Any?>,
    private val pauseIdx: ParcelableSnapshotMutableIntState,
    private val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(it: ComposerImpl, p2: Int) {
        when(classId){
            0->{
                // The column is skipped only when the changed bits (p2 and 3) equal 2 and the
                // composer is skipping; otherwise it is emitted again.
                if (p2 and 3 != 2 || !it.skipping) {
                    val policy = ColumnKt.columnMeasurePolicy(Arrangement.spacedBy(14.dp), Alignment.CenterHorizontally, it, 54)
                    val keyHash = it.compositeKeyHashCode
                    // The 64-bit key hash is folded to an Int by xoring its high and low halves.
                    val hash = (keyHash xor (keyHash ushr 32)).toInt()
                    val locals = it.currentCompositionLocalScope()
                    val modifier = SizeKt.materializeModifier(it, Modifier)
                    // A new node is created while inserting and the existing one reused otherwise;
                    // the Updater calls that follow then set its policy, locals, key hash and
                    // modifier.
                    it.startReusableNode()
                    if (it.inserting) {
                        it.createNode(ComposeUiNode.Constructor)
                    } else {
                        it.useNode()
                    }
                    Updater.set_impl(it, policy, ComposeUiNode.SetMeasurePolicy)
                    Updater.set_impl(it, locals, ComposeUiNode.SetResolvedCompositionLocals)
                    Updater.init_impl(it, hash, ComposeUiNode.SetCompositeKeyHash)
                    Updater.reconcile_impl(it, ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
                    Updater.set_impl(it, modifier, ComposeUiNode.SetModifier)
                    TextKt.Text_Nvy7gAk("Paused", null, GlowColors.text, 64.sp, null, FontWeight.Bold, null, 0L, null, 0L, 0, false, 0, 0, null, null, it, 1597830, 0, 262058)
                    // game must hold a GlowMazeGame for id 0 and a PaperRoundGame for other ids,
                    // or these casts throw.
                    val maze = game.value as GlowMazeGame
                    TextKt.Text_Nvy7gAk("Level " + maze.level + "  \u00b7  " + (game.value as GlowMazeGame).maze.name, null, GlowColors.dim, 28.sp, null, null, null, 0L, null, 0L, 0, false, 0, 0, null, null, it, 24960, 0, 262122)
                    OffsetKt.Spacer(it, Modifier.height(10.dp))
                    // The button loop sits in its own replace group, closed by end(false) after
                    // the loop.
                    it.startReplaceGroup(1174484065)
                    // Button order matches the key listener's pause choices 0, 1 and 2, with
                    // pauseIdx marking the focused one.
                    listOf("Carry on", "Start again", "Menu").forEachIndexed { index, label ->
                        GtvPace.GlowButton(label, pauseIdx.intValue == index, null, it, 0, 4)
                    }
                    it.end(false)
                    OffsetKt.Spacer(it, Modifier.height(16.dp))
                    TextKt.Text_Nvy7gAk("D-pad steer (press early to turn)  \u00b7  OK dash  \u00b7  Back pause", null, GlowColors.dim, 24.sp, null, null, null, 0L, null, 0L, 0, false, 0, 0, null, null, it, 24966, 0, 262122)
                    // end(true) closes the node opened by startReusableNode.
                    it.end(true)
                } else {
                    it.skipToGroupEnd()
                }
            }
            else -> {
                if (p2 and 3 == 2 && it.skipping) {
                    it.skipToGroupEnd()
                } else {
                    val policy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.CenterHorizontally, it, 48)
                    val keyHash = it.compositeKeyHashCode
                    val hash = (keyHash xor (keyHash ushr 32)).toInt()
                    val locals = it.currentCompositionLocalScope()
                    val modifier = SizeKt.materializeModifier(it, Modifier)
                    it.startReusableNode()
                    if (it.inserting) {
                        it.createNode(ComposeUiNode.Constructor)
                    } else {
                        it.useNode()
                    }
                    Updater.set_impl(it, policy, ComposeUiNode.SetMeasurePolicy)
                    Updater.set_impl(it, locals, ComposeUiNode.SetResolvedCompositionLocals)
                    Updater.init_impl(it, hash, ComposeUiNode.SetCompositeKeyHash)
                    Updater.reconcile_impl(it, ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
                    Updater.set_impl(it, modifier, ComposeUiNode.SetModifier)
                    val title = Animation.m((game.value as PaperRoundGame).day, "Day ")
                    val text = PaperColors.text
                    TextKt.Text_Nvy7gAk(title, null, text, 56.sp, null, FontWeight.Bold, null, 0L, null, 0L, 0, false, 0, 0, null, null, it, 1597440, 0, 262058)
                    // In this overlay pauseIdx is the countdown number, drawn large.
                    TextKt.Text_Nvy7gAk(pauseIdx.intValue.toString(), null, PaperColors.accent, 180.sp, null, FontWeight.Black, null, 0L, null, 0L, 0, false, 0, 0, null, null, it, 1597440, 0, 262058)
                    TextKt.Text_Nvy7gAk("\u2191 \u2193 change lane  \u00b7  \u2190 \u2192 slow / fast  \u00b7  OK throw  \u00b7  Back pause", null, text, 26.sp, null, null, null, 0L, null, 0L, 0, false, 0, 0, null, null, it, 24582, 0, 262122)
                    it.end(true)
                }
            }
        }
    }}
