/*
 * Decides whether a multiview may start another stream, either running the given callback or
 * showing a notice instead. Both guards first await checkAccount, then clear the checking flag,
 * and stop early if the multiview is over. slotGuard turns held slots, open count, device cap,
 * budget and learned bound into one of seven verdicts. pickerGuard acts on the budget alone,
 * reopening the picker or asking the user to retry.
 */
package au.melnerix.tv

import kotlinx.coroutines.CoroutineScope

internal class IptvMultiviewGuard1(private val  multiview: IptvMultiview, private val  slotExists: Boolean, private val  then: () -> Unit) {
    suspend fun slotGuard(scope: CoroutineScope) {
        val budget = multiview.checkAccount(null)
        multiview.checking = false
        if (multiview.over) {
            return
        }
        // An existing pane's slot is not counted again, so held is 0; for a new pane every current
        // slot counts.
        val held = if (slotExists) 0 else multiview.st.slots.size
        // The learned bound is passed as null while the limit is ignored, and the last argument
        // counts slots that have shown a first frame. Branches match by ordinal, so they depend on
        // the declaration order of the verdict values.
        when (val kotlinxOrdinal = mvAddVerdict(held, multiview.openCount, multiview.deviceCap, budget, (if (multiview.ignoringLimit) null else multiview.learner.bound), multiview.st.slots.count { it.firstFrame }).ordinal) {
            0 -> {
                multiview.guardOkAt = System.currentTimeMillis()
                multiview.clearOverlays()
                then()
            }
            1 -> {
                multiview.fourPanesNotice()
            }
            2 -> {
                multiview.deviceFullNotice()
            }
            3 -> {
                multiview.accountFullNotice(slotExists, then)
            }
            4 -> {
                multiview.notice("Can't check your plan right now. Keep watching, or replace a channel already playing.", multiview.keepReplaceRows(emptyList()))
            }
            5 -> {
                val prefs = multiview.m.prefs
                // The acknowledgement flag is keyed by the source's hash code. Without it, and
                // unless the limit is ignored, the user must confirm before one channel is added.
                if (!prefs.p.getBoolean("mv_ack_" + multiview.source.hashCode(), false) && !multiview.ignoringLimit) {
                    multiview.notice("Your provider hasn't given a stream limit. We'll add channels one at a time and stop the newest if another channel drops. Another family TV may still be affected.", listOf(MvRow("Cancel", true) { multiview.clearOverlays() }, MvRow("Add one channel", true) {
                        multiview.guardOkAt = System.currentTimeMillis()
                        multiview.clearOverlays()
                        then()
                    }))
                } else {
                    multiview.guardOkAt = System.currentTimeMillis()
                    multiview.clearOverlays()
                    then()
                }
            }
            6 -> {
                multiview.notice("Your provider may allow only " + multiview.learner.bound + " streams together. Replace a channel here, or remove a pane.", multiview.keepReplaceRows(emptyList()))
            }
            else -> {
                throw NoWhenBranchMatchedException()
            }
        }
    }

    suspend fun pickerGuard(scope: CoroutineScope) {
        val budget = multiview.checkAccount(null)
        multiview.checking = false
        if (multiview.over) {
            return
        }
        // Only Allowed or Unknown budgets let a stream through; Full shows the account notice, and
        // any other budget shows the can't-check notice.
        if (budget != MvBudget.Allowed.INSTANCE && budget != MvBudget.Unknown.INSTANCE) {
            if (budget == MvBudget.Full.INSTANCE) {
                multiview.accountFullNotice(slotExists, then)
            } else {
                multiview.notice("Can't check your plan right now. Keep watching, or replace a channel already playing.", multiview.keepReplaceRows(emptyList()))
            }
        } else if (multiview.picker != null) {
            multiview.closeOverlay()
            multiview.m.showToast("A stream is free. Choose the channel again.")
        } else if (!slotExists) {
            multiview.clearOverlays()
            multiview.openPicker(null)
        } else {
            multiview.closeOverlay()
            multiview.m.showToast("A stream is free. Choose Retry.")
        }
    }
}
