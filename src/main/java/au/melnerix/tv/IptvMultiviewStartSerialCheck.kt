/*
 * Counts the other slots that are open and have no play error, then compares that count with the
 * device cap, the known account maximum and, in recovery, the learner's bound. Start returns true;
 * TooMany or Waiting is stored in block and returns false; CheckAccount leaves the answer to
 * checkAccount.
 */
package au.melnerix.tv

import kotlin.jvm.internal.Ref

/** Decides whether [target] may start now; when it may not, [block] says why. */
internal suspend fun IptvMultiview.startSerialCheck(
    recovery: Boolean,
    block: Ref.ObjectRef<MvBlock?>,
    target: IptvStream
): Boolean {
    // The target is skipped, so its own slot never counts against the limits.
    val open = st.slots.count { it !== target && it.open && it.playError == null }
    val check = when {
        // Only the device cap applies here, so with a cap of 4 and 4 open slots the result is
        // TooMany.
        ignoringLimit -> if (open >= deviceCap) MvStartCheck.TooMany else MvStartCheck.Start
        recovery -> {
            val cap = deviceCap
            val max = knownMax
            val bound = learner.bound
            when {
                open <= 0 -> MvStartCheck.Start
                open >= cap -> MvStartCheck.TooMany
                max != null -> if (open >= max) MvStartCheck.Waiting else MvStartCheck.CheckAccount
                // With no known maximum, the learned bound alone can make recovery wait.
                bound != null && open >= bound -> MvStartCheck.Waiting
                else -> MvStartCheck.Start
            }
        }
        else -> {
            val cap = deviceCap
            val max = knownMax
            when {
                open <= 0 -> MvStartCheck.Start
                open >= cap -> MvStartCheck.TooMany
                // Outside recovery, an unknown maximum means Waiting whenever at least one slot is
                // open and the cap is not reached.
                max != null && open < max -> MvStartCheck.CheckAccount
                else -> MvStartCheck.Waiting
            }
        }
    }
    when (check) {
        MvStartCheck.Start -> return true
        MvStartCheck.TooMany -> {
            block.element = MvBlock.TooMany
            return false
        }
        MvStartCheck.Waiting -> {
            block.element = MvBlock.Waiting
            return false
        }
        MvStartCheck.CheckAccount -> Unit
    }
    // Only the account can tell whether one more stream fits.
    if (checkAccount(target) != MvBudget.Allowed.INSTANCE) {
        // Every budget answer other than Allowed becomes Waiting, never TooMany.
        block.element = MvBlock.Waiting
        return false
    }
    return true
}
