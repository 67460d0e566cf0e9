package au.melnerix.tv

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred

// serialise the spin-up of multiview tiles: at most ONE stream holds the open claim at a time,
// the others wait in [queue] in arrival order until the holder releases it.
class MvStartCoordinator {
    // generation of the current claim
    @JvmField var holderGen: Int = 0
    @JvmField val pause: Any?
    @JvmField var host: Any? = null
    @JvmField var onHolder: Any? = null
    @JvmField var queue: Any? = null
    @JvmField var released: Any? = null
    // who owns the in-progress open, from acquire until it is released
    @JvmField var holder: Any? = null

    // awaiting ticket for a stream that wants the claim
    class Waiter(val gen: Int, val s: Any) {
        val grant = CompletableDeferred<Boolean>()   // resolved true=granted, false=dropped
    }

    // a just-stopped stream's close time + whether its next open must be gated 400ms
    class Released(val at: Long, val gap: Boolean)

    constructor(pause: suspend (Long) -> Unit, host: IptvMultiview, onHolder: (Any?) -> Unit) {
        this.pause = pause
        this.host = host
        this.onHolder = onHolder
        queue = ArrayDeque<Waiter>()
        released = HashMap<Any, Released>()
    }

    suspend fun acquire(holder: Any, gen: Int): Boolean {
        val queue = this.queue as ArrayDeque<Waiter>
        if (this.holder === holder) { this.holderGen = gen; return true }               // already holding: re-entrant
        // The fast path needs an empty queue as well as no holder, so a newcomer never jumps ahead
        // of waiters.
        if (this.holder == null && queue.isEmpty()) { this.holder = holder; this.holderGen = gen; (onHolder as (Any?) -> Unit).invoke(holder); return true }
        val w = Waiter(gen, holder); queue.addLast(w)
        return try { w.grant.await() } catch (c: CancellationException) {
            queue.remove(w)                                   // may race the grant being resolved
            // A cancel that lands after release() already granted the claim leaves this caller as
            // holder. Releasing it here passes the claim to the next waiter instead of keeping a
            // holder that will never open.
            if (w.grant.isCompleted && this.holder === holder && this.holderGen == gen) release(holder)
            throw c
        }
    }

    // holder finished: hand the claim to the first waiter that is still waiting
    fun release(s: Any) {
        val onHolder = this.onHolder as (Any?) -> Unit
        if (holder === s) {
            holder = null
            holderGen = 0
            onHolder.invoke(null)
            val queue = this.queue as ArrayDeque<Waiter>
            while (true) {
                val next = if (queue.isEmpty()) null else queue.removeFirst()
                if (next == null) return
                if (next.grant.isCompleted) continue      // cancelled or dropped waiter
                holder = next.s
                holderGen = next.gen
                onHolder.invoke(next.s)
                next.grant.complete(true)
                return
            }
        }
    }

    // release only if the claim is still the one taken with this generation
    fun releaseClaim(gen: Int, tag: Any) {
        if (holder === tag && holderGen == gen) release(tag)
    }

    // forget a stopped/removed stream: drop its gap entry and any waiter of it, then its claim
    fun forget(s: IptvStream) {
        (released as HashMap<Any, Released>).remove(s)
        val queue = this.queue as ArrayDeque<Waiter>
        val stale = queue.filter { it.s === s }
        queue.removeAll(stale.toSet())
        // Completing with false makes their acquire() return false, which startVia reports as
        // Stale.
        for (w in stale) w.grant.complete(false)
        release(s)
    }

    fun reset() {   // view torn down: drop every waiter, gap entry and the claim
        val queue = this.queue as ArrayDeque<Waiter>
        val dropped = queue.toList(); queue.clear()
        for (w in dropped) w.grant.complete(false)
        (released as HashMap<*, *>).clear()
        if (holder != null) { holder = null; holderGen = 0; (onHolder as (Any?) -> Unit).invoke(null) }
    }

    // Every decline/stale drops the claim; every throw drops it too;
    // only Started keeps it (until the stream's stop/remove forgets it).
    internal suspend fun startVia(plan: MvStartPlan): MvStartResult {
        val released = this.released as HashMap<Any, Released>
        val stream: Any = plan.stream
        var gen = plan.gen
        if (!valid(gen, stream, plan.channelId)) return MvStartResult.Stale
        if (!acquire(stream, gen)) return MvStartResult.Stale          // dropped while queued
        var keep = false
        try {
            // acquire() may have suspended in the queue, so validity is checked again once the
            // claim is held.
            if (!valid(gen, stream, plan.channelId) || this.holder !== stream || !plan.allowed()) {
                return MvStartResult.Stale
            }
            if (plan.needsSlot) {
                val granted = plan.guard()
                // The check runs before the refusal so that a stale plan reports Stale rather than
                // Refused.
                if (!valid(gen, stream, plan.channelId) || this.holder !== stream || !plan.allowed()) {
                    return MvStartResult.Stale
                }
                if (!granted) return MvStartResult.Refused
            }
            plan.stopOld?.let {
                val needsGap = plan.atLimit()
                if (it()) {
                    // An existing entry is kept, so the gap is measured from the earliest close
                    // time.
                    if (!released.containsKey(stream)) released[stream] = Released(System.currentTimeMillis(), needsGap)
                    // A successful stopOld moves the stream to a new playGen. The claim's
                    // generation follows it so the later valid() checks and the finally's
                    // releaseClaim still match.
                    gen = (stream as IptvStream).playGen
                    holderGen = gen
                }
            }
            released[stream]?.let { r ->
                if (r.gap) {
                    // For example, a stream closed 150 ms ago waits 250 ms more. At 400 ms or
                    // later, no pause is taken.
                    val gap = 400 - (System.currentTimeMillis() - r.at)
                    if (gap > 0) (pause as suspend (Long) -> Unit).invoke(gap)
                    // The pause suspends, so the view or stream may have changed; check again
                    // before opening.
                    if (!valid(gen, stream, plan.channelId) || this.holder !== stream || !plan.allowed()) {
                        return MvStartResult.Stale
                    }
                }
            }
            plan.open()
            // The gap entry is used up only by a successful open. If open() throws, the entry
            // stays and the next attempt is gated again.
            released.remove(stream)
            keep = true
            return MvStartResult.Started
        } finally {
            // This uses the possibly bumped gen, so it never releases a claim that has since been
            // re-taken under another generation.
            if (!keep) releaseClaim(gen, stream)
        }
    }

    // still current: view not over, stream still in a slot with this play generation, channel still indexed
    fun valid(gen: Int, stream: Any, id: String): Boolean {
        val m = host as IptvMultiview
        if (!m.over && (stream as IptvStream) in m.st.slots && stream.playGen == gen) {
            // With no index, no channel can be current.
            val p = m.m.index ?: return false
            if (p.byId != null && p.byId.containsKey(id)) return true
        }
        return false
    }
}
