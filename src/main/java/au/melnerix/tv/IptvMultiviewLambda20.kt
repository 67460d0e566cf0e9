package au.melnerix.tv

// Several callbacks share this class; class_ picks the body and how target is read.
class IptvMultiviewLambda20 private constructor(
    val class_: Int,
    val flag: Boolean,
    val index: Int,
    val target: Any?
) : () -> Any? {

    /**
     * The argument order picks the body: (index, function, flag) is 1, (flag, multiview, index) is 0.
     */
    constructor(index: Int, function: Function0<*>, flag: Boolean) : this(1, flag, index, function)

    constructor(flag: Boolean, multiview: IptvMultiview, index: Int) : this(0, flag, index, multiview)

    override fun invoke(): Any? {
        when (class_) {
            0 -> {
                val multiview = target as IptvMultiview
                if (flag) {
                    multiview.clearOverlays()
                    multiview.expanded = null
                    var st = multiview.st
                    val slots = st.slots
                    // With three panes, the chosen pane swaps places with the main one.
                    if (slots.size == 3 && 1 <= index && index < 3) {
                        val main = slots[0]
                        val chosen = slots[index]
                        // Example: slots [A, B, C] with index 2 become [C, B, A].
                        val list = slots.toMutableList()
                        list[0] = chosen
                        list[index] = main
                        st = MvState(list, chosen, main).reconcile()
                    }
                    // This also runs when no swap happened, for example with index 0 or fewer than
                    // three panes.
                    multiview.st = st
                    multiview.applyAudio()
                    multiview.save()
                } else {
                    val m = multiview.m
                    val message = if (multiview.st.slots.size != 3) {
                        "Main pane is available with three channels."
                    } else if (index == 0) {
                        "This is already the main pane."
                    } else {
                        null
                    }
                    // With three panes and index 1 or 2 the message is null, so the toast text is
                    // empty.
                    m.showToast(message ?: "")
                }
                return Unit
            }
            else -> {
                val function = target as Function0<*>
                // The function is called only when flag is false and index is 0. Otherwise the
                // result is null.
                return if (!flag && index == 0) function.invoke() as GridPos? else null
            }
        }
    }
}
