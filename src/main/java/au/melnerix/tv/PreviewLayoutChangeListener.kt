/*
 * One layout-change listener does one of three jobs, picked by kind, and casts target to the type
 * that job needs. If the kind and the target's type don't match, the cast throws. Kind 0 re-crops
 * a TextureView to the player's current video size. Kind 1 moves an open settings popup when the
 * anchor view changes size. Any other kind works out whether the control view should switch to its
 * minimal layout, and posts the layout manager's callbacks to run after the current layout pass.
 */
package au.melnerix.tv

import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.PlayerControlViewLayoutManager
import androidx.media3.ui.`PlayerControlViewLayoutManager$$ExternalSyntheticLambda0`

// One OnLayoutChangeListener serving three uses, chosen by kind.
class PreviewLayoutChangeListener(
    private val kind: Int,   // 0 = track, 1 = anchor, else = minimalBar
    private val target: Any
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        when (kind) {
            0 -> { // track: crop to fill as the TextureView size settles
                // This runs on every layout change, not only on resizes, so each time the crop is
                // recomputed from the player's latest videoSize.
                cropToFill(view as TextureView, (target as ExoPlayer).videoSize)
            }
            1 -> { // anchor: reposition the open settings window
                val v = target as PlayerControlView
                val margin = v.settingsWindowMargin
                val sw = v.settingsWindow
                // This compares sizes, not positions, so a view that only moves leaves the popup
                // where it is.
                val resized = (right - left != oldRight - oldLeft) || (bottom - top != oldBottom - oldTop)
                if (sw.isShowing && resized) {
                    v.updateSettingsWindowSize()
                    // The x offset lines the popup's right edge up with the control view's right
                    // edge, less the margin. With a width of 1000, a popup width of 300 and a
                    // margin of 10, x is 690. The y offset lifts the popup above the anchor.
                    // Passing -1, -1 keeps the popup's current width and height.
                    sw.update(
                        view, v.getWidth() - sw.getWidth() - margin,
                        -sw.getHeight() - margin, -1, -1
                    )
                }
            }
            else -> { // minimalBar: swap into/out of the slim layout
                val l = target as PlayerControlViewLayoutManager
                val ctrl = l.playerControlView
                // This is the space inside the padding, and it is what the controls are measured
                // against.
                val vw = ctrl!!.getWidth() - ctrl.getPaddingLeft() - ctrl.getPaddingRight()
                val vh = ctrl.getHeight() - ctrl.getPaddingBottom() - ctrl.getPaddingTop()
                val cv = l.centerControls
                val cw = PlayerControlViewLayoutManager.getWidthWithMargins(cv) -
                        (if (cv != null) (cv.getPaddingLeft() + cv.getPaddingRight()) else 0)
                // Height of the centre controls including their vertical margins.
                var cvHeight = 0
                if (cv != null) {
                    cvHeight = cv.getHeight()
                    val lp = cv.getLayoutParams()
                    if (lp is ViewGroup.MarginLayoutParams) cvHeight += lp.topMargin + lp.bottomMargin
                }
                val ch = cvHeight -
                        (if (cv != null) (cv.getPaddingTop() + cv.getPaddingBottom()) else 0)
                // This is the wider of two widths: the centre controls, or the time view and
                // overflow button side by side.
                val leftRight = maxOf(
                    cw,
                    PlayerControlViewLayoutManager.getWidthWithMargins(l.timeView) +
                            PlayerControlViewLayoutManager.getWidthWithMargins(l.overflowShowButton)
                )
                // Height of the bottom bar including its vertical margins.
                val bar = l.bottomBar
                var bottom2 = 0
                if (bar != null) {
                    bottom2 = bar.getHeight()
                    val lp = bar.getLayoutParams()
                    if (lp is ViewGroup.MarginLayoutParams) bottom2 += lp.topMargin + lp.bottomMargin
                }
                // Minimal mode starts when the width can't go past the widest group of controls,
                // or when the height can't fit the centre controls plus twice the bar. With a
                // height of 200, centre controls of 100 and a bar of 48, the limit is 196, so the
                // normal layout stays.
                val minimal = vw <= leftRight || vh <= ch + bottom2 * 2
                // The callback is posted only when the mode flips, so repeated layouts in the same
                // mode queue nothing.
                if (l.isMinimalMode != minimal) {
                    l.isMinimalMode = minimal
                    view.post(`PlayerControlViewLayoutManager$$ExternalSyntheticLambda0`(l, 1))
                }
                val wChanged = right - left != oldRight - oldLeft
                // In the normal layout, a change in width alone posts the second callback.
                if (!l.isMinimalMode && wChanged) {
                    view.post(`PlayerControlViewLayoutManager$$ExternalSyntheticLambda0`(l, 2))
                }
            }
        }
    }
}
