package au.melnerix.tv

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.internal.closeQuietly
import okhttp3.internal.concurrent.TaskRunner
import okhttp3.internal.connection.RealConnection
import okhttp3.internal.headersContentLength
import okhttp3.internal.http.ExchangeCodec
import okhttp3.internal.http.StatusLine
import okhttp3.internal.http.promisesBody
import okhttp3.internal.http1.HeadersReader
import okhttp3.internal.http2.Http2Connection
import okio.BufferedSink
import okio.BufferedSource

// serialise the spin-up of multiview tiles: at most ONE stream holds the open claim at a time,
// the others wait in [queue] in arrival order until the holder releases it.
class MvStartCoordinator : ExchangeCodec {
    // generation of the current claim; on the HTTP/1 codec side the exchange state (0..5)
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

    constructor(pause: OkHttpClient?, host: RealConnection, source: BufferedSource, sink: BufferedSink) {
        this.pause = pause
        this.host = host
        onHolder = source
        holder = sink
        queue = HeadersReader(source)
    }

    constructor(taskRunner: TaskRunner) {
        pause = taskRunner
        released = Http2Connection.Listener.REFUSE_INCOMING_STREAMS
    }

    override val connection: RealConnection
        get() = host as RealConnection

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
    suspend fun startVia(plan: MvStartPlan): MvStartResult {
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

    override fun flushRequest() = (holder as BufferedSink).flush()
    override fun cancel() {
        val s = connection.rawSocket
        if (s != null) s.closeQuietly()
    }

    fun writeRequest(headers: okhttp3.Headers, requestLine: String) {
        val h = holder as BufferedSink
        // Request headers may only be written from state 0. Afterwards the state is 1.
        check(holderGen == 0) { "state: $holderGen" }
        h.writeUtf8(requestLine).writeUtf8("\r\n")
        for (i in 0 until headers.size) h.writeUtf8(headers.name(i)).writeUtf8(": ").writeUtf8(headers.value(i)).writeUtf8("\r\n")
        h.writeUtf8("\r\n")
        holderGen = 1
    }

    override fun finishRequest() = (holder as BufferedSink).flush()

    override fun writeRequestHeaders(request: okhttp3.Request) {
        val proxyType = connection.route().proxy.type()
        val sb = StringBuilder()
        sb.append(request.method).append(' ')
        val url = request.url
        // A plain HTTP request through an HTTP proxy carries the absolute URL. Otherwise only path
        // and query are sent.
        if (!url.isHttps && proxyType == java.net.Proxy.Type.HTTP) {
            sb.append(url)
        } else {
            val path = url.encodedPath
            val query = url.encodedQuery
            sb.append(if (query != null) "$path?$query" else path)
        }
        sb.append(" HTTP/1.1")
        writeRequest(request.headers, sb.toString())
    }

    override fun openResponseBodySource(response: okhttp3.Response): okio.Source {
        // Even an empty body goes through newFixedLengthSource, so the state still moves from 4 to
        // 5.
        if (!response.promisesBody()) return newFixedLengthSource(0L)
        if ("chunked".equals(response.header("Transfer-Encoding"), ignoreCase = true)) {
            val url = response.request.url
            check(holderGen == 4) { "state: $holderGen" }
            holderGen = 5
            return okhttp3.internal.http1.Http1ExchangeCodec.ChunkedSource(this, url)
        }
        val contentLength = response.headersContentLength()
        if (contentLength != -1L) return newFixedLengthSource(contentLength)
        check(holderGen == 4) { "state: $holderGen" }
        holderGen = 5
        // A body without a length ends only when the socket closes, so the connection takes no
        // further exchanges.
        connection.noNewExchanges()
        return okhttp3.internal.http1.Http1ExchangeCodec.UnknownLengthSource(this)
    }

    override fun reportedContentLength(response: okhttp3.Response): Long {
        if (!response.promisesBody()) return 0L
        // Chunked bodies report -1 because their size is not known in advance.
        if ("chunked".equals(response.header("Transfer-Encoding"), ignoreCase = true)) return -1L
        return response.headersContentLength()
    }

    override fun readResponseHeaders(expectContinue: Boolean): okhttp3.Response.Builder? {
        val rd = queue as HeadersReader
        check(holderGen == 1 || holderGen == 2 || holderGen == 3) { "state: $holderGen" }
        try {
            val line = rd.source.readUtf8LineStrict(rd.headerLimit)
            // The status line uses up part of the same byte budget as the headers that follow.
            rd.headerLimit -= line.length.toLong()
            val statusLine = StatusLine.parse(line)
            val responseBuilder = okhttp3.Response.Builder()
                .protocol(statusLine.protocol)
                .code(statusLine.code)
                .message(statusLine.message)
                .headers(rd.readHeaders())
            return when {
                // When the caller expects 100-continue, null is returned and the state stays at 1,
                // so the request body can be sent.
                expectContinue && statusLine.code == 100 -> null
                // Any other informational reply moves to state 3, and another header read is
                // allowed.
                statusLine.code == 100 -> { holderGen = 3; responseBuilder }
                statusLine.code in 102 until 200 -> { holderGen = 3; responseBuilder }
                else -> { holderGen = 4; responseBuilder }
            }
        } catch (e: java.io.EOFException) {
            // redact() drops credentials and query from the URL shown in the message.
            throw java.io.IOException("unexpected end of stream on ${connection.route().address.url.redact()}", e)
        }
    }

    fun newFixedLengthSource(length: Long): okhttp3.internal.http1.Http1ExchangeCodec.FixedLengthSource {
        check(holderGen == 4) { "state: $holderGen" }
        holderGen = 5
        return okhttp3.internal.http1.Http1ExchangeCodec.FixedLengthSource(this, length)
    }

}
