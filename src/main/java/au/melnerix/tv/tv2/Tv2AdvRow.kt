package au.melnerix.tv.tv2

import androidx.compose.ui.graphics.Color
import au.melnerix.tv.stepIndex

/**
 * One tweakable setting for the interactive ADVANCED browser: a label + its current value and a
 * short explainer line, plus an optional non-interactive colour [swatch] for colour rows.
 *
 * A row is either a **stepper** (`choices`+`choiceIndex`+`onChoose` -- LEFT/RIGHT cycles the options
 * in place) or a **picker** (`choices`+`onChoose` with [choiceSwatches] or [onCustom], or more than 3
 * choices), which opens a sub-list of its fixed choices. Colour rows may also carry a [customSwatch]
 * and [onCustom]: an extra, trailing custom entry OUTSIDE the fixed choices, counted in [pickerCount].
 * A plain [value] with no [choices] is display-only.
 *
 * [value] is the dimmed "current" text (e.g. "1-up", "80 %"); when it is null the active choice
 * label is shown instead (see [shownValue]).
 */
class Tv2AdvRow(
    val title: String,
    val help: String,
    val value: String? = null,
    val onActivate: (() -> Unit)? = null,
    /** Optional live-preview colour swatch (a non-interactive dot); see the class note. */
    val swatch: Color? = null,
    /** The ordered choice labels (e.g. ["Off","As Is","Good","Better"]); null = not choosable. */
    val choices: List<String>? = null,
    /** The active choice index into [choices]; ignored when [choices] is null. */
    val choiceIndex: Int = -1,
    /** Receives the NEW choice index on LEFT/RIGHT (or a picker entry's OK); null = display-only. */
    val onChoose: ((Int) -> Unit)? = null,
    /** The colour swatch for EACH fixed picker entry (null = not a colour list). */
    val choiceSwatches: List<Color?>? = null,
    /** Action for the trailing custom entry of a colour row; null = not a colour row. */
    val onCustom: (() -> Unit)? = null,
    /** The live colour shown beside the trailing custom entry, OUTSIDE the fixed choices. Only meaningful when [onCustom] is non-null. */
    val customSwatch: Color? = null,
    /** Per-row live-preview flag; off unless set. */
    val livePreview: Boolean = false,
) {
    /** A row with a non-empty choice list and an [onChoose] handler. */
    val choosable: Boolean get() = !choices.isNullOrEmpty() && onChoose != null

    /** The LIST length for the picker (`n/count`) -- the fixed choices PLUS the trailing custom entry when [onCustom] is set. */
    val pickerCount: Int get() = (choices?.size ?: 0) + (if (onCustom != null) 1 else 0)

    /** The right-hand value text shown on the row (the literal [value], or the choice label). */
    val shownValue: String? get() = if (value != null) value else choices?.getOrNull(choiceIndex)

    /** A picker (a colour list, or more than 3 options) opens a sub-list; up to 3 plain choices
     *  stay a stepper that cycles in place. */
    val isPicker: Boolean get() = choosable && (choiceSwatches != null || onCustom != null || checkNotNull(choices).size > 3)

    /**
     * Exactly one of isPicker and isStepper holds for a choosable row, so a stepper has at most 3
     * choices, no choiceSwatches and no onCustom. A row with neither flag is display-only or acts
     * only through onActivate.
     */
    val isStepper: Boolean get() = choosable && !isPicker

    /** LEFT/RIGHT cycle a [choosable] row's choices in place; [forward] picks the direction and the
     *  new index comes from [stepIndex]. No-op without [choices] or [onChoose]. */
    fun step(forward: Boolean) {
        // A non-null but empty list is not caught here and reaches stepIndex with a size of 0.
        val list = choices ?: return
        val cb = onChoose ?: return
        // choiceIndex is a val and is never updated here, so the new index only shows once the
        // handler rebuilds the row. The default -1 is passed through unchanged.
        cb(stepIndex(choiceIndex, list.size, forward))
    }
}
