/*
 * Runs one of three suspend jobs chosen by variant, with the untyped fields prog, m and ch read as
 * different types in each branch. Variant 0 hands a channel and programme to model.loadProgram.
 * Variant 2 fetches an hour of guide on each side of now for one channel id whose current
 * programme has no description, and records the id in a HashSet shared with the caller. Any other
 * variant, including the 3 set by the details constructor, fetches the guide around the dialog's
 * programme and then patches the open Details modal with the loaded description.
 */
package au.melnerix.tv

import kotlinx.coroutines.delay

// Loads missing programme descriptions for the details views.
class MvDetailsEffect : suspend (Any?) -> Any? {
    val variant: Int
    private val prog: Any?
    private val m: Any?
    private val ch: Any?
    private val anim: Any?
    private val packedSize: Long

    /**
     * Builds the details-dialog job: variant 3 makes invoke take the else branch, with the dialog
     * details kept in ch.
     */
    constructor(details: IptvModal.Details?, model: IptvModel) {
        variant = 3
        ch = details
        m = model
        prog = null
        anim = null
        packedSize = 0L
    }

    /**
     * For variant 0, prog is an IptvProgram? and ch an IptvChannel; for variant 2, prog is a
     * channel id String and ch the shared HashSet of ids already fetched.
     */
    constructor(prog: Any?, model: IptvModel, ch: Any?, variant: Int) {
        this.variant = variant
        this.prog = prog
        this.m = model
        this.ch = ch
        anim = null
        packedSize = 0L
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: Any?): Any? {
        when (variant) {
            0 -> (m as IptvModel).loadProgram(ch as IptvChannel, prog as IptvProgram?)
            2 -> {
                val id = prog as String? ?: return Unit
                val model = m as IptvModel
                val fetched = ch as HashSet<String>
                // && binds tighter than ||, so this returns when there is neither a token nor dev
                // mode, or when the id was fetched before.
                if (model.token == null && !model.devMode.on || fetched.contains(id)) {
                    return Unit
                }
                // delay is a cancellation point, so a job cancelled within these 250 ms makes no
                // request.
                delay(250L)
                val now = OdFocus.iptvNow()
                val program = iptvAt(now, model.guideStore.get(id))
                if (program == null || program.desc != null) {
                    return Unit
                }
                // The store generation is read before the request and handed to mergeGuide
                // together with the result.
                val generation = model.guideStore.generation
                // Example: now = 10000 gives a request window of 6400..13600.
                val from = now - 3600
                val to = now + 3600
                // runCatching turns any failed fetch into null, so the id is not recorded and a
                // later run can try again.
                val guide = runCatching {
                    model.fetchGuide(from, to, ids = listOf(id))
                }.getOrNull() ?: return Unit
                // The id is recorded only after a successful fetch, so each id is fetched at most
                // once per set.
                fetched.add(id)
                model.mergeGuide(guide, generation)
            }
            else -> {
                val details = ch as IptvModal.Details? ?: return Unit
                val model = m as IptvModel
                if (model.token == null && !model.devMode.on) {
                    return Unit
                }
                val program = details.programme
                if (program == null || program.desc != null) {
                    return Unit
                }
                delay(250L)
                val generation = model.guideStore.generation
                val guide = runCatching {
                    // The window pads the programme by 60 on each side and asks only for the
                    // dialog's channel.
                    model.fetchGuide(program.realStart - 60, program.end + 60, ids = listOf(details.channel.id))
                }.getOrNull() ?: return Unit
                model.mergeGuide(guide, generation)

                // The fetched copy is matched on exact start and end, comparing the stored start
                // with realStart.
                val loaded = model.guideStore.get(details.channel.id)
                    ?.firstOrNull { it.start == program.realStart && it.end == program.end }
                    ?: return Unit
                val desc = loaded.desc ?: return Unit
                // Only update the dialog if it still shows the same programme.
                val modal = model.modal
                if (modal is IptvModal.Details && modal.channel.id == details.channel.id) {
                    val programme = modal.programme
                    if (programme != null && programme.realStart == program.realStart) {
                        // The description goes onto the dialog's own programme copy, so its other
                        // fields are kept.
                        model.modal = modal.copy(programme = program.copy(desc = desc))
                    }
                }
            }
        }
        return Unit
    }
}
