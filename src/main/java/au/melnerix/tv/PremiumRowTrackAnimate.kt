/*
 * Glides the row pose to its column. For example, col 3 with active gives RowPose(3f, 1f), and
 * inactive gives RowPose(3f, 0f).
 */
package au.melnerix.tv

import androidx.compose.animation.core.Animatable

internal class PremiumRowTrackAnimate(private val pose: Animatable<RowPose, *>, private val col: Int, private val active: Boolean) { suspend fun run() = pose.animateTo(RowPose(col.toFloat(), if (active) 1f else 0f), GLIDE_POSE) }
